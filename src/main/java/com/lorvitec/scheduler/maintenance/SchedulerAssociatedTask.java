package com.lorvitec.scheduler.maintenance;

import com.lorvitec.cpit.logger.Logger;
import com.lorvitec.cpit.querymanager.ExtractedData;
import com.lorvitec.cpit.querymanager.QueryManager;
import com.lorvitec.cpit.querymanager.QueryParameters;

import java.math.BigDecimal;

/**
 * Startup checks of the tasks associated to schedulers: they read SCHEDULER, COMPONENT and TASK
 * and log what they find, without changing anything.
 */
public class SchedulerAssociatedTask {

    private static Logger logger = Logger.getLogger(SchedulerAssociatedTask.class);

    private final boolean repair;

    /**
     * @param repair whether problems should be repaired; only checking (false) is supported, so
     *               with true the problems are logged as well
     */
    public SchedulerAssociatedTask(boolean repair) {
        this.repair = repair;
    }

    /**
     * Checks that the scheduler is defined and logs its tasks (all and enabled).
     */
    public void verifyTasksAssociatedToScheduler(BigDecimal schedulerid) throws Exception {
        QueryManager qm = new QueryManager();
        QueryParameters qp = new QueryParameters();
        qp.add(schedulerid);
        qm.execute("SchedulerAssociatedTask.selectScheduler", qp);
        ExtractedData ed = qm.getExtractedData();
        if (ed.getLoadedRows() == 0) {
            logger.warn("[SchedulerAssociatedTask] scheduler %s is not defined in SCHEDULER%s", schedulerid,
                    repair ? " (not repaired)" : "");
            return;
        }
        qm.execute("SchedulerAssociatedTask.selectTasks", qp);
        ed = qm.getExtractedData();
        int enabled = 0;
        for (int i = 0; i < ed.getLoadedRows(); i++) {
            if (((BigDecimal) ed.getCell(i, "ENABLED")).intValue() == 1)
                enabled++;
        }
        if (enabled == 0)
            logger.warn("[SchedulerAssociatedTask] scheduler %s has no enabled task (%s tasks)", schedulerid,
                    ed.getLoadedRows());
        else
            logger.info("[SchedulerAssociatedTask] scheduler %s has %s tasks, %s enabled", schedulerid,
                    ed.getLoadedRows(), enabled);
    }

    /**
     * Checks that a scheduler of the given component type exists and logs its enabled tasks.
     */
    public void checkEventAggregatorScheduling(BigDecimal comptypeid) throws Exception {
        QueryManager qm = new QueryManager();
        QueryParameters qp = new QueryParameters();
        qp.add(comptypeid);
        qm.execute("SchedulerAssociatedTask.selectSchedulersByComptype", qp);
        ExtractedData ed = qm.getExtractedData();
        if (ed.getLoadedRows() == 0)
            logger.warn("[SchedulerAssociatedTask] no scheduler of component type %s is defined", comptypeid);
        for (int i = 0; i < ed.getLoadedRows(); i++)
            logger.info("[SchedulerAssociatedTask] scheduler %s of component type %s has %s enabled tasks",
                    ed.getCell(i, "SCHEDULERID"), comptypeid, ed.getCell(i, "ENABLEDTASKS"));
    }
}
