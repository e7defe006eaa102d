/*
 * Holds one scan record for the push client. The class extends PushObject and carries a
 * PushObjectName annotation. Its five String fields are plain bean properties whose getters and
 * setters store and return values unchanged, with no validation or defaults, so every field stays
 * null until it is set.
 */
package com.beldabex.roseinterface.dto;

import com.pelderia.pushclient.android.data.PushObject;
import com.pelderia.pushclient.android.data.annotation.PushObjectName;

/**
 * 扫码信息
 */
@PushObjectName("青豆卡")
public class SweepMsg extends PushObject {
	// 与服务器扫码用卡码一致
	private String code;

	private String receiver;

	// 扫码者姓名
	private String studentName;

	// 扫码时间
	private String sweepTime;

	// 扫码状态（此项为json数据标识）
	private String status;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getStudentName() {
		return studentName;
	}

	public void setStudentName(String studentName) {
		this.studentName = studentName;
	}

	public String getSweepTime() {
		return sweepTime;
	}

	public void setSweepTime(String sweepTime) {
		this.sweepTime = sweepTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
