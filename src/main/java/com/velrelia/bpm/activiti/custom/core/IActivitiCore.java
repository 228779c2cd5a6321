/*
 * Contract for a workflow facade over the Activiti engine. It covers deploying and deleting
 * process definitions, starting instances, and finding, assigning, claiming and completing tasks.
 * It also covers reading history and variables, suspending or activating instances, and producing
 * diagrams. Finally, it covers moving an instance back a step, to a named node, to its first node,
 * or to a forced end. Task and instance operations name their target by string id, as found
 * through startProcessInstance or the task queries. Only declarations appear here, so all
 * behavior, including what happens on an unknown id, is up to the implementation.
 */
package com.velrelia.bpm.activiti.custom.core;

import com.velrelia.bpm.activiti.custom.bean.ActivitiProcessInfoBean;
import com.velrelia.bpm.activiti.custom.bean.ActivitiTaskPayloadBean;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.activiti.engine.history.HistoricActivityInstance;
import org.activiti.engine.history.HistoricIdentityLink;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.impl.task.TaskDefinition;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.Task;
import org.xml.sax.SAXException;

/**
 * Fields in an interface are implicitly public static final, so VARIABLE_NAME_PAYLOAD_BEAN and
 * COMPLETE are constants shared by every implementation and caller; the abstract modifiers on the
 * methods add nothing.
 */
public interface IActivitiCore
{
	// 临时bean名字
	public static final String VARIABLE_NAME_PAYLOAD_BEAN = "payloadBean";
	public static final String COMPLETE = "complete";
	/** 发布流程 */
	public abstract Deployment deploymentProcessDefinition(String processName, String processXmlPath,
			String processPngPath);

	/**
	 * Stream variant that takes already opened BPMN and image content instead of file paths, in
	 * the same order as the path overload.
	 */
	public abstract Deployment deploymentProcessDefinition(String processName, InputStream bpmn,
			InputStream processPng);

	/**
	 * Single-resource overloads deploy the process XML without a diagram image.
	 */
	public abstract Deployment deploymentProcessDefinition(String processName, InputStream xml);

	public abstract Deployment deploymentProcessDefinition(String processName, String xmlPath);

	/** 查询流程定义 */
	public abstract List<ProcessDefinition> findProcessDefinition();

	/** 删除流程定义 */
	public abstract void deleteProcessDefinition(String pid);

	/** 如果当前节点是结束节点则返回true */
	public abstract Boolean isProcessEnd(String processId);

	/**
	 * Hands a payload bean to the engine under the given id; the VARIABLE_NAME_PAYLOAD_BEAN
	 * constant names such a variable.
	 */
	public abstract void setVariables(String id, ActivitiTaskPayloadBean payloadBean);

	/** 获取流程临时变量 */
	public abstract Map<String, Object> getVariables(String processInstanceId);

	/** 获取历史流程信息 */
	public abstract HistoricProcessInstance findHistoryProcessInstance(final String instanceId);

	/** 获取历史活动信息 */
	public abstract List<HistoricActivityInstance> findHistoryActiviti(final String instanceId);

	/** 签收任务记录签收人 */
	public abstract void claim(String taskId, String claim);

	/** 添加任务办理人 */
	public abstract void setAssigee(String taskId);

	/** 添加用户到扮演的角色 */
	public abstract void addUser2Group(String user, String group);

	/** 删除用户到扮演的角色 */
	public abstract void deleteUserFromGroup(String user, String group);

	/** 通过流程实例ID 获取用户任务信息 */
	public abstract List<IdentityLink> findRunPersonTask(String procInstanceId);
	
	/** 通过历史实例ID 查询历史人物信息 */
	public abstract List<HistoricIdentityLink> findHistoryPersonTask(
			String procInstanceId);

	/** 通过流程实例ID 获取任务项信息 */
	public abstract List<HistoricTaskInstance> findHistoryTask(
			String procInstanceId);
	
	/** 根据流程定义的KEY启动流程*/
	public abstract ProcessInstance startProcessInstance(String processDefinitionKey);

	/**
	 * @function:根据流程定义的KEY启动流程
	 * @param processDefinitionKey
	 *            流程定义的KEY
	 * @param variables
	 *            流程变量
	 */
	public abstract ProcessInstance startProcessInstance(
			String processDefinitionKey, Map<String, Object> variables);

	/** 指定任务办理人 */
	public abstract void setAssigneeTask(String taskId, String executer);

	/** 完成个人任务*/
	public abstract void completeMyPersonalTask(String taskId);

	/**完成下一节点*/
	public abstract void completeMyPersonalTask(String taskId, String nodeName);

	/**
	 * Same completion, but with variables passed along with it.
	 */
	public abstract void completeMyPersonalTask(String taskId,
			Map<String, Object> variables);

	/**
	 * Combines completion variables with a target node name, as the two-argument nodeName overload
	 * does.
	 */
	public abstract void completeMyPersonalTask(String taskId,
			Map<String, Object> variables ,String nodeName);

	// 生成流程图
	public abstract InputStream generateDiagramWithHighLight(String processInstanceId)
			throws IOException;

	/** 通过任务ID获取用户任务 */
	public abstract Task findTaskByTaskId(String taskId);
	/** 通过实例ID获取任务 */
	public abstract List<Task> findTasksByInstanceId(String instanceId);

	/** 查询个人任务 */
	public abstract List<Task> findMyPersonalTask(String userName);

	/**
	 * 挂起指定的流程实例
	 */
	public abstract boolean suspendProcessInstacne(String pId);

	/**
	 * 激活指定的流程实例
	 */
	public abstract boolean activiteProcessInstance(String pId);

	/**
	 * 获取流程挂起状态
	 */
	public abstract String queryProcessState(String pId);

	/**
	 * 查找节点
	 */
	public abstract TaskDefinition findNextTaskDefinition(String activityID);

	/**
	 * 向上跳转一个节点(带参数)
	 */
	public abstract boolean backPreStep(String tId, Map<String, Object> param);

	/**
	 * 向上跳转一个节点(不带参数)
	 */
	public abstract boolean backPreStep(String tId);

	/**
	 * Works from an activity id rather than a task id, unlike backPreStep, and returns its answer
	 * as a string.
	 */
	public abstract String getPreTrans(String activityId);

	/**流程实例结点信息*/
	public abstract ActivitiProcessInfoBean getProcessInfoTaskList(
			String processInstanceId) throws SAXException, IOException,
			ParserConfigurationException;

	/**获取流程节点图*/
	public abstract InputStream getProcessImageStream(String processInstanceId);
	
	/**关闭数据库连接*/
    public abstract void closeConnection();
    /**
     * @Description: 任务回退或拒绝运行期回退 
     */
	public abstract void callBackProcess(String taskId, String activityId);

	/**
	 * Same as the two-argument callBackProcess, plus variables supplied with the step back.
	 */
	public abstract void callBackProcess(String taskId,
			Map<String, Object> variables, String activityId);
	//退回指定流程节点
	public abstract void jumpSpecifyNode(String sourceTaskId,String actTaskDefKey)throws Exception;
	//拒绝到第一个节点
	public abstract void rejectInstance2FirstNode(String taskId,Map<String, Object> variables);
	//强制结束流程
	public abstract void endProcess(String instanceId)throws Exception;
	/**
	 * Answers from a task id rather than an instance id; compare isProcessEnd, which takes a
	 * process id.
	 */
	public abstract boolean isLastTaskNode(String taskId);
}
