/*
 * Puts one process engine's services behind IActivitiCore: deployment, starting, suspending and
 * ending instances, task queries and completion, identity membership, history and diagrams.
 * setProcessEngine must run before anything else, because it caches every service that the other
 * methods use. Every move to a chosen node goes through turnTransition, which briefly rewires the
 * engine's in-memory process definition. This covers completing to a named node, calling back,
 * rejecting to the first node and stepping back. Looking ahead or back walks only the first
 * outgoing or incoming transition. getProcessInfoTaskList parses the deployed BPMN XML into a node
 * graph with levels, then labels each historic task by comparing the levels of consecutive tasks.
 */
package com.velrelia.bpm.activiti.custom.core;

import com.velrelia.bpm.activiti.custom.bean.ActivitiProcessInfoBean;
import com.velrelia.bpm.activiti.custom.bean.ActivitiTaskInfoBean;
import com.velrelia.bpm.activiti.custom.bean.ActivitiTaskNode;
import com.velrelia.bpm.activiti.custom.bean.ActivitiTaskPayloadBean;
import com.velrelia.bpm.activiti.custom.exception.ActivitiRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.activiti.engine.HistoryService;
import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricActivityInstance;
import org.activiti.engine.history.HistoricIdentityLink;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.impl.pvm.process.TransitionImpl;
import org.activiti.engine.impl.task.TaskDefinition;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * IActivitiCore over the services of one process engine, handed in by the Spring config.
 */
public class ActivitiCoreImpl implements IActivitiCore
{
	/** 流程引擎 */
	private ProcessEngine processEngine;
	/** 流程定义服务 */
	private RepositoryService repositoryService;
	/** 流程运行服务 */
	private RuntimeService runtimeService;
	/** 任务服务 */
	private TaskService taskService;
	/** 历史服务 */
	private HistoryService historyService;
	/** 用户与角色服务 */
	private IdentityService identityService;

	/**
	 * Until this runs, every service field is null and every other method fails with a
	 * NullPointerException. The services are read once here, so replacing the engine later
	 * requires calling this again.
	 */
	public void setProcessEngine(ProcessEngine processEngine) {
		this.processEngine = processEngine;
		repositoryService = processEngine.getRepositoryService();
		runtimeService = processEngine.getRuntimeService();
		taskService = processEngine.getTaskService();
		historyService = processEngine.getHistoryService();
		identityService = processEngine.getIdentityService();
	}

	public Deployment deploymentProcessDefinition(String processName, String processXmlPath,
			String processPngPath) {
		// Both classpath resources go into a single deployment named processName. The test shows
		// that the definition's diagram resource name is then the png path as given.
		return repositoryService.createDeployment().name(processName).addClasspathResource(processXmlPath)
				.addClasspathResource(processPngPath).deploy();
	}

	public Deployment deploymentProcessDefinition(String processName, InputStream bpmn,
			InputStream processPng) {
		// Resource names are built from processName, and the .bpmn suffix is what makes the engine
		// parse the stream as a process. For example, "streamPng" gives resources "streamPng.bpmn"
		// and "streamPng.png".
		return repositoryService.createDeployment().name(processName).addInputStream(processName + ".bpmn", bpmn)
				.addInputStream(processName + ".png", processPng).deploy();
	}

	public Deployment deploymentProcessDefinition(String processName, InputStream xml) {
		// No png is supplied here, so any diagram comes from the engine itself. The test expects
		// it to be named "<bpmn base>.<process key>.png", for example "stream.velreliaTest.png".
		return repositoryService.createDeployment().name(processName).addInputStream(processName + ".bpmn", xml)
				.deploy();
	}

	public Deployment deploymentProcessDefinition(String processName, String xmlPath) {
		return repositoryService.createDeployment().name(processName).addClasspathResource(xmlPath).deploy();
	}

	public List<ProcessDefinition> findProcessDefinition() {
		return repositoryService.createProcessDefinitionQuery().list();
	}

	public void deleteProcessDefinition(String pid) {
		// Deletes the whole deployment that contains the definition, with cascade on. Running
		// instances and their history go with it, and so does every other definition in that
		// deployment.
		repositoryService.deleteDeployment(repositoryService.getProcessDefinition(pid).getDeploymentId(), true);
	}

	public Boolean isProcessEnd(String processId) {
		// A null result means no running instance has this id. An unknown id therefore reports
		// true, just like an ended instance.
		return runtimeService.createProcessInstanceQuery().processInstanceId(processId).singleResult() == null;
	}

