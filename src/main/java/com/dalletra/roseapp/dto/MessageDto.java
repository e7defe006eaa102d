/*
 * Extends MessageNoticeDto with the sender's head image and sender id, and declares its own
 * serialVersionUID for these two added fields.
 */
package com.dalletra.roseapp.dto;

import java.io.Serializable;

/**
 * 本地消息（MESSAGE表），在MessageNoticeDto的字段之外带有发送人头像与发送人ID
 */
public class MessageDto extends MessageNoticeDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String msgSenderHeadImage;
	private String senderId;

	public String getMsgSenderHeadImage() {
		return msgSenderHeadImage;
	}

	public void setMsgSenderHeadImage(String msgSenderHeadImage) {
		this.msgSenderHeadImage = msgSenderHeadImage;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}
}
