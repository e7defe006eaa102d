/*
 * Loads the user's groups, lets the user pick several, and opens AddStudentGroupActivity with the
 * picked names joined by ";" and the ids joined by ",". ClassInfoTask fills the public list of
 * classId/className maps in place and adds one unselected drawable per group to
 * StudentGroupInfoAdapter's static classBgSelectedList, so row positions and background entries
 * line up. A tap toggles the group's id and name in the tmp lists, swaps the row background and
 * records it in classBgSelectedList at that position. Submit copies the tmp lists into the
 * selected lists before joining them. The return button clears the picks and that static list
 * before finishing.
 */
package com.dalletra.roseapp.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.dalletra.roseapp.adapter.StudentGroupInfoAdapter;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.CustomProgressDialog;
import com.dalletra.roseapp.util.WeakAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: 群组发消息之选择群组
 */
public class StudentGroupSendScopeActivity extends AbstractCommonActivity { 
   
	private Button sendClassReturn = null;
	private Button allSelectSendClassBtn = null;
	private ListView sendClassDataList = null;
	private Button submitButton = null;
	/**
	 * Static, so it is shared by every instance of this activity.
	 */
	public static String buttonName = "";
	private StudentGroupInfoAdapter simpleAdapter = null;
	private static String msgKindId = "";
	public Drawable classSelectedDrawable = null;
	public Drawable classUnselectedDrawable = null;
	/**
	 * The tmp lists hold the current picks; the selected lists hold the picks sent on the last
	 * submit.
	 */
	public List<String> tmpSelectedClassIds = new ArrayList<String>();
	public List<String> tmpSelectedClassNames = new ArrayList<String>();
	public List<String> tmpSelectedClassUsers = new ArrayList<String>();
	public List<String> selectedClassIds = new ArrayList<String>();
	public List<String> selectedClassNames = new ArrayList<String>();
	public List<String> selectedClassUsers = new ArrayList<String>();
	/**
	 * Each map holds "classId" and "className"; ClassInfoTask clears and refills this same object,
	 * and initComponent binds it to the adapter.
	 */
	public List<Map<String,String>> list = new ArrayList<Map<String,String>>();
	/**
	 * Static like msgType below, so the value read in onCreate is shared across instances until
	 * the next onCreate overwrites it.
	 */
	private static String selectClassId = "";
	private static String msgType = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState,R.layout.student_group_send_scope);
		final Button sendClassReturn = (Button)findViewById(R.id.sendClassReturn);
		
		Bundle mearsBundle = this.getIntent().getExtras();
		msgType = mearsBundle.getString("msgType");
		selectClassId = mearsBundle.getString("classId");
		LoginUserToken loginUser = LoginUserToken.getInstance();
		// 初始化查询群组的参数
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("funcType", msgType);
		requestParams.put("loginName", loginUser.getLoginName());
		
		// The last submitted picks are cleared each time the screen is created.
		selectedClassIds.clear();
		selectedClassNames.clear();
		selectedClassUsers.clear();
		
		// The tap handler compares a row's background against these two drawables, by constant
		// state, to decide whether the row is currently picked.
		classSelectedDrawable = getResources().getDrawable(R.drawable.select_send_class_btn_unfoucs_new);
		classUnselectedDrawable = getResources().getDrawable(R.drawable.select_send_class_btn_foucs_new);
		
		// Runs on each onCreate; no network check is made before this request.
		new ClassInfoTask(StudentGroupSendScopeActivity.this).execute(requestParams);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void bindingOperation() {
		 // 绑定返回事件 
		sendClassReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tmpSelectedClassIds.clear();
				tmpSelectedClassNames.clear();
				tmpSelectedClassUsers.clear();
				list.clear();
				// classBgSelectedList is a static field, so without this clear its entries would
				// stay for the next time this screen opens.
				StudentGroupInfoAdapter.classBgSelectedList.clear();
				StudentGroupSendScopeActivity.this.finish();
			}
		});
		// 绑定每个项目事件
		sendClassDataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Map<String,String> selectedItem = (Map<String,String>)simpleAdapter.getItem(position);
				String classId = selectedItem.get("classId");
				String className = selectedItem.get("className");
				// The name follows the id, so two groups with the same name keep one name entry
				// each.
				if(tmpSelectedClassIds.contains(classId)){
					tmpSelectedClassIds.remove(classId);
				}else{
					tmpSelectedClassIds.add(classId);
				}
				if(!tmpSelectedClassIds.contains(classId)){
					tmpSelectedClassNames.remove(className);
				}else{
					tmpSelectedClassNames.add(className);
				}
				// Row state is read from the view's current background: a match with
				// classSelectedDrawable makes the row unselected, anything else makes it selected.
				// The same drawable is stored at this position in classBgSelectedList, which needs
				// one entry per row, as ClassInfoTask adds.
				if(view.findViewById(R.id.classNameBackground).getBackground().getConstantState()
						.equals(classSelectedDrawable.getConstantState())){
					view.findViewById(R.id.classNameBackground).setBackgroundDrawable(classUnselectedDrawable);
					StudentGroupInfoAdapter.classBgSelectedList.set(position, classUnselectedDrawable);
				}else{
					view.findViewById(R.id.classNameBackground).setBackgroundDrawable(classSelectedDrawable);
					StudentGroupInfoAdapter.classBgSelectedList.set(position, classSelectedDrawable);
				}
			}
		});
		// 绑定提交按钮 
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selected lists are rebuilt from the current picks on each submit.
				if(tmpSelectedClassNames != null && tmpSelectedClassNames.size() > 0){
					selectedClassIds.clear();
					selectedClassNames.clear();
					if(tmpSelectedClassIds != null && tmpSelectedClassIds.size() > 0){
						for(int i=0;i<tmpSelectedClassIds.size();i++){
							selectedClassIds.add(tmpSelectedClassIds.get(i));
						}
					}
					if(tmpSelectedClassNames != null && tmpSelectedClassNames.size() > 0){
						for(int j=0;j<tmpSelectedClassNames.size();j++){
							selectedClassNames.add(tmpSelectedClassNames.get(j));
						}
					}
					// Puts ";" between entries, e.g. ["A","B","C"] gives "A;B;C"; the last-entry
					// test uses indexOf, which finds an entry's first position.
					StringBuffer classNameBuffer = new StringBuffer();
					for(String className : selectedClassNames){
						classNameBuffer.append(className);
						if(selectedClassNames.indexOf(className) != (selectedClassNames.size()-1)){
							classNameBuffer.append(";");
						}
					}
					// Ids are unique here, so ["3","8"] gives "3,8".
					StringBuffer classIdBuffer = new StringBuffer();
					for(String classIds : selectedClassIds){
						classIdBuffer.append(classIds);
						if(selectedClassIds.indexOf(classIds) != (selectedClassIds.size()-1)){
							classIdBuffer.append(",");
						}
					}
					Intent addmsgIntent = new Intent(StudentGroupSendScopeActivity.this, AddStudentGroupActivity.class);
					Bundle mBundle = new Bundle();  
					mBundle.putString("classNames", classNameBuffer.toString());
			        mBundle.putString("msgType",msgType);
					mBundle.putString("classIds", classIdBuffer.toString());
			        mBundle.putString("selectClassId",selectClassId);
			        addmsgIntent.putExtras(mBundle);
					// This activity stays open behind AddStudentGroupActivity, so the tmp picks
					// remain if the user comes back.
					StudentGroupSendScopeActivity.this.startActivity(addmsgIntent);
				}else{
					Toast.makeText(StudentGroupSendScopeActivity.this, 
							StudentGroupSendScopeActivity.this.getResources().getString(R.string.selectClassMsg), 
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void initComponent() {
		sendClassReturn = (Button)findViewById(R.id.sendClassReturn);
		sendClassDataList = (ListView)findViewById(R.id.sendClassDataList);
		submitButton = (Button)findViewById(R.id.submitButton);  
		// The adapter maps the "classId" and "className" keys of each map to the R.id.classId and
		// R.id.className views of each row.
		simpleAdapter = new StudentGroupInfoAdapter(this, list,
				R.layout.send_student_group_data_list,new String[] { "classId", "className" },
				new int[] { R.id.classId, R.id.className });
		sendClassDataList.setAdapter(simpleAdapter);
	}
	
	/** 动作异步处理 */
	private class ClassInfoTask extends WeakAsyncTask<Map<String,String>, Integer,
	String ,StudentGroupSendScopeActivity>{
		private CustomProgressDialog progressTipsDialog = null;

		public ClassInfoTask(StudentGroupSendScopeActivity target) {
			super(target);
		}
		// 执行前的初始化动作
		@Override
		protected void onPreExecute(StudentGroupSendScopeActivity context) {
			progressTipsDialog = CustomProgressDialog.createDialog(context)
					.setMessage(
							context.getResources().getString(
									R.string.loginProgressMsg));
			progressTipsDialog.show();
		}

		@Override
		protected void onPostExecute(StudentGroupSendScopeActivity context,String result) {
			if(CommonTools.isNotEmpty(result)){
				JSONObject classResult = null;
				try {
					classResult = new JSONObject(result);
					if(classResult != null){
						JSONArray classList = classResult.getJSONArray("jsondata");
						if(classList != null){
							// Old rows and backgrounds are dropped before the refill; the tmp pick
							// lists are not touched here.
							context.list.clear();
							context.sendClassDataList.setSelection(0);
							StudentGroupInfoAdapter.classBgSelectedList.clear();
							for (int i=0;i<classList.length();i++) {
								JSONObject jsonObject = classList.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								// 设置每个班级ID和班级名称
								map.put("classId", jsonObject.getString("groupId"));
								map.put("className", jsonObject.getString("groupName"));
								context.list.add(map);
							}
							// One unselected background per group, so classBgSelectedList matches
							// list in size and the tap handler's set(position, ...) finds an
							// entry.
							for (int i=0;i<classList.length();i++) {
								StudentGroupInfoAdapter.classBgSelectedList.add(context.classUnselectedDrawable);
							}
							context.simpleAdapter.notifyDataSetChanged();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				// Reached when doInBackground returned null for an empty reply.
				Toast.makeText(
						context,
						context.getResources().getString(
								R.string.classInfoError),
						Toast.LENGTH_SHORT).show();
			}
			// Reached after either branch and after a caught JSONException.
			progressTipsDialog.dismiss();
			progressTipsDialog = null;
		}

		@Override
		protected String doInBackground(StudentGroupSendScopeActivity context,
				Map<String, String>... params) {
			String responseStr = RemoteServerTools.remoteServerVisited(context, context.getResources().getString(R.string.remoteAddress) + 
					context.getResources().getString(R.string.getUserGroupList),params[0]);
			// A reply that CommonTools.isNotEmpty rejects becomes null, which onPostExecute treats
			// as a failure.
			if (!CommonTools.isNotEmpty(responseStr)) {
				responseStr = null;
			}
			return responseStr;
		}
		
	}

}
