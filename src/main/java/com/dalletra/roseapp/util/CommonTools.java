/*
 * String helpers for null or empty checks, trimming and character counting.
 */
package com.dalletra.roseapp.util;

/**
 * 公共字符串工具
 */
public class CommonTools {

	/** 既不为null也不为空串 */
	public static boolean isNotEmpty(String str) {
		return str != null && str.length() > 0;
	}

	/** 为null或空串 */
	public static boolean isEmpty(String str) {
		return !isNotEmpty(str);
	}

	/** 去掉两端的空白（含全角空格） */
	public static String trimBothSpace(String str) {
		if (str == null) {
			return null;
		}
		return str.replaceAll("^[\\s\u3000]+|[\\s\u3000]+$", "");
	}

	/** 字数：每个字符（含汉字、表情）算1个，null算0 */
	public static int length(String str) {
		// Counting code points makes a surrogate-pair emoji count as 1 where length() gives 2.
		return str == null ? 0 : str.codePointCount(0, str.length());
	}
}
