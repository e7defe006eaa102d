/*
 * Parent-to-student relationship option; checked is a mutable flag that ShipBaseAdapter reads to
 * draw the mark and find the selected row.
 */
package com.dalletra.roseapp.dto;

/**
 * 家长与学生的关系
 */
public class RelationShipDto {

	private String shipId;
	private String shipName;
	private boolean checked;

	public String getShipId() {
		return shipId;
	}

	public void setShipId(String shipId) {
		this.shipId = shipId;
	}

	public String getShipName() {
		return shipName;
	}

	public void setShipName(String shipName) {
		this.shipName = shipName;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