	public void setVariables(String id, ActivitiTaskPayloadBean payloadBean) {
		// setAssigee reads the bean back under the same variable name from the task's process
		// instance. Pass a process instance id here so that both methods use the same scope.
		runtimeService.setVariable(id, VARIABLE_NAME_PAYLOAD_BEAN, payloadBean);
	}

	public Map<String, Object> getVariables(String processInstanceId) {
		return runtimeService.getVariables(processInstanceId);
	}

	public HistoricProcessInstance findHistoryProcessInstance(final String instanceId) {
		return historyService.createHistoricProcessInstanceQuery().processInstanceId(instanceId).singleResult();
	}

	public List<HistoricActivityInstance> findHistoryActiviti(final String instanceId) {
		// The secondary order by id keeps the list stable when several activities share a start
		// time. generateDiagramWithHighLight highlights every id in this list.
		return historyService.createHistoricActivityInstanceQuery().processInstanceId(instanceId)
				.orderByHistoricActivityInstanceStartTime().asc().orderByHistoricActivityInstanceId().asc().list();
	}

	public void claim(String taskId, String claim) {
		taskService.claim(taskId, claim);
	}

	public void setAssigee(String taskId) {
		// The task must still be active, because findTaskByTaskId returns null for a finished or
		// unknown task. The stored variable must be an ActivitiTaskPayloadBean, or the cast below
		// throws.
		Object payloadBean = runtimeService.getVariable(findTaskByTaskId(taskId).getProcessInstanceId(),
				VARIABLE_NAME_PAYLOAD_BEAN);
		if (payloadBean == null) {
			throw new ActivitiRuntimeException("no " + VARIABLE_NAME_PAYLOAD_BEAN + " in the process of task " + taskId);
		}
		taskService.setAssignee(taskId, ((ActivitiTaskPayloadBean) payloadBean).getNextTaskHander());
	}

	public void addUser2Group(String user, String group) {
		// The user and the group are created only when they are missing, so later calls reuse
		// them. Only the membership is added on every call.
		if (identityService.createUserQuery().userId(user).singleResult() == null) {
			identityService.saveUser(identityService.newUser(user));
		}
		if (identityService.createGroupQuery().groupId(group).singleResult() == null) {
			identityService.saveGroup(identityService.newGroup(group));
		}
		identityService.createMembership(user, group);
	}

	public void deleteUserFromGroup(String user, String group) {
		identityService.deleteMembership(user, group);
	}

	public List<IdentityLink> findRunPersonTask(String procInstanceId) {
		return runtimeService.getIdentityLinksForProcessInstance(procInstanceId);
	}

	public List<HistoricIdentityLink> findHistoryPersonTask(String procInstanceId) {
		return historyService.getHistoricIdentityLinksForProcessInstance(procInstanceId);
	}

	public List<HistoricTaskInstance> findHistoryTask(String procInstanceId) {
		// getProcessInfoTaskList relies on this chronological order, because it compares each task
		// with the one that follows it.
		return historyService.createHistoricTaskInstanceQuery().processInstanceId(procInstanceId)
				.orderByHistoricTaskInstanceStartTime().asc().orderByTaskId().asc().list();
	}

	public ProcessInstance startProcessInstance(String processDefinitionKey) {
		return runtimeService.startProcessInstanceByKey(processDefinitionKey);
	}

	public ProcessInstance startProcessInstance(String processDefinitionKey, Map<String, Object> variables) {
		return runtimeService.startProcessInstanceByKey(processDefinitionKey, variables);
	}

	public void setAssigneeTask(String taskId, String executer) {
		taskService.setAssignee(taskId, executer);
	}

	public void completeMyPersonalTask(String taskId) {
		taskService.complete(taskId);
	}

	public void completeMyPersonalTask(String taskId, String nodeName) {
		// nodeName is an activity id in the task's own process definition. turnTransition
		// completes the task straight into that activity, whatever flows the model defines.
		turnTransition(taskId, null, nodeName);
	}

	public void completeMyPersonalTask(String taskId, Map<String, Object> variables) {
		taskService.complete(taskId, variables);
	}

	public void completeMyPersonalTask(String taskId, Map<String, Object> variables, String nodeName) {
		turnTransition(taskId, variables, nodeName);
	}

