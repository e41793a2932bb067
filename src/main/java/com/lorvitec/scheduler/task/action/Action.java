/*
 * Base class for pluggable actions. ActionEngine hands each action its own settings, the full task
 * properties, a logger and a timer, then calls loadAction before executeAction; doKill stops it.
 */
package com.lorvitec.scheduler.task.action;

import com.lorvitec.cpit.logger.Logger;
import com.lorvitec.scheduler.task.AbstractTask;

import java.util.Properties;
import java.util.Timer;

public abstract class Action {
    /**
     * Until setLogger replaces it, logging goes under the AbstractTask class logger.
     */
    protected Logger logger = Logger.getLogger(AbstractTask.class);
    protected Properties properties, taskProperties;
    protected Timer timer;

    public void setConfiguration(Properties props) {
        this.properties = props;
    }

    public void setTaskProperties(Properties taskProps) {
        this.taskProperties = taskProps;
    }

    public abstract void loadAction() throws Exception;

    public abstract void executeAction() throws Exception;

    public void setLogger(Logger log) {
        this.logger = log;
    }

    public Timer getTimer() {
        return timer;
    }

    public void setTimer(Timer timer) {
        this.timer = timer;
    }

    public abstract void doKill();

}
