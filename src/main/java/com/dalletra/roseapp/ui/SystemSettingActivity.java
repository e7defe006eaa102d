/*
 * Settings menu screen. initComponent looks up the title and four menu entries, sizes their text
 * from a shared base and hides the close-attention entry for user type 7. bindingOperation then
 * wires the return button to finish and each entry to start its own activity.
 */
package com.dalletra.roseapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;

/**
 * 系统设置
 */
public class SystemSettingActivity extends AbstractCommonActivity {

	/** 关闭窗口按钮 */
	private Button schoolNoticeReturn = null;
	
	/** 关于我们 */
	private TextView aboutTextView = null;
	
	/** 我的关注班级 */
	private TextView meAttentionClassTextView = null;
	
	/** 关闭关注 */
	private TextView closeTermTextView = null;
	
	/** 语音设置 */
	private TextView voiceTextView = null;
	
	/** 登录用户信息 */
	private LoginUserToken loginUser;
	
	/** 标题 */
	private TextView titleName;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.initActivity(savedInstanceState, R.layout.system_setting);

	}

	@Override
	public void bindingOperation() {
		
		// 关闭窗口
		schoolNoticeReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Only closes this screen; nothing is returned to the caller.
				finish();
			}
		});
		
		// 关于我们
		aboutTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 显示关于我们页面
				Intent intent = new Intent(SystemSettingActivity.this, AboutInfoActivity.class);
				// Each entry starts its screen on top of this one without finishing it, so going
				// back returns here.
				startActivity(intent);	
			}
		});
		
		// 我的关注班级
		meAttentionClassTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 显示我的班级关注页面
				Intent intent = new Intent(SystemSettingActivity.this, MeAttentionClassGroupActivity.class);
				startActivity(intent);	
			}
		});
				
		// 关闭关注
		closeTermTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 显示关闭关注页面
				Intent intent = new Intent(SystemSettingActivity.this, CloseAttentionActivity.class);
				startActivity(intent);	
			}
		});
		
		// 语音开关
		voiceTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 显示语音开关页面
				Intent intent = new Intent(SystemSettingActivity.this, CloseVoiceActivity.class);
				startActivity(intent);	
			}
		});		
	}

	@Override
	public void initComponent() {
		
		titleName = (TextView) findViewById(R.id.titleName);

		schoolNoticeReturn = (Button) findViewById(R.id.schoolNoticeReturn);
		
		aboutTextView = (TextView) findViewById(R.id.aboutTextView);
		
		meAttentionClassTextView = (TextView) findViewById(R.id.meAttentionClassTextView);
		closeTermTextView = (TextView) findViewById(R.id.closeTermTextView);
		voiceTextView = (TextView) findViewById(R.id.voiceTextView);
		
		// The title is the base size plus 6 and each menu entry the base plus 4.
		titleName.setTextSize(Constant.GET_BASE_SIZE_NUMBER+6);
		
		aboutTextView.setTextSize(Constant.GET_BASE_SIZE_NUMBER+4);
		meAttentionClassTextView.setTextSize(Constant.GET_BASE_SIZE_NUMBER+4);
		closeTermTextView.setTextSize(Constant.GET_BASE_SIZE_NUMBER+4);
		voiceTextView.setTextSize(Constant.GET_BASE_SIZE_NUMBER+4);
         
		// getUserType is compared with equals, so the token must hold a non-null user type when
		// this screen opens.
		loginUser = LoginUserToken.getInstance();
		// 用户类型为7时不显示关闭关注
		if ( loginUser.getUserType().equals("7") ) { 
			// GONE also takes the entry's space out of the layout, so the remaining entries close
			// up.
			closeTermTextView.setVisibility(View.GONE);
		}
	}
	
	/*
	 * 重视方法,按键事件
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the screen directly and still passes the event on to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
