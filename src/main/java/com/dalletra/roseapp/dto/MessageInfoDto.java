/*
 * Plain bean for one feed post (campus, class or group), carrying the owning class or group name,
 * the title, the content, the send time and the sender's id, name and head photo. All values are
 * Strings, including sendTime, so no date parsing or formatting happens in this class.
 */
package com.dalletra.roseapp.dto;

/**
 * 动态（校园风采／班级风采／学生组动态）信息
 */
public class MessageInfoDto {

	// 所属班级或学生组
	private String className;
	// 标题
	private String messageTitle;
	// 内容
	private String messageContent;
	// 发送时间
	private String sendTime;
	// 发送人ID号（登录名）
	private String sender;
	// 发送人姓名
	private String senderName;
	// 发送人头像
	private String headphotoPath;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getMessageTitle() {
		return messageTitle;
	}

	public void setMessageTitle(String messageTitle) {
		this.messageTitle = messageTitle;
	}

	public String getMessageContent() {
		return messageContent;
	}

	public void setMessageContent(String messageContent) {
		this.messageContent = messageContent;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getHeadphotoPath() {
		return headphotoPath;
	}

	public void setHeadphotoPath(String headphotoPath) {
		this.headphotoPath = headphotoPath;
	}
}
