package com.lorvitec.scheduler.task;

/**
 * Test task: logs its property "value", reports half of its progress and sleeps "sleep" ms
 * (default 0). No task of the main tree reports progress.
 */
public class ProgressTestTask extends AbstractTask {

    @Override
    public void doExecution() throws Exception {
        logger.info("value=" + props.getProperty("value"));
        updateTaskExecutionPCT(0.5);
        Thread.sleep(Long.parseLong(props.getProperty("sleep", "0")));
    }
}
