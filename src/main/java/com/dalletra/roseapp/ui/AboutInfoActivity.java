/*
 * Shows the installed app's version name and a development team section, with every label's text
 * size derived from Constant.GET_BASE_SIZE_NUMBER. initComponent binds the views and sizes them,
 * bindingOperation wires the return button, and onCreate fills in the version text, which needs
 * the views already bound. Both the return button and the hardware back key close the screen.
 */
package com.dalletra.roseapp.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;

/**
 * Activity showing the app version and development team
 */
public class AboutInfoActivity extends AbstractCommonActivity {
	/**
	 * Button for exiting the current interface
	 */
	private Button schoolNoticeReturn = null;

	private TextView versionNumber = null;

	private TextView versionNumberName;

	private TextView titleName;

	private TextView developmentTeamName;
	private TextView developmentTeam;

	// 获取版本号
	private String getVersion() {
		// Asks the PackageManager for this app's own package info with no extra flags. If the
		// lookup throws for any reason, the stack trace is printed and a fixed fallback label is
		// returned, so the caller always gets a string.
		String versionName = "";
		try {

			PackageManager pm = getPackageManager();

			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			versionName = "版本号未知";
		}
		return versionName;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, R.layout.about_info_setting);
		// 显示版本号
		String versiontext = getVersion();
		// versionNumber is assigned only in initComponent, so that method must have run inside
		// initActivity before this line, or setText throws. A version name of 1.2 shows as "V
		// 1.2".
		versionNumber.setText("V " + versiontext);
	}

	@Override
	public void bindingOperation() {
		schoolNoticeReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AboutInfoActivity.this.finish();
			}
		});

	}

	@Override
	public void initComponent() {
		schoolNoticeReturn = (Button) findViewById(R.id.schoolNoticeReturn);
		versionNumber = (TextView) findViewById(R.id.versionNumber);
		versionNumberName = (TextView) findViewById(R.id.versionNumberName);
		titleName = (TextView) findViewById(R.id.titleName);
		developmentTeamName = (TextView) findViewById(R.id.developmentTeamName);
		developmentTeam = (TextView) findViewById(R.id.developmentTeam);
		// Sizes are offsets from the shared base: the title gets base plus 6 and every other label
		// gets base plus 4, so a base of 12 gives 18 and 16.
		titleName.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 6);
		versionNumberName.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		versionNumber.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		developmentTeamName.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		developmentTeam.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);

	}

	/** 按下手机的返回键退出时并释放释放内存 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		// The back key finishes the activity but still passes the event on to the superclass.
		return super.onKeyDown(keyCode, event);
	}
}
