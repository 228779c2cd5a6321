/*
 * Holds one row of a process's task history: the task id, the task's node key, its assignee and an
 * operation label. getProcessInfoTaskList in ActivitiCoreImpl fills one of these per historic task
 * and sets the operation from the ActivitiProcessInfoBean constants.
 */
package com.velrelia.bpm.activiti.custom.bean;

/**
 * 流程经历的任务信息
 */
public class ActivitiTaskInfoBean
{
    /**任务ID*/
    private String taskId;
    /**节点名称*/
    private String nodeName;
    /**办理人*/
    private String assignee;
    /**操作状态*/
    private String operation;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public String getAssignee() {
        return assignee;
    }

    /**
     * Holds one of OK, REJECT, SUBMIT or APPROVE when filled by getProcessInfoTaskList. The setter
     * accepts any string.
     */
    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getOperation() {
        return operation;
    }
}
