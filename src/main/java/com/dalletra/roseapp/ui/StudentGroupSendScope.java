/*
 * Fetches the user's groups from the server and lets the user tick the ones that should receive a
 * message, then returns the choice to the calling activity. onCreate checks for an active network
 * and starts ClassInfoTask, which turns each "jsondata" entry into a ClassData, appends it to
 * groupDatas and hands that list to the adapter. Taps toggle the checked flag of entries in
 * groupDatas. Submit puts the adapter's class list and accepters on the launching intent and
 * finishes with RESULT_OK. An empty server reply is turned into the "error_timeOut" marker, so the
 * result handler shows a timeout toast.
 */
package com.dalletra.roseapp.ui;

import android.app.Activity;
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
 * @description..: 群组发消息时，选择接收人员列表
 */
public class StudentGroupSendScope extends AbstractCommonActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
	private ListView groupListView;
	private Button returnBtn , submitBtn;
	private ArrayList<ClassData> groupDatas = new ArrayList<ClassData>();
	private ArrayList<ClassData> groupList= new ArrayList<ClassData>();
	private StyleSelectClassAdapter adapter;
	/**
	 * Static, so the value is shared by every instance of this activity.
	 */
	private static String extraStr = "";
	private String msgType,groupId;
	private LoginUserToken loginUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, R.layout.student_group_send_scope);
		Bundle bundle = this.getIntent().getExtras();
    	msgType = bundle.getString("msgType");
    	groupId = bundle.getString("groupId");
    	ConnectivityManager connectManager = (ConnectivityManager) 
				this.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without an active network no request is sent and the list stays empty.
		if(connectManager.getActiveNetworkInfo() != null){
			// 初始化查询群组的参数
			Map<String, String> requestParams = new HashMap<String, String>();
			requestParams.put("funcType", msgType);
			// loginUser is assigned in initComponent, which must already have run.
			requestParams.put("loginName", loginUser.getLoginName()); 
			requestParams.put("userType", "0");
			new ClassInfoTask(this).execute(requestParams);
		}else{
			Toast.makeText(this, getResources().getString(R.string.noNetState), Toast.LENGTH_SHORT).show();
			return;
		}
	}

	@Override
	public void initComponent() {
		returnBtn = (Button)findViewById(R.id.sendClassReturn);
		submitBtn = (Button)findViewById(R.id.submitButton);
		groupListView = (ListView)findViewById(R.id.sendClassDataList);
		loginUser = LoginUserToken.getInstance();
		adapter = new StyleSelectClassAdapter(this);
		groupListView.setAdapter(adapter);
	}

	@Override
	public void bindingOperation() {
		returnBtn.setOnClickListener(this);
		submitBtn.setOnClickListener(this);
		groupListView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.sendClassReturn:
			finish();
			break;
		case R.id.submitButton:
			groupList = adapter.getClassDatas();
			ArrayList<ClassData> accepters = adapter.getAccepters();
			// Nothing is returned to the caller while no group is ticked.
			if(accepters.isEmpty()){
				Toast.makeText(this,"请选择班级",Toast.LENGTH_SHORT).show(); 
				break;
			}
			Bundle bundle=new Bundle();  
			bundle.putString("str1",extraStr);  
			// The results are written onto the intent that started this activity, and that same
			// intent is passed to setResult.
			getIntent().putExtra("bundle",bundle);
			 // 传递班级、用户名集合  
	        getIntent().putParcelableArrayListExtra("groupList",groupList); 
	        getIntent().putParcelableArrayListExtra("accepters",accepters); 
			try {
				setResult(Activity.RESULT_OK,getIntent());
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
			finish();
			break;	
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position,long id) {
	    /** 切换选中状态 */
	    ClassData groupData = groupDatas.get(position);
	    if (groupData.getChecked() == 1) {
	      groupData.setChecked(0);
	      adapter.notifyDataSetChanged();
	    } else if (groupData.getChecked() == 0) {
	      groupData.setChecked(1);
	      adapter.notifyDataSetChanged();
	    }
	}
	
	/**
	 * 返回事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes here, and the event still goes on to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/** 动作异步处理 */
	private class ClassInfoTask extends WeakAsyncTask<Map<String,String>, Integer,
	String ,StudentGroupSendScope>{
		/**
		 * Created in onPreExecute and dismissed at the end of onPostExecute.
		 */
		private CustomProgressDialog progressTipsDialog = null;

		public ClassInfoTask(StudentGroupSendScope target) {
			super(target);
		}
		// 执行前的初始化动作
		@Override
		protected void onPreExecute(StudentGroupSendScope context) {
			progressTipsDialog = CustomProgressDialog.createDialog(context)
					.setMessage(context.getResources().getString(R.string.loginProgressMsg));
			progressTipsDialog.show();
		}

		@Override
		protected void onPostExecute(StudentGroupSendScope context,String result) {
			// doInBackground already maps an empty reply to "error_timeOut", so this test sends
			// both cases to the timeout toast.
			if(CommonTools.isNotEmpty(result) && !result.equals("error_timeOut")){
				JSONObject classResult = null;
				try {
					classResult = new JSONObject(result);
					if(classResult != null){
						// getJSONArray throws JSONException when "jsondata" is absent, which lands
						// in the catch below and leaves the list unchanged.
						JSONArray classList = classResult.getJSONArray("jsondata");
						if(classList != null){
							for (int i=0;i<classList.length();i++) {
								JSONObject jsonObject = classList.getJSONObject(i);
								// 设置每个班级ID和班级名称
								ClassData groupData = new ClassData();
								groupData.setClassId(jsonObject.getString("groupId"));
								groupData.setClassName(jsonObject.getString("groupName"));
								// Entries go into the outer activity's groupDatas, so the adapter
								// receives every group parsed in this call.
								groupDatas.add(groupData);
							}
							adapter.setData(groupDatas);
							adapter.notifyDataSetChanged();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				Toast.makeText(context, context.getResources().getString(R.string.requestTimeOut), 
						Toast.LENGTH_SHORT).show();
			}
			// Runs after both branches and after a caught JSONException, so the dialog closes on
			// each outcome handled here.
			progressTipsDialog.dismiss();
			progressTipsDialog = null;
		}

		@Override
		protected String doInBackground(StudentGroupSendScope context,
				Map<String, String>... params) {
			String responseStr = RemoteServerTools.remoteServerVisited(context, context.getResources().getString(R.string.remoteAddress) + 
					context.getResources().getString(R.string.getUserGroupList),params[0]);
			// Empty replies and timeouts both become the same marker string.
			if (!CommonTools.isNotEmpty(responseStr) || responseStr.equals("error_timeOut")) {
				responseStr = "error_timeOut";
			}
			return responseStr;
		}
		
	}
	
}
