/*
 * Bean for a user row with id, type and password; password has a getter but no setter, so nothing
 * in this class assigns it.
 */
package com.dalletra.roseapp.dto;

/**
 * 用户信息（user表）
 */
public class UserToken {

	private String userId;
	private String userType;
	private String password;

	public static UserToken getInstance() {
		return new UserToken();
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getPassword() {
		return password;
	}
}
