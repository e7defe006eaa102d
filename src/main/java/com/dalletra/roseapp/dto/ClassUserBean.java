/*
 * Serializable contact-list member whose sortKey is recomputed from the name on every setUserName
 * call. The first code point of the trimmed name is uppercased if it is an ASCII letter and
 * becomes "#" if it is another ASCII character. A character beyond ASCII is first run through ICU
 * Han-Latin and then Latin-ASCII.
 */
package com.dalletra.roseapp.dto;

import java.io.Serializable;

import android.icu.text.Transliterator;

/**
 * 通讯录成员（班级或学生组成员），经Intent传递到详情页
 */
public class ClassUserBean implements Serializable {

	private static final long serialVersionUID = 1L;

	// 汉字转拼音（用时创建，不参与序列化）
	private static Transliterator hanLatin;

	// 姓名
	private String userName;
	// 电话
	private String phone;
	// 头像路径
	private String headPath;
	// 是否公开电话，"1"为公开
	private String isPublic;
	// 排序字母："A"-"Z"，其他为"#"，由姓名得出
	private String sortKey = "#";

	public String getUserName() {
		return userName;
	}

	/**
	 * 设置姓名，同时算出排序字母
	 */
	public void setUserName(String userName) {
		this.userName = userName;
		this.sortKey = toSortKey(userName);
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getHeadPath() {
		return headPath;
	}

	public void setHeadPath(String headPath) {
		this.headPath = headPath;
	}

	public String getIsPublic() {
		return isPublic;
	}

	public void setIsPublic(String isPublic) {
		this.isPublic = isPublic;
	}

	public String getSortKey() {
		return sortKey;
	}

	/**
	 * 取姓名首字的大写首字母：汉字取拼音首字母，英文取本身，其他为"#"
	 */
	private static String toSortKey(String name) {
		String n = name == null ? "" : name.trim();
		if (n.length() == 0) {
			return "#";
		}
		// offsetByCodePoints keeps a surrogate pair whole, so a supplementary character reaches
		// the transliterator intact.
		String first = n.substring(0, n.offsetByCodePoints(0, 1));
		char c = first.charAt(0);
		// 汉字转拼音，带音调的拉丁字母转成ASCII
		if (c > 127) {
			first = pinyin(first);
			c = first.length() > 0 ? first.charAt(0) : '#';
		}
		c = Character.toUpperCase(c);
		// Examples: " li" gives "L", "3a" gives "#", and a failed or empty transliteration gives
		// "#".
		return (c >= 'A' && c <= 'Z') ? String.valueOf(c) : "#";
	}

	/**
	 * 汉字转无声调拼音（ICU "Han-Latin"），失败时返回空串
	 */
	private static synchronized String pinyin(String han) {
		try {
			if (hanLatin == null) {
				// The transliterator is created once and shared; synchronized keeps its lazy
				// creation and each use to one thread at a time.
				hanLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII");
			}
			return hanLatin.transliterate(han).trim();
		} catch (RuntimeException e) {
			return "";
		}
	}
}
