/*
 * Push message that only names, through its code, the notice that received a new reply.
 */
package com.beldabex.roseinterface.dto;

import com.pelderia.pushclient.android.data.PushObject;
import com.pelderia.pushclient.android.data.annotation.PushObjectName;

/**
 * 通知有新回复
 */
@PushObjectName("通知回复")
public class MessageReplyDto extends PushObject {

	// 被回复的通知编码
	private String code;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

}
