/*
 * Progress dialog built from the progress_dialog layout and the CustomProgressDialog style,
 * centred on screen; setMessage returns the dialog so calls can be chained.
 */
package com.dalletra.roseapp.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.dalletra.roseapp.ui.R;

/**
 * 带提示文字的转圈进度对话框
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.progress_dialog);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return dialog;
	}

	/** 设置提示文字 */
	public CustomProgressDialog setMessage(String message) {
		// The text view comes from the content set by createDialog; a dialog built directly with
		// the constructor has none, and the message is then skipped.
		TextView tvMsg = (TextView) findViewById(R.id.dialog_text);
		if (tvMsg != null) {
			tvMsg.setText(message);
		}
		return this;
	}
}
