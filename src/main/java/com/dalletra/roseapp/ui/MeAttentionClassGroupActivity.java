/*
 * Screen where the logged-in user picks one class and one group to follow. onCreate loads the
 * first stored login token. A worker thread then fetches the class list and the group list from
 * the server, marks the entries the user already follows, and hands the adapter build to the main
 * thread through the handler. Child clicks move the single mark within each section, tracked in
 * classDataTemp and groupDataTemp. Submit sends an update request for each section whose choice
 * differs from the stored one, and writes the new id to the local database only after the user
 * confirms the success dialog.
 */
package com.dalletra.roseapp.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.adapter.MeAttentExpListAdapter;
import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.LoginUserTokenManager;
import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeAttentionClassGroupActivity extends AbstractCommonActivity{
	
	private TextView titleName;
	
	//按钮
	private Button schoolNoticeReturn = null;
	private Button submitButton = null;
   
	private ExpandableListView attentListView;
	//适配器
	private MeAttentExpListAdapter adapter;
	
	/**
	 * Created with the activity on the main thread, so runnables posted from the worker threads
	 * run there and may touch views and show dialogs.
	 */
	private Handler handler = new Handler();
	
	/**
	 * itemData holds classList at index 0 and, when the group request returns entries, groupList
	 * at index 1; the adapter and the click handler both read it by these positions.
	 */
	private List<ClassData> classList;
	private List<ClassData> groupList;
	private List<List<ClassData>> itemData;
	/**
	 * Header labels; their order matches the itemData indexes and the groupPosition values checked
	 * in onChildClick.
	 */
	private String[] groupItem;
	//当前登录用户信息
	private LoginUserToken loginUser;
	
	//关注临时班级信息
	private ClassData classDataTemp;
	//关注临时组信息
	private ClassData groupDataTemp;
	
	@Override
	public  void onCreate(Bundle savedInstanceState){
		
		initActivity(savedInstanceState,R.layout.me_attention_class_group);
		
		CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(this);
		LoginUserTokenManager loginManager = LoginUserTokenManager.getInstance();
		loginManager.setDb(dbHelper.getReadableDatabase());
		List<LoginUserToken> loginList = loginManager.findSomeone();
		// Takes the first stored token as the current user, so at least one row must already
		// exist.
		loginUser = loginList.get(0);
		
		classList = new ArrayList<ClassData>();
		groupList = new ArrayList<ClassData>();
		itemData = new ArrayList<List<ClassData>>();
		groupItem = new String[]{"我关注的班","我关注的组"};
		
		// Placeholders with no id, so the click handler can always clear the previous mark and
		// submit sends nothing for a section until an entry with a non-empty id is chosen.
		classDataTemp = new ClassData();
		groupDataTemp = new ClassData();
		
		// Both requests run one after the other on this worker thread, and the group request
		// starts only after the class JSON has been parsed without error.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Map<String,String> requestParams = new HashMap<String,String>();
				requestParams.put("loginName", loginUser.getLoginName());
				requestParams.put("userType", loginUser.getUserType());
				requestParams.put("funcType", "90002");
				
				String remoteStr = RemoteServerTools.remoteServerVisited(MeAttentionClassGroupActivity.this,
						getResources().getString(R.string.remoteAddress)+getResources().getString(R.string.getClassInfo),requestParams);
				// "error_timeOut" is the sentinel for a timed-out request; that value or an empty
				// reply shows the timeout toast instead of the list.
				if(CommonTools.isNotEmpty(remoteStr) && !remoteStr.equals("error_timeOut")){
					try {
						JSONObject jsonObject = new JSONObject(remoteStr);
						JSONArray jsonArray = jsonObject.getJSONArray("jsondata");
						
						for(int i=0;i<jsonArray.length();i++){
							JSONObject object = (JSONObject) jsonArray.get(i);
							ClassData dto = new ClassData();
							String classId = object.getString("classId");
							String className = object.getString("className");
							
							// An entry whose id equals the stored followed class is marked 1 and
							// remembered; for example, with stored id "12" and entries "11" and
							// "12", only "12" is marked and becomes classDataTemp.
							String attentClassId = loginUser.getAttentionClass();
							if(CommonTools.isNotEmpty(attentClassId) && attentClassId.equals(classId)){
								dto.setAttented(1);
								classDataTemp = dto;
							}else{
								dto.setAttented(0);
							}
							dto.setClassId(classId);
							dto.setClassName(className);
							
							classList.add(dto);
						}
						// The class section is added even when the array is empty.
						itemData.add(classList);
						
						Map<String,String> params = new HashMap<String,String>();
						params.put("loginName", loginUser.getLoginName());
						params.put("funcType", "90002");
						// Unlike the class request, userType is fixed at "0" here rather than
						// taken from the login token.
						params.put("userType", "0");
						String remoteGroup = RemoteServerTools.remoteServerVisited(MeAttentionClassGroupActivity.this,
								getResources().getString(R.string.remoteAddress)+getResources().getString(R.string.getUserGroupList),params);
						if(CommonTools.isNotEmpty(remoteGroup) && !remoteGroup.equals("error_timeOut")){
							JSONObject jsonObject2 = new JSONObject(remoteGroup);
							JSONArray jsonArray2 = jsonObject2.getJSONArray("jsondata");
							// The group section is added only when the reply has at least one
							// group, so itemData may hold just the class list.
							if(jsonArray2 != null && jsonArray2.length()>0){
								for(int i=0;i<jsonArray2.length();i++){
									JSONObject object = (JSONObject) jsonArray2.get(i);
									ClassData groupDto = new ClassData();
									String groupId = object.getString("groupId");
									groupDto.setClassId(groupId);
									groupDto.setClassName(object.getString("groupName"));
									
									String attentGroupId = loginUser.getAttentionGroup();
									if(CommonTools.isNotEmpty(attentGroupId) && attentGroupId.equals(groupId)){
										groupDto.setAttented(1);
										groupDataTemp = groupDto;
									}else{
										groupDto.setAttented(0);
									}
									groupList.add(groupDto);
								}
								itemData.add(groupList);
							}
						}
						
						// The adapter is built on the main thread only after both lists are
						// complete, so the list view never sees half-filled data.
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								adapter = new MeAttentExpListAdapter(MeAttentionClassGroupActivity.this,groupItem, itemData);
								attentListView.setAdapter(adapter);
							}
						});
					} catch (JSONException e) {
						// A parse error is only printed, so no adapter is set and the list stays
						// empty without a message.
						e.printStackTrace();
					}
				}else{
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(MeAttentionClassGroupActivity.this, getResources().getString(R.string.requestTimeOut), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}
	
	@Override
	public void bindingOperation() {
		
		// Keeps one mark per section: clear the remembered entry, mark the clicked one, then
		// remember it. For example, clicking class 2 while class 0 is marked sets 0 to 0 and 2 to
		// 1, and classDataTemp becomes class 2.
		attentListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				
				if(groupPosition == 0){
					classDataTemp.setAttented(0);
					adapter.notifyDataSetChanged();
					
					ClassData classData = itemData.get(groupPosition).get(childPosition);
					classData.setAttented(1);
					adapter.notifyDataSetChanged();
					
					classDataTemp = classData;
				}else if(groupPosition == 1){
					groupDataTemp.setAttented(0);
					adapter.notifyDataSetChanged();
					
					ClassData groupData = itemData.get(groupPosition).get(childPosition);
					groupData.setAttented(1);
					adapter.notifyDataSetChanged();
					
					groupDataTemp = groupData;
				}
				
				// Returning true reports the click as handled.
				return true;
			}
		});
		
		schoolNoticeReturn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// The class and group sections are checked on their own, so one submit can start
				// two threads and show two dialogs; a section is skipped when its choice matches
				// the stored id.
				if(CommonTools.isNotEmpty(classDataTemp.getClassId()) && !classDataTemp.getClassId().equals(loginUser.getAttentionClass())){
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							Map<String,String> requestParams = new HashMap<String,String>();
							requestParams.put("loginName", loginUser.getLoginName());
							requestParams.put("classId", classDataTemp.getClassId());
							
							String remoteStr = RemoteServerTools.remoteServerVisited(MeAttentionClassGroupActivity.this,
									getResources().getString(R.string.remoteAddress)+getResources().getString(R.string.updateAttentClass),requestParams);
							// Any reply other than the timeout sentinel that does not contain
							// "update_error" is treated as success.
							if(remoteStr.indexOf("update_error") < 0 && !remoteStr.equals("error_timeOut")){
								// A failed class update shows nothing, whereas the group branch
								// below shows a toast.
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										AlertDialog.Builder builder = new AlertDialog.Builder(MeAttentionClassGroupActivity.this);
										builder.setMessage("关注成功");
										builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												//修改本地信息
												
												CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(MeAttentionClassGroupActivity.this);
												LoginUserTokenManager loginManager = LoginUserTokenManager.getInstance();
												loginManager.setDb(dbHelper.getWritableDatabase());
												// The local token changes only when the user presses
												// the dialog button; setModel must come before
												// updateAttentClass so the update writes the new
												// class id.
												loginUser.setAttentionClass(classDataTemp.getClassId());
												loginManager.setModel(loginUser);
												loginManager.updateAttentClass();
												
												dialog.cancel();
											}
										});
										builder.show();
									}
								});
								
							}
						}
					}).start();
				}
				
				if(CommonTools.isNotEmpty(groupDataTemp.getClassId()) && !groupDataTemp.getClassId().equals(loginUser.getAttentionGroup())){
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							Map<String,String> params = new HashMap<String,String>();
							params.put("loginName", loginUser.getLoginName());
							params.put("groupId", groupDataTemp.getClassId());
							String remoteGroup = RemoteServerTools.remoteServerVisited(MeAttentionClassGroupActivity.this,
									getResources().getString(R.string.remoteAddress)+getResources().getString(R.string.updateAttentGroup),params);
							// An "update_error" reply or the timeout sentinel both show the
							// timeout toast; any other reply counts as success.
							if(remoteGroup.indexOf("update_error") >= 0 || remoteGroup.equals("error_timeOut")){
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										Toast.makeText(MeAttentionClassGroupActivity.this, getResources().getString(R.string.requestTimeOut), Toast.LENGTH_SHORT).show();
									}
								});
							}else{
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										AlertDialog.Builder builder = new AlertDialog.Builder(MeAttentionClassGroupActivity.this);
										builder.setMessage("关注成功");
										builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												//修改本地信息
												CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(MeAttentionClassGroupActivity.this);
												LoginUserTokenManager loginManager = LoginUserTokenManager.getInstance();
												loginManager.setDb(dbHelper.getWritableDatabase());
												// Same order as the class branch: set the group id
												// on the token, pass it with setModel, then persist
												// it with updateAttentGroup.
												loginUser.setAttentionGroup(groupDataTemp.getClassId());
												loginManager.setModel(loginUser);
												loginManager.updateAttentGroup();
												dialog.cancel();
											}
										});
										builder.show();
									}
								});
								
							}
						}
					}).start();
				}
			}
		});
	}

	@Override
	public void initComponent() {
		this.titleName = (TextView) findViewById(R.id.titleName);
		this.schoolNoticeReturn = (Button) findViewById(R.id.schoolNoticeReturn);
		this.submitButton = (Button) findViewById(R.id.submitButton);
		this.attentListView = (ExpandableListView) findViewById(R.id.attentListView);
		
		// Text sizes are offsets from the shared base size: title base plus 6, button base plus 4.
		titleName.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 6);
		submitButton.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen, and the key is still passed to the superclass afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
