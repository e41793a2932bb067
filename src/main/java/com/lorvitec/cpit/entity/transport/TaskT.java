package com.lorvitec.cpit.entity.transport;

import java.math.BigDecimal;

/**
 * Row of TASK, as far as it is read through EntityDBHelper.
 */
public class TaskT {

    private Long taskid;
    private int maxHops;
    private String name;
    private BigDecimal srcid;

    public static TaskT getInstance() {
        return new TaskT();
    }

    public Long getTaskid() {
        return taskid;
    }

    public void setTaskid(Long taskid) {
        this.taskid = taskid;
    }

    /**
     * Depth of related entities to load with the task; 0 loads the task row only.
     */
    public int getMaxHops() {
        return maxHops;
    }

    public void setMaxHops(int maxHops) {
        this.maxHops = maxHops;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getSrcid() {
        return srcid;
    }

    public void setSrcid(BigDecimal srcid) {
        this.srcid = srcid;
    }
}
