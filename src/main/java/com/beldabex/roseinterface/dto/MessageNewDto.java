/*
 * Carries one new-notice push message as seven string fields whose names must match the push keys.
 * The sender fields' notes mark system notices by fixed values, so a reader must compare strings
 * to tell system notices apart. No field is parsed or validated here.
 */
package com.beldabex.roseinterface.dto;

import com.pelderia.pushclient.android.data.PushObject;
import com.pelderia.pushclient.android.data.annotation.PushObjectName;

/**
 * 新通知（字段名与推送json键一致）
 */
@PushObjectName("通知")
public class MessageNewDto extends PushObject {

	// 通知编码（本地msg_id）
	private String code;

	// 标题
	private String title;

	// 内容
	private String content;

	// 发送时间
	private String sendTime;

	// 发送人姓名，"系统管理员"为系统通知
	private String sender;

	// 发送人ID，"admin"为系统通知
	private String senderName;

	// 发送人头像
	private String headphotoPath;

	/**
	 * The same code also serves as the local message id, so it must stay unchanged once stored.
	 */
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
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
