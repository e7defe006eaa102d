/*
 * Carries one group-interaction push message. Its fields mirror the class-circle message, but two
 * keys differ (typeName and content instead of msgType and msgContent). Since field names must
 * equal push keys, the two classes cannot share one field set without breaking one of the
 * mappings.
 */
package com.beldabex.roseinterface.dto;

import com.pelderia.pushclient.android.data.PushObject;
import com.pelderia.pushclient.android.data.annotation.PushObjectName;

/**
 * 组互动消息（字段名与推送json键一致）
 */
@PushObjectName("组互动")
public class GroupInteractiveMsg extends PushObject {

	// 组ID
	private String groupId;

	// 消息类型："0"文字，"1"图片，"2"语音
	private String typeName;

	// 消息内容
	private String content;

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

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	/**
	 * typeName has a getter but no setter in this class, so code building a message here cannot
	 * assign it; it stays null unless filled some other way.
	 */
	public String getTypeName() {
		return typeName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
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

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

}
