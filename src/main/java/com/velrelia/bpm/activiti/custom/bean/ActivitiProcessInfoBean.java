/*
 * Mutable data holder for one process: its id and name, a first task node, a map of task nodes, a
 * list of task history entries, and an operation status string. The four string constants below
 * are the values the operation field is meant to hold, but nothing in the class checks or enforces
 * that. Every field starts null until the two-argument constructor or the setters fill it, and the
 * getters hand back the stored list and map references as they are.
 */
package com.velrelia.bpm.activiti.custom.bean;

import java.util.List;
import java.util.Map;

/**
 * 定制工作流程信息
 */
public class ActivitiProcessInfoBean
{
    /**流程ID*/
    private String processId;
    /**流程名称*/
    private String processName;
    /**流程第一个节点*/
    private ActivitiTaskNode activitiTaskNode;
    /**流程经历信息*/
    private List<ActivitiTaskInfoBean> taskInfoBeans;
    /**
     * Keyed lookup of task nodes; this class neither fills it nor checks that its entries match
     * the graph reached from activitiTaskNode.
     */
    private Map<String,ActivitiTaskNode> activitiTaskNodeMap;
    /**操作状态*/
    private String operation;

    /******************************流程操作状态********************/
    /**就绪节点*/
    public static final String OK="ok";
    /**正常提交*/
    public static final String SUBMIT="submit";
    /**正常审批*/
    public static final String APPROVE="approve";
    /**不通过审批*/
    public static final String REJECT="reject";
    /**************************************************************/

    public ActivitiProcessInfoBean(String processId,String processName) {
        this.processId = processId;
        this.processName = processName;
    }

    /**
     * Leaves every field null, so callers must use the setters before reading anything back.
     */
    public ActivitiProcessInfoBean() {
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getProcessName() {
        return processName;
    }

    public void setTaskInfoBeans(List<ActivitiTaskInfoBean> taskInfoBeans) {
        this.taskInfoBeans = taskInfoBeans;
    }

    public List<ActivitiTaskInfoBean> getTaskInfoBeans() {
        return taskInfoBeans;
    }

    public void setActivitiTaskNode(ActivitiTaskNode activitiTaskNode) {
        this.activitiTaskNode = activitiTaskNode;
    }

    public ActivitiTaskNode getActivitiTaskNode() {
        return activitiTaskNode;
    }

    public void setActivitiTaskNodeMap(
        Map<String,ActivitiTaskNode> activitiTaskNodeMap) {
        this.activitiTaskNodeMap = activitiTaskNodeMap;
    }

    public Map<String,ActivitiTaskNode> getActivitiTaskNodeMap() {
        return activitiTaskNodeMap;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getOperation() {
        return operation;
    }
}
