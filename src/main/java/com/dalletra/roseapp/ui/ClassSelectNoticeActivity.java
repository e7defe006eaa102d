/*
 * Lets the user pick the classes and groups that will receive a notice, showing each kind in its
 * own expandable list and handing the picks back to the calling screen. onCreate first shows any
 * selection passed in through the intent. When a network is available, it then downloads class
 * rows through ClassStyleNoticeInfoTask and group rows on a plain thread. Both downloads write
 * per-item preferences, but they fill a list only when the caller passed no selection at all. The
 * confirm button collects the adapters' current contents and returns them with RESULT_OK.
 */
package com.dalletra.roseapp.ui;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.adapter.NoticeSelectClassExpAdapter;
import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.CustomProgressDialog;
import com.dalletra.roseapp.util.WeakAsyncTask;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassSelectNoticeActivity extends AbstractCommonActivity
		implements View.OnClickListener {

	private TextView classSelect;
	private ExpandableListView classList, groupList;
	private NoticeSelectClassExpAdapter adapter, groupAdapter;
	private Button backBtn;
	private TextView certain;
	/**
	 * Selection handed in by the caller and, on confirm, replaced by each adapter's getAllClass()
	 * result; both null means a fresh pick built from server data.
	 */
	private ArrayList<ClassData> classDatas = new ArrayList<ClassData>();
	private ArrayList<ClassData> groupDatas = new ArrayList<ClassData>();
	@SuppressLint("SimpleDateFormat")
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Child rows for the downloaded class list: each entry is a one-element list holding the same
	 * ClassData as classData at that index, so parents and children line up one to one.
	 */
	private ArrayList<ArrayList<ClassData>> childData =  new ArrayList<ArrayList<ClassData>>();
	private ArrayList<ArrayList<ClassData>> childGroupData =  new ArrayList<ArrayList<ClassData>>();
	/**
	 * Filled off the main thread by the group download; the posted runnable hands it to the
	 * adapter only after the loop finishes.
	 */
	private ArrayList<ClassData> groupData = new ArrayList<ClassData>();
	public ArrayList<ClassData> classData = new ArrayList<ClassData>();
	public String classId = "";
	public String defaultClassName = "";
	public List<Map<String, String>> list;
	/**
	 * Created while the activity is built on the main thread, so runnables posted from the group
	 * thread run on the UI thread, where views and toasts can be touched.
	 */
	private Handler handler = new Handler();
	/**
	 * Same one-element-per-parent layout as childData, built from the selection passed in.
	 */
	private ArrayList<ArrayList<ClassData>> childItem = new ArrayList<ArrayList<ClassData>>();
	private ArrayList<ArrayList<ClassData>> childGroupItem = new ArrayList<ArrayList<ClassData>>();
	/**
	 * Passed as the adapter's last argument: "C" for the class list and "G" for the group list,
	 * the same literals onCreate uses.
	 */
	private String isGrouporClass = "";
	/**
	 * Static, so the value outlives this instance; it is only echoed back to the caller on
	 * confirm.
	 */
	private static String str1 = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.notice_class_select);
		// 初始化操作
		initComponent();
		// 设置绑定监听对象
		bindingOperation();
		// 获取传值
		Bundle meacsBundle = this.getIntent().getExtras();
		// Extras expected from the caller; a missing key yields null, and str1 may be null too.
		classDatas = meacsBundle.getParcelableArrayList("accepterList");
		groupDatas = meacsBundle.getParcelableArrayList("accepterGroupList");
		str1 = meacsBundle.getString("str1");

		int i = 0;
		// Only a complete incoming selection is shown here; in that case the server results below
		// still write preferences but are never displayed.
		if(classDatas != null && groupDatas != null){
			for (i = 0; i < classDatas.size(); i++) {
				ArrayList<ClassData> tempData = new ArrayList<ClassData>();
				tempData.add(classDatas.get(i));
				childItem.add(tempData);			
			}
			for (i = 0; i < groupDatas.size(); i++) {
				ArrayList<ClassData> groupTemp = new ArrayList<ClassData>();
				groupTemp.add(groupDatas.get(i));
				childGroupItem.add(groupTemp);			
			}
			adapter = new NoticeSelectClassExpAdapter(this, classDatas,
					childItem, classList, "C");
			groupAdapter = new NoticeSelectClassExpAdapter(this, groupDatas,
					childGroupItem, groupList, "G");
	
			classList.setAdapter(adapter);
			groupList.setAdapter(groupAdapter);
			if (classDatas != null) {
				setListViewHeightBasedOnChildren(classList);
			}
			if (groupDatas != null) {
				setListViewHeightBasedOnChildren(groupList);
			}
		}
		
		// With no active network nothing is requested and both lists stay as set above.
		ConnectivityManager connectManager = (ConnectivityManager) this
				.getSystemService(CONNECTIVITY_SERVICE);
		// 存在可用网络
		if (connectManager.getActiveNetworkInfo() != null) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("loginName", LoginUserToken.getInstance().getLoginName());
			map.put("userType", LoginUserToken.getInstance().getUserType());
			map.put("funcType", "90001");
			// Classes load through the async task and groups through a separate thread; they run
			// concurrently, either may finish first, and each touches only its own fields.
			new ClassStyleNoticeInfoTask(ClassSelectNoticeActivity.this)
					.execute(map);
			
			 new Thread(new Runnable() {
					public void run() {
						Map<String, String> map = new HashMap<String, String>();
						map.put("loginName", LoginUserToken.getInstance().getLoginName());
						map.put("userType", LoginUserToken.getInstance().getUserType());
						map.put("funcType", "90001");
						String responseStrGroup = RemoteServerTools
								.remoteServerVisited(ClassSelectNoticeActivity.this, ClassSelectNoticeActivity.this.getResources()
												.getString(R.string.remoteAddress)
												+ ClassSelectNoticeActivity.this.getResources().getString(
														R.string.getNoticeGroupInfo), map);
						// An empty reply and the "error_timeOut" marker are both treated as a
						// network failure.
						if (!CommonTools.isNotEmpty(responseStrGroup)
								|| responseStrGroup.equals("error_timeOut")) {
							handler.post(new Runnable() {
								public void run() {
									Toast.makeText(ClassSelectNoticeActivity.this,
											"当前网络状态不畅通，请稍后重试！",
											Toast.LENGTH_SHORT).show();
								}
							});
						} else {
							try {
								// Each element must carry groupId, groupName, groupUserName,
								// groupUser and groupType; a missing key throws, skipping the rest
								// of the loop and the posted adapter update.
								JSONArray jsonGroupArray = new JSONObject(responseStrGroup).getJSONArray("jsondata");
								if (jsonGroupArray.length() > 0) {
									for (int i = 0; i < jsonGroupArray.length(); i++) {
										JSONObject jsonObjectGroup = jsonGroupArray.getJSONObject(i);
										ClassData dto = new ClassData();
										ArrayList<ClassData> groupInfos = new ArrayList<ClassData>();
										dto.setClassId(jsonObjectGroup.getString("groupId"));
										dto.setClassName(jsonObjectGroup.getString("groupName"));
										dto.setClassUserName(jsonObjectGroup.getString("groupUserName"));
										dto.setClassUser(jsonObjectGroup.getString("groupUser"));
										
										groupInfos.add(dto);
										groupData.add(dto);
										childGroupData.add(groupInfos);
										String groupType = jsonObjectGroup.getString("groupType");
										// One preferences file per group, named by its id plus a
										// suffix; every load stores "0" in both check flags and
										// records the group type, and commit writes synchronously
										// on this background thread.
										SharedPreferences mySharedPreferences2 = getSharedPreferences(jsonObjectGroup.getString("groupId")+
												"GteacherAndstudent",MODE_PRIVATE);
											SharedPreferences.Editor editor2 = mySharedPreferences2.edit();
											editor2.putString("checkTeacher", "0");
											editor2.putString("checkStudent", "0");
											editor2.putString("groupType", groupType);
											editor2.commit();
										
									}
								}
								handler.post(new Runnable() {
									public void run() {
										// Downloaded groups replace the list only when the caller
										// supplied no selection.
										if(classDatas == null && groupDatas == null){
											isGrouporClass = "G";
											groupAdapter = new NoticeSelectClassExpAdapter(ClassSelectNoticeActivity.this,
													groupData, childGroupData, groupList, isGrouporClass);
											groupList.setAdapter(groupAdapter);
											setListViewHeightBasedOnChildren(groupList);
										}
										}
								});
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}
				}).start();
		} else { // 没有可用网络
					Toast.makeText(ClassSelectNoticeActivity.this, ClassSelectNoticeActivity.this.getResources()
							.getString(R.string.noNetState),
							Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * 初始化组件
	 */
	@Override
	public void initComponent() {
		classSelect = (TextView) this.findViewById(R.id.classSelect);
		classList = (ExpandableListView) this
				.findViewById(R.id.classSendNoticeList);
		groupList = (ExpandableListView) this
				.findViewById(R.id.groupSendNoticeList);

		backBtn = (Button) this.findViewById(R.id.backReturnBtn);
		certain = (TextView) this.findViewById(R.id.certainSelect);
		list = new ArrayList<Map<String, String>>();
		// setTextSize(float) takes scaled pixels, so the title sits 6 and the confirm text 4 above
		// the shared base size.
		classSelect.setTextSize(Constant.GET_BASE_SIZE_NUMBER+6);
		certain.setTextSize(Constant.GET_BASE_SIZE_NUMBER+4);
		
	}

	/**
	 * 组件绑定监听事件
	 */
	@Override
	public void bindingOperation() {
		backBtn.setOnClickListener(this);
		certain.setOnClickListener(this);
		// On expand the list is resized so every visible row fits without the list scrolling by
		// itself.
		classList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			
			@Override
			public void onGroupExpand(int groupPosition) {
				ListAdapter listAdapter = classList
						.getAdapter();
				if (listAdapter == null) {
					return;
				}
				int totalHeight = 0;
				// ExpandableListView.getAdapter() returns a flat view of the visible group and
				// child rows, so the count grows when a group opens.
				int len = listAdapter.getCount();
				for (int i = 0; i < len; i++) {
					View listItem = listAdapter.getView(i, null,
							classList);
					listItem.measure(0, 0);
					totalHeight += listItem.getMeasuredHeight();
				}
				int groupHeight = 0;
				if(classDatas != null){
					// Extra room of 20 px per full three members, using integer division: 7
					// members give 7/3 = 2, so 40 px, while 2 members add nothing. It reads the
					// incoming classDatas by group position.
					int groupnumber = classDatas.get(groupPosition).getClassUser().size();
					groupHeight = (groupnumber/3)*20;
				}
				ViewGroup.LayoutParams params = classList.getLayoutParams();
				// Example: 4 rows of 50 px, a 1 px divider and 40 px extra give 200 + 3 + 40 = 243
				// px.
				params.height = totalHeight
						+ (classList.getDividerHeight() * (listAdapter
								.getCount() - 1)+groupHeight);
				classList.setLayoutParams(params);
			}

		});
		classList
				.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
					@Override
					public void onGroupCollapse(int groupPosition) {
						// Collapsing recomputes the height from the remaining rows, without the
						// extra member room.
						setListViewHeightBasedOnChildren(classList);
					}

				});
		// Same sizing as the class list, with the extra room taken from groupDatas.
		groupList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {			
			@Override
			public void onGroupExpand(int groupPosition) {
				ListAdapter listAdapter = groupList
						.getAdapter();
				if (listAdapter == null) {
					return;
				}
				int totalHeight = 0;
				int len = listAdapter.getCount();
				for (int i = 0; i < len; i++) {
					View listItem = listAdapter.getView(i, null,
							groupList);
					listItem.measure(0, 0);
					totalHeight += listItem.getMeasuredHeight();
				}
				int groupHeight = 0;
				if(groupDatas != null){
					int groupnumber = groupDatas.get(groupPosition).getClassUser().size();
					groupHeight = (groupnumber/3)*20;
				}
				ViewGroup.LayoutParams params = groupList.getLayoutParams();
				params.height = totalHeight
						+ (groupList.getDividerHeight() * (listAdapter
								.getCount() - 1)+groupHeight);
				groupList.setLayoutParams(params);
			}

		});
		groupList
				.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
					@Override
					public void onGroupCollapse(int groupPosition) {
						setListViewHeightBasedOnChildren(groupList);
					}

				});
	
	}

	/**
	 * Gives the list a fixed height equal to the sum of its rows' natural heights plus the
	 * dividers between them; measure(0, 0) uses unspecified specs, so each row reports its own
	 * preferred size.
	 */
	private void setListViewHeightBasedOnChildren(ExpandableListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		int len = listAdapter.getCount();
		for (int i = 0; i < len; i++) {
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter
						.getCount() - 1));
		listView.setLayoutParams(params);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backReturnBtn:
			this.finish();
			break;
		case R.id.certainSelect:
			try {
				// Reads the current contents of both adapters.
				classDatas = adapter.getAllClass();
				groupDatas = groupAdapter.getAllClass();
				Bundle bundle = new Bundle();
				bundle.putString("str1", str1);
				// str1 goes back nested under "bundle", not as a top-level extra.
				getIntent().putExtra("bundle", bundle);
				getIntent().putParcelableArrayListExtra("accepterGroupList",
						groupDatas);
				getIntent().putParcelableArrayListExtra("accepterList",
						classDatas);
				// The launching intent is reused as the result, so the caller also gets its
				// original extras, with the two list keys overwritten.
				this.setResult(RESULT_OK, getIntent());
			} catch (Exception e) {
				e.printStackTrace();
				// If anything above throws, the break skips finish() and the screen stays open.
				break;
			}
			this.finish();
			break;
		}
	}
	
	/**
	 * 事件响应比较
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen without calling setResult, so only the confirm button returns a
		// selection; the key is still passed on to the superclass.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: // 返回键
			finish();
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 班级信息加载
	 */
	private class ClassStyleNoticeInfoTask
			extends
			WeakAsyncTask<Map<String, String>, Integer, String, ClassSelectNoticeActivity> {
		/**
		 * Shown before the request and dismissed on both the success and the failure branch of
		 * onPostExecute.
		 */
		private CustomProgressDialog progressTipsDialog = null;

		public ClassStyleNoticeInfoTask(ClassSelectNoticeActivity target) {
			super(target);
		}

		@Override
		protected void onPreExecute(final ClassSelectNoticeActivity activity) {
			// 创建进度提示框对象
			progressTipsDialog = CustomProgressDialog.createDialog(activity)
					.setMessage(activity.getResources()
					.getString(R.string.loginProgressMsg));
			// 显示等待提示信息框
			progressTipsDialog.show();
		}

		@Override
		protected void onPostExecute(final ClassSelectNoticeActivity activity,
				String result) {
			// Results arrive here on the UI thread, with the activity passed in as the first
			// argument.
			if (result != null && !result.equals("error_timeOut")) {
				try {
					JSONObject jsonObject;
					// 班级信息
					JSONArray jsonArray = new JSONObject(result)
							.getJSONArray("jsondata");
					// Only the parent list is cleared before refilling.
					classData.clear();
					for (int i = 0; i < jsonArray.length(); i++) {
						jsonObject = jsonArray.getJSONObject(i);
						ClassData dto = new ClassData();
						ArrayList<ClassData> classInfos = new ArrayList<ClassData>();
						// 班级Id
						dto.setClassId(jsonObject
								.getString("classId"));
						// 班级名称
						dto.setClassName(jsonObject
								.getString("className"));
						dto.setClassUserName(jsonObject
								.getString("classUserName"));
						dto.setClassUser(jsonObject
								.getString("classUser"));
						
						classInfos.add(dto);
						childData.add(classInfos);
						classData.add(dto);					
						// One preferences file per class, named by class id plus a suffix; both
						// check flags are stored as "0" on every load.
						SharedPreferences mySharedPreferences2 = getSharedPreferences(jsonObject.getString("classId")+
								"CteacherAndstudent",MODE_PRIVATE);
							SharedPreferences.Editor editor2 = mySharedPreferences2.edit();
							editor2.putString("checkTeacher", "0");
							editor2.putString("checkStudent", "0");
							editor2.commit();
					}
					// Downloaded classes are shown only when the caller passed no selection.
					if(classDatas == null && groupDatas == null){
						isGrouporClass = "C";
						adapter = new NoticeSelectClassExpAdapter(activity,
						classData, childData, classList, isGrouporClass);
						classList.setAdapter(adapter);
						setListViewHeightBasedOnChildren(classList);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				// 关闭加载对话框
				progressTipsDialog.dismiss();
			} else {
				// 提示系统无法正常请求服务
				Toast.makeText(activity, "当前网络状态不畅通，请稍后重试！", Toast.LENGTH_SHORT)
						.show();
				progressTipsDialog.dismiss();
			}
		}

		@Override
		protected String doInBackground(ClassSelectNoticeActivity activity,
				Map<String, String>... params) {
			// Runs off the main thread, posting the login name, user type and function code to the
			// class-info address.
			String responseStrClass = RemoteServerTools.remoteServerVisited(
					activity,
					activity.getResources().getString(R.string.remoteAddress) +
					activity.getResources().getString(
							R.string.getClassInfo), params[0]);
			if (!CommonTools.isNotEmpty(responseStrClass)
					|| responseStrClass.equals("error_timeOut")) {
				// Empty replies are turned into the timeout marker, so onPostExecute has only one
				// failure string to test.
				responseStrClass = "error_timeOut";
			}
			return responseStrClass;
		}
	}
}
