/*
 * Holds a device uuid; getInstance just returns a fresh empty instance.
 */
package com.dalletra.roseapp.dto;

/**
 * 设备信息（EQUIPMENT_INFO表）
 */
public class EquipmentDto {

	private String uuid;

	/** 每次返回新对象，供每行记录使用 */
	public static EquipmentDto getInstance() {
		return new EquipmentDto();
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
