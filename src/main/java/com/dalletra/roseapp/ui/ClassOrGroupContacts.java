/*
 * Shows two lists for the current user, the classes and the groups, each backed by its own list of
 * ClassData and its own ClassOrGroupContactsAdapter. When a network is active, onCreate starts one
 * background thread for each list. Each thread posts user data to a remote URL, parses the
 * "jsondata" array into its list, and then posts back to the main thread to attach the adapter or
 * show an error toast. Tapping an entry opens ContactsContent with a "flag" extra and the id and
 * name of the entry. The worker threads read the views, lists and user that initComponent assigns.
 */
package com.dalletra.roseapp.ui;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.R;
import com.dalletra.roseapp.adapter.ClassOrGroupContactsAdapter;
import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassOrGroupContacts extends AbstractCommonActivity {	
	//view对象
	private TextView layoutName;
	private Button returnBtn;
	private MyListView classList;
	private MyListView groupList;
	//布局对象
	private RelativeLayout classListLayout;
	private RelativeLayout groupListLayout;
	//管理数据对象
	private List<ClassData> classDatas;
	/**
	 * Group entries reuse ClassData: the group id and name go into the classId and className
	 * fields.
	 */
	private List<ClassData> groupDatas;
	//当前用户
	private LoginUserToken loginUser;
	/**
	 * The Handler is created when the activity is built on the main thread, so Runnables posted to
	 * it from the worker threads run on the main thread.
	 */
	private Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, R.layout.class_group_contacts);
		//判断网络情况
		ConnectivityManager connectManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// With no active network neither request is made and no message is shown, so both lists
		// stay empty and keep their layouts visible.
		if(connectManager.getActiveNetworkInfo() != null){
			//加载班级校信息
			new Thread(new Runnable(){

				@Override
				public void run() {
					// The class request sends loginName, userType and the funcType code to the
					// server.
					Map<String,String> params = new HashMap<String, String>();
					params.put("loginName",loginUser.getLoginName());
					params.put("userType",loginUser.getUserType());
					//设置功能类型
					params.put("funcType", "90003");
					String remoteAddress = getResources().getString(R.string.remoteAddress);
					String classContactUrl = getResources().getString(R.string.getClassContactsList);
					// The result is the raw response text, and the check below treats an empty
					// result or "error_timeOut" as a failure.
					String classContactList = RemoteServerTools.remoteServerVisited(ClassOrGroupContacts.this,
							remoteAddress+classContactUrl, params);
					if(CommonTools.isNotEmpty(classContactList)&&!classContactList.equals("error_timeOut")){						
						try {
							JSONObject jsonDatas = new JSONObject(classContactList);
							// The response must be an object holding a "jsondata" array, and each
							// element needs all four keys, or getString throws JSONException.
							JSONArray classArrays = jsonDatas.getJSONArray("jsondata");
							for(int i=0;i<classArrays.length();i++){
								JSONObject classDataNode = classArrays.getJSONObject(i);
								ClassData classData = new ClassData();
								classData.setClassName(classDataNode.getString("className"));
								classData.setClassId(classDataNode.getString("classId"));
								classData.setPublicNum(classDataNode.getString("publicNum"));
								classData.setTotalNum(classDataNode.getString("totalNum"));
								// Entries are added in server order, and the click handler later
								// looks them up by list position.
								classDatas.add(classData);
							}
							
							// The parsed list is handed to the main thread because views may only
							// be changed there.
							handler.post(new Runnable(){

								@Override
								public void run() {
									ClassOrGroupContactsAdapter classAdapter = 
											new ClassOrGroupContactsAdapter(ClassOrGroupContacts.this,classDatas);
									
									classList.setAdapter(classAdapter);
								
									// An empty array hides the whole class section rather than
									// showing an empty list.
									if(classDatas.size()==0){
										classListLayout.setVisibility(View.GONE);
									}
								}
							});
						} catch (JSONException e) {
							// A malformed response is only logged: no adapter is set and no toast
							// appears.
							e.printStackTrace();
						}
					}else{
						//弹出错误信息
						handler.post(new Runnable(){

							@Override
							public void run() {
								// The toast reports a network problem and asks the user to retry
								// later.
								Toast.makeText(ClassOrGroupContacts.this, "当前网络状态不畅通，请稍后重试！", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
				
			}).start();
			//加载用户所在群组信息
			new Thread(new Runnable(){

				@Override
				public void run() {
					Map<String,String> params = new HashMap<String, String>();
					// Unlike the class request, the group request sends no userType.
					String loginName = loginUser.getLoginName();
					params.put("loginName",loginName);
					//标识群组功能类型
					params.put("funcType", "90001");
					String remoteAddress = getResources().getString(R.string.remoteAddress);
					String groupContactUrl = getResources().getString(R.string.getGroupContactsList);
					String groupContactList = RemoteServerTools.remoteServerVisited(ClassOrGroupContacts.this,
							remoteAddress+groupContactUrl, params);
					if(CommonTools.isNotEmpty(groupContactList)&&!groupContactList.equals("error_timeOut")){						
						try {
							JSONObject jsonDatas = new JSONObject(groupContactList);
							JSONArray groupArrays = jsonDatas.getJSONArray("jsondata");
							for(int i=0;i<groupArrays.length();i++){
								JSONObject groupNode = groupArrays.getJSONObject(i);
								ClassData groupData = new ClassData();
								// The groupId and groupName keys are stored in the shared classId
								// and className fields.
								groupData.setClassId(groupNode.getString("groupId"));
								groupData.setClassName(groupNode.getString("groupName"));
								groupData.setPublicNum(groupNode.getString("publicNum"));
								groupData.setTotalNum(groupNode.getString("totalNum"));
								groupDatas.add(groupData);
							}
							
							handler.post(new Runnable(){

								@Override
								public void run() {
									ClassOrGroupContactsAdapter groupAdapter = 
											new ClassOrGroupContactsAdapter(ClassOrGroupContacts.this,groupDatas);
									groupList.setAdapter(groupAdapter);
								
									if(groupDatas.size()==0){
										// An empty group array hides the group section.
										groupListLayout.setVisibility(View.GONE);
									}
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						//弹出错误信息
						handler.post(new Runnable(){

							@Override
							public void run() {
								Toast.makeText(ClassOrGroupContacts.this, "当前网络状态不畅通，请稍后重试！", Toast.LENGTH_SHORT).show();
							}
						});
					}
						
				}
				
			}).start();
		}
	}

	/**
	 * Creates the two data lists and fetches the LoginUserToken singleton, which the worker
	 * threads in onCreate dereference.
	 */
	@Override
	public void initComponent() {
		layoutName = (TextView) findViewById(R.id.layoutName);
		returnBtn = (Button) findViewById(R.id.returnBtn);
		
		classList = (MyListView) findViewById(R.id.classList);
		groupList = (MyListView) findViewById(R.id.groupList);
		classListLayout = (RelativeLayout) findViewById(R.id.classListLayout);
		groupListLayout = (RelativeLayout) findViewById(R.id.groupListLayout);
		classDatas = new ArrayList<ClassData>();
		groupDatas = new ArrayList<ClassData>();
		
		//获取当前用户
		loginUser = LoginUserToken.getInstance();
		
		// The title is six units larger than the shared base text size.
		layoutName.setTextSize(Constant.GET_BASE_SIZE_NUMBER+6);
	}

	@Override
	public void bindingOperation() {
		
		//班级列表中数据项监听事件
		classList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes classDatas directly, so the adapter must show the entries
				// in the same order as the list.
				ClassData classData = classDatas.get(position);
				
				Intent intent = new Intent(ClassOrGroupContacts.this,ContactsContent.class);
				// Class entries pass "classId" and "className" with the flag "class".
				intent.putExtra("classId", classData.getClassId());
				intent.putExtra("className", classData.getClassName());
				//传递标识，当前是班级
				intent.putExtra("flag", "class");
				startActivity(intent);
			}
		});
		
		//群组列表中数据项监听事件
		groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ClassData groupData = groupDatas.get(position);
				
				Intent intent = new Intent(ClassOrGroupContacts.this,ContactsContent.class);
				// Group entries use the flag "group" and their own extra keys, "groupName" and
				// "groupId", so ContactsContent must read different keys depending on the flag.
				intent.putExtra("flag", "group");
				intent.putExtra("groupName", groupData.getClassName());
				intent.putExtra("groupId", groupData.getClassId());
				startActivity(intent);
			}
		});
		
		//返回按钮监听事件
		returnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button closes this screen and returns to the previous activity.
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back calls finish and then still passes the event on to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
}
