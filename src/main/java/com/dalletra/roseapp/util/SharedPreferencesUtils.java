package com.dalletra.roseapp.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用公共的SharedPreferences（文件名share_data），保存通知红点等状态
 */
public class SharedPreferencesUtils {

	/** 保存的文件名 */
	public static final String FILE_NAME = "share_data";

	private static SharedPreferences getSP(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	/** 清空全部数据 */
	public static void clearSP(Context context) {
		// commit() writes on the calling thread before it returns; its success result is ignored.
		getSP(context).edit().clear().commit();
	}

	/** 保存字符串 */
	public static void saveString(Context context, String key, String value) {
		// commit() writes on the calling thread before it returns; its success result is ignored.
		getSP(context).edit().putString(key, value).commit();
	}
}
