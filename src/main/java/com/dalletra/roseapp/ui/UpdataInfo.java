/*
 * Holds the update information read from the server: a version string, a force-update flag kept as
 * a string, and the URL of the installation package, all filled by UpdataInfoService from JSON.
 */
package com.dalletra.roseapp.ui;

/**
 * 服务器端的升级信息
 */
public class UpdataInfo {

	private String version;
	private String forceupdate;
	private String apkurl;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getForceupdate() {
		return forceupdate;
	}

	public void setForceupdate(String forceupdate) {
		this.forceupdate = forceupdate;
	}

	public String getApkurl() {
		return apkurl;
	}

	public void setApkurl(String apkurl) {
		this.apkurl = apkurl;
	}
}
