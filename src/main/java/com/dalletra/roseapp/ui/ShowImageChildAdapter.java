/*
 * Passes all constructor arguments unchanged to ChildAdapter and adds no behaviour of its own.
 */
package com.dalletra.roseapp.ui;

import android.content.Context;
import android.widget.GridView;
import android.widget.TextView;

import java.util.List;

/**
 * 选择照片网格适配器：与ChildAdapter相同，最多10张
 */
public class ShowImageChildAdapter extends ChildAdapter {

	public ShowImageChildAdapter(Context context, List<String> list, GridView mGridView,
			TextView picCount, int alreadyChosen) {
		super(context, list, mGridView, picCount, alreadyChosen);
	}
}
