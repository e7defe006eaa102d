/*
 * Shows a login screen that takes an account and password, checks for a network, gets or creates a
 * device UUID kept in a local table, and saves the typed account to a local account table, with or
 * without its password depending on the remember checkbox. It then runs UserLoginTask, which posts
 * the credentials to the remote login address and, on success, copies the first record of the
 * response's "jsondata" array into the shared LoginUserToken, stores it through
 * LoginUserTokenManager, marks a per-account preference and opens TeacherLoginNewMainActivity. The
 * static usernameTextValue links the two: onClick sets it before the task starts, and
 * onPostExecute reads it. The map of saved accounts to passwords loaded by get() fills the
 * password field on focus. It is kept in step when accounts are saved in onClick or deleted from
 * the drop-down list that myAdapter backs.
 */
package com.dalletra.roseapp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.db.IDbOperateManager;
import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.EquipmentDataManager;
import com.dalletra.roseapp.db.impl.LoginUserTokenManager;
import com.dalletra.roseapp.dto.EquipmentDto;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.CustomProgressDialog;
import com.dalletra.roseapp.util.ImagedbUtil;
import com.dalletra.roseapp.util.WeakAsyncTask;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录
 */
public class UserLoginActivity extends AbstractCommonActivity implements
		OnClickListener, OnFocusChangeListener {

	/**
	 * Static so that the static nested UserLoginTask can read the account that was typed when the
	 * login button was pressed.
	 */
	private static String usernameTextValue = null; // 用户账号

	private static String userpassword = "";

	private EditText usernameText = null; // 用户名输入框

	private EditText passwordText = null; // 密码输入框

	private Button loginButton = null; // 登陆按钮

	/**
	 * Created with the activity on the main thread, so toasts posted to it from JudgePassword's
	 * worker thread run on the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Maps each saved account to its saved password, which is an empty string when the password
	 * was not remembered. get() fills it, onClick adds to it, and the drop-down's delete button
	 * removes from it.
	 */
	public HashMap<String, String> list;	
	public myAdapter adapter;
	ImageButton mPopupImageButton;
	ListView listView;
	LinearLayout popupLinear;
	/**
	 * Non-null only while the drop-down opened by the popupwindow button is shown, and onClick
	 * uses that null check to toggle between showing and dismissing it.
	 */
	public PopupWindow pop;
	private CheckBox openOrCloseButton; //记住密码的开关

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fields used below, such as usernameText and openOrCloseButton, must be bound by the
		// time this returns, or the following calls throw NullPointerException.
		this.initActivity(savedInstanceState, R.layout.user_login);
		// 若有切换的标记，则把登录名自动填充
		if (CommonTools.isNotEmpty(this.getIntent().getStringExtra("flag"))) {
			String loginNameChange = this.getIntent().getStringExtra(
					"loginName");
			usernameText.setText(loginNameChange);
			usernameText.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 6);
		}
		/*
		 * 读取已登录过的用户名
		 */
		CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(this);
		IDbOperateManager<LoginUserToken> loginUserTokenManager;
		loginUserTokenManager = LoginUserTokenManager.getInstance();
		loginUserTokenManager.setDb(dbHelper.getReadableDatabase());
		List<LoginUserToken> loginUsers = loginUserTokenManager.findAll();
		String[] loginNames = new String[loginUsers.size()];
		for (int i = 0; i < loginUsers.size(); i++) {
			loginNames[i] = loginUsers.get(i).getLoginName();
		}

		// 每次登录后默认勾选一次记住密码
		openOrCloseButton.setChecked(true);
		//创建文件目录

        String path=Environment.getExternalStorageDirectory().toString()+getResources().getString(R.string.localFile);
        File file = new File(path);  
        // The directory named by the localFile resource under external storage is created, with
        // any missing parents, only when nothing exists at that path yet.
        if (!file.exists() && !file.isDirectory())    
        {       
            file.mkdirs();  
        } 
	}

	@Override
	protected void onResume() {
		ConnectivityManager connectManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Restoring the stored user is skipped when there is no active network; only the
		// noNetState toast is shown.
		if (connectManager.getActiveNetworkInfo() != null) {
			/*
			 * 恢复当前登录用户的信息
			 */
			CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(this);
			IDbOperateManager<LoginUserToken> loginUserTokenManager;
			loginUserTokenManager = LoginUserTokenManager.getInstance();
			loginUserTokenManager.setDb(dbHelper.getWritableDatabase());
			List<LoginUserToken> ret = loginUserTokenManager.findSomeone();
			// Copies the stored user into the shared LoginUserToken, with status "1", only when
			// findSomeone returns exactly one record; zero or several records leave the token as
			// it was.
			if (ret != null && !ret.isEmpty() && ret.size() == 1) {
				LoginUserToken loginUserToken = LoginUserToken.getInstance();
				loginUserToken.setLoginName(ret.get(0).getLoginName());
				loginUserToken.setLoginStatus("1");
				loginUserToken.setSchoolCode(ret.get(0).getSchoolCode());
				loginUserToken.setUserType(ret.get(0).getUserType());
				loginUserToken.setRealName(ret.get(0).getRealName());
				loginUserToken.setUserIcon(ret.get(0).getUserIcon());
				loginUserToken.setAttentionClass(ret.get(0).getAttentionClass());
				loginUserToken.setAttentionGroup(ret.get(0).getAttentionGroup());
				loginUserToken.setIsPublicPhone(ret.get(0).getIsPublicPhone());
				loginUserToken.setPhone(ret.get(0).getPhone());
				loginUserToken.setStudentRelationship(ret.get(0)
						.getStudentRelationship());
				loginUserToken.setSchoolUrl(ret.get(0).getSchoolUrl());
				loginUserToken.setClassId(ret.get(0).getClassId());
				loginUserToken.setPersonId(ret.get(0).getPersonId());
				loginUserToken.setSchoolLogoPath(ret.get(0).getSchoolLogoPath());
			}
		} else {
			Toast.makeText(UserLoginActivity.this,
					getResources().getString(R.string.noNetState),
					Toast.LENGTH_SHORT).show();
		}
		// super.onResume is called after the restore, so the token is already filled when the
		// parent's resume logic runs.
		super.onResume();
	}

	/**
	 * 判断用户密码是否正确
	 * 
	 * @param username
	 *            用户登录名
	 * @param password
	 *            用户密码
	 * @param equipUUID
	 *            设备UUID
	 */
	private void JudgePassword(final String username, final String password,
			final String equipUUID) {
		// 向远程服务器，进行请求的发送与响应结果的获取；
		new Thread(new Runnable() {

			@Override
			public void run() {
				// 组装请求参数，调用公共的远程服务器请求方法！
				Map<String, String> requestParams = new HashMap<String, String>();
				// Same four parameters that onClick builds for UserLoginTask, with platform fixed
				// to "1".
				requestParams.put("loginName", username); // 用户登录名
				requestParams.put("password", password); // 用户密码
				requestParams.put("deviceToken", equipUUID); // 设备UUID
				requestParams.put("platform", "1"); // 手机平台（1：android手机）

				// 远程服务器地址及参数
				String remoteAddress = UserLoginActivity.this
						.getResources().getString(R.string.remoteAddress)
						+ UserLoginActivity.this.getResources().getString(
								R.string.loginResourceAddress);

				// 调用获取服务器端数据的公共方法获取服务器响应结果；
				String remoteIcon = RemoteServerTools.remoteServerVisited(
						UserLoginActivity.this, remoteAddress, requestParams);

				// A non-empty response is parsed, and its error_desc is shown as a toast. If
				// parsing or the error_desc lookup throws JSONException, the catch branch opens
				// the main page instead, so a reply without error_desc is handled as a success.
				if (CommonTools.isNotEmpty(remoteIcon)) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(remoteIcon);
						final String error_desc = jsonObject
								.getString("error_desc");
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(UserLoginActivity.this,
										error_desc, Toast.LENGTH_SHORT).show();
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
						// 跳转到主页面
						Intent loginIntent = new Intent(
								UserLoginActivity.this,
								TeacherLoginNewMainActivity.class);
						loginIntent.putExtra("flag", "change");
						UserLoginActivity.this.startActivity(loginIntent);
						UserLoginActivity.this.finish();
					}
				} else {
					// An empty or null response shows the generic loginErrorMsg.
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(UserLoginActivity.this,
									UserLoginActivity.this.getResources()
											.getString(R.string.loginErrorMsg),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void bindingOperation() {

	}

	@Override
	public void initComponent() {
		// Loaded before the listeners are attached, so onFocusChange always has a map to look
		// accounts up in.
		list=this.get();
		usernameText = (EditText) this.findViewById(R.id.usernameText);
		passwordText = (EditText) this.findViewById(R.id.passwordText);
		loginButton = (Button) this.findViewById(R.id.loginButton);
		mPopupImageButton = (ImageButton) findViewById(R.id.popupwindow);
		openOrCloseButton = (CheckBox) findViewById(R.id.openOrCloseButton);
		passwordText.setOnFocusChangeListener(this);
		usernameText.setOnFocusChangeListener(this);
		mPopupImageButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
	}

	/**
	 * Time in milliseconds of the last back press that showed the exit hint. Starting at 0 makes
	 * the first press always show the hint.
	 */
	private long exitTime = 0;

	/**
	 * Runs the login request off the main thread. Each callback receives the activity as target
	 * rather than reaching it as an outer instance, which is why the account is passed through the
	 * static usernameTextValue.
	 */
	private static class UserLoginTask extends
			WeakAsyncTask<Map<String, String>, Integer, String, UserLoginActivity> {

		/**
		 * Created in onPreExecute, then dismissed and cleared at the end of onPostExecute.
		 */
		private CustomProgressDialog progressTipsDialog = null;

		public UserLoginTask(UserLoginActivity target) {
			super(target);
		}

		@Override
		protected void onPreExecute(UserLoginActivity target) {
			progressTipsDialog = CustomProgressDialog.createDialog(target)
					.setMessage(
							target.getResources().getString(
									R.string.loginProgressMsg));
			progressTipsDialog.show();
		}

		@Override
		protected String doInBackground(UserLoginActivity target,
				Map<String, String>... params) {
			// 远程服务器地址及参数
			String remoteAddress = target.getResources().getString(
					R.string.remoteAddress)
					+ target.getResources().getString(
							R.string.loginResourceAddress);
			// 调用获取服务器端数据的公共方法获取服务器响应结果；
			String responseStr = RemoteServerTools.remoteServerVisited(target,
					remoteAddress, params[0]);
			// Folds an empty or null reply into the same "error_timeOut" sentinel the server tools
			// may return, so onPostExecute has one failure value to test; for example, "" becomes
			// "error_timeOut".
			if (!CommonTools.isNotEmpty(responseStr)
					|| responseStr.equals("error_timeOut")) {
				responseStr = "error_timeOut";
			}
			return responseStr;
		}

		// 此方法在主线程执行，任务执行的结果作为此方法的参数返回
		@Override
		protected void onPostExecute(UserLoginActivity target, String resultStr) {
			if (CommonTools.isNotEmpty(resultStr)
					&& !resultStr.equals("error_timeOut")) {
				JSONObject jsonObject;
				try {
					// Any reply containing the text "invalid_user" anywhere is handled as a
					// rejected login, and its error_desc is toasted.
					if (resultStr.indexOf("invalid_user") < 0) {
						// 如果用户名密码正确，执行成功
						jsonObject = new JSONObject(resultStr);
						if (jsonObject != null) {
							// 解析json字符串
							JSONArray jsonArray = jsonObject
									.getJSONArray("jsondata");
							// Only the first element of jsondata is used. An empty array produces
							// no toast and no navigation, and the dialog is still dismissed below.
							if (jsonArray != null && jsonArray.length() > 0) {

								JSONObject msgDto = (JSONObject) jsonArray
										.get(0);
								String schoolLogoPath = msgDto
										.getString("schoolLogoPath");
								// 将当前用户信息保存到数据库,查询是否存在个人信息，若有，更新，若无，插入，将status置为1，其他置为0
								CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(
										target);
								LoginUserTokenManager loginUserTokenManager = LoginUserTokenManager
										.getInstance();
								// The shared token instance is overwritten field by field, so
								// every screen that reads LoginUserToken sees the new user after
								// this.
								LoginUserToken loginUserToken = LoginUserToken
										.getInstance();
								loginUserToken
										.setLoginName(usernameTextValue);
								loginUserToken.setLoginStatus("1");
								loginUserToken.setSchoolCode(msgDto
										.getString("schoolId"));
								loginUserToken.setUserType(msgDto
										.getString("roleId"));
								loginUserToken.setRealName(msgDto
										.getString("realName"));
								loginUserToken.setUserIcon(msgDto
										.getString("headPhotoPath"));
								loginUserToken
										.setUserId(msgDto.getString("userId"));
								loginUserToken.setUuid(msgDto.getString("uuid"));
								loginUserToken.setSchoolLogoPath(msgDto
										.getString("schoolLogoPath"));
								loginUserToken.setIsPublicPhone(msgDto
										.getString("isPublicPhone"));
								loginUserToken.setPhone(msgDto
										.getString("phone"));

								loginUserToken.setAttentionClass(msgDto
										.getString("attentionClassId"));
								loginUserToken.setAttentionGroup(msgDto
										.getString("attentionGroupId"));
								loginUserToken.setStudentRelationship(msgDto
										.getString("ship"));
								loginUserToken.setSchoolUrl(msgDto.getString("schoolUrl"));
								loginUserToken.setClassId(msgDto.getString("classId"));		
								loginUserToken.setPersonId(msgDto.getString("personId"));

								// updateStatus runs first, with the new token as its model, before
								// query decides between update and insert.
								loginUserTokenManager
										.setModel(loginUserToken);
								loginUserTokenManager.setDb(dbHelper
										.getWritableDatabase());
								loginUserTokenManager.updateStatus();

								// Model and database are set again before query, and again before
								// update or insert, so each call works on the new token and a
								// writable database.
								loginUserTokenManager
										.setModel(loginUserToken);
								loginUserTokenManager.setDb(dbHelper
										.getWritableDatabase());
								// 判定是否是第一次登入
								if (loginUserTokenManager.query()) {
									// 不是第一次登入则进行修改
									loginUserToken.setLoginStatus("1");
									loginUserTokenManager
											.setModel(loginUserToken);
									loginUserTokenManager.setDb(dbHelper
											.getWritableDatabase());
									loginUserTokenManager.update();
								} else {
									// 是第一次则进行插入
									loginUserToken.setLoginStatus("1");
									loginUserTokenManager
											.setModel(loginUserToken);
									loginUserTokenManager.setDb(dbHelper
											.getWritableDatabase());
									loginUserTokenManager.insert();
								}
								// 对用户名是否成功登陆进行存储
								{

									// One preferences file per account, named account plus
									// "loginSuccess" (account "t01" gives file "t01loginSuccess"),
									// holding key "loginSuccess" set to "1". commit writes it
									// synchronously before navigation.
									SharedPreferences mySharedPreferences2 = target
											.getSharedPreferences(
													usernameTextValue
															+ "loginSuccess",
													Activity.MODE_PRIVATE);

									// 实例化SharedPreferences.Editor对象
									SharedPreferences.Editor editor2 = mySharedPreferences2
											.edit();
									// 用putString的方法保存数据
									editor2.putString("loginSuccess", "1");
									// 提交当前数据
									editor2.commit();
								}
								// 跳转到主页面
								Intent loginIntent = new Intent(target,
										TeacherLoginNewMainActivity.class);
								// The main page receives flag "change" plus the account under
								// "usernameTextValue".
								loginIntent.putExtra("flag", "change");
								Bundle bundle = new Bundle();
								bundle.putString("usernameTextValue",
										usernameTextValue);
								loginIntent.putExtras(bundle);
								target.startActivity(loginIntent);
								// Finishing removes the login screen, so Back from the main page
								// does not return here.
								target.finish();
							}
						}
					} else {
						// 用户名密码不存在，执行失败
						jsonObject = new JSONObject(resultStr);
						// {"error":"invalid_user",
						// "error_desc":"用户名或密码错误！"}
						String error_desc = jsonObject.getString("error_desc");
						Toast.makeText(target, error_desc, Toast.LENGTH_SHORT)
								.show();
					}
				} catch (JSONException e) {
					// Any missing key, for example no "phone" field in the record, lands here and
					// shows loginErrorMsg. Token fields set before the failing key keep their new
					// values.
					e.printStackTrace();
					Toast.makeText(
							target,
							target.getResources().getString(
									R.string.loginErrorMsg),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// Reached for the "error_timeOut" sentinel, which covers both a timeout and an
				// empty reply.
				Toast.makeText(target, "当前网络状态不畅通，请稍后重试！",
						Toast.LENGTH_SHORT).show();
			}

			// Runs after both the success and failure branches, so the dialog closes however the
			// reply was handled.
			progressTipsDialog.dismiss();
			progressTipsDialog = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Two back presses within 2000 ms exit. For example, a press at t=10000 shows the hint; a
		// second press at 11500 (gap 1500) exits, while one at 12500 (gap 2500) only shows the
		// hint again.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				this.finish();
				System.exit(0);
				//进入后台
				Intent home = new Intent(Intent.ACTION_MAIN); 
				home.addCategory(Intent.CATEGORY_HOME); 
				startActivity(home);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch(v.getId()){
		case R.id.usernameText:
				// Focusing the account field clears both fields, so a password filled in for one
				// account never stays next to a different, edited account.
				if(hasFocus ==true){
					usernameText.setText("");
					passwordText.setText("");
				}
				break;
				
		case R.id.passwordText:	
			if(hasFocus ==true){	
				// When the password field gains focus, a saved password is filled in for a known
				// account; a blank account leaves the field untouched. An account saved without
				// its password fills in "".
				String account = usernameText.getText().toString();
				if (account.equals(""))
					break;
				if (list.containsKey(account)) {
					String pass = list.get(account);
					passwordText.setText(pass);
				}
			}
			break;
		}
	}

	/*
	 * 读取本地保存的账号与密码
	 */
	private HashMap<String, String> get() {
		// Builds the account-to-password map from every row of the local account table.
		HashMap<String, String> list = new HashMap<String, String>();
		ImagedbUtil db = new ImagedbUtil(this);
		db.open();
		Cursor cursor = db
				.getCursor(db.getACCOUNTS(),db.getPASSWORD());
		int accountsindex = cursor.getColumnIndexOrThrow(db.getACCOUNTS());
		int passindex = cursor.getColumnIndexOrThrow(db.getPASSWORD());
		// The do-while reads a row before moving, so it relies on getCursor returning a cursor
		// already on its first row. If an account appears twice, the later row's password wins.
		if (cursor.getCount() > 0) {
			do {
				list.put(cursor.getString(accountsindex),
						cursor.getString(passindex));
			} while (cursor.moveToNext());
		}
		safeReleaseCursor(cursor);
		safeReleaseDatabase(db);
		return list;
	}

	// 释放cursor
	private void safeReleaseCursor(Cursor cursor) {
		cursor.close();
	}

	// 释放数据库
	private void safeReleaseDatabase(ImagedbUtil db) {
		db.close();
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// 点击登录
		case R.id.loginButton:
			// 如果没有网络显示
			ConnectivityManager connectManager = (ConnectivityManager) this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Stored in the static field before validation, so UserLoginTask reads the account
			// submitted with this press.
			usernameTextValue = usernameText.getText().toString();
			String passwordTextValue = passwordText.getText().toString();

			// The network check comes first, then the blank-field check. Either one stops with a
			// toast before any database work or request.
			if (connectManager.getActiveNetworkInfo() == null) {
				Toast.makeText(this, "网络未连接，请检查您的网络设置!",
						Toast.LENGTH_SHORT).show();
				break;
			} else if (!CommonTools.isNotEmpty(usernameTextValue)
					|| !CommonTools.isNotEmpty(passwordTextValue)) {
				Toast.makeText(this, getResources().getString(R.string.loginTipMsg),
						Toast.LENGTH_SHORT).show();
				break;
			}
			/*
			 * 1.依据UUID存储到本地数据库中；
			 * 
			 * 若是直接将UUID传送到服务器端的话，就会导致被最后登录的手机替换掉了其它的不启动这个系统的手机所绑定的
			 * 已有的UUID；
			 * 
			 * 0.注册的时候，每次都需要先用UUID判断是否是第一次注册，（若是直接保存到数据库的话，首次启动之后进行数据库中UUID的存在查询没有则进行新UUID的生成）
			 * 1.若不存在UUID，则标记为第一次注册，继续后续的注册，然后保存UUID； 2.否则，在传递注册信息的同时，标记为非第一次注册；
			 */
			CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(this);
			IDbOperateManager<EquipmentDto> equipmentDataManager = EquipmentDataManager
					.getInstance();
			equipmentDataManager.setDb(dbHelper.getReadableDatabase());
			List<EquipmentDto> ret = equipmentDataManager.findSomeone();

			/*
			 * 如果不存在，生成UUID，并且保存Uuid到本地数据库，如果存在，继续走下面的流程
			 */
			String equipmentUUID = null;
			// A new random UUID is generated and saved with updateStatus whenever the lookup gives
			// no record or more than one. Exactly one record means its stored UUID is reused as
			// the device token.
			if (ret == null || ret.isEmpty() || ret.size() != 1) {
				if (equipmentUUID == null) {
					// 生成随机的UUID
					equipmentUUID = UUID.randomUUID().toString();

					EquipmentDto dto = EquipmentDto.getInstance();
					dto.setUuid(equipmentUUID);
					equipmentDataManager.setModel(dto);
					equipmentDataManager.setDb(dbHelper.getWritableDatabase());
					equipmentDataManager.updateStatus(); // 将uuid更新进去
				}

			} else {
				// 取出数据库中的Uuid作为设备的UUID值
				equipmentUUID = ret.get(0).getUuid();
			}

			// 组装请求参数，调用公共的远程服务器请求方法！
			Map<String, String> requestParams = new HashMap<String, String>();
			requestParams.put("loginName", usernameTextValue); // 用户登录名
			requestParams.put("password", passwordTextValue); // 用户密码
			requestParams.put("deviceToken", equipmentUUID); // 设备UUID
			requestParams.put("platform", "1"); // 手机平台（1：android手机）

			try {
				if (usernameText.getText().toString().equals("")) {
					break;
				}
				String account = usernameText.getText().toString();
				String pass = passwordText.getText().toString();
				ImagedbUtil db = new ImagedbUtil(this);
				db.open();
				// Opens a cursor over the saved row for this account and reads its key column,
				// which is used to update that row instead of adding a duplicate.
				Cursor cursor = db
						.getCursorArgs(
								new String[] { db
										.getKEY() },
								new String[] { account });
				int keyindex = cursor
						.getColumnIndexOrThrow(db.getKEY());
				// With the box ticked, the typed password is saved. Unticked, the account is still
				// saved but with an empty password, so it stays in the drop-down without filling a
				// password. The in-memory map gets the same value as the table.
				if (openOrCloseButton.isChecked()) {
					if (cursor.getCount() > 0) {
						// As in get(), this reads before any move and relies on the cursor already
						// being on its first row.
						int id = cursor.getInt(keyindex);
						safeReleaseCursor(cursor);
						db.update(id, pass);
						safeReleaseDatabase(db);
					} else {
						safeReleaseCursor(cursor);
						db.create(account, pass);
						safeReleaseDatabase(db);
					}
					list.put(account, pass);
				} else {
					// 不记住密码时保存空密码
					if (cursor.getCount() > 0) {
						int id = cursor.getInt(keyindex);
						safeReleaseCursor(cursor);
						db.update(id, "");
						safeReleaseDatabase(db);
					} else {
						safeReleaseCursor(cursor);
						db.create(account, "");
						safeReleaseDatabase(db);
					}
					list.put(account, "");
				}
				// The field is cleared before the request starts; requestParams already holds the
				// password.
				passwordText.setText("");
				new UserLoginTask(this).execute(requestParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		
		 case R.id.popupwindow:
			 // The adapter and ListView are built once and reused. Each opening creates a new
			 // PopupWindow as wide as the account field, with height -2 (WRAP_CONTENT), dropped
			 // below the field. The background drawable together with setOutsideTouchable lets a
			 // touch outside close it.
			 if(pop==null){
			 if(adapter==null){
			 adapter=new myAdapter();
			 listView=new ListView(this);
			 listView.setAdapter(adapter);
			 pop=new PopupWindow(listView,usernameText.getWidth(),-2);
			 pop.setBackgroundDrawable(new BitmapDrawable());
			 pop.setOutsideTouchable(true);
			 pop.showAsDropDown(usernameText);
			 }
			 else{
				 adapter.notifyDataSetChanged();
					pop=new PopupWindow(listView,usernameText.getWidth(),-2);
					 pop.setBackgroundDrawable(new BitmapDrawable());
					 pop.setOutsideTouchable(true);
					 pop.showAsDropDown(usernameText);
			 }
			 }
			 else{
			 pop.dismiss();
			 pop=null;
			 }
			break;
		}
	}
	/**
	 * Backs the saved-account drop-down. Each row reopens the account table and moves to its own
	 * position to read the account, so rows follow the table's current order.
	 */
	class myAdapter extends BaseAdapter
    {
    	LayoutInflater mInflater=LayoutInflater.from(UserLoginActivity.this);
    	ImagedbUtil db=new ImagedbUtil(UserLoginActivity.this);
    	Cursor cursor;
    	int keyindex;
    	int accountsindex;
    	int passindex;
    	String[] arr;
    	public myAdapter() {
    		 super();
    		 db.open();
    		 // Only the column indexes are taken from this first query; the rows themselves are
    		 // read again in getView and in the listeners.
    		 cursor=db.getCursor(db.getKEY(), db.getACCOUNTS(),db.getPASSWORD());
    		 keyindex=cursor.getColumnIndexOrThrow(db.getKEY());
    		 accountsindex=cursor.getColumnIndexOrThrow(db.getACCOUNTS());
    		 passindex=cursor.getColumnIndexOrThrow(db.getPASSWORD());
    		 cursor.close();
    		 db.close();
    	}

    	    

    	@Override
    	public int getCount() {
    		return cursor.getCount();
    	}

    	@Override
    	public Object getItem(int position) {
    		return null;
    	}

    	@Override
    	public long getItemId(int position) {
    		// The list position doubles as the item id.
    		return position;
    	}

    	@Override
    	public View getView(final int position, View convertView, ViewGroup parent) {
    		Holder holder=null;

    		if(convertView==null){
    			convertView = mInflater.inflate(R.layout.login_popup, null);
    			holder=new Holder();
    			holder.view=(TextView)convertView.findViewById(R.id.nameNumber);			
    			holder.button=(ImageButton)convertView.findViewById(R.id.mDelete);				
    			convertView.setTag(holder);
    		}
    		else
    		{
    			 holder=(Holder)convertView.getTag();
    		}
    		if(holder!=null)
    		{		
    			// The row view and both of its children take the position as their id, so ids
    			// repeat across different lists but are unique within this one.
    			convertView.setId(position);
    			holder.setId(position);
    			db.open();
                cursor=db.getCursor(db.getKEY(), db.getACCOUNTS(),db.getPASSWORD());
    			cursor.moveToPosition(position);
    			holder.view.setText(cursor.getString(accountsindex));
    			cursor.close();
    			db.close();
    			// On ACTION_DOWN the popup closes and the row's account and saved password are
    			// copied into the fields. Returning true consumes every touch event on the text.
    			holder.view.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN){
						pop.dismiss();
			            db.open();
			            cursor=db.getCursor(db.getKEY(), db.getACCOUNTS(),db.getPASSWORD());
			            cursor.moveToPosition(position);
			            String account=cursor.getString(accountsindex);
			            usernameText.setText(account);
			            passwordText.setText(cursor.getString(passindex));
			            Thread thread =Thread.currentThread();
			            System.out.println(thread.getName()+"---"+thread.getId()+"=="+event.getAction());
			            cursor.close();
			            db.close();
						}
						return true;
					}
				});
    			// Delete reads this row's key and account, removes the row from the table and the
    			// account from the map, then refreshes the adapter and popup so the row
    			// disappears.
    			holder.button.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					db.open();
    		            cursor=db.getCursor(db.getKEY(), db.getACCOUNTS(),db.getPASSWORD());
    		            cursor.moveToPosition(position);
    					int id=cursor.getInt(keyindex);
    	                String accounts=cursor.getString(accountsindex);
    					cursor.close();
    					db.delete(id);
    					db.close();
    					list.remove(accounts);
    					db.open();
    					cursor=db.getCursor(db.getKEY(), db.getACCOUNTS(),db.getPASSWORD());
    					cursor.close();
    					db.close();
    					adapter.notifyDataSetChanged();
    					pop.update();
    				}
    			});
    		}
    		

    		return convertView;
    	}
    	class Holder
    	{
    		TextView view ;
    		ImageButton button ;
    		/**
    		 * Gives the text and the delete button the same position id as their row.
    		 */
    		void setId(int pos){
    			view.setId(pos);
    			button.setId(pos);
    		}
    	}
    }
	
}
