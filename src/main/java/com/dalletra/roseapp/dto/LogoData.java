/*
 * Bean for a school logo row with id, logo URL and login name; getInstance returns a new empty
 * object on each call.
 */
package com.dalletra.roseapp.dto;

/**
 * 学校LOGO信息（LOGO_INFO表）
 */
public class LogoData {

	private String id;
	private String logoUrl;
	private String loginName;

	public static LogoData getInstance() {
		return new LogoData();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}
}
