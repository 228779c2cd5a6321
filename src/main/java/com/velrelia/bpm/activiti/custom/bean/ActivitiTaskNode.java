/*
 * Node in a process graph, linked to other nodes through parent and child lists, so one node can
 * have several of each. Level holds a depth value that nothing here computes, and both lists are
 * stored exactly as given and start null.
 */
package com.velrelia.bpm.activiti.custom.bean;

import java.util.List;

/**
 * 流程节点
 */
public class ActivitiTaskNode
{
    /**节点名称*/
    private String nodeName;
    /**父节点*/
    private List<ActivitiTaskNode> parentNode;
    /**子节点*/
    private List<ActivitiTaskNode> childNode;
    /**层级*/
    private int level;

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setParentNode(List<ActivitiTaskNode> parentNode) {
        this.parentNode = parentNode;
    }

    public List<ActivitiTaskNode> getParentNode() {
        return parentNode;
    }

    public void setChildNode(List<ActivitiTaskNode> childNode) {
        this.childNode = childNode;
    }

    public List<ActivitiTaskNode> getChildNode() {
        return childNode;
    }

    /**
     * Level is 0 until set.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
