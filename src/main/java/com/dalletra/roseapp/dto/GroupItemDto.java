/*
 * Bean pairing a group item's display name with an int red value through plain getters and
 * setters.
 */
package com.dalletra.roseapp.dto;

public class GroupItemDto {
	private String groupItemName;
	private int red;
	
	public String getGroupItemName() {
		return groupItemName;
	}
	public void setGroupItemName(String groupItemName) {
		this.groupItemName = groupItemName;
	}
	public int getRed() {
		return red;
	}
	public void setRed(int red) {
		this.red = red;
	}
}
