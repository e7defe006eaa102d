/*
 * Bean for one reply under a notice, holding both sides of the exchange: the replier's account,
 * name and head photo, and the account and name of the person replied to. senderId and sendName
 * are display markers rather than identities, as their field notes say. replyToPeople has a setter
 * but no getter, unlike the other nine fields.
 */
package com.dalletra.roseapp.dto;

/**
 * 通知回复
 */
public class ReplyNoticeDto {

	// 回复人头像
	private String headphotoPath;
	// 回复内容
	private String replyContent;
	// 回复时间
	private String replyDate;
	// 回复人账号
	private String replyPeople;
	// 被回复人账号
	private String replyToPeople;
	// 被回复人姓名
	private String replyToName;
	// 回复人姓名
	private String userName;
	// 显示用的"回复XX:"
	private String sendName;
	// "1"：自己的回复，"0"：他人的回复
	private String senderId;
	// 阅读状态
	private String readStatus;

	public String getHeadphotoPath() {
		return headphotoPath;
	}

	public void setHeadphotoPath(String headphotoPath) {
		this.headphotoPath = headphotoPath;
	}

	public String getReplyContent() {
		return replyContent;
	}

	public void setReplyContent(String replyContent) {
		this.replyContent = replyContent;
	}

	public String getReplyDate() {
		return replyDate;
	}

	public void setReplyDate(String replyDate) {
		this.replyDate = replyDate;
	}

	public String getReplyPeople() {
		return replyPeople;
	}

	public void setReplyPeople(String replyPeople) {
		this.replyPeople = replyPeople;
	}

	public void setReplyToPeople(String replyToPeople) {
		this.replyToPeople = replyToPeople;
	}

	public String getReplyToName() {
		return replyToName;
	}

	public void setReplyToName(String replyToName) {
		this.replyToName = replyToName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getSendName() {
		return sendName;
	}

	public void setSendName(String sendName) {
		this.sendName = sendName;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getReadStatus() {
		return readStatus;
	}

	public void setReadStatus(String readStatus) {
		this.readStatus = readStatus;
	}
}
