/*
 * Holds one class-circle push message as eight string fields that carry values as they arrive,
 * with no parsing or checks; the PushObjectName annotation ties the class to its push type, and
 * PushObject is the shared base for every push message type. Because field names must match the
 * push keys, renaming a field changes which key fills it.
 */
package com.beldabex.roseinterface.dto;

import com.pelderia.pushclient.android.data.PushObject;
import com.pelderia.pushclient.android.data.annotation.PushObjectName;

/**
 * 班级圈消息（字段名与推送json键一致）
 */
@PushObjectName("班级圈")
public class ClassCircleMsg extends PushObject {

	// 班级ID
	private String classId;

	// 消息类型："0"文字，"1"图片，"2"语音
	private String msgType;

	// 消息内容
	private String msgContent;

	// 发送人姓名
	private String sendRealName;

	// 发送人头像
	private String headPhotoPath;

	// 发送人登录名
	private String sendOrReceive;

	// 消息编码
	private String code;

	// 发送时间
	private String sendTime;

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	/**
	 * Returns the type code as stored; nothing here checks it, so codes outside the three listed
	 * pass through unchanged.
	 */
	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public String getSendRealName() {
		return sendRealName;
	}

	public void setSendRealName(String sendRealName) {
		this.sendRealName = sendRealName;
	}

	public String getHeadPhotoPath() {
		return headPhotoPath;
	}

	public void setHeadPhotoPath(String headPhotoPath) {
		this.headPhotoPath = headPhotoPath;
	}

	public String getSendOrReceive() {
		return sendOrReceive;
	}

	public void setSendOrReceive(String sendOrReceive) {
		this.sendOrReceive = sendOrReceive;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Send time stays a raw string; any parsing or ordering is left to the caller.
	 */
	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

}
