/*
 * Shows and toggles a per-user sound setting kept in SharedPreferences. The file name is "Voice"
 * plus the login name and the key is voiceOpen. A value of "1" shows the close image; any other
 * value, including a missing one, shows the open image. onCreate finds the views, draws the stored
 * state and attaches the listeners itself, so the two required hooks stay empty.
 */
package com.dalletra.roseapp.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalletra.roseapp.R;
import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;

/**
 * 关闭声音
 */
public class CloseVoiceActivity extends AbstractCommonActivity {
    //页面标题
    private TextView titleName;
    //声音开关提示
    private TextView voiceText;
  //声音开关
    private ImageView voiceCheck;
    //返回
    private Button schoolNoticeReturn = null;
    //声音开启
    private String voiceOpen;
    //登录用户
    private LoginUserToken loginUser;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	//初始化Activity相关设置
        initActivity(savedInstanceState, R.layout.voice_setting);
        //获得用户
        loginUser = LoginUserToken.getInstance();
        //页面控件初始化
        titleName = (TextView) findViewById(R.id.titleName);
        voiceText = (TextView) findViewById(R.id.voiceText);
        voiceCheck = (ImageView) findViewById(R.id.voiceCheck);
        schoolNoticeReturn = (Button) findViewById(R.id.schoolNoticeReturn);
        //文字大小设置
        titleName.setTextSize(Constant.GET_BASE_SIZE_NUMBER+6);
        voiceText.setTextSize(Constant.GET_BASE_SIZE_NUMBER+4);
        
        // Any exception while reading is swallowed, leaving the switch image unset and voiceOpen
        // as it was (null on first load).
        try {
            // Each login name gets its own preferences file, so users on one device keep separate
            // settings.
            SharedPreferences sh = this.getSharedPreferences("Voice"+loginUser.getLoginName(), MODE_PRIVATE);
            voiceOpen = sh.getString("voiceOpen", "");
            if("1".equals(voiceOpen)){
            	voiceCheck.setBackgroundDrawable(getResources().getDrawable(R.drawable.close_attention_button_image1));
            }else{
            	voiceCheck.setBackgroundDrawable(getResources().getDrawable(R.drawable.open_attention_button_image1));
            }
        } catch (Exception e) {

        }
        
        //返回
        schoolNoticeReturn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        
        voiceCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
		            // Re-reads the stored value on each tap so the toggle starts from what is
		            // saved; if the read fails, the value from the previous read is used.
		            SharedPreferences sh = CloseVoiceActivity.this.getSharedPreferences("Voice"+loginUser.getLoginName(), MODE_PRIVATE);
		            voiceOpen = sh.getString("voiceOpen", "");
		        } catch (Exception e) {
		        }
				// "0" or a missing value (both shown as open) switch to "1"; "1" switches to "0".
				if(!"1".equals(voiceOpen)){
					SharedPreferences mySharedPreferences= CloseVoiceActivity.this.getSharedPreferences("Voice"+loginUser.getLoginName(), MODE_PRIVATE); 
					// commit writes synchronously, so the value is stored before the image
					// changes. For example, a stored "" shows open; a tap stores "1" and shows
					// close; the next tap stores "0" and shows open again.
					SharedPreferences.Editor editor = mySharedPreferences.edit();  
					editor.putString("voiceOpen", "1");
					editor.commit();
					voiceCheck.setBackgroundDrawable(getResources().getDrawable(R.drawable.close_attention_button_image1));
				}else{
					SharedPreferences mySharedPreferences= CloseVoiceActivity.this.getSharedPreferences("Voice"+loginUser.getLoginName(), MODE_PRIVATE); 
					SharedPreferences.Editor editor = mySharedPreferences.edit();  
					editor.putString("voiceOpen", "0");
					editor.commit();
					voiceCheck.setBackgroundDrawable(getResources().getDrawable(R.drawable.open_attention_button_image1));
				}
			}
        });
        
    }
    
    /**
     * back键监听
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen, and the event still goes to the superclass for its own
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * Empty because onCreate already does the view lookup and listener setup.
	 */
	@Override
	public void bindingOperation() {
	}

	@Override
	public void initComponent() {
	}

}
