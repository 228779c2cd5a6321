/*
 * Declares save and find operations that each take a JSONObject and return a String.
 */
package com.velrelia.bpm.activiti.model.inter;

import com.alibaba.fastjson.JSONObject;

public interface IActHiTaskinst {
	public String saveActHiTaskinstInfo(JSONObject json);//保存
	public String findActHiTaskinstInfo(JSONObject json);//查询
}
