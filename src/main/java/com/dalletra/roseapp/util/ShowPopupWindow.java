/*
 * Shows a centred popup whose only content is the given message on a clickable view. Each call
 * inflates a fresh layout, so calls share nothing.
 */
package com.dalletra.roseapp.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalletra.roseapp.ui.R;

/*
 * 显示弹出，提示信息
 */
public class ShowPopupWindow {

	public static void showPopupWindow(final Context context, String str) {

		View contentView = LayoutInflater.from(context).inflate(
				R.layout.popitemnaotice, null);

		final TextView copyBtn = (TextView) contentView
				.findViewById(R.id.copyBtn);
		copyBtn.setText(str);

		// The last argument makes the window focusable, so it takes key events such as back while
		// it is shown.
		final PopupWindow popupWindow = new PopupWindow(contentView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

		copyBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				if (popupWindow.isShowing()) {
					((Activity) context).finish();
					popupWindow.dismiss();
				}
			}
		});
		// 控制返回操作,点击popupWindow外面其他地方消失
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// Outside touches only dismiss the popup when a background drawable is set, which is why
		// an empty BitmapDrawable is assigned first.
		popupWindow.setOutsideTouchable(true);

		// 设置PopupWindow显示的位置,居中显示
		popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
	}

}
