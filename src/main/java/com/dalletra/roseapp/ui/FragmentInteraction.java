/*
 * Shows the interaction tab: a two-level list whose headers depend on the logged-in user's type
 * and whose child rows are groups and classes fetched from the server. onCreateView inflates the
 * views and registers a receiver that only repaints the adapter. onViewCreated then reads the
 * login token, builds the headers and adapter in interactionRed, and picks click handling by user
 * type. Each onResume fetches the lists on a worker thread and hands them to the UI thread through
 * handler, where itemData, classData and groupData are replaced together. The click handlers read
 * those three fields to fill the bundles for the activities they start.
 */
package com.dalletra.roseapp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.adapter.InteractionExpListAdapter;
import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.dto.ClassInfoDto;
import com.dalletra.roseapp.dto.GroupInfoDto;
import com.dalletra.roseapp.dto.GroupItemDto;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.task.impl.ClassCircleService;
import com.dalletra.roseapp.task.impl.GroupCircleService;
import com.dalletra.roseapp.util.CommonTools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentInteraction extends Fragment {
	public RelativeLayout contactsLayout = null ;
	public RelativeLayout questionnaireLayout = null ;
	private LoginUserToken loginUserToken;
	private ClassCircleService service;
	private GroupCircleService groupService;
	/**
	 * Classes kept by the last refresh, copied into the result list passed to ClassCircleActivity.
	 */
	private ArrayList<ClassData> classData;
	/**
	 * Groups kept by the last refresh, copied into the result list passed to GroupCircleActivity.
	 */
	private ArrayList<ClassData> groupData;
	/**
	 * Child rows per header as given to the adapter; after a refresh where both requests succeed,
	 * index 0 holds groups and index 1 classes, the layout onChildClick relies on.
	 */
	private ArrayList<ArrayList<ClassData>> itemData;
	/**
	 * Bound to the looper of the thread that created the fragment; every toast and field swap from
	 * the worker threads is posted through it.
	 */
	private Handler handler = new Handler();
	private String msgowner;
	/**
	 * Header rows for the adapter, filled once by interactionRed.
	 */
	private ArrayList<GroupItemDto> groupArray;
	private ConnectivityManager connectManager;
	private Button addNotice;
	private LoginUserToken loginUser;
	
	private InteractionExpListAdapter adapter;
	private ExpandableListView interactionListview;
	
	/**
	 * Both actions cause the same repaint from the adapter's current data; nothing is fetched.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			if("interRed".equals(intent.getAction())){
				adapter.notifyDataSetChanged();
			}else if("cancleIntentactionRed".equals(intent.getAction())){
				adapter.notifyDataSetChanged();
			}
		}
    	
    };
	
	@Override
	public void onResume() {
		super.onResume();
		if(isAdded()){
			// Without an active network nothing is fetched and the list keeps its previous data.
			if(connectManager != null && connectManager.getActiveNetworkInfo() != null){
				final String remoteAddress = getResources().getString(R.string.remoteAddress);
				new Thread(new Runnable(){

					@Override
					public void run() {
						// Fresh lists are built off the UI thread and swapped in only at the end,
						// so the adapter and click handlers never see a list while it is being
						// filled.
						final ArrayList<ArrayList<ClassData>> newItemData = new ArrayList<ArrayList<ClassData>>();
						final ArrayList<ClassData> newClassData = new ArrayList<ClassData>();
						final ArrayList<ClassData> newGroupData = new ArrayList<ClassData>();
						//班级信息
						Map<String, String>classMap =new HashMap<String, String>();
						classMap.put("loginName", loginUserToken.getLoginName());
						classMap.put("userType", loginUserToken.getUserType());
						classMap.put("funcType", "90003");
						String classRemote = RemoteServerTools.remoteServerVisited(getActivity(),remoteAddress + "Api.a?doGetUserClassList=1",classMap);
						// An empty reply or the "error_timeOut" marker counts as a network failure
						// and is reported by a toast posted to the UI thread.
						if(CommonTools.isNotEmpty(classRemote)&&!"error_timeOut".equals(classRemote)){
							try {
								JSONArray	jsonArray =new JSONObject(classRemote).getJSONArray("jsondata");
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject object =jsonArray.getJSONObject(i);
									ClassData dto =new ClassData();
									dto.setClassId(object.getString("classId"));
									dto.setClassName(object.getString("className"));
									dto.setClassUsers(object.getString("classUser"));
									// Only entries whose isClosed is "1" are kept; a reply of
									// three classes, two of them with "1", yields two rows.
									if("1".equals(object.getString("isClosed"))){
										newClassData.add(dto);
									}
								}
								// Added only after the whole array parses; if any entry throws,
								// the class list is left out of newItemData.
								newItemData.add(newClassData);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}else{
							handler.post(new Runnable(){

								@Override
								public void run() {
									// The fragment may have been detached while the request ran,
									// and getActivity would then return null.
									if (!isAdded()) {
										return;
									}
									Toast.makeText(getActivity(), "当前网络状态不畅通，请稍后重试！", Toast.LENGTH_SHORT).show();
								}
							});
						}
						// Users of type "7" get no group request, so their itemData holds at most
						// the class list, at index 0.
						if(!"7".equals(loginUserToken.getUserType())){
							//用户组
							Map<String, String>groupMap =new HashMap<String, String>();
							groupMap.put("loginName", loginUserToken.getLoginName());
							groupMap.put("funcType", "90003");
							// The group request always sends userType "1", not the token's type.
							groupMap.put("userType", "1");
							String groupRemote = RemoteServerTools.remoteServerVisited(getActivity(),remoteAddress + "Api.a?doGetUserGroupList=1",groupMap);
							if(CommonTools.isNotEmpty(groupRemote)&& !"error_timeOut".equals(groupRemote)){
								try {
									JSONArray	jsonArray =new JSONObject(groupRemote).getJSONArray("jsondata");
									if(jsonArray != null && jsonArray.length()>0){
										for (int i = 0; i < jsonArray.length(); i++) {
											JSONObject groupInfo =jsonArray.getJSONObject(i);
											ClassData data =new ClassData();
											data.setClassId(groupInfo.getString("groupId"));
											data.setClassName(groupInfo.getString("groupName"));
											data.setClassUsers(groupInfo.getString("groupUser"));
											newGroupData.add(data);
										}
									}
									// Inserted at index 0 so groups come before classes: two
									// groups and three kept classes give [[g1,g2],[c1,c2,c3]], the
									// same order as the type "5" headers.
									newItemData.add(0, newGroupData);
									
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							}else{
								handler.post(new Runnable(){

									@Override
									public void run() {
										if (!isAdded()) {
											return;
										}
										Toast.makeText(getActivity(), "当前网络状态不畅通，请稍后重试！", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
						// Posted even when a request failed, so a failed list just shows as absent
						// after the swap.
						handler.post(new Runnable() {
							@Override
							public void run() {
								// All three fields are replaced together on the UI thread before
								// the adapter is told to redraw.
								itemData = newItemData;
								classData = newClassData;
								groupData = newGroupData;
								adapter.setData(itemData);
								adapter.notifyDataSetChanged();
							}
						});
					}
				}).start();
			}else{
				handler.post(new Runnable(){

					@Override
					public void run() {
					}
				});
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_interaction_main,
				container, false);
		
		addNotice = (Button) rootView.findViewById(R.id.addNotice);
		TextView title = (TextView)rootView.findViewById(R.id.tabTitle);
		TextView contactsTitle = (TextView) rootView.findViewById(R.id.contactsPhone);
		// Title sizes are offsets from the shared base size constant.
		title.setTextSize(Constant.GET_BASE_SIZE_NUMBER+6);
		contactsTitle.setTextSize(Constant.GET_BASE_SIZE_NUMBER+4);
		
		contactsLayout = (RelativeLayout) rootView.findViewById(R.id.contactsLayout);
		interactionListview = (ExpandableListView) rootView.findViewById(R.id.interactionListview);
		
		IntentFilter filter =new IntentFilter();
     	filter.addAction("interRed");
     	filter.addAction("cancleIntentactionRed");
     	// Registered against the activity here and unregistered in onDestroy.
     	getActivity().registerReceiver(receiver, filter);
     	
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(receiver);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if(getActivity() != null){
		 	// Cached for the network check in onResume; the click handlers fetch it again on every
		 	// tap.
		 	connectManager = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		 }
		addNotice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), CloseAttentionActivity.class);
				startActivity(intent);
			}
		});
		
		service = new ClassCircleService();
		groupService = new GroupCircleService();
		// The token must be set before interactionRed and onResume, which read its user type and
		// login name.
		loginUserToken = LoginUserToken.getInstance();
		
		// Start empty so the click handlers have lists before the first refresh arrives.
		classData = new ArrayList<ClassData>();
		groupData = new ArrayList<ClassData>();
		itemData = new ArrayList<ArrayList<ClassData>>();
		groupArray = new ArrayList<GroupItemDto>();

		// Needs addNotice and interactionListview from onCreateView and groupArray from the line
		// above.
		interactionRed();
		
		contactsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				connectManager = (ConnectivityManager)getActivity().getSystemService(
						Context.CONNECTIVITY_SERVICE);
				if(connectManager != null && connectManager.getActiveNetworkInfo() != null){
					Intent intent = new Intent(getActivity() , ClassOrGroupContacts.class);
					startActivity(intent);
				}else{
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.noNetState), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// Type "7" users act on taps on the header itself; all other users act on taps on child
		// rows.
		if("7".equals(LoginUserToken.getInstance().getUserType())){
			interactionListview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){

				@Override
				public boolean onGroupClick(ExpandableListView parent,
						View v, int groupPosition, long id) {
					connectManager = (ConnectivityManager)getActivity().getSystemService(
							Context.CONNECTIVITY_SERVICE);
					
					if(connectManager != null && connectManager.getActiveNetworkInfo() != null){
						final String classInfoUrl = getResources().getString(R.string.remoteAddress)+getResources().getString(R.string.getClassInfo);
						new Thread(new Runnable(){

							@Override
							public void run() {
								Map<String, String>map =new HashMap<String, String>();
								map.put("loginName", loginUserToken.getLoginName());
								map.put("userType", "7");
								map.put("funcType", "90003");
								// Class info is fetched afresh on every tap; unlike in onResume,
								// an "error_timeOut" reply reaches the JSON parser, whose
								// JSONException is only printed.
								String classRemote = RemoteServerTools.remoteServerVisited(getActivity(),classInfoUrl,map);
								if(CommonTools.isNotEmpty(classRemote)){
									try {
										JSONObject classObj = new JSONObject(classRemote);
										JSONArray array = classObj.getJSONArray("jsondata");
										if(array.length()>0){
											// Only the first entry of the reply is used.
											JSONObject oj = array.getJSONObject(0);
											final String isClosed = oj.getString("isClosed");
											final Bundle bundle = new Bundle();
											bundle.putString("sender", loginUserToken.getLoginName());
											bundle.putString("classId", oj.getString("classId"));
											bundle.putString("receiver", oj.getString("classUser"));
											bundle.putString("className", oj.getString("className"));
											handler.post(new Runnable(){
												@Override
												public void run() {
													if (!isAdded()) {
														return;
													}
													// Any isClosed value other than "0" opens the class
													// circle; "0" shows a toast saying class interaction
													// is closed.
													if(!"0".equals(isClosed)){
														// The result list comes from classData of the last
														// refresh, not from this reply.
														List<ClassInfoDto> result = new ArrayList<ClassInfoDto>();
														for (int i = 0; i < classData.size(); i++) {
															ClassInfoDto dto =new ClassInfoDto();
															dto.classId = classData.get(i).getClassId();
															dto.className = classData.get(i).getClassName();
															dto.classUser = classData.get(i).getClassUsers();
															result.add(dto);
														}
														Intent intent =new Intent(getActivity(), ClassCircleActivity.class);
														bundle.putSerializable("result", (Serializable)result);
														intent.putExtras(bundle);
														startActivity(intent);
													}else{
														Toast.makeText(getActivity(), "当前班级互动已经关闭，请联系教师开启", Toast.LENGTH_SHORT).show();
													}
												}
											});
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}).start();
					}else{
						Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.noNetState), Toast.LENGTH_SHORT).show();
					}
					// Returning true marks the click handled, so the header does not expand or
					// collapse.
					return true;
				}
			});
		}else{
			interactionListview.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){

				@Override
				public boolean onChildClick(ExpandableListView parent,
						View v, int groupPosition, int childPosition, long id) {
					connectManager = (ConnectivityManager)getActivity().getSystemService(
							Context.CONNECTIVITY_SERVICE);
					if(connectManager != null && connectManager.getActiveNetworkInfo() != null){
						// Header 0 is the group list and header 1 the class list, following the
						// order onResume builds itemData in.
						if(groupPosition == 0){
							// Every group is passed as the result list, while the tapped row
							// supplies groupId, receiver and groupName.
							List<GroupInfoDto> result = new ArrayList<GroupInfoDto>();
							for (int i = 0; i < groupData.size(); i++) {
								GroupInfoDto dto =new GroupInfoDto();
								dto.setGroupId(groupData.get(i).getClassId());
								dto.setGroupName(groupData.get(i).getClassName());
								dto.setGroupUser(groupData.get(i).getClassUsers());
								result.add(dto);
							}
							
							Intent intent =new Intent(getActivity(), GroupCircleActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("sender", loginUserToken.getLoginName());
							bundle.putString("groupId", itemData.get(groupPosition).get(childPosition).getClassId());
							bundle.putString("receiver", itemData.get(groupPosition).get(childPosition).getClassUsers());
							bundle.putString("groupName", itemData.get(groupPosition).get(childPosition).getClassName());
							bundle.putString("tag", "fromActivity");//一个tag来判断从哪里来
							bundle.putSerializable("result", (Serializable)result);
							intent.putExtras(bundle);
							startActivity(intent);
							
						}else if(groupPosition == 1){
							List<ClassInfoDto> result = new ArrayList<ClassInfoDto>();
							for (int i = 0; i < classData.size(); i++) {
								ClassInfoDto dto =new ClassInfoDto();
								dto.classId = classData.get(i).getClassId();
								dto.className = classData.get(i).getClassName();
								dto.classUser = classData.get(i).getClassUsers();
								result.add(dto);
							}
							
							// Exceptions from the lookup or the launch are printed and the tap
							// does nothing.
							try {
								Intent intent =new Intent(getActivity(), ClassCircleActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("sender", loginUserToken.getLoginName());
								bundle.putString("classId", itemData.get(groupPosition).get(childPosition).getClassId());
								bundle.putString("receiver", itemData.get(groupPosition).get(childPosition).getClassUsers());
								bundle.putString("className", itemData.get(groupPosition).get(childPosition).getClassName());
								bundle.putString("tag", "fromActivity");//一个tag来判断从哪里来
								bundle.putSerializable("result", (Serializable)result);
								intent.putExtras(bundle);
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}else{
						Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.noNetState), Toast.LENGTH_SHORT).show();
					}
					// Returning true marks the child click consumed.
					return true;
				}
			});
		}
	}
	
	private void interactionRed() {
		// Type "5" gets two headers, teacher group then class, and the addNotice button is shown.
		if("5".equals(loginUserToken.getUserType())){
			
			GroupItemDto teacherGroup =new GroupItemDto();
			teacherGroup.setGroupItemName("教师组互动");
			teacherGroup.setRed(0);
			groupArray.add(teacherGroup);
			
			GroupItemDto classGroup =new GroupItemDto();
			classGroup.setGroupItemName("班级互动");
			classGroup.setRed(0);
			groupArray.add(classGroup);
			addNotice.setVisibility(View.VISIBLE);
		}else if (!"6".equals(loginUserToken.getUserType()) && "7".equals(loginUserToken.getUserType())) {
			GroupItemDto classGroup =new GroupItemDto();
			classGroup.setGroupItemName("班级互动");
			classGroup.setRed(0);
			groupArray.add(classGroup);
		}
		
		try {
			// If the constructor throws, the exception is printed and adapter stays null when
			// handed to the list.
			adapter = new InteractionExpListAdapter(getActivity(),groupArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
		interactionListview.setAdapter(adapter);
	}
}
