/*
 * Lists the login accounts stored in the local database and lets the user remove one by swiping,
 * or switch account by tapping a row or the add row. A deletion goes straight to the database and
 * to the in-memory list that the adapter shares. Switching runs one of two background tasks, both
 * posting a login name to the same change-user server address. On success, the current account's
 * login status is set to "0" and written back, its push alias is unbound, an "exitActivity"
 * broadcast is sent, and the login screen starts before this screen finishes.
 * LoginUserTokenManager is a shared singleton, so each use first sets its database and model and
 * only then runs the operation.
 */
package com.dalletra.roseapp.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.dalletra.roseapp.adapter.UserListBaseAdapter;
import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.db.IDbOperateManager;
import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.LoginUserTokenManager;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.CustomProgressDialog;
import com.dalletra.roseapp.util.WeakAsyncTask;
import com.igexin.sdk.PushManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeUserActivity extends AbstractCommonActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, SwipeMenuListView.OnMenuItemClickListener {
	private Button backBtn;
	private TextView changetitle;
	private TextView add_user;
	private RelativeLayout addUser;
	private SwipeMenuListView userList;
	private UserListBaseAdapter adapter;
	/**
	 * This is the same list object handed to the adapter, so removing from it and calling
	 * notifyDataSetChanged updates the rows.
	 */
	private List<LoginUserToken> loginData;
	private LoginUserToken loginUser;
	private CustomDatabaseHelper dbHelper;
	private LoginUserTokenManager loginManager;
	private String loginName;

	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// loginManager, dbHelper, loginUser and userList are assigned only in initComponent, so it
		// must have run inside initActivity before the lines below.
		initActivity(savedInstanceState, R.layout.change_user_layout);

		// 数据库获取登录的用户的信息
		loginManager.setDb(dbHelper.getReadableDatabase());
		loginManager.setModel(loginUser);
		// The model is set to the current user token before findAll, keeping the singleton's
		// set-up-then-call order; the returned list becomes the rows shown.
		loginData = loginManager.findAll();
		adapter = new UserListBaseAdapter(ChangeUserActivity.this,
				loginData, userList);
		userList.setAdapter(adapter);

	}

	@Override
	public void initComponent() {

		changetitle = (TextView) findViewById(R.id.changetitle);
		backBtn = (Button) findViewById(R.id.backBtn);
		addUser = (RelativeLayout) findViewById(R.id.add_layout);
		userList = (SwipeMenuListView) findViewById(R.id.user_list);
		add_user = (TextView) findViewById(R.id.add_user);
		add_user.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		changetitle.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 6);
		loginUser = LoginUserToken.getInstance();
		dbHelper = new CustomDatabaseHelper(this);
		loginManager = LoginUserTokenManager.getInstance();

		// create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						ChangeUserActivity.this);
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0x07, 0x9A,
						0x3E)));
				// set item title
				deleteItem.setTitle("删除");
				// set item title fontsize
				deleteItem.setTitleSize(14);
				// set item title font color
				deleteItem.setTitleColor(Color.WHITE);
				// set item width
				deleteItem.setWidth(dp2px(90));
				// add to menu
				menu.addMenuItem(deleteItem);

			}

		};
		// set creator
		userList.setMenuCreator(creator);
	}

	@Override
	public void bindingOperation() {
		backBtn.setOnClickListener(this);
		addUser.setOnClickListener(this);
		userList.setOnItemClickListener(this);
		userList.setOnMenuItemClickListener(this);

	}

	// 删除当前选择项的操作
	@Override
	public void onMenuItemClick(int position, SwipeMenu menu, int index) {

		// The token is fetched before loginData.remove shifts later entries. The creator adds only
		// one item, so index is not checked.
		LoginUserToken loginUserToken = loginData.get(position);
		deleteItem(loginUserToken);
		loginData.remove(position);
		adapter.notifyDataSetChanged();

	}

	/**
	 * DB删除当前选择项
	 * 
	 * @param loginUserToken
	 */
	private void deleteItem(LoginUserToken loginUserToken) {
		// Deletion needs the writable database and points the shared manager's model at the chosen
		// token, replacing the model set in onCreate.
		loginManager.setDb(dbHelper.getWritableDatabase());
		loginManager.setModel(loginUserToken);
		loginManager.delete();

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;

		case R.id.add_layout:
			Map<String, String> requestParams = new HashMap<String, String>();
			// The add row sends the name of the currently logged-in user, not a listed account, to
			// the change-user address.
			requestParams.put("loginName", loginUser.getLoginName());
			ConnectivityManager connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			// With no active network the request is not sent and only a toast appears; the same
			// check guards row taps.
			if (connectManager.getActiveNetworkInfo() == null) {

				Toast.makeText(this,
						getResources().getString(R.string.noNetState),
						Toast.LENGTH_SHORT).show();

			} else {
				try {
					new ChangeUserTask(this).execute(requestParams);
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
			break;
		}
	}

	// listView条目的点击事件
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		LoginUserToken loginUserTokenChange = loginData.get(position);
		// The name is kept in a field because ChangeUserInfoTask's onPostExecute reads it after
		// this method has returned.
		loginName = loginUserTokenChange.getLoginName();
		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("loginName", loginName);
		ConnectivityManager connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectManager.getActiveNetworkInfo() != null) {

			new ChangeUserInfoTask(this).execute(parmas);
		} else {
			Toast.makeText(this,
					getResources().getString(R.string.noNetState),
					Toast.LENGTH_SHORT).show();
		}

	}

	private int dp2px(int dp) {
		// Converts density-independent pixels to whole pixels for the current display, truncating
		// any fraction; 90 dp at density 1.5 gives 135.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	/**
	 * Task for the add row: it posts the login name and checks the JSON reply. On success it logs
	 * the current account out locally and sends the user to the login screen without a preselected
	 * name.
	 */
	private class ChangeUserTask extends
			WeakAsyncTask<Map<String, String>, Integer, String, ChangeUserActivity> {
		private CustomProgressDialog progressTipsDialog = null;

		public ChangeUserTask(ChangeUserActivity target) {
			super(target);
		}

		@Override
		protected void onPreExecute(ChangeUserActivity context) {
			progressTipsDialog = CustomProgressDialog
					.createDialog(context)
					.setMessage(
							context.getResources()
									.getString(R.string.progressMsg));
			progressTipsDialog.show();
		}

		@Override
		protected void onPostExecute(ChangeUserActivity context,
				String loginKey) {

			// The timeout toast covers a null or empty reply as well as the error_timeOut marker
			// produced in doInBackground.
			if (!CommonTools.isNotEmpty(loginKey)
					|| loginKey.equals("error_timeOut")) {

				Toast.makeText(context,
						context.getResources().getString(R.string.requestTimeOut),
						Toast.LENGTH_SHORT).show();
			} else {

				try {
					// A reply containing change_user_error skips everything below and only closes
					// the dialog, leaving the current session untouched.
					if (loginKey.indexOf("change_user_error") < 0) {
						JSONObject process = new JSONObject(loginKey);
						if (process != null) {
							// The reply must hold a non-empty jsondata array. A missing key throws
							// JSONException, which is caught and printed, so nothing is reset.
							JSONArray jsonArray = process
									.getJSONArray("jsondata");
							if (jsonArray != null && jsonArray.length() > 0) {
								JSONObject object = (JSONObject) jsonArray
										.get(0);

								// 重置之前user的登录状态
								LoginUserToken loginUserToken = LoginUserToken.getInstance();
								CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(
										context);
								IDbOperateManager<LoginUserToken> loginUserTokenManager = LoginUserTokenManager
										.getInstance();
								// The status is changed on the shared token, and then the manager
								// writes it; model and writable database are both set before
								// update is called.
								loginUserToken.setLoginStatus("0");
								loginUserTokenManager.setModel(loginUserToken);
								loginUserTokenManager.setDb(dbHelper
										.getWritableDatabase());
								loginUserTokenManager.update();
								//个推解绑
								PushManager.getInstance().unBindAlias(
										ChangeUserActivity.this,
										loginUserToken.getLoginName(), true);
								Constant.binded = false;

								// Preferences are kept per account in a file named after the login
								// name plus loginSuccess, so the name abc gives the file
								// abcloginSuccess. commit writes it synchronously before the
								// screen changes.
								SharedPreferences mySharedPreferences = context
										.getSharedPreferences(
												loginUserToken.getLoginName()
														+ "loginSuccess",
												Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = mySharedPreferences
										.edit();
								editor.putString("loginSuccess", "0");
								editor.commit();

								Intent intent = new Intent(context,
										UserLoginActivity.class);
								intent.setFlags(
										Intent.FLAG_ACTIVITY_CLEAR_TOP);
								// The exitActivity broadcast goes out before the login screen
								// starts. FLAG_ACTIVITY_CLEAR_TOP closes any activities sitting
								// above an existing login screen in the task.
								Intent intentBro = new Intent("exitActivity");
								sendBroadcast(intentBro);
								context.startActivity(intent);
								ChangeUserActivity.this.finish();

							}
						}
					}
				} catch (JSONException e1) {

					e1.printStackTrace();

				}

			}

			// The dialog is dismissed on every outcome, including failures and the success path
			// that has already finished the activity.
			progressTipsDialog.dismiss();
			progressTipsDialog = null;
		}

		@Override
		protected String doInBackground(ChangeUserActivity context,
				Map<String, String>... params) {
			// The address joins two string resources, the server base and the change-user path;
			// both tasks post params[0] to it.
			String responseStr = RemoteServerTools.remoteServerVisited(
					context,
					context.getResources().getString(R.string.remoteAddress)
							+ context.getResources().getString(
									R.string.getChangeUserResourceAddress),
					params[0]);
			// Empty replies are mapped to the same marker, so onPostExecute has a single failure
			// value to test.
			if (!CommonTools.isNotEmpty(responseStr)
					|| responseStr.equals("error_timeOut")) {
				responseStr = "error_timeOut";
			}

			return responseStr;
		}

	}

	/**
	 * Task for a tapped account: it posts that account's name. On success it resets the current
	 * account and opens the login screen, but it skips ChangeUserTask's JSON parsing and
	 * preferences flag.
	 */
	private class ChangeUserInfoTask
			extends
			WeakAsyncTask<Map<String, String>, Integer, String, ChangeUserActivity> {

		private CustomProgressDialog progressTipsDialog = null;

		public ChangeUserInfoTask(ChangeUserActivity target) {
			super(target);
		}

		@Override
		protected void onPreExecute(ChangeUserActivity context) {
			progressTipsDialog = CustomProgressDialog
					.createDialog(context)
					.setMessage(
							context.getResources()
									.getString(R.string.progressMsg));
			progressTipsDialog.show();

		}

		@Override
		protected void onPostExecute(ChangeUserActivity context,
				String loginKey) {

			if (!CommonTools.isNotEmpty(loginKey)
					|| loginKey.equals("error_timeOut")) {
				Toast.makeText(context,
						context.getResources().getString(R.string.requestTimeOut),
						Toast.LENGTH_SHORT).show();
			} else {
				try {
					// Because the reply is not parsed, any non-empty reply that is not a timeout
					// and lacks change_user_error counts as success.
					if (loginKey.indexOf("change_user_error") < 0) {

						// 重置之前user的登录状态
						LoginUserToken loginUserToken = LoginUserToken.getInstance();
						CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(
								ChangeUserActivity.this);
						IDbOperateManager<LoginUserToken> loginUserTokenManager = LoginUserTokenManager
								.getInstance();
						loginUserToken.setLoginStatus("0");
						loginUserTokenManager.setModel(loginUserToken);
						loginUserTokenManager.setDb(dbHelper
								.getWritableDatabase());
						loginUserTokenManager.update();
						PushManager.getInstance().unBindAlias(
								ChangeUserActivity.this,
								loginUserToken.getLoginName(), true);
						Constant.binded = false;

						Intent intent = new Intent(ChangeUserActivity.this,
								UserLoginActivity.class);
						// The login screen receives the tapped account's name, stored by
						// onItemClick before this task started, together with a clickItem flag.
						intent.putExtra("loginName", loginName);
						intent.putExtra("flag", "clickItem");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Intent intentBro = new Intent("exitActivity");
						sendBroadcast(intentBro);
						startActivity(intent);
						ChangeUserActivity.this.finish();

					}
				} catch (Exception e1) {
					// Any exception from the database, push or navigation steps is only printed;
					// the dialog is still dismissed below.
					e1.printStackTrace();
				}
			}
			progressTipsDialog.dismiss();
			progressTipsDialog = null;
		}

		@Override
		protected String doInBackground(ChangeUserActivity context,
				Map<String, String>... params) {
			String responseStr = RemoteServerTools.remoteServerVisited(
					context,
					context.getResources().getString(R.string.remoteAddress)
							+ context.getResources().getString(
									R.string.getChangeUserResourceAddress),
					params[0]);
			if (!CommonTools.isNotEmpty(responseStr)
					|| responseStr.equals("error_timeOut")) {
				responseStr = "error_timeOut";
			}

			return responseStr;
		}

	}

	/** 按下手机的返回键退出时并释放释放内存 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		// The back key finishes the activity and still passes the event on to the superclass.
		return super.onKeyDown(keyCode, event);
	}

}
