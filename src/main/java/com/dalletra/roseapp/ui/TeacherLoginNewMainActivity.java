package com.dalletra.roseapp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.dalletra.roseapp.common.Constant;

/**
 * 登录后的主页面：底部四个标签（首页、通知、互动、我）
 */
public class TeacherLoginNewMainActivity extends FragmentActivity implements
		RadioGroup.OnCheckedChangeListener {

	private RadioGroup bottomRg;
	private View[] containers;
	private ImageView redTwo;
	private ImageView redThree;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.teacher_login_main_new);
		containers = new View[] { findViewById(R.id.fragment_main), findViewById(R.id.fragment_notice),
				findViewById(R.id.fragment_interaction), findViewById(R.id.fragment_me) };
		redTwo = (ImageView) findViewById(R.id.redTwo);
		redThree = (ImageView) findViewById(R.id.redThree);
		bottomRg = (RadioGroup) findViewById(R.id.bottomRg);
		bottomRg.setOnCheckedChangeListener(this);
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_main, new FragmentMain())
				.add(R.id.fragment_notice, new FragmentNotice())
				.add(R.id.fragment_interaction, new FragmentInteraction())
				.add(R.id.fragment_me, new FragmentMe()).commit();

		IntentFilter filter = new IntentFilter();
		filter.addAction("exitActivity");
		filter.addAction(Constant.NOTICE_RED_POINT);
		filter.addAction(Constant.NOTICE_RED_POINT_CANCLE);
		filter.addAction(Constant.REPLY_NOTICE_RED);
		filter.addAction(Constant.INTERACTION_RED_POINT);
		filter.addAction(Constant.INTERACTION_RED_POINT_CANCLE);
		registerReceiver(receiver, filter);
		showFlag(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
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
		unregisterReceiver(receiver);
	}
}
