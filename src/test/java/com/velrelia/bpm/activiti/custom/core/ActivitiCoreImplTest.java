/*
 * Integration tests that load the Spring context once, take the activitiCore bean and its engine,
 * and deploy velrelia-test.bpmn under the name velreliaTest before any test runs. The assertions
 * imply a linear model start → submit → approve → confirm → end, with process key velreliaTest and
 * name "Velrelia test". Each test starts its own instance but shares the engine and its store.
 * User and group names include System.nanoTime() so that repeated runs do not collide. The task
 * and node helpers read the first open task, which assumes an instance has exactly one open task.
 */
package com.velrelia.bpm.activiti.custom.core;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.*;

import com.velrelia.bpm.activiti.custom.bean.ActivitiProcessInfoBean;
import com.velrelia.bpm.activiti.custom.bean.ActivitiTaskNode;
import com.velrelia.bpm.activiti.custom.bean.ActivitiTaskPayloadBean;
import com.velrelia.bpm.activiti.custom.exception.ActivitiRuntimeException;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.ProcessEngines;
import org.activiti.engine.history.HistoricActivityInstance;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.repository.ProcessDefinition;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ActivitiCoreImplTest
{
	private static final String CONFIG = "com/velrelia/bpm/activiti/config/spring.activiti.cfg.xml";
	private static final String KEY = "velreliaTest";
	private static IActivitiCore core;
	private static ProcessEngine engine;

	@BeforeClass
	public static void deploy() {
		// The context is never closed, so the engine stays up for every test in the class.
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(CONFIG);
		core = context.getBean("activitiCore", IActivitiCore.class);
		engine = context.getBean(ProcessEngine.class);
		// Goes through the classpath-path overload. start() then picks whatever definition is the
		// latest version for the key.
		core.deploymentProcessDefinition(KEY, "velrelia-test.bpmn");
	}

	private static String start() {
		return core.startProcessInstance(KEY).getId();
	}

	private static String task(String pid) {
		// get(0) throws IndexOutOfBoundsException once the instance has no open task.
		return core.findTasksByInstanceId(pid).get(0).getId();
	}

	private static String node(String pid) {
		return core.findTasksByInstanceId(pid).get(0).getTaskDefinitionKey();
	}

	private static InputStream resource(String name) {
		return ActivitiCoreImplTest.class.getClassLoader().getResourceAsStream(name);
	}

	private static ProcessDefinition definitionOf(Deployment deployment) {
		return engine.getRepositoryService().createProcessDefinitionQuery().deploymentId(deployment.getId()).singleResult();
	}

	private static void assertPng(InputStream image) throws Exception {
		// The first four bytes of any PNG file are 0x89 followed by "PNG".
		byte[] head = new byte[4];
		assertEquals(4, image.read(head));
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head);
	}

	// ---- 发布, 查询与删除流程定义

	@Test
	public void deploysEachFormAndListsIt() {
		Deployment[] deployments = {
				core.deploymentProcessDefinition("pathPng", "velrelia-test.bpmn", "velrelia-test.png"),
				core.deploymentProcessDefinition("streamPng", resource("velrelia-test.bpmn"), resource("velrelia-test.png")),
				core.deploymentProcessDefinition("stream", resource("velrelia-test.bpmn")),
				core.deploymentProcessDefinition("path", "velrelia-test.bpmn")};
		// When a png is supplied, its resource name is kept. Otherwise the engine generates "<bpmn
		// base>.<key>.png". The path form "velrelia-test.bpmn" therefore gives
		// "velrelia-test.velreliaTest.png".
		String[] diagrams = {"velrelia-test.png", "streamPng.png", "stream." + KEY + ".png", "velrelia-test." + KEY + ".png"};
		List<String> listed = core.findProcessDefinition().stream().map(ProcessDefinition::getId).collect(toList());
		for (int i = 0; i < deployments.length; i++) {
			ProcessDefinition definition = definitionOf(deployments[i]);
			assertEquals(diagrams[i], definition.getDiagramResourceName());
			assertTrue(listed.contains(definition.getId()));
		}
		assertEquals("streamPng", deployments[1].getName());
		assertEquals("streamPng.bpmn", definitionOf(deployments[1]).getResourceName());
	}

	@Test
	public void deletesDefinitionWithItsInstances() {
		// A separate deployment, so deleting it leaves earlier deployments alone. Being the newest
		// version, it is also the one that start() uses for pid.
		Deployment deployment = core.deploymentProcessDefinition(KEY, "velrelia-test.bpmn");
		String pid = start();
		core.deleteProcessDefinition(definitionOf(deployment).getId());
		// With cascade on, the deployment, its running instance and that instance's history are
		// all gone.
		assertEquals(0, engine.getRepositoryService().createDeploymentQuery().deploymentId(deployment.getId()).count());
		assertTrue(core.isProcessEnd(pid));
		assertNull(core.findHistoryProcessInstance(pid));
	}

	// ---- 启动, 查询, 指定与签收, 完成任务, 流程变量

	@Test
	public void startsFindsAssignsAndCompletes() {
		String user = "user" + System.nanoTime();
		// Variables given at start are readable straight away through getVariables.
		String pid = core.startProcessInstance(KEY, Collections.<String, Object>singletonMap("amount", 5)).getId();
		assertEquals(5, core.getVariables(pid).get("amount"));
		String submit = task(pid);
		assertEquals(pid, core.findTaskByTaskId(submit).getProcessInstanceId());
		core.claim(submit, user);
		assertEquals(submit, core.findMyPersonalTask(user).get(0).getId());
		// No payload bean is stored yet, so setAssigee must throw.
		try {
			core.setAssigee(submit);
			fail("no payload bean yet");
		} catch (ActivitiRuntimeException expected) {
		}
		ActivitiTaskPayloadBean payload = new ActivitiTaskPayloadBean();
		payload.setNextTaskHander("next" + user);
		core.setVariables(pid, payload);
		// Completing with a variable of the same name overwrites it, changing 5 to 7.
		core.completeMyPersonalTask(submit, Collections.<String, Object>singletonMap("amount", 7));
		assertEquals(7, core.getVariables(pid).get("amount"));
		String approve = task(pid);
		// The payload stored before submit was completed is still on the instance, so the approve
		// task gets assigned to nextTaskHander.
		core.setAssigee(approve);
		assertEquals("next" + user, core.findTaskByTaskId(approve).getAssignee());
		core.setAssigneeTask(approve, user);
		assertEquals(approve, core.findMyPersonalTask(user).get(0).getId());
		core.completeMyPersonalTask(approve);
		assertEquals("confirm", node(pid));
		ActivitiTaskPayloadBean stored = (ActivitiTaskPayloadBean) core.getVariables(pid).get(IActivitiCore.VARIABLE_NAME_PAYLOAD_BEAN);
		assertEquals("next" + user, stored.getNextTaskHander());
	}

	@Test
	public void addsAndRemovesGroupMembers() {
		String user = "user" + System.nanoTime();
		String group = "group" + System.nanoTime();
		IdentityService identity = engine.getIdentityService();
		core.addUser2Group(user, group);
		core.addUser2Group(user + "b", group);
		// The shared group is created only once, and both users join it.
		assertEquals(2, identity.createUserQuery().memberOfGroup(group).count());
		core.deleteUserFromGroup(user, group);
		assertEquals(user + "b", identity.createUserQuery().memberOfGroup(group).singleResult().getId());
	}

	// ---- 挂起, 激活, 结束流程

	@Test
	public void suspendsActivatesAndEnds() throws Exception {
		String pid = start();
		assertTrue(core.suspendProcessInstacne(pid));
		// Already suspended, so the second call changes nothing and returns false.
		assertFalse(core.suspendProcessInstacne(pid));
		assertEquals("suspended", core.queryProcessState(pid));
		assertTrue(core.activiteProcessInstance(pid));
		assertFalse(core.activiteProcessInstance(pid));
		assertEquals("active", core.queryProcessState(pid));
		core.endProcess(pid);
		assertTrue(core.isProcessEnd(pid));
		// The instance has ended, so findProcessInstance throws inside queryProcessState.
		try {
			core.queryProcessState(pid);
			fail("the instance no longer runs");
		} catch (ActivitiRuntimeException expected) {
		}
	}

	// ---- 历史与人员

	@Test
	public void keepsHistoryAndPeople() {
		String pid = start();
		core.setAssigneeTask(task(pid), "ann");
		assertTrue(core.findRunPersonTask(pid).stream().anyMatch(link -> "ann".equals(link.getUserId())));
		// Three completions walk through submit, approve and confirm. The instance is still
		// running before each of them.
		for (int i = 0; i < 3; i++) {
			assertFalse(core.isProcessEnd(pid));
			core.completeMyPersonalTask(task(pid));
		}
		assertTrue(core.isProcessEnd(pid));
		assertNotNull(core.findHistoryProcessInstance(pid).getEndTime());
		assertEquals(Arrays.asList("start", "submit", "approve", "confirm", "end"),
				core.findHistoryActiviti(pid).stream().map(HistoricActivityInstance::getActivityId).collect(toList()));
		assertEquals(Arrays.asList("submit", "approve", "confirm"),
				core.findHistoryTask(pid).stream().map(HistoricTaskInstance::getTaskDefinitionKey).collect(toList()));
		assertTrue(core.findHistoryPersonTask(pid).stream().anyMatch(link -> "ann".equals(link.getUserId())));
	}

	@Test
	public void closesItsEngine() {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(CONFIG);
		ProcessEngine closing = context.getBean(ProcessEngine.class);
		// A freshly built engine is registered under its name until it is closed.
		assertSame(closing, ProcessEngines.getProcessEngines().get(closing.getName()));
		context.getBean("activitiCore", IActivitiCore.class).closeConnection();
		assertNull(ProcessEngines.getProcessEngines().get(closing.getName()));
		context.close();
	}

	@Test
	public void demoRuns() throws Exception {
		// Passes when the demo's main returns without throwing.
		TestDemo.main(new String[0]);
	}

	// ---- 节点跳转

	@Test
	public void completesToChosenNode() {
		String pid = start();
		// Skips approve and goes straight to confirm.
		core.completeMyPersonalTask(task(pid), "confirm");
		assertEquals("confirm", node(pid));
		core.completeMyPersonalTask(task(pid), Collections.<String, Object>singletonMap("back", true), "approve");
		assertEquals("approve", node(pid));
		assertEquals(true, core.getVariables(pid).get("back"));
		// A plain completion from approve follows the model's own flow again. This shows that
		// turnTransition restored the original transitions.
		core.completeMyPersonalTask(task(pid));
		assertEquals("confirm", node(pid));
	}

	@Test
	public void callsBackJumpsAndRejects() throws Exception {
		String pid = start();
		core.jumpSpecifyNode(task(pid), "confirm");
		assertEquals("confirm", node(pid));
		core.callBackProcess(task(pid), "approve");
		assertEquals("approve", node(pid));
		core.callBackProcess(task(pid), Collections.<String, Object>singletonMap("back", true), "confirm");
		assertEquals("confirm", node(pid));
		assertEquals(true, core.getVariables(pid).get("back"));
		// Rejecting lands on submit, the first user task after the start event.
		core.rejectInstance2FirstNode(task(pid), null);
		assertEquals("submit", node(pid));
	}

	@Test
	public void stepsBackOneUserTask() {
		// Resolved through the latest definitions without any instance. Only the start event
		// precedes submit, so its result is null.
		assertEquals("approve", core.getPreTrans("confirm"));
		assertNull(core.getPreTrans("submit"));
		String pid = start();
		String submit = task(pid);
		// The first task has no earlier user task, so nothing moves and the same task stays open.
		assertFalse(core.backPreStep(submit));
		assertEquals(submit, task(pid));
		core.completeMyPersonalTask(submit);
		assertTrue(core.backPreStep(task(pid)));
		assertEquals("submit", node(pid));
	}

	@Test
	public void looksAhead() {
		assertEquals("approve", core.findNextTaskDefinition("submit").getKey());
		// Only the end event follows confirm, so there is no next user task.
		assertNull(core.findNextTaskDefinition("confirm"));
		String pid = start();
		assertFalse(core.isLastTaskNode(task(pid)));
		core.completeMyPersonalTask(task(pid), "confirm");
		assertTrue(core.isLastTaskNode(task(pid)));
	}

	// ---- 流程信息与流程图

	@Test
	public void tellsNodesAndOperations() throws Exception {
		String pid = start();
		// The two completions finish submit and approve. The call back then moves from confirm to
		// submit, leaving the history submit, approve, confirm, submit.
		core.completeMyPersonalTask(task(pid));
		core.completeMyPersonalTask(task(pid));
		core.callBackProcess(task(pid), "submit");
		ActivitiProcessInfoBean info = core.getProcessInfoTaskList(pid);
		assertEquals("Velrelia test", info.getProcessName());
		assertEquals("start", info.getActivitiTaskNode().getNodeName());
		ActivitiTaskNode confirm = info.getActivitiTaskNodeMap().get("confirm");
		assertEquals(3, confirm.getLevel());
		assertSame(info.getActivitiTaskNodeMap().get("approve"), confirm.getParentNode().get(0));
		assertEquals("end", confirm.getChildNode().get(0).getNodeName());
		// Levels are submit 1, approve 2, confirm 3. Confirm is followed by submit at level 1, so
		// it is labelled reject. The open submit at the end is labelled ok.
		assertEquals(Arrays.asList("submit:submit", "approve:approve", "confirm:reject", "submit:ok"), info.getTaskInfoBeans()
				.stream().map(taskInfo -> taskInfo.getNodeName() + ":" + taskInfo.getOperation()).collect(toList()));
		assertEquals(ActivitiProcessInfoBean.OK, info.getOperation());
		core.endProcess(pid);
		// Ending the instance gives the last submit an end time with no successor, and it is the
		// first node, so the process label becomes SUBMIT.
		assertEquals(ActivitiProcessInfoBean.SUBMIT, core.getProcessInfoTaskList(pid).getOperation());
	}

	@Test
	public void drawsDiagrams() throws Exception {
		String pid = start();
		// The first stream is drawn on the fly with highlights. The second is the diagram resource
		// stored with the definition.
		assertPng(core.generateDiagramWithHighLight(pid));
		assertPng(core.getProcessImageStream(pid));
	}
}