	public InputStream generateDiagramWithHighLight(String processInstanceId) throws IOException {
		List<String> activityIds = new ArrayList<String>();
		// History includes finished activities, so the diagram marks the whole path taken so far.
		// The definition id is also read from history, so the call still works after the instance
		// has ended.
		for (HistoricActivityInstance activity : findHistoryActiviti(processInstanceId)) {
			activityIds.add(activity.getActivityId());
		}
		return processEngine.getProcessEngineConfiguration().getProcessDiagramGenerator().generateDiagram(
				repositoryService.getBpmnModel(findHistoryProcessInstance(processInstanceId).getProcessDefinitionId()),
				"png", activityIds);
	}

	public Task findTaskByTaskId(String taskId) {
		return taskService.createTaskQuery().taskId(taskId).singleResult();
	}

	public List<Task> findTasksByInstanceId(String instanceId) {
		return taskService.createTaskQuery().processInstanceId(instanceId).list();
	}

	public List<Task> findMyPersonalTask(String userName) {
		return taskService.createTaskQuery().taskAssignee(userName).list();
	}

	public boolean suspendProcessInstacne(String pId) {
		// findProcessInstance throws for instances that are not running. The method returns true
		// only when it actually changed the state, so a second call returns false.
		if (findProcessInstance(pId).isSuspended()) {
			return false;
		}
		runtimeService.suspendProcessInstanceById(pId);
		return true;
	}

	public boolean activiteProcessInstance(String pId) {
		if (!findProcessInstance(pId).isSuspended()) {
			return false;
		}
		runtimeService.activateProcessInstanceById(pId);
		return true;
	}

	public String queryProcessState(String pId) {
		// Ended or unknown ids throw rather than return a third state.
		return findProcessInstance(pId).isSuspended() ? "suspended" : "active";
	}

	public TaskDefinition findNextTaskDefinition(String activityID) {
		// activityID is looked up across the latest version of every deployed process, and the
		// first match wins. The result is the next user task along first transitions only, or null
		// when an end is reached first.
		return nextTaskDefinition(findActivity(activityID));
	}

	public boolean backPreStep(String tId, Map<String, Object> param) {
		// Returns false and leaves the task untouched when no user task precedes it, for example
		// at the first task after the start event.
		String preActivityId = preUserTask(findTaskActivity(findTaskByTaskId(tId)));
		if (preActivityId == null) {
			return false;
		}
		turnTransition(tId, param, preActivityId);
		return true;
	}

	public boolean backPreStep(String tId) {
		return backPreStep(tId, null);
	}

	public String getPreTrans(String activityId) {
		// Uses the same latest-version lookup as findNextTaskDefinition, so an activity id shared
		// by two processes resolves to whichever definition the query lists first.
		return preUserTask(findActivity(activityId));
	}

