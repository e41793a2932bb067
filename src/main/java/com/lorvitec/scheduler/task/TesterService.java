package com.lorvitec.scheduler.task;

/**
 * Esempio di servizio da utilizzare per testare il corretto funzionamento del
 * componente.
 */
public class TesterService extends AbstractService {

    /**
     * Tempo di attesa nel servizio.
     */
    long sleepTime = 3000;

    /**
     * Se vero aggiunge condizioni di random all'attesa del servizio.
     */
    boolean randomTimeIncrease = false;

    @Override
    public void configure() {
        logger.info("Configuring service..."); //$NON-NLS-1$
        if (props.containsKey("sleep")) { //$NON-NLS-1$
            sleepTime = Long.parseLong(props.getProperty("sleep")); //$NON-NLS-1$
        }
        // The key's presence alone enables randomness, and its value is ignored.
        if (props.containsKey("random")) { //$NON-NLS-1$
            randomTimeIncrease = true;
        }
        logger.info("Now introduce some delay before exiting configure..."); //$NON-NLS-1$
        try {
            // Deliberately delays configure by 30000 ms. An interrupt is only logged, and
            // configuration completes.
            Thread.sleep(30000);
        } catch (InterruptedException e) {
            logger.error(e, "Interrupted configure..."); //$NON-NLS-1$
        }
    }

    @Override
    public void serviceImpl() throws Exception {
        logger.info("[SERVICE] Doing something and return to sleep..... activeThreads: " + Thread.activeCount()); //$NON-NLS-1$
        logger.output("${BASE_DIR}/scheduler/log/service" + serviceid + ".log"); //$NON-NLS-1$ //$NON-NLS-2$

        long time = sleepTime;
        if (randomTimeIncrease) {
            // Adds between 30% and 130% of the base. With 3000, the wait is 3900 to 6900 ms,
            // truncated to long.
            time += (time * (Math.random() + 0.3));
        }
        logger.info("[SERVICE] Waiting for " + time + "ms ..."); //$NON-NLS-1$ //$NON-NLS-2$
        Thread.sleep(time);
        logger.info("[SERVICE] Return..."); //$NON-NLS-1$
    }

    @Override
    public void saverImpl() throws Exception {
        logger.info("[SAVER] Doing something and return to sleep....."); //$NON-NLS-1$
    }

    @Override
    public void doStop() {
    }

    @Override
    public void doKill() {
    }
}
