/*
 * Read-only material record: its three fields have getters, but no setter or constructor assigns
 * them.
 */
package com.dalletra.roseapp.dto;

/**
 * 素材信息（material表）
 */
public class Material {

	private String materialId;
	private String materialName;
	private String isDefault;

	public String getMaterialId() {
		return materialId;
	}

	public String getMaterialName() {
		return materialName;
	}

	public String getIsDefault() {
		return isDefault;
	}
}
