/*
 * Lets the logged-in user change their password: three input fields are checked on the UI thread,
 * then a ModifyPasswordTask sends the login name with the old and new passwords to the remote
 * server. The background step turns an empty reply into the "error_timeOut" marker, so
 * onPostExecute has only two paths: show the server's error or success message, or show a timeout
 * popup. On success the activity finishes. bindingOperation uses the views that initComponent
 * looks up, so initComponent must run first.
 */
package com.dalletra.roseapp.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.CustomProgressDialog;
import com.dalletra.roseapp.util.ShowPopupWindow;
import com.dalletra.roseapp.util.WeakAsyncTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码设置页面
 */
public class ModifyPasswordActivity extends AbstractCommonActivity {

	private EditText oldPasswordText = null;
	
	private EditText newPasswordText = null;
	
	private EditText commitPasswordText = null;
	
	private Button submitButton = null;
	
	private Handler handler = new Handler();
	
	private Button passwrodReturn = null;
	
	private TextView titleName;
	
	/** 警告对话框 */
	private AlertDialog dialog;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Inflates the password layout through the shared base class; every view field stays null
    	// until initComponent assigns it.
    	initActivity(savedInstanceState, R.layout.modify_password_setting);
    }
    
    @Override
	public void bindingOperation() {
		// 返回键的监听事件
		passwrodReturn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 结束此activity
				finish();
			}
		});
		
		// 修改密码的监听事件
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Trimming makes whitespace-only input count as empty, and the trimmed values are
				// the ones sent to the server.
				String oldPasswrodValue = oldPasswordText.getText().toString().trim();
				String newPasswrodValue = newPasswordText.getText().toString().trim();
				String commitPasswordValue = commitPasswordText.getText().toString().trim();
				
				// All three fields must be non-empty; otherwise nothing is sent and the
				// editPasswordErrorMsg popup is shown.
				if ((CommonTools.isNotEmpty(oldPasswrodValue)) && (CommonTools.isNotEmpty(newPasswrodValue))
						&& (CommonTools.isNotEmpty(commitPasswordValue))) {
					// Exact, case-sensitive comparison of the trimmed strings; on a mismatch no
					// request is made.
					if (newPasswrodValue.equals(commitPasswordValue)) {
						LoginUserToken loginUserToken = LoginUserToken.getInstance();
						Map<String ,String> params = new HashMap<String ,String>();
						
						// The account is identified by the login name held in the LoginUserToken
						// singleton, not by anything typed on this page.
						String loginName = loginUserToken.getLoginName();
						params.put("loginName", loginName);
						params.put("newPassword", newPasswrodValue);
						params.put("oldPassword", oldPasswrodValue);
						
						// 异步提交修改密码请求
						new ModifyPasswordTask(ModifyPasswordActivity.this).execute(params);
					} else {
						ShowPopupWindow.showPopupWindow(ModifyPasswordActivity.this,
								getResources().getString(R.string.newOrComfirmErrorMsg));
					}
				} else {
					ShowPopupWindow.showPopupWindow(ModifyPasswordActivity.this,
							getResources().getString(R.string.editPasswordErrorMsg));
				}
			}
		});
	}

	@Override
	public void initComponent() {
		titleName = (TextView) findViewById(R.id.titleName);
		oldPasswordText = (EditText) findViewById(R.id.oldPasswordText);
		
		newPasswordText = (EditText) findViewById(R.id.newPasswordText);
		
		commitPasswordText = (EditText) findViewById(R.id.commitPasswordText);
		
		submitButton = (Button) findViewById(R.id.submitButton);
		
		passwrodReturn = (Button) findViewById(R.id.passwrodReturn);
		
		// Title and buttons use the base text size plus 4, and the three inputs use the base size
		// itself.
		passwrodReturn.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		submitButton.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		titleName.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		oldPasswordText.setTextSize(Constant.GET_BASE_SIZE_NUMBER);
		newPasswordText.setTextSize(Constant.GET_BASE_SIZE_NUMBER);
		commitPasswordText.setTextSize(Constant.GET_BASE_SIZE_NUMBER);
	}
	
	/**
	 * Static task that takes one parameter map and yields the raw response string; WeakAsyncTask
	 * hands the activity into each callback instead of this class keeping a reference to it.
	 */
	private static class ModifyPasswordTask extends WeakAsyncTask<Map<String ,String>,Integer,String, ModifyPasswordActivity> {
		
		public ModifyPasswordTask(ModifyPasswordActivity activity) {
			super(activity);
		}
		
		private CustomProgressDialog progressTipsDialog = null;
		
		@Override
		protected void onPreExecute(ModifyPasswordActivity activity) {
			progressTipsDialog = CustomProgressDialog.createDialog(activity)
					.setMessage(activity.getResources().getString(R.string.loginProgressMsg));
			progressTipsDialog.show();
        }
		
		@Override
		protected void onPostExecute(ModifyPasswordActivity activity, String result) {
			// 返回结果有效时解析修改密码的结果，否则提示请求超时
			if ((CommonTools.isNotEmpty(result)) && (!result.equals("error_timeOut"))) {
				JSONObject tmp = null;
				
				try {
					tmp = new JSONObject(result);
					
					// The error codes are found by substring search over the raw response text.
					// Both codes show the top-level error_desc; any other reply is read as success
					// from jsondata[0].success_desc.
					if (result.indexOf("invalid_old_password") >= 0){
						ShowPopupWindow.showPopupWindow(activity, tmp.getString("error_desc"));
					} else if (result.indexOf("edit_password_error") >= 0) {
						ShowPopupWindow.showPopupWindow(activity, tmp.getString("error_desc"));
					} else {
						Toast.makeText(activity,
								((JSONObject)tmp.getJSONArray("jsondata").get(0)).getString("success_desc"), Toast.LENGTH_SHORT)
								.show();
						
						activity.finish();
					}
				} catch (JSONException e) {
					// A parse failure is only logged: no popup appears and the page stays open.
					e.printStackTrace();
				}
			} else {
				ShowPopupWindow.showPopupWindow(activity,
						activity.getResources().getString(R.string.requestTimeOut));
			}
			
			// Runs on every path, including after a JSONException, because it sits outside the try
			// block.
			progressTipsDialog.dismiss();
			progressTipsDialog = null;
		}
		
		@Override
		protected String doInBackground(ModifyPasswordActivity activity, Map<String ,String>... params) {
			// 更新密码
			String responseStr = RemoteServerTools.remoteServerVisited(activity,
					activity.getResources().getString(R.string.remoteAddress) 
					+ activity.getResources().getString(R.string.getModifyPasswordAddress), params[0]);
			
			// Normalises an empty reply to the same marker as a timeout, so onPostExecute needs
			// only one check.
			if ((!CommonTools.isNotEmpty(responseStr)) || (responseStr.equals("error_timeOut"))) {
				responseStr = "error_timeOut";
			}
			
			return responseStr;
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the page, and the key event is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