	public ActivitiProcessInfoBean getProcessInfoTaskList(String processInstanceId)
			throws SAXException, IOException, ParserConfigurationException {
		// The definition id is read from history rather than from the runtime, so ended instances
		// can still be described.
		ProcessDefinitionEntity definition = getProcessDefinition(
				findHistoryProcessInstance(processInstanceId).getProcessDefinitionId());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is required for getElementsByTagNameNS("*", ...) to match BPMN
		// elements regardless of their prefix. Without it, the element lookups would find nothing.
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(
				repositoryService.getResourceAsStream(definition.getDeploymentId(), definition.getResourceName()));
		Map<String, ActivitiTaskNode> nodeMap = new HashMap<String, ActivitiTaskNode>();
		// Builds the graph from sequenceFlow elements only. A node that appears in no flow is
		// never added to the map, and a repeated flow adds its edge twice.
		NodeList flows = document.getElementsByTagNameNS("*", "sequenceFlow");
		for (int i = 0; i < flows.getLength(); i++) {
			ActivitiTaskNode source = findNode(nodeMap, ((Element) flows.item(i)).getAttribute("sourceRef"));
			ActivitiTaskNode target = findNode(nodeMap, ((Element) flows.item(i)).getAttribute("targetRef"));
			source.getChildNode().add(target);
			target.getParentNode().add(source);
		}
		// 按流线从开始节点逐层计算层级
		List<ActivitiTaskNode> reached = new ArrayList<ActivitiTaskNode>();
		// Breadth-first pass from the first startEvent. The reached list serves both as the queue
		// and as the visited set. Each node keeps the level at which it was first reached, so
		// flows leading back to earlier nodes never raise a level. In the test model start →
		// submit → approve → confirm, confirm gets level 3.
		reached.add(nodeMap.get(((Element) document.getElementsByTagNameNS("*", "startEvent").item(0)).getAttribute("id")));
		for (int i = 0; i < reached.size(); i++) {
			for (ActivitiTaskNode child : reached.get(i).getChildNode()) {
				if (!reached.contains(child)) {
					child.setLevel(reached.get(i).getLevel() + 1);
					reached.add(child);
				}
			}
		}
		// Key of the first user task reached from the initial activity by following first
		// transitions. A finished task with this key is labelled SUBMIT.
		String firstNode = nextTaskDefinition(definition.getInitial()).getKey();
		List<HistoricTaskInstance> tasks = findHistoryTask(processInstanceId);
		List<ActivitiTaskInfoBean> taskInfoBeans = new ArrayList<ActivitiTaskInfoBean>();
		ActivitiProcessInfoBean processInfo = new ActivitiProcessInfoBean(definition.getId(), definition.getName());
		for (int i = 0; i < tasks.size(); i++) {
			HistoricTaskInstance task = tasks.get(i);
			ActivitiTaskInfoBean taskInfo = new ActivitiTaskInfoBean();
			taskInfo.setTaskId(task.getId());
			taskInfo.setNodeName(task.getTaskDefinitionKey());
			taskInfo.setAssignee(task.getAssignee());
			// Labels are decided in this order. An unfinished task is OK. A finished task whose
			// successor's level is not deeper than its own is REJECT. Otherwise the first node is
			// SUBMIT and anything else is APPROVE. Tracing the history submit(1), approve(2),
			// confirm(3), submit(1, open) gives submit, approve, reject and ok. The last finished
			// task has no successor, so it can never be labelled REJECT.
			if (task.getEndTime() == null) {
				taskInfo.setOperation(ActivitiProcessInfoBean.OK);
			} else if (i + 1 < tasks.size() && nodeMap.get(tasks.get(i + 1).getTaskDefinitionKey()).getLevel()
					<= nodeMap.get(task.getTaskDefinitionKey()).getLevel()) {
				taskInfo.setOperation(ActivitiProcessInfoBean.REJECT);
			} else if (task.getTaskDefinitionKey().equals(firstNode)) {
				taskInfo.setOperation(ActivitiProcessInfoBean.SUBMIT);
			} else {
				taskInfo.setOperation(ActivitiProcessInfoBean.APPROVE);
			}
			taskInfoBeans.add(taskInfo);
			// Overwritten on every pass, so the process ends up with the last task's label. After
			// endProcess, the final submit task is finished and has no successor, so the process
			// reports SUBMIT.
			processInfo.setOperation(taskInfo.getOperation());
		}
		// reached.get(0) is the start event's node, the root from which the levels were counted.
		processInfo.setActivitiTaskNode(reached.get(0));
		processInfo.setActivitiTaskNodeMap(nodeMap);
		processInfo.setTaskInfoBeans(taskInfoBeans);
		return processInfo;
	}

	public InputStream getProcessImageStream(String processInstanceId) {
		return repositoryService.getProcessDiagram(findHistoryProcessInstance(processInstanceId).getProcessDefinitionId());
	}

	public void closeConnection() {
		// The test shows the engine drops out of the ProcessEngines registry afterwards. Every
		// cached service belongs to this closed engine.
		processEngine.close();
	}

	public void callBackProcess(String taskId, String activityId) {
		turnTransition(taskId, null, activityId);
	}

	public void callBackProcess(String taskId, Map<String, Object> variables, String activityId) {
		turnTransition(taskId, variables, activityId);
	}

	public void jumpSpecifyNode(String sourceTaskId, String actTaskDefKey) throws Exception {
		turnTransition(sourceTaskId, null, actTaskDefKey);
	}

	public void rejectInstance2FirstNode(String taskId, Map<String, Object> variables) {
		// The target is the first user task after the definition's initial activity, found by
		// following first outgoing transitions.
		ActivityImpl initial = getProcessDefinition(findTaskByTaskId(taskId).getProcessDefinitionId()).getInitial();
		turnTransition(taskId, variables, nextTaskDefinition(initial).getKey());
	}

	public void endProcess(String instanceId) throws Exception {
		// History survives this deletion, and any open tasks receive an end time.
		// getProcessInfoTaskList can still read the instance afterwards.
		runtimeService.deleteProcessInstance(instanceId, COMPLETE);
	}

	public boolean isLastTaskNode(String taskId) {
		// True when no user task lies along first outgoing transitions from the task's node. A
		// user task that can only be reached through another branch does not count.
		return nextTaskDefinition(findTaskActivity(findTaskByTaskId(taskId))) == null;
	}

