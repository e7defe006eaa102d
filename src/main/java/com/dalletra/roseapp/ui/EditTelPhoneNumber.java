/*
 * Shows and edits the logged-in user's phone number and whether it is public. onCreate fills the
 * field and checkbox from the stored login record, and the checkbox listener keeps isPublicStatus
 * at "1" or "0". Submit posts loginName, userType, phone and isPublicStatus to the server on a new
 * thread and posts every view change back through handler. After a success, the local record is
 * updated only when the user confirms the dialog.
 */
package com.dalletra.roseapp.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.LoginUserTokenManager;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditTelPhoneNumber extends AbstractCommonActivity {
	private TextView titleName;
	private TextView telphoneText;
	private EditText telphoneNumberText;
	private TextView publicText;
	private Button returnButton = null;
	private Button submitButton = null;
	private Button deleteInfoButton = null;
	private CheckBox switchBtn = null;
	private LoginUserToken loginUser;
	
	private String phoneNum;
	/**
	 * Public-phone flag sent to the server and saved locally: "1" when the checkbox is checked,
	 * "0" otherwise.
	 */
	private String isPublicStatus;
	/**
	 * Created during construction on the UI thread, so runnables posted from the request thread
	 * run there and may touch views.
	 */
	private Handler handler = new Handler();
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.initActivity(savedInstanceState, R.layout.edit_telphone_setting);
		CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(
				EditTelPhoneNumber.this);
		LoginUserTokenManager loginManager = LoginUserTokenManager.getInstance();
		loginManager.setDb(dbHelper.getReadableDatabase());
		List<LoginUserToken> loginList = loginManager.findSomeone();
		// The form is filled only when exactly one login record is stored; with none or several it
		// stays empty and unchecked.
		if (loginList != null && !loginList.isEmpty() && loginList.size() == 1) {
			telphoneNumberText.setText(loginList.get(0).getPhone());
			if(loginList.get(0).getIsPublicPhone() != null){
				if(loginList.get(0).getIsPublicPhone().equals("1")){
					// setChecked fires the change listener only if it is already registered and
					// the state changes, so isPublicStatus follows this value only in that case;
					// otherwise it keeps "0".
					switchBtn.setChecked(true);
				}else{
					switchBtn.setChecked(false);
				}
			}
		}
	}
	
	@Override
	public void bindingOperation() {

		returnButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditTelPhoneNumber.this.finish();
			}
		});

		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				phoneNum = telphoneNumberText.getText().toString();
				
				// Only the length is checked, so any 11 characters pass; other input gets a toast
				// and no request is made.
				if (CommonTools.isNotEmpty(phoneNum) && phoneNum.length() == 11) {
					// 发送到后台更新手机号
					Map<String, String> parmas = new HashMap<String, String>();
					parmas.put("loginName", loginUser.getLoginName());
					parmas.put("userType", loginUser.getUserType());
					parmas.put("phone", phoneNum);
					parmas.put("isPublicStatus", isPublicStatus);
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Runs off the UI thread. An empty result and the "error_timeOut"
							// marker both lead to the timeout toast below.
							String requestResult = RemoteServerTools
									.remoteServerVisited(
											EditTelPhoneNumber.this,
											getResources().getString(
													R.string.remoteAddress)
													+ getResources()
															.getString(
																	R.string.updataPhoneNumber),
											parmas);
							if(CommonTools.isNotEmpty(requestResult) && !requestResult.equals("error_timeOut")){
								// A response containing "update_error" falls through with no
								// message to the user.
								if(requestResult.indexOf("update_error") < 0){
									// 成功更新
									handler.post(new Runnable() {
										public void run() {
											// Sets the field to the value that was sent, which is
											// the text the user entered.
											telphoneNumberText.setText(phoneNum);

											AlertDialog.Builder builder = new AlertDialog.Builder(
													EditTelPhoneNumber.this);
											builder.setMessage("手机号码修改成功");
											builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													//更新数据库中信息
													CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(
															EditTelPhoneNumber.this);
													// The database is written only when OK is tapped:
													// the LoginUserToken.getInstance() object gets the
													// new phone and flag, and updatePhone then stores
													// them.
													LoginUserTokenManager loginManager = LoginUserTokenManager.getInstance();
													loginManager.setDb(dbHelper.getWritableDatabase());
													LoginUserToken loginUserToken = LoginUserToken.getInstance();
													loginUserToken.setPhone(phoneNum);
													loginUserToken.setIsPublicPhone(isPublicStatus);
													loginManager.setModel(loginUserToken);
													loginManager.updatePhone();
													dialog.cancel();
												}
											});
											builder.show();
										}
									});

								}
							} else {
								handler.post(new Runnable() {
									public void run() {
										Toast.makeText(EditTelPhoneNumber.this,
												getResources().getString(R.string.requestTimeOut),
												Toast.LENGTH_SHORT).show();
									}
								});
							}
							
						}
					}).start();

				} else {
					Toast.makeText(EditTelPhoneNumber.this, "请输入正确的手机号",
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
		});

		deleteInfoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				telphoneNumberText.setText("");
			}
		});
		
		//按钮监听
		switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			//选中：1 未选中：0
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					isPublicStatus = "1";
				}else{
					isPublicStatus = "0";
				}
			}		
		});

	}

	@Override
	public void initComponent() {
		
		titleName = (TextView)findViewById(R.id.titleName);
		telphoneText = (TextView)findViewById(R.id.telphoneText);
		publicText = (TextView)findViewById(R.id.publicText);
		returnButton = (Button) this.findViewById(R.id.returnButton);
		submitButton = (Button) this.findViewById(R.id.submitButton);
		deleteInfoButton = (Button) this.findViewById(R.id.deleteInfoButton);
		switchBtn = (CheckBox) this.findViewById(R.id.switchBtn);
		telphoneNumberText = (EditText) this
				.findViewById(R.id.telphoneNumberText);

		// Default flag until the checkbox reports a change.
		isPublicStatus = "0";
		loginUser = LoginUserToken.getInstance();
		// Text sizes are offsets from Constant.GET_BASE_SIZE_NUMBER: +6 for the title and +4 for
		// the other views.
		this.titleName.setTextSize(Constant.GET_BASE_SIZE_NUMBER+6);
		this.submitButton.setTextSize(Constant.GET_BASE_SIZE_NUMBER+4);
		this.telphoneText.setTextSize(Constant.GET_BASE_SIZE_NUMBER+4);
		this.telphoneNumberText.setTextSize(Constant.GET_BASE_SIZE_NUMBER+4);
		this.publicText.setTextSize(Constant.GET_BASE_SIZE_NUMBER+4);

	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// finish() is called and the key is still passed to super, so the default back
			// handling also runs.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
