/*
 * Manual driver that boots a Spring context from the Activiti config on the classpath and fetches
 * the activitiCore bean. It then completes every open task of one fixed process instance id,
 * printing each task's id, assignee and form key first. The completions are real, so running it
 * changes engine state.
 */
package com.velrelia.bpm.activiti.custom.core;

import java.io.FileNotFoundException;
import java.util.List;

import org.activiti.engine.task.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class TestDemo
{
    private static final Logger LOGGER = LoggerFactory.getLogger(TestDemo.class);

    public static void main(String[] args) throws FileNotFoundException
    {
        // The classpath: prefix makes FileSystemXmlApplicationContext load from the classpath
        // instead of the file system.
        ApplicationContext context = new FileSystemXmlApplicationContext("classpath:com/velrelia/bpm/activiti/config/spring.activiti.cfg.xml");
        ActivitiCoreImpl activitiCore = context.getBean("activitiCore", ActivitiCoreImpl.class);

        List<Task> tasks = activitiCore.findTasksByInstanceId("25005");
        for (int i = 0; i < tasks.size(); i++)
        {
            Task task = tasks.get(i);
            System.out.println(
                    task.getId() + "\t" + task.getAssignee() + "\t" + task.getFormKey());
            // The loop walks the list fetched beforehand, so tasks created by these completions
            // are not visited.
            activitiCore.completeMyPersonalTask(task.getId());
        }
    }
}
