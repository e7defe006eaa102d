/*
 * Class picker for the green bean card, identical to the interaction class list, including
 * null-list handling.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;

/**
 * 青豆卡切换班级弹出列表适配器：与选择班级列表相同，学生端列表可为null
 */
public class GreenBeanCardAdapter extends InteractionBaseAdapter {

	public GreenBeanCardAdapter(Context context) {
		super(context);
	}
}
