/*
 * Fetches the user's classes from the server, lets the user tick which ones a style post goes to,
 * and returns them to the caller as the result. When a network is active, onCreate starts
 * ClassInfoTask with the user's type, login name and function code. The task's background step
 * posts these to the class-info address, and its result step parses the reply into classDatas and
 * hands that list to the adapter. Row clicks toggle checked flags on those entries, and the submit
 * button returns the adapter's list once at least one class is ticked.
 */
package com.dalletra.roseapp.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.dalletra.roseapp.adapter.StyleSelectClassAdapter;
import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.CustomProgressDialog;
import com.dalletra.roseapp.util.WeakAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人写真或者班级风采的发送范围界面
 * 
 * 
 */
public class StyleSendScopeActivity extends AbstractCommonActivity implements View.OnClickListener,AdapterView.OnItemClickListener {
	/*
	 * 适配器
	 */
	private StyleSelectClassAdapter adapter;
	/*
	 * 返回button
	 */
	private Button returnBtn;
	//提交按钮
	private Button submitBtn;
	/*
	 * ListView
	 */
	private ListView classListView;
	/*
	 * 风采类型
	 */
	private String msgType;
	/*
	 * 班级id
	 */
	private String classId;
	/*
	 * 登陆用户登陆对象
	 */
	private LoginUserToken loginUser;
	/*
	 * 班级列表
	 */
	private ArrayList<ClassData> classDatas = new ArrayList<ClassData>();
	/**
	 * Filled from the adapter on submit and returned to the caller; classDatas above is the list
	 * parsed from the server reply.
	 */
	private ArrayList<ClassData> classList = new ArrayList<ClassData>();
	
	private static String scopeValue = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, R.layout.style_select_class);

		msgType = getIntent().getExtras().getString("msgType");
		classId = getIntent().getExtras().getString("classId");

		ConnectivityManager connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// 检测网络状态，判断网络是否连接
		if (connectManager.getActiveNetworkInfo() != null) {
			Map<String, String> requestParams = new HashMap<String, String>();
			// loginUser is set in initComponent, so that must have run before this. With no active
			// network, no request is made and the list stays empty apart from a toast.
			requestParams.put("userType", loginUser.getUserType());
			requestParams.put("loginName", loginUser.getLoginName());
			requestParams.put("funcType", "90002");// 功能号
			new ClassInfoTask(this).execute(requestParams);
		} else {
			Toast.makeText(this, getResources().getString(R.string.noNetState), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void initComponent() {
		returnBtn = (Button) findViewById(R.id.returnBtn);
		classListView = (ListView) findViewById(R.id.classList);
		submitBtn = (Button) findViewById(R.id.summitBtn);
		loginUser = LoginUserToken.getInstance();
		adapter = new StyleSelectClassAdapter(this);
		classListView.setAdapter(adapter);
	}

	@Override
	public void bindingOperation() {
		returnBtn.setOnClickListener(this);
		submitBtn.setOnClickListener(this);
		classListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Indexes classDatas, the same list passed to the adapter, so row positions follow the
		// order of the server reply.
		ClassData classData = classDatas.get(position);
		if (classData.getChecked() == 1) {
			classData.setChecked(0);
			adapter.notifyDataSetChanged();
		} else if (classData.getChecked() == 0) {
			classData.setChecked(1);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBtn:
			this.finish();
			break;
		case R.id.summitBtn:
			// The adapter's list replaces classList and is returned as a whole; accepters only
			// decides whether the submit may go ahead.
			classList = adapter.getClassDatas();
			ArrayList<ClassData> accepters = adapter.getAccepters();
			if (accepters.isEmpty()) {
				Toast.makeText(this, "请选择发送的班级", Toast.LENGTH_SHORT).show();
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("str1", scopeValue);
				// The result goes back on the Intent that started this screen: a bundle under
				// "bundle" holding scopeValue as "str1", and the class list under "classList".
				getIntent().putExtra("bundle",bundle);
				getIntent().putParcelableArrayListExtra("classList", classList);
				try {
					setResult(RESULT_OK,getIntent());
				} catch (Exception e) {
					e.printStackTrace();
					// If setResult throws, break skips finish(), so the screen stays open.
					break;
				}
				finish();
			}
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 如果点击的是返回键，则退出当前画面
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 班级信息加载
	 * 
	 */
	private class ClassInfoTask extends WeakAsyncTask<Map<String, String>, Integer, String, StyleSendScopeActivity> {

		private CustomProgressDialog progressTipsDialog = null;

		public ClassInfoTask(StyleSendScopeActivity target) {
			super(target);
		}

		@Override
		protected void onPreExecute(StyleSendScopeActivity context) {
			progressTipsDialog = CustomProgressDialog.createDialog(context).setMessage(context.getResources().getString(R.string.loginProgressMsg));
			progressTipsDialog.show();
		}

		@Override
		protected void onPostExecute(StyleSendScopeActivity context, String result) {
			// doInBackground turns an empty reply into "error_timeOut". This one check therefore
			// covers both a timeout and no answer, and shows the timeout toast for either.
			if (CommonTools.isNotEmpty(result) && !result.equals("error_timeOut")) {
				try {
					JSONObject classResult = new JSONObject(result);
					if (classResult != null) {
						// getJSONArray throws rather than returning null when "jsondata" is
						// missing, so that case lands in the catch. The same goes for a row
						// lacking classId, className or classUser: earlier rows stay in classDatas
						// but never reach the adapter.
						JSONArray classList = classResult.getJSONArray("jsondata");
						if (classList != null) {
							for (int i = 0; i < classList.length(); i++) {
								JSONObject jsonObject = classList.getJSONObject(i);
								ClassData classData = new ClassData();
								classData.setClassId(jsonObject.getString("classId"));
								classData.setClassName(jsonObject.getString("className"));
								classData.setClassUsers(jsonObject.getString("classUser"));
								classDatas.add(classData);
							}
						adapter.setData(classDatas);
						adapter.notifyDataSetChanged();	
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(context, context.getResources().getString(R.string.requestTimeOut), Toast.LENGTH_SHORT).show();
			}
			// Runs on every path through this method, including a parse error, so the dialog
			// opened in onPreExecute is dismissed.
			progressTipsDialog.dismiss();
			progressTipsDialog = null;
		}

		@Override
		protected String doInBackground(StyleSendScopeActivity context, Map<String, String>... params) {
			// Posts params[0] to the address formed from the remoteAddress and getClassInfo string
			// resources.
			String responseStr = RemoteServerTools.remoteServerVisited(context, context.getResources().getString(R.string.remoteAddress) + context.getResources().getString(R.string.getClassInfo), params[0]);
			if (!CommonTools.isNotEmpty(responseStr) || responseStr.equals("error_timeOut")) {
				responseStr = "error_timeOut";
			}
			return responseStr;
		}

	}

}