	/** 完成任务并流转到指定节点: 暂时把当前节点的流出流线换成一条通往目标节点的流线 */
	private void turnTransition(String taskId, Map<String, Object> variables, String activityId) {
		// The copy is needed because the clear() below empties the live list it was taken from.
		ActivityImpl current = findTaskActivity(findTaskByTaskId(taskId));
		List<PvmTransition> originals = new ArrayList<PvmTransition>(current.getOutgoingTransitions());
		current.getOutgoingTransitions().clear();
		// Works on the engine's cached definition, which is the object findTaskActivity resolves
		// for this definition id.
		TransitionImpl turn = current.createOutgoingTransition();
		// findActivity is resolved in the current node's own definition, so activityId must belong
		// to that process.
		turn.setDestination(current.getProcessDefinition().findActivity(activityId));
		try {
			taskService.complete(taskId, variables);
		} finally {
			// setDestination also registers the turn in the target's incoming list, so it is
			// removed there as well. Without this, preUserTask could later walk back along the
			// detour.
			turn.getDestination().getIncomingTransitions().remove(turn);
			current.getOutgoingTransitions().clear();
			// Runs in finally, so the original flows come back even when complete throws.
			current.getOutgoingTransitions().addAll(originals);
		}
	}

	private ProcessInstance findProcessInstance(String pId) {
		// Throws rather than returning null, which lets suspend, activate and queryProcessState
		// treat ended and unknown ids the same way.
		ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(pId)
				.singleResult();
		if (processInstance == null) {
			throw new ActivitiRuntimeException("process instance " + pId + " is not running");
		}
		return processInstance;
	}

	private ProcessDefinitionEntity getProcessDefinition(String processDefinitionId) {
		// The cast reaches getDeployedProcessDefinition, which returns the parsed definition with
		// its activity graph. This only works when the service is the engine's own implementation.
		return (ProcessDefinitionEntity) ((RepositoryServiceImpl) repositoryService)
				.getDeployedProcessDefinition(processDefinitionId);
	}

	private ActivityImpl findTaskActivity(Task task) {
		// A task's definition key is the id of the activity that created it.
		return getProcessDefinition(task.getProcessDefinitionId()).findActivity(task.getTaskDefinitionKey());
	}

	/** 在每个流程的最新版本中查找节点, 取第一个 */
	private ActivityImpl findActivity(String activityId) {
		// Only the latest version of each process is searched, so activities that exist only in
		// older versions are not found.
		for (ProcessDefinition definition : repositoryService.createProcessDefinitionQuery().latestVersion().list()) {
			ActivityImpl activity = getProcessDefinition(definition.getId()).findActivity(activityId);
			if (activity != null) {
				return activity;
			}
		}
		return null;
	}

	/** 沿第一条流出流线找下一个人工节点, 先到结束则为null */
	private TaskDefinition nextTaskDefinition(ActivityImpl activity) {
		// The walk ends only at a user task or at an activity with no outgoing transitions.
		// Gateway branches other than the first are never followed.
		while (!activity.getOutgoingTransitions().isEmpty()) {
			activity = (ActivityImpl) activity.getOutgoingTransitions().get(0).getDestination();
			if (activity.getActivityBehavior() instanceof UserTaskActivityBehavior) {
				return ((UserTaskActivityBehavior) activity.getActivityBehavior()).getTaskDefinition();
			}
		}
		return null;
	}

	/** 沿第一条流入流线找上一个人工节点, 先到开始则为null */
	private String preUserTask(ActivityImpl activity) {
		// Mirrors nextTaskDefinition in the other direction, returning the activity id instead of
		// the task definition.
		while (!activity.getIncomingTransitions().isEmpty()) {
			activity = (ActivityImpl) activity.getIncomingTransitions().get(0).getSource();
			if (activity.getActivityBehavior() instanceof UserTaskActivityBehavior) {
				return activity.getId();
			}
		}
		return null;
	}

	private static ActivitiTaskNode findNode(Map<String, ActivitiTaskNode> nodeMap, String nodeName) {
		// Get-or-create, so every flow that touches an id shares one node object. The test relies
		// on this with assertSame.
		ActivitiTaskNode node = nodeMap.get(nodeName);
		if (node == null) {
			node = new ActivitiTaskNode();
			node.setNodeName(nodeName);
			node.setParentNode(new ArrayList<ActivitiTaskNode>());
			node.setChildNode(new ArrayList<ActivitiTaskNode>());
			nodeMap.put(nodeName, node);
		}
		return node;
	}
}
