/*
 * Main screen after login: four fragment containers, shown one at a time by a bottom RadioGroup,
 * with red badge dots on two tabs switched on and off by broadcasts. The starting tab comes from a
 * "flag" extra, both on create and when a new Intent arrives. In the background it binds the push
 * alias and stores the school's push server address and separator flag, which other screens read
 * later.
 */
package com.dalletra.roseapp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.LoginUserTokenManager;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.igexin.sdk.PushManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录后的主页面：底部四个标签（首页、通知、互动、我）
 */
public class TeacherLoginNewMainActivity extends FragmentActivity implements
		RadioGroup.OnCheckedChangeListener {

	private RadioGroup bottomRg;
	private View[] containers;
	private ImageView redTwo;
	private ImageView redThree;
	/** 上次按返回键的时间 */
	private long exitTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.teacher_login_main_new);
		// 首页按屏幕高度排布学校标志、轮播图和公共图片
		Constant.WINDOW_HEIGHT = getResources().getDisplayMetrics().heightPixels;
		// The order must match the tabs array in onCheckedChanged: index 0 is home, then notices,
		// interaction and me.
		containers = new View[] { findViewById(R.id.fragment_main), findViewById(R.id.fragment_notice),
				findViewById(R.id.fragment_interaction), findViewById(R.id.fragment_me) };
		redTwo = (ImageView) findViewById(R.id.redTwo);
		redThree = (ImageView) findViewById(R.id.redThree);
		bottomRg = (RadioGroup) findViewById(R.id.bottomRg);
		bottomRg.setOnCheckedChangeListener(this);
		// Fragments are added only on a fresh start; after a restore the fragment manager has
		// already recreated them.
		if (savedInstanceState == null) {
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_main, new FragmentMain())
				.add(R.id.fragment_notice, new FragmentNotice())
				.add(R.id.fragment_interaction, new FragmentInteraction())
				.add(R.id.fragment_me, new FragmentMe()).commit();
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("exitActivity");
		filter.addAction(Constant.NOTICE_RED_POINT);
		filter.addAction(Constant.NOTICE_RED_POINT_CANCLE);
		filter.addAction(Constant.REPLY_NOTICE_RED);
		filter.addAction(Constant.INTERACTION_RED_POINT);
		filter.addAction(Constant.INTERACTION_RED_POINT_CANCLE);
		// Registered here and unregistered in onDestroy, so badges update for the whole life of
		// this screen.
		registerReceiver(receiver, filter);
		// Called after the listener is set and the fragments are added, so the chosen tab's
		// container becomes visible right away.
		showFlag(getIntent());
		fetchPushServer();
	}

	/** 个推别名绑定到登录名；取学校的推送服务器地址和分隔符标志，存入 schoolIdserviceIp<登录名>（推送服务与推送接收器读取） */
	private void fetchPushServer() {
		LoginUserTokenManager users = LoginUserTokenManager.getInstance();
		users.setDb(new CustomDatabaseHelper(this).getReadableDatabase());
		List<LoginUserToken> ret = users.findSomeone();
		// Runs only when exactly one stored user is found; zero or several users skip both the
		// alias binding and the fetch.
		if (ret == null || ret.size() != 1) {
			return;
		}
		final String loginName = ret.get(0).getLoginName();
		// The result of binding the alias is kept in the shared Constant.binded field.
		Constant.binded = PushManager.getInstance().bindAlias(this, loginName);
		final Map<String, String> params = new HashMap<String, String>();
		params.put("schoolId", ret.get(0).getSchoolCode());
		// The request runs on a background thread, which also writes the preferences.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String body = RemoteServerTools.remoteServerVisited(TeacherLoginNewMainActivity.this,
						getString(R.string.remoteAddress) + getString(R.string.getServiceIpBySchoolId), params);
				try {
					// Only the first row of "jsondata" is used; a missing or empty array throws
					// JSONException and the stored values stay as they were.
					JSONObject row = new JSONObject(body).getJSONArray("jsondata").getJSONObject(0);
					getSharedPreferences("schoolIdserviceIp" + loginName, MODE_PRIVATE).edit()
							.putString("schoolIdserviceIp", row.getString("serviceIp"))
							.putString("isNewSeparators", row.getString("isNewSeparators")).commit();
				} catch (JSONException e) {
					// 超时或学校未知：保留原来的设置
				}
			}
		}).start();
	}

	/** 两次按返回键退出程序 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// The helper receives the last press time and returns the value to keep for the next
			// press.
			exitTime = AbstractCommonActivity.exitOnSecondBack(this, exitTime);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see the new flag.
		setIntent(intent);
		showFlag(intent);
	}

	/** 按调用方传入的flag选择标签：通知推送进互动，系统通知进“我”，预览进通知，其余进首页 */
	private void showFlag(Intent intent) {
		String flag = intent.getStringExtra("flag");
		int tab = R.id.rbOne;
		if ("notification".equals(flag)) {
			tab = R.id.rbThree;
		} else if ("systemNotice".equals(flag)) {
			tab = R.id.rbFour;
		} else if ("preview".equals(flag)) {
			tab = R.id.rbTwo;
		}
		// Checking an already-checked button does not fire the listener, so the visibility is
		// applied by calling it directly.
		if (bottomRg.getCheckedRadioButtonId() == tab) {
			onCheckedChanged(bottomRg, tab);
		} else {
			bottomRg.check(tab);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int[] tabs = { R.id.rbOne, R.id.rbTwo, R.id.rbThree, R.id.rbFour };
		for (int i = 0; i < tabs.length; i++) {
			// Shows only the container whose tab matches, e.g. checking rbThree shows
			// fragment_interaction and hides the other three.
			containers[i].setVisibility(tabs[i] == checkedId ? View.VISIBLE : View.GONE);
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("exitActivity".equals(action)) {
				finish();
			} else if (Constant.NOTICE_RED_POINT.equals(action) || Constant.REPLY_NOTICE_RED.equals(action)) {
				redTwo.setVisibility(View.VISIBLE);
			} else if (Constant.NOTICE_RED_POINT_CANCLE.equals(action)) {
				redTwo.setVisibility(View.GONE);
			} else if (Constant.INTERACTION_RED_POINT.equals(action)) {
				redThree.setVisibility(View.VISIBLE);
			} else if (Constant.INTERACTION_RED_POINT_CANCLE.equals(action)) {
				redThree.setVisibility(View.GONE);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate.
		unregisterReceiver(receiver);
	}
}
