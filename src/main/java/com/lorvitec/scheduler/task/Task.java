package com.lorvitec.scheduler.task;

import java.util.Properties;

/**
 * Interfaccia per un task del sistema.
 */
public interface Task {

    /**
     * Inizializza il task con le proprieta' e la posizione fornite.
     * 
     * @param properties
     * @param position
     */
    void init(Properties properties, int position);
    
    /**
     * Configura il task affinché possa eseguire.
     */
    void configure();

    /**
     * Esegue il task.
     * @throws Exception
     */
    void doExecution() throws Exception;

}
