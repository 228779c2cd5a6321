/*
 * Serializable carrier of the state passed around while a task is handled. It holds the current,
 * submitting and previous users, and the business key. It also holds the names, ids and assignees
 * of the previous and current manual task nodes, the next handler, an outcome (flow line) name and
 * attached email details. Every field is a plain string or bean, set through its setter and
 * returned unchanged, and no field is checked or derived here. IActivitiCore.setVariables accepts
 * this bean, and that interface also declares the name constant "payloadBean".
 */
package com.velrelia.bpm.activiti.custom.bean;

import java.io.Serializable;

public class ActivitiTaskPayloadBean  implements Serializable
{
    /**
     * A fixed serialVersionUID keeps serialized copies readable after compatible field changes;
     * changing the number makes earlier serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -2029688291810080886L;

    /**当前办理用户*/
    private String currentUser;

    /**提交用户*/
    private String submitUser;

    /**关联业务表主键*/
    private String businessKeyValue;

    /**上一个人工办理节点名称*/
    private String lastTaskDefName;

    /**上一个人工办理节点节点id*/
    private String lastTaskDefId;

    /**上一个人工办理节点办理人*/
    private String lastAssignee;

    /**上一次办理用户*/
    private String lastUser;

    /**当前人工节点办理人*/
    private String currentAssignee;

    /**当前人工办理节点名称*/
    private String currentTaskName;

    /**当前人工办理节点节点id*/
    private String currentTaskDefId;

    /**下一个节点任务办理人*/
    private String nextTaskHander;

    /**邮件信息*/
    private EmailInfoBean emailInfoBean;

    /**流线名称*/
    private String outcome;

    public void setNextTaskHander(String nextTaskHander) {
        this.nextTaskHander = nextTaskHander;
    }

    public String getNextTaskHander() {
        return nextTaskHander;
    }

    /**
     * EmailInfoBean is Serializable too, so serializing this bean carries the email details along
     * with it.
     */
    public void setEmailInfoBean(EmailInfoBean emailInfoBean) {
        this.emailInfoBean = emailInfoBean;
    }

    public EmailInfoBean getEmailInfoBean() {
        return emailInfoBean;
    }

    /**
     * Static accessor that only returns the constant; it is not part of the bean's instance state.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public void setCurrentUser(String currentUser) {
        this.currentUser = currentUser;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public void setLastUser(String lastUser) {
        this.lastUser = lastUser;
    }

    public String getLastUser() {
        return lastUser;
    }

    public void setSubmitUser(String submitUser) {
        this.submitUser = submitUser;
    }

    public String getSubmitUser() {
        return submitUser;
    }

    public void setLastTaskDefName(String lastTaskDefName) {
        this.lastTaskDefName = lastTaskDefName;
    }

    public String getLastTaskDefName() {
        return lastTaskDefName;
    }

    public void setLastTaskDefId(String lastTaskDefId) {
        this.lastTaskDefId = lastTaskDefId;
    }

    public String getLastTaskDefId() {
        return lastTaskDefId;
    }

    public void setCurrentTaskName(String currentTaskName) {
        this.currentTaskName = currentTaskName;
    }

    public String getCurrentTaskName() {
        return currentTaskName;
    }

    public void setCurrentTaskDefId(String currentTaskDefId) {
        this.currentTaskDefId = currentTaskDefId;
    }

    public String getCurrentTaskDefId() {
        return currentTaskDefId;
    }

    public void setOutcome(String outcome) {
        this.outcome = outcome;
    }

    public String getOutcome() {
        return outcome;
    }

    public void setLastAssignee(String lastAssignee) {
        this.lastAssignee = lastAssignee;
    }

    public String getLastAssignee() {
        return lastAssignee;
    }

    public void setCurrentAssignee(String currentAssignee) {
        this.currentAssignee = currentAssignee;
    }

    public String getCurrentAssignee() {
        return currentAssignee;
    }

    public void setBusinessKeyValue(String businessKeyValue) {
        this.businessKeyValue = businessKeyValue;
    }

    public String getBusinessKeyValue() {
        return businessKeyValue;
    }
}
