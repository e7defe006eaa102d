/*
 * Home-page module bean. moduleId, moduleType, accessLevel, isUsed and schoolId have setters only,
 * so once filled these values cannot be read back through this class. moduleName, icon and uuid
 * have both a getter and a setter.
 */
package com.dalletra.roseapp.dto;

/**
 * 首页功能模块
 */
public class ModelMessageInfoDto {

	// 模块ID
	private String moduleId;
	// 模块名称
	private String moduleName;
	// 模块类型
	private String moduleType;
	// 图标
	private String icon;
	// 访问级别
	private String accessLevel;
	// 是否启用
	private String isUsed;
	private String uuid;
	// 学校ID
	private String schoolId;

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public void setModuleType(String moduleType) {
		this.moduleType = moduleType;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setAccessLevel(String accessLevel) {
		this.accessLevel = accessLevel;
	}

	public void setIsUsed(String isUsed) {
		this.isUsed = isUsed;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setSchoolId(String schoolId) {
		this.schoolId = schoolId;
	}
}
