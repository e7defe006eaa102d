/*
 * Serializable student-group record with id, name and members. groupUser holds all members in one
 * '#'-separated string, and no splitting happens in this class.
 */
package com.dalletra.roseapp.dto;

import java.io.Serializable;

/**
 * 学生组信息（用于组互动，列表经Intent传递）
 */
public class GroupInfoDto implements Serializable {

	private static final long serialVersionUID = 1L;

	// 组ID
	private String groupId;
	// 组名称
	private String groupName;
	// 组成员，以#分隔
	private String groupUser;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupUser() {
		return groupUser;
	}

	public void setGroupUser(String groupUser) {
		this.groupUser = groupUser;
	}
}
