package com.lorvitec.scheduler.task;

/** Asks the scheduler for the after-run action in its property after.action; SchedulerIT puts it into scheduler/libext. */
public class AfterRunActionTask extends AbstractTask {

    @Override
    public void doExecution() throws Exception {
        scheduler.putAfterTaskExecutionActions(taskid, props.getProperty("after.action"));
    }
}
