/*
 * Base for activities that share a setup sequence, a double-back exit and a forced-logout prompt.
 * A subclass calls initActivity from its own onCreate. That call sets the layout, creates the
 * voice helper and registers the receiver for the outline broadcast. It then runs the subclass's
 * initComponent and bindingOperation, in that order. When that broadcast arrives, the receiver
 * shows a dialog that cannot be cancelled; its button marks the stored login token as logged out,
 * sends a notice broadcast and opens the login screen.
 */
package com.dalletra.roseapp.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;

import com.dalletra.roseapp.db.IDbOperateManager;
import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.LoginUserTokenManager;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.task.helper.VoiceOperationHelper;
import com.dalletra.roseapp.ui.UserLoginActivity;

/**
 * 通用Activity实现
 * 
 */
public abstract class AbstractCommonActivity extends AbstractActivity {

	/**
	 * 系统时间
	 */
	private long exitTime = 0;

	/** 重写onRestoreInstanceState的销毁的Activity的状态恢复 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Calls getInstance after the framework restores view state; the returned object is not
		// kept.
		LoginUserToken.getInstance();
	}

	/** 重写onSaveInstanceState销毁前保存Activity状态 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * 操作辅助类
	 */
	protected VoiceOperationHelper operationHelper;

	/**
	 * Meant to be called from a subclass's onCreate in place of super.onCreate. setContentView
	 * runs before initComponent so views of layoutResId can be looked up there, and
	 * bindingOperation runs last so it sees initialized components.
	 */
	public void initActivity(Bundle savedInstanceState, int layoutResId) {
		super.onCreate(savedInstanceState);
		setContentView(layoutResId);
		// 实例化语音操作类
		try {
			// If the helper's constructor throws, the error is only printed and operationHelper
			// stays null, so subclass code must cope with a null helper.
			operationHelper = new VoiceOperationHelper(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.gardera.android.broadcast.outline");
		registerReceiver(receiver, filter);
		initComponent();
		// 绑定组件操作
		bindingOperation();
	}

	/***
	 * 两次按返回键退出程序
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the ACTION_DOWN of the back key is consumed; returning true stops the default back
		// handling from finishing the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			exitTime = exitOnSecondBack(this, exitTime);
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * 返回键按下时调用，返回新的按键时间（主页面的FragmentActivity也用它）
	 */
	public static long exitOnSecondBack(Activity activity, long exitTime) {
		// Static so other activities can share it; the caller keeps the timestamp and passes it
		// back in. For example, with 10000 stored, a press at 11500 is 1500 ms later, so the home
		// screen is launched and System.exit(0) ends the process. A press at 12500 is 2500 ms
		// later and just returns 12500.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			exitTime = System.currentTimeMillis();
		} else {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(i);
			System.exit(0);
		}
		return exitTime;
	}

	// 注销广播接收器
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Only the "Receiver not registered" IllegalArgumentException is swallowed, which
			// covers the case where initActivity never ran; any other is rethrown.
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			if (e.getMessage().contains("Receiver not registered")) {
				// 接收器未注册时忽略
			} else {
				throw e;
			}
		}
	}
	
	/** 修改用户状态标识的广播命令 */
	private static final String CHANGE_USER_NOTICE="changeUserNotice";
	

	/**
	 * Built as a field so the receiver exists before initActivity registers it and is the same
	 * object onDestroy unregisters.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			if (intent.getAction().equals("com.gardera.android.broadcast.outline")) {
				Dialog dialog = new AlertDialog.Builder(context).setTitle("警告")
						.setMessage("当前账号已在其他设备进行登录, 请退出后重新登录!").setCancelable(false)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								LoginUserToken loginUserToken = LoginUserToken.getInstance();
								CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(context);
								IDbOperateManager<LoginUserToken> loginUserTokenManager = LoginUserTokenManager
										.getInstance();
								// The "0" status is written to the database through the manager
								// before clearUserToken runs on the same token instance.
								loginUserToken.setLoginStatus("0");
								loginUserTokenManager.setModel(loginUserToken);
								loginUserTokenManager.setDb(dbHelper.getWritableDatabase());
								loginUserTokenManager.update();
								loginUserToken.clearUserToken();
								//发送修改成员状态的广播命令
								Intent intent=new Intent(CHANGE_USER_NOTICE);
								// Sends the changeUserNotice action for other receivers, then
								// opens the login screen from this activity.
								context.sendBroadcast(intent);
								
								Intent intent1 = new Intent(context, UserLoginActivity.class);
								AbstractCommonActivity.this.startActivity(intent1);
							}
						}).create();
				dialog.show();
			}
		}
	};
}
