package com.velrelia.bpm.activiti.custom.bean;

import java.io.Serializable;

/**
 * Serializable holder for one email: an attachment file path, a recipient address, a copy address
 * and the message text. Each is a string set and returned unchanged, and the whole bean travels
 * inside ActivitiTaskPayloadBean.
 */
public class EmailInfoBean implements Serializable {
	/**
	 * Fixed so that serialized payloads containing this bean keep deserializing after compatible
	 * changes.
	 */
	private static final long serialVersionUID = -2247720925257572477L;
	
	//附件文件路径
	private String attarchmentFilePath;
	//接收者邮箱
	private String mailSendTo;
	//抄送者邮箱
	private String mailSendCS;
	//邮件内容
	private String mailSendMs;
	public void setAttarchmentFilePath(String attarchmentFilePath) {
		this.attarchmentFilePath = attarchmentFilePath;
	}
	public String getAttarchmentFilePath() {
		return attarchmentFilePath;
	}
	public void setMailSendTo(String mailSendTo) {
		this.mailSendTo = mailSendTo;
	}
	public String getMailSendTo() {
		return mailSendTo;
	}
	public void setMailSendCS(String mailSendCS) {
		this.mailSendCS = mailSendCS;
	}
	public String getMailSendCS() {
		return mailSendCS;
	}
	public void setMailSendMs(String mailSendMs) {
		this.mailSendMs = mailSendMs;
	}
	public String getMailSendMs() {
		return mailSendMs;
	}
}
