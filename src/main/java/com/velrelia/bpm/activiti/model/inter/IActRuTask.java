/*
 * Declares the same JSONObject-in, String-out save and find pair as IActHiTaskinst.
 */
package com.velrelia.bpm.activiti.model.inter;

import com.alibaba.fastjson.JSONObject;

public interface IActRuTask {
	public String saveActRuTaskInfo(JSONObject json);//保存
	public String findActRuTaskInfo(JSONObject json);//查询

}
