/*
 * Keeps one static list that any code in the process can read or replace.
 */
package com.dalletra.roseapp.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 界面之间共享的班级列表（每项含classId、className）
 */
public class MyApp {

	private static List<Map<String, String>> classList = new ArrayList<Map<String, String>>();

	public static List<Map<String, String>> getClassList() {
		// The live list is returned, so any caller's changes to it are seen by every other caller.
		return classList;
	}

	public static void setClassList(List<Map<String, String>> list) {
		// Null is replaced by a new empty list, so getClassList never returns null.
		classList = list != null ? list : new ArrayList<Map<String, String>>();
	}
}
