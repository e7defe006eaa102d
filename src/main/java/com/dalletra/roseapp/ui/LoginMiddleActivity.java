/*
 * Decides where the app goes at start-up, based on whether exactly one login is stored locally. On
 * the first resume it reads the stored tokens. With one token it copies that user into the shared
 * LoginUserToken, registers a receiver, starts MinaCoreService and opens the teacher main screen;
 * otherwise it opens the user login screen. The receiver answers each connect-created broadcast
 * with a register broadcast carrying the login name and school code. onDestroy unregisters the
 * receiver only if it was registered.
 */
package com.dalletra.roseapp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.dalletra.roseapp.db.IDbOperateManager;
import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.LoginUserTokenManager;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;

import java.util.List;

/**
 * 自动登录
 */
public class LoginMiddleActivity extends AbstractCommonActivity {

	/**
	 * Set to true only right after registerReceiver in onResume, so onDestroy never unregisters a
	 * receiver that was not registered.
	 */
	private boolean receiverRegistered;

	/**
	 * Makes the routing in onResume run once per activity instance; later resumes only call
	 * super.onResume.
	 */
	private boolean launched;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiverRegistered) {
			unregisterReceiver(receiver);
			receiverRegistered = false;
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
        // Fetched when the activity object is built; it sees the values onResume stores only if
        // getInstance returns that same object.
        LoginUserToken loginUser = LoginUserToken.getInstance();

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.gardera.android.broadcast.connectcreated")) {
                //连接创建了
                Intent intent2 = new Intent("com.gardera.android.broadcast.register");
                intent2.putExtra("userToken", loginUser.getLoginName());
                intent2.putExtra("schoolId", loginUser.getSchoolCode());
                sendBroadcast(intent2);
            }
        }
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initActivity(savedInstanceState, R.layout.middle_setting);
    }


    /**
     * 根据本地保存的用户决定跳转界面
     */
    @Override
    protected void onResume() {
        if (launched) {
            super.onResume();
            return;
        }
        launched = true;
        CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(this);
        IDbOperateManager<LoginUserToken> loginUserTokenManager = LoginUserTokenManager.getInstance();
        loginUserTokenManager.setDb(dbHelper.getWritableDatabase());
        List<LoginUserToken> ret = loginUserTokenManager.findSomeone();
        // Because of the size check, both zero and several stored users fall through to the login
        // screen.
        if (ret != null && !ret.isEmpty() && ret.size() == 1) {
            Intent intent;
            //将登录用户信息放入LoginUserToken中
            LoginUserToken loginUserToken = LoginUserToken.getInstance();
            loginUserToken.setLoginName(ret.get(0).getLoginName());
            // Marks the restored user as logged in with status "1".
            loginUserToken.setLoginStatus("1");
            loginUserToken.setSchoolCode(ret.get(0).getSchoolCode());
            loginUserToken.setUserType(ret.get(0).getUserType());
            loginUserToken.setRealName(ret.get(0).getRealName());
            loginUserToken.setUserIcon(ret.get(0).getUserIcon());
            //连接创建后向中间件发送注册广播
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.gardera.android.broadcast.connectcreated");
            // Registered before the service starts, so any connect broadcast sent after the start
            // already finds the receiver in place.
            registerReceiver(receiver, intentFilter);
            receiverRegistered = true;
            startService(new Intent(this, MinaCoreService.class));
            intent = new Intent(this, TeacherLoginMainActivity1.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, UserLoginActivity.class);
            startActivity(intent);
        }
        super.onResume();
    }

    @Override
    public void initComponent() {

    }

    @Override
    public void bindingOperation() {

    }
}
