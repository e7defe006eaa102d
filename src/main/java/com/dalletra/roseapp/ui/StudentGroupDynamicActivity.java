/*
 * Shows the posts of one student group in a pull-to-refresh list, lets the user switch groups from
 * a popup, and opens a detail screen for a tapped post. At start, ClassStyleNoticeInfoTask fills
 * the static classData with the user's groups, picks a group if classId is empty, and appends that
 * group's first page. Pulling down runs AddData to replace the rows with page 1, and reaching the
 * last row runs ClassStyleNoticeInfoScrollQueryTask to append the next page. All loaders share
 * list, which the adapter shows, along with classId, defaultClassName and the paging fields that
 * each successful load resets from the server's reply.
 */
package com.dalletra.roseapp.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.adapter.StudentGroupBaseAdapter;
import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.LoginUserTokenManager;
import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.dto.MessageInfoDto;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.CustomProgressDialog;
import com.dalletra.roseapp.util.ScreenTools;
import com.dalletra.roseapp.util.WeakAsyncTask;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 学生群组动态列表：可切换群组，支持下拉刷新和滚动分页加载。
 */
public class StudentGroupDynamicActivity extends AbstractCommonActivity {
	private Button schoolNoticeReturn; // 返回按钮
	private Button addSchoolNotice; // 打开新增记录
	private LinearLayout selectClassLayout;
	private LinearLayout schoolNoticeLayout;
	private LinearLayout addSchoolLayout;
	private PullToRefreshListView schoolNoticeDataList; // 群组动态列表数据
	/**
	 * Adapter for the rows of the group popup, rebuilt from classList each time selectMenu runs.
	 */
	private SimpleAdapter simpleAdapter = null;
	/**
	 * Created with the activity on the main thread, so a Runnable posted from the group-switch
	 * thread runs on the UI thread, where list and the adapter may be touched.
	 */
	private Handler handler = new Handler();
	/**
	 * Bound to list once in initComponent; loaders fill that same list in place and then notify
	 * the adapter.
	 */
	public StudentGroupBaseAdapter classStyleBaseAdapterNew = null;
	private ListView classDataList = null;
	/**
	 * Rows for the group popup, one map per entry of classData with the keys titleClassName and
	 * titleClassId; cleared and refilled each time the popup opens.
	 */
	public List<Map<String, String>> classList = new ArrayList<Map<String, String>>();
	private TextView titleName = null;
	private TextView showOrHideImage = null;
	private PopupWindow popupWindow = null;
	/**
	 * Paging state for the current group. pageNo is the last page requested or loaded, and
	 * totalPage is the count the server reports; each successful reply resets all three, and
	 * scroll requests send pageSize.
	 */
	public int pageNo = 1;
	public int pageSize = 7;
	public int totalPage = 1;
	/**
	 * The scroll listener loads more only while this is false; every page load in this class sets
	 * it back to false.
	 */
	public boolean IS_DATALOAD_FINISH = false;
	/**
	 * Rows shown in the list, with later pages appended at the end; each map holds noticeTitle,
	 * allTime, publishMan, allContent, className and sender. Item clicks index into it directly,
	 * so it must stay in step with what the adapter shows.
	 */
	public List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	/**
	 * Set in onCreate and replaced by an activity result; it is sent as funcType in the group-list
	 * request and passed on to the edit screen.
	 */
	private String msgType = ""; // 获取当前的消息类型
	public String classId = ""; // 当前群组id：可在群组列表中选择，默认为关注的群组或第一个群组。
	public String defaultClassName = ""; // 当前群组名称
	public String msgTitleName = ""; // 传给详情页面的标题名。
	private LoginUserToken loginUser;
	/**
	 * Matches the sendTime text the server returns. Rows show the same date with the seconds
	 * dropped, so a time of 08:30:15 appears as 08:30.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
	private AlertDialog dialog;
	private String grouplistNumber;
	private String classIdOld;
	private String classIdNew;
	/**
	 * Static, so every instance of this activity shares it. ClassStyleNoticeInfoTask clears and
	 * refills it from the group-list reply on its background thread, and selectMenu copies it into
	 * classList.
	 */
	public static List<ClassData> classData = new ArrayList<ClassData>();

	/**
	 * These setters let the loading tasks write the paging and load-state fields through the
	 * activity they hold.
	 */
	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

	public void setIS_DATALOAD_FINISH(boolean iS_DATALOAD_FINISH) {
		IS_DATALOAD_FINISH = iS_DATALOAD_FINISH;
	}

	public void setTitleName(TextView titleName) {
		this.titleName = titleName;
	}

	public TextView getTitleName() {
		return this.titleName;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fields showOrHideImage and addSchoolNotice used below must already have been set by
		// initComponent.
		initActivity(savedInstanceState, R.layout.student_group_data);
		CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(this);
		LoginUserTokenManager loginManager = LoginUserTokenManager
				.getInstance();
		// The first stored login token supplies the user type; the database must hold at least one
		// token, or get(0) throws.
		loginManager.setDb(dbHelper.getReadableDatabase());
		List<LoginUserToken> loginList = loginManager.findSomeone();
		loginUser = loginList.get(0);
		Button addNotice = (Button) findViewById(R.id.addSchoolNotice);
		Bundle meacsBundle = getIntent().getExtras();
		// Fixed function type for this screen, sent to the server as funcType.
		msgType="90002";
		msgTitleName = meacsBundle.getString("titleName");
		grouplistNumber=meacsBundle.getString("grouplistNumber");
		// A group count of "0" hides the popup arrow and the add button, and shows a dialog whose
		// close button ends the activity; the group-list request below is still sent.
		if("0".equals(grouplistNumber)){
			showOrHideImage.setVisibility(View.GONE);
			addSchoolNotice.setVisibility(View.GONE);
		    dialog=new AlertDialog.Builder(this).create();
		    dialog.show();
	        dialog.getWindow().setContentView(R.layout.dialog_close_layout);
			TextView title=(TextView) dialog.getWindow().findViewById(R.id.dialog_text);
			title.setText("您不在任何一个群组中！");
			dialog.getWindow().findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					dialog.dismiss();
				}
			});
		}
		// Users of type 6 or 7 get no add button; type 5 and every other type keep it.
		if (!"5".equals(loginUser.getUserType())) {
			if ("6".equals(loginUser.getUserType())) {
				addNotice.setVisibility(View.GONE);
			} else if ("7".equals(loginUser
					.getUserType())) {
				addNotice.setVisibility(View.GONE);
			}
		}
		// Rows are cleared first because ClassStyleNoticeInfoTask appends rather than replaces.
		// These params request the group list by login name; the same task then fetches the first
		// page of posts.
		list.clear();
		Map<String, String> params = new HashMap<String, String>();
		params.put("loginName", LoginUserToken.getInstance().getLoginName());
		params.put("funcType", msgType);
		params.put("userType", "0");
		new ClassStyleNoticeInfoTask(this, list).execute(params);
	}

		@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			if (data != null) {
				if (data.getBooleanExtra("listFlag", false)) {
					Button addNotice = (Button) findViewById(R.id.addSchoolNotice);
					Bundle meacsBundle = data.getExtras();
					// Because classId is set here, ClassStyleNoticeInfoTask keeps this group
					// instead of choosing the attention group or the first group.
					classId = meacsBundle.getBundle("bundle").getString(
							"selectClassId");
					msgType = meacsBundle.getBundle("bundle")
							.getString("msgType");
					if (!"5".equals(loginUser
							.getUserType())) {
						if ("6".equals(loginUser
								.getUserType())) {
							addNotice.setVisibility(View.GONE);
						} else if ("7"
								.equals(loginUser.getUserType())) {
							addNotice.setVisibility(View.GONE);
						}
					}
					// Rows are cleared because the task appends the page it loads. These params go
					// to the group-list request; the posts request inside the task always uses
					// classId, page 1 and size 7.
					list.clear();

					Map<String, String> params = new HashMap<String, String>();
					params.put("groupId", classId);
					params.put("pageNo", "1");
					params.put("pageSize", "7");
					new ClassStyleNoticeInfoTask(this, list).execute(params);
				}
			}

			break;

		default:
			break;
		}
	}

	@Override
	public void bindingOperation() {
		schoolNoticeReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		addSchoolNotice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null getActiveNetworkInfo is treated as no connection, and only a toast is
				// shown. Otherwise the edit screen receives the current msgType and classId.
				ConnectivityManager connectManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				if (connectManager.getActiveNetworkInfo() != null) {
					Intent intent = new Intent(
							StudentGroupDynamicActivity.this,
							EditStudentGroupActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("msgType", msgType);
					bundle.putString("classId", classId);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					Toast.makeText(StudentGroupDynamicActivity.this,
							getResources().getString(R.string.noNetState),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		selectClassLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// selectMenu builds and shows a new popup each time, so popupWindow is not null
				// here. The arrow switches to up while the popup shows and back to down in the
				// popup's dismiss listener.
				selectMenu(view);
				if (popupWindow.isShowing()) {
					showOrHideImage
							.setBackgroundResource(R.drawable.popup_window_up_image);
				}
			}
		});

		schoolNoticeDataList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// A pull always reloads page 1 of the current group with a fixed size of
						// 7, whatever pageSize holds.
						Map<String, String> requestParams = new HashMap<String, String>();
						requestParams.put("groupId", classId);
						requestParams.put("pageNo", "1");
						requestParams.put("pageSize", "7");
						new AddData(StudentGroupDynamicActivity.this,
								schoolNoticeDataList).execute(requestParams);
					}
				});

		schoolNoticeDataList
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						// Loads the next page only while pages remain; e.g. pageNo 2 of totalPage
						// 3 requests page 3, and at 3 of 3 nothing happens. pageNo is raised
						// before the request, and onPostExecute later sets it from the server's
						// reply, or lowers it again when the request fails.
						if (pageNo < totalPage && !IS_DATALOAD_FINISH) {
							pageNo++;
							Map<String, String> requestParams = new HashMap<String, String>();
							requestParams.put("groupId", classId);
							requestParams.put("pageNo", pageNo + "");
							requestParams.put("pageSize", pageSize + "");
							new ClassStyleNoticeInfoScrollQueryTask(
									StudentGroupDynamicActivity.this)
									.execute(requestParams);
						}
					}
				});
	}

	@Override
	public void initComponent() {
		// Looks up every view used elsewhere in the class, sets the pull labels, and binds list to
		// the adapter.
		schoolNoticeReturn = (Button) findViewById(R.id.schoolNoticeReturn);
		addSchoolNotice = (Button) findViewById(R.id.addSchoolNotice);
		selectClassLayout = (LinearLayout) findViewById(R.id.selectClassLayout);
		schoolNoticeLayout = (LinearLayout) findViewById(R.id.schoolNoticeLayout);
		addSchoolLayout = (LinearLayout) findViewById(R.id.addSchoolLayout);
		schoolNoticeDataList = (PullToRefreshListView) findViewById(R.id.schoolNoticeDataList);

		// This proxy covers only the start (pull-down) side, so the labels below apply to the
		// refresh header and not to the end of the list.
		ILoadingLayout startLables = schoolNoticeDataList.getLoadingLayoutProxy(
				true, false);
		startLables.setPullLabel("下拉可以刷新");
		startLables.setRefreshingLabel("载入中...");
		startLables.setReleaseLabel("松开获取更多");

		titleName = (TextView) findViewById(R.id.titleName);
		// The title is six sizes above the shared base size; selectMenu applies the same size
		// after a group switch.
		titleName.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 6);
		showOrHideImage = (TextView) findViewById(R.id.showOrHideImage);

		classStyleBaseAdapterNew = new StudentGroupBaseAdapter(this);
		// The adapter keeps the same list object that the tasks later fill, so after loading they
		// only need to notify it.
		classStyleBaseAdapterNew.setData(list);
		schoolNoticeDataList.setAdapter(classStyleBaseAdapterNew);
		schoolNoticeDataList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adaptertView,
							View view, int position, long id) {
						// Positions count the refresh header as row 0, so position 1 is list entry
						// 0. Each value is joined with "", so a missing key arrives as the text
						// null rather than as a null extra.
						Map<String, String> medMap = list.get(position - 1);
						Intent intent = new Intent(
								StudentGroupDynamicActivity.this,
								com.dalletra.roseapp.ui.TeacherSchoolNoticeDetialActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("noticeTitle", medMap
								.get("noticeTitle") + "");
						bundle.putString("allTime", medMap.get("allTime") + "");
						bundle.putString("publishMan", medMap.get("publishMan")
								+ "");
						bundle.putString("allContent",
								medMap.get("allContent") + "");
						bundle.putString("msgTitleName", msgTitleName);
						bundle.putString("bol", "true");
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
	}

	/**
	 * Builds a new popup listing classData, wires its row clicks to switch groups, and shows it
	 * below the selector. A switch clears the rows at once and reloads page 1 of the chosen group
	 * on a worker thread.
	 */
	private void selectMenu(View v) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.classcircle_pop_layout, null);
		// 创建一个PopupWindow对象
		popupWindow = new PopupWindow(view,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(view);
		popupWindow.setFocusable(true);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				showOrHideImage
						.setBackgroundResource(R.drawable.popup_window_down_image);
			}
		});
		classDataList = (ListView) view.findViewById(R.id.pop_listview);
		classDataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// classList is built in the same order as the adapter rows, so position
						// maps straight to the chosen group.
						final Map<String, String> map = classList.get(position);
						// The current rows are cleared at once, and the adapter notified, before
						// the new group's page arrives or even when there is no network.
						list.clear();
						classStyleBaseAdapterNew.notifyDataSetChanged();
						ConnectivityManager connectManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
						if (connectManager.getActiveNetworkInfo() != null) {
							// The request and the JSON parsing run on a plain thread; only the
							// final update is posted through handler, because list and the adapter
							// belong to the UI thread.
							new Thread(new Runnable() {
								@Override
								public void run() {
									Map<String, String> requestParams = new HashMap<String, String>();
									// The id comes from the chosen row rather than from classId,
									// because classId is updated only after this thread starts.
									requestParams.put("groupId",
											map.get("titleClassId"));
									requestParams.put("pageNo", "1");
									requestParams.put("pageSize", "7");
									String groupRemote = RemoteServerTools
											.remoteServerVisited(
													StudentGroupDynamicActivity.this,
													getResources()
															.getString(
																	R.string.remoteAddress)
															+ getResources()
																	.getString(
																			R.string.getUserGroupShow),
													requestParams);
									// An empty reply or a JSON error leaves the list empty and
									// shows no message; this path has no timeout toast.
									if (CommonTools.isNotEmpty(groupRemote)) {
										JSONObject processResult2;
										final Map<String, Object> retMap = new HashMap<String, Object>();
										final List<Map<String, String>> result = new ArrayList<Map<String, String>>();
										try {
											processResult2 = new JSONObject(
													groupRemote);
											JSONArray jsonArray2 = processResult2
													.getJSONArray("jsondata");
											// The paging values sit in the first element of
											// jsondata, next to the datas array, and are stored as
											// text to be parsed on the UI thread.
											retMap.put(
													"pageNo",
													(((JSONObject) jsonArray2.get(0))
															.getInt("pageNo"))
															+ "");
											retMap.put(
													"totalPage",
													(((JSONObject) jsonArray2.get(0))
															.getInt("totalPage"))
															+ "");
											retMap.put(
													"pageSize",
													(((JSONObject) jsonArray2.get(0))
															.getInt("pageSize"))
															+ "");
											JSONArray jsonArray1 = ((JSONObject) jsonArray2
													.get(0))
													.getJSONArray("datas");
											for (int i = 0; i < jsonArray1
													.length(); i++) {
												Map<String, String> map1 = new HashMap<String, String>();
												JSONObject jsonObject = jsonArray1
														.getJSONObject(i);
												// The keys match what the adapter and the detail
												// screen read, and className holds groupShowId. Here
												// allTime keeps the raw sendTime text, whereas the
												// tasks cut it to minutes.
												map1.put("className",
														jsonObject.getString("groupShowId"));
												map1.put("allContent",
														jsonObject.getString("showContent"));
												map1.put("noticeTitle",
														jsonObject.getString("showTitle"));
												map1.put("publishMan",
														jsonObject.getString("senderName"));
												map1.put("allTime",
														jsonObject.getString("sendTime"));
												map1.put("sender",
														jsonObject.getString("sender"));
												result.add(map1);
											}
											handler.post(new Runnable() {
												@Override
												public void run() {
													// Appends to the list that was cleared at the click,
													// then adopts the reply's paging so that scrolling
													// continues from page 1 of this group.
													list.addAll(result);
													setPageNo(Integer.parseInt((String) retMap.get("pageNo")));
													setTotalPage(Integer.parseInt((String) retMap.get("totalPage")));
													setPageSize(Integer.parseInt((String) retMap.get("pageSize")));
													classStyleBaseAdapterNew
															.setData(list);
													classStyleBaseAdapterNew
															.notifyDataSetChanged();
												}
											});
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							}).start();
						} else {
							Toast.makeText(StudentGroupDynamicActivity.this,
									getResources().getString(
											R.string.noNetState),
									Toast.LENGTH_SHORT).show();
						}
						// The title and classId change only while the popup is still open. Later
						// refreshes, scroll loads and the add screen then use the new group.
						if (popupWindow.isShowing()) {
							popupWindow.dismiss();
							defaultClassName = map.get("titleClassName");
							classId = map.get("titleClassId");
							titleName.setText(defaultClassName + " ");
							titleName.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 6);
							classIdNew = classId;
						}
					}
				});
		// Rebuilt from classData on every opening, so the popup lists the groups from the latest
		// group-list load.
		classList.clear();
		for (int i = 0; i < classData.size(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("titleClassName", classData.get(i).getClassName());
			map.put("titleClassId", classData.get(i).getClassId());
			classList.add(map);
		}
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		int width = outMetrics.widthPixels;
		// Screens at least 1080 pixels wide use select_class_data_list rows; every narrower width
		// ends up with the 560 variant.
		if (width >= 1080) {
			simpleAdapter = new SimpleAdapter(this, classList,
					R.layout.select_class_data_list,
					new String[] { "titleClassName" },
					new int[] { R.id.titleClassName });
		} else if (width >= 720 && width < 1080) {
			if (width == 1440) {
				simpleAdapter = new SimpleAdapter(this, classList,
						R.layout.select_class_data_list720,
						new String[] { "titleClassName" },
						new int[] { R.id.titleClassName });
			} else {
				simpleAdapter = new SimpleAdapter(this, classList,
						R.layout.select_class_data_list560,
						new String[] { "titleClassName" },
						new int[] { R.id.titleClassName });
			}
		} else {
			simpleAdapter = new SimpleAdapter(this, classList,
					R.layout.select_class_data_list560,
					new String[] { "titleClassName" },
					new int[] { R.id.titleClassName });
		}
		classDataList.setAdapter(simpleAdapter);
		// Returning false passes each touch on to the popup's normal handling.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.select_class));
		popupWindow.setTouchable(true);
		// Sets the left shift of the popup: half the screen width minus the selector's width, put
		// through px2dip, plus movesize, all negated below. For example, a 1080-pixel screen with
		// a 300-pixel selector gives 240 before px2dip, and a base size of 16 gives movesize 16 *
		// (8 + 1) = 144.
		int xoffInPixels = width / 2 - selectClassLayout.getWidth();
		int xoffInDip = ScreenTools.instance(this).px2dip(xoffInPixels);
		int movesize = Constant.GET_BASE_SIZE_NUMBER * (Constant.GET_BASE_SIZE_NUMBER / 2 + 1);
		popupWindow.showAsDropDown(selectClassLayout, -xoffInDip - movesize, 0);
		popupWindow.update();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 下拉刷新：重新加载当前群组的第一页数据。
	 */
	public class AddData
			extends
			WeakAsyncTask<Map<String, String>, Integer, Map<String, Object>, StudentGroupDynamicActivity> {
		private CustomProgressDialog progressTipsDialog = null;
		private PullToRefreshListView listview;

		/**
		 * Keeps the list view so that onPostExecute can end its refresh animation.
		 */
		public AddData(StudentGroupDynamicActivity target,
				PullToRefreshListView listview) {
			super(target);
			this.listview = listview;
		}

		@Override
		protected void onPreExecute(StudentGroupDynamicActivity context) {
			progressTipsDialog = CustomProgressDialog
					.createDialog(context)
					.setMessage(
							context.getResources().getString(
									R.string.loginProgressMsg));
			progressTipsDialog.show();
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		protected void onPostExecute(StudentGroupDynamicActivity context,
				Map<String, Object> result) {
			// result is null only when the reply could not be parsed; both the timeout-marker map
			// and a full page map are non-empty. The marker is a String, so equals is true only
			// for it, and a page's ArrayList never equals that String.
			if (result != null && !result.isEmpty()) {
				if (result.get("dataRecords").equals("error_timeOut")) {
					Toast.makeText(
							context,
							getResources().getString(R.string.requestTimeOut),
							Toast.LENGTH_SHORT).show();
				} else {
					// The paging fields follow the server, so a refresh sets pageNo to the page
					// the reply reports, normally 1.
					context.setPageNo(Integer.parseInt((String) result
							.get("pageNo")));
					context.setTotalPage(Integer.parseInt((String) result
							.get("totalPage")));
					context.setPageSize(Integer.parseInt((String) result
							.get("pageSize")));
					Calendar ca1 = Calendar.getInstance();
					@SuppressWarnings("unchecked")
					ArrayList<MessageInfoDto> messageInfoList = (ArrayList<MessageInfoDto>) result
							.get("dataRecords");
					List<Map<String, String>> data = new ArrayList<Map<String, String>>();
					// Rows are built into data before list is touched, so a date that fails to
					// parse abandons the refresh and leaves the old rows in place.
					try {
						for (MessageInfoDto dto : messageInfoList) {
							Map<String, String> map = new HashMap<String, String>();
							String dateStr = dto.getSendTime();
							Date date = dateFormat.parse(dateStr);
							ca1.setTime(date);
							// Drops the seconds from sendTime for display.
							SimpleDateFormat simpleDate = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm");
							String str = simpleDate.format(ca1.getTime());
							map.put("noticeTitle", dto.getMessageTitle());
							map.put("allTime", str);
							map.put("publishMan", dto.getSenderName());
							map.put("allContent", dto.getMessageContent());
							map.put("className", dto.getClassName());
							map.put("sender", dto.getSender());
							data.add(map);
						}
						// A refresh replaces the shown rows with page 1; the field list is kept
						// in step, since item clicks and scroll loading use it.
						list.clear();
						list.addAll(data);
						classStyleBaseAdapterNew.setData(list);
						classStyleBaseAdapterNew.notifyDataSetChanged();
						context.setIS_DATALOAD_FINISH(false);
						context.getTitleName().setText(defaultClassName + " ");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Runs on every path, success or failure, so the pull header always stops its refresh
			// state.
			listview.onRefreshComplete();
			if (progressTipsDialog != null) {
				progressTipsDialog.dismiss();
				progressTipsDialog = null;
			}
		}

		@Override
		protected Map<String, Object> doInBackground(
				StudentGroupDynamicActivity context,
				Map<String, String>... params) {
			String responseStr = RemoteServerTools.remoteServerVisited(context,
					context.getResources().getString(R.string.remoteAddress)
							+ context.getResources().getString(
									R.string.getUserGroupShow), params[0]);
			if (!CommonTools.isNotEmpty(responseStr)
					|| responseStr.equals("error_timeOut")) {
				Map<String, Object> error = new HashMap<String, Object>();
				error.put("dataRecords", "error_timeOut");
				return error;
			}
			JSONObject processResult;
			Map<String, Object> map = new HashMap<String, Object>();
			ArrayList<MessageInfoDto> result = new ArrayList<MessageInfoDto>();
			try {
				processResult = new JSONObject(responseStr);
				JSONArray jsonArray2 = processResult.getJSONArray("jsondata");
				map.put("pageNo",
						(((JSONObject) jsonArray2.get(0)).getInt("pageNo")) + "");
				map.put("totalPage",
						(((JSONObject) jsonArray2.get(0)).getInt("totalPage")) + "");
				map.put("pageSize",
						(((JSONObject) jsonArray2.get(0)).getInt("pageSize")) + "");
				// Every entry must carry all seven fields, headphotoPath included; getString
				// throws on a missing key, and then the whole page is dropped.
				JSONArray jsonArray = ((JSONObject) jsonArray2.get(0))
						.getJSONArray("datas");
				for (int i = 0; i < jsonArray.length(); i++) {
					MessageInfoDto dto = new MessageInfoDto();
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					dto.setClassName(jsonObject.getString("groupShowId"));
					dto.setMessageContent(jsonObject.getString("showContent"));
					dto.setMessageTitle(jsonObject.getString("showTitle"));
					dto.setSender(jsonObject.getString("sender"));
					dto.setSendTime(jsonObject.getString("sendTime"));
					dto.setHeadphotoPath(jsonObject.getString("headphotoPath"));
					dto.setSenderName(jsonObject.getString("senderName"));
					result.add(dto);
				}
				map.put("dataRecords", result);
				return map;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Loads one later page for the current group and appends it to list. The end-of-list listener
	 * starts it after raising pageNo.
	 */
	public class ClassStyleNoticeInfoScrollQueryTask
			extends
			WeakAsyncTask<Map<String, String>, Integer, Map<String, Object>, StudentGroupDynamicActivity> {
		private CustomProgressDialog progressTipsDialog = null;

		public ClassStyleNoticeInfoScrollQueryTask(
				StudentGroupDynamicActivity target) {
			super(target);
		}

		@Override
		protected void onPreExecute(StudentGroupDynamicActivity context) {
			progressTipsDialog = CustomProgressDialog
					.createDialog(context)
					.setMessage(
							context.getResources().getString(
									R.string.loginProgressMsg));
			progressTipsDialog.show();
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		protected void onPostExecute(StudentGroupDynamicActivity context,
				Map<String, Object> result) {
			if (result != null && !result.isEmpty()) {
				if (result.get("dataRecords").equals("error_timeOut")) {
					// A page that failed to load is asked for again at the next scroll.
					context.pageNo--;
					Toast.makeText(
							context,
							getResources().getString(R.string.requestTimeOut),
							Toast.LENGTH_SHORT).show();
				} else {
					// On success pageNo is set from the reply, which normally equals the page that
					// was requested.
					context.setPageNo(Integer.parseInt((String) result
							.get("pageNo")));
					context.setTotalPage(Integer.parseInt((String) result
							.get("totalPage")));
					context.setPageSize(Integer.parseInt((String) result
							.get("pageSize")));
					Calendar ca1 = Calendar.getInstance();
					@SuppressWarnings("unchecked")
					ArrayList<MessageInfoDto> messageInfoList = (ArrayList<MessageInfoDto>) result
							.get("dataRecords");
					// Rows are appended straight to list one at a time, and the adapter is
					// notified once after the loop.
					try {
						for (MessageInfoDto dto : messageInfoList) {
							Map<String, String> map = new HashMap<String, String>();
							String dateStr = dto.getSendTime();
							Date date = dateFormat.parse(dateStr);
							ca1.setTime(date);
							SimpleDateFormat simpleDate = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm");
							String str = simpleDate.format(ca1.getTime());
							map.put("noticeTitle", dto.getMessageTitle());
							map.put("allTime", str);
							map.put("publishMan", dto.getSenderName());
							map.put("allContent", dto.getMessageContent());
							map.put("className", dto.getClassName());
							map.put("sender", dto.getSender());
							list.add(map);
						}
						classStyleBaseAdapterNew.notifyDataSetChanged();
						context.setIS_DATALOAD_FINISH(false);
						context.getTitleName().setText(defaultClassName + " ");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				// A null result means the reply could not be parsed; pageNo is lowered here as
				// well, so the same page is requested again.
				context.pageNo--;
			}
			if (progressTipsDialog != null) {
				progressTipsDialog.dismiss();
				progressTipsDialog = null;
			}
		}

		@Override
		protected Map<String, Object> doInBackground(
				StudentGroupDynamicActivity context,
				Map<String, String>... params) {
			String responseStr = RemoteServerTools.remoteServerVisited(context,
					context.getResources().getString(R.string.remoteAddress)
							+ context.getResources().getString(
									R.string.getUserGroupShow), params[0]);
			if (!CommonTools.isNotEmpty(responseStr)
					|| responseStr.equals("error_timeOut")) {
				Map<String, Object> error = new HashMap<String, Object>();
				error.put("dataRecords", "error_timeOut");
				return error;
			}
			JSONObject processResult;
			Map<String, Object> map = new HashMap<String, Object>();
			ArrayList<MessageInfoDto> result = new ArrayList<MessageInfoDto>();
			try {
				processResult = new JSONObject(responseStr);
				JSONArray jsonArray2 = processResult.getJSONArray("jsondata");
				map.put("pageNo",
						(((JSONObject) jsonArray2.get(0)).getInt("pageNo")) + "");
				map.put("totalPage",
						(((JSONObject) jsonArray2.get(0)).getInt("totalPage")) + "");
				map.put("pageSize",
						(((JSONObject) jsonArray2.get(0)).getInt("pageSize")) + "");
				JSONArray jsonArray = ((JSONObject) jsonArray2.get(0))
						.getJSONArray("datas");
				for (int i = 0; i < jsonArray.length(); i++) {
					MessageInfoDto dto = new MessageInfoDto();
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					dto.setClassName(jsonObject.getString("groupShowId"));
					dto.setMessageContent(jsonObject.getString("showContent"));
					dto.setMessageTitle(jsonObject.getString("showTitle"));
					dto.setSender(jsonObject.getString("sender"));
					dto.setSendTime(jsonObject.getString("sendTime"));
					dto.setHeadphotoPath(jsonObject.getString("headphotoPath"));
					dto.setSenderName(jsonObject.getString("senderName"));
					result.add(dto);
				}
				map.put("dataRecords", result);
				return map;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Runs the initial load and the load after an activity result. It fetches the user's groups,
	 * settles the current group, then fetches that group's first page and appends it to the list
	 * it was given.
	 */
	private class ClassStyleNoticeInfoTask
			extends
			WeakAsyncTask<Map<String, String>, Integer, Map<String, Object>, StudentGroupDynamicActivity> {
		private CustomProgressDialog progressTipsDialog = null;
		/**
		 * The activity's own list, passed in by both callers. Rows are appended to it, so the
		 * callers clear it first.
		 */
		private List<Map<String, String>> list;
		private LoginUserToken loginUser;

		public ClassStyleNoticeInfoTask(StudentGroupDynamicActivity target,
				List<Map<String, String>> list) {
			super(target);
			this.list = list;
			// Reads the stored login again, in the constructor on the calling thread; at least one
			// stored token is needed, or get(0) throws.
			CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(target);
			LoginUserTokenManager loginManager = LoginUserTokenManager
					.getInstance();
			loginManager.setDb(dbHelper.getReadableDatabase());
			loginUser = loginManager.findSomeone().get(0);
		}

		@Override
		protected void onPreExecute(StudentGroupDynamicActivity context) {
			progressTipsDialog = CustomProgressDialog
					.createDialog(context)
					.setMessage(
							context.getResources().getString(
									R.string.loginProgressMsg));
			progressTipsDialog.show();
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		protected void onPostExecute(StudentGroupDynamicActivity context,
				Map<String, Object> result) {
			// Here the timeout marker covers only an empty group-list reply; an empty posts reply
			// returns null, and no message is shown.
			if (result != null && !result.isEmpty()) {
				if (result.get("dataRecords").equals("error_timeOut")) {
					Toast.makeText(
							context,
							getResources().getString(R.string.requestTimeOut),
							Toast.LENGTH_SHORT).show();
				} else {
					context.setPageNo(Integer.parseInt((String) result
							.get("pageNo")));
					context.setTotalPage(Integer.parseInt((String) result
							.get("totalPage")));
					context.setPageSize(Integer.parseInt((String) result
							.get("pageSize")));
					Calendar ca1 = Calendar.getInstance();
					@SuppressWarnings("unchecked")
					ArrayList<MessageInfoDto> messageInfoList = (ArrayList<MessageInfoDto>) result
							.get("dataRecords");
					try {
						for (MessageInfoDto dto : messageInfoList) {
							Map<String, String> map = new HashMap<String, String>();
							String dateStr = dto.getSendTime();
							Date date = dateFormat.parse(dateStr);
							ca1.setTime(date);
							SimpleDateFormat simpleDate = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm");
							String str = simpleDate.format(ca1.getTime());
							map.put("noticeTitle", dto.getMessageTitle());
							map.put("allTime", str);
							map.put("publishMan", dto.getSenderName());
							map.put("allContent", dto.getMessageContent());
							map.put("className", dto.getClassName());
							map.put("sender", dto.getSender());
							list.add(map);
						}
						classStyleBaseAdapterNew.notifyDataSetChanged();
						context.setIS_DATALOAD_FINISH(false);
						// defaultClassName was chosen in doInBackground, so the title shows the
						// group picked there, with a trailing space.
						context.getTitleName().setText(defaultClassName + " ");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			progressTipsDialog.dismiss();
			progressTipsDialog = null;
		}

		@Override
		protected Map<String, Object> doInBackground(
				StudentGroupDynamicActivity context,
				Map<String, String>... params) {
			// First request: the caller's params go to the group-list address.
			String responseStrClass = RemoteServerTools
					.remoteServerVisited(context,
							context.getResources().getString(R.string.remoteAddress)
									+ context.getResources().getString(
											R.string.getUserGroupList),
							params[0]);
			if (!CommonTools.isNotEmpty(responseStrClass)
					|| responseStrClass.equals("error_timeOut")) {
				Map<String, Object> error = new HashMap<String, Object>();
				error.put("dataRecords", "error_timeOut");
				return error;
			}
			JSONObject processResult;
			try {
				processResult = new JSONObject(responseStrClass);
				JSONArray jsonArray = processResult.getJSONArray("jsondata");
				// classData is replaced in full from this reply, on this background thread.
				classData.clear();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					ClassData dto = new ClassData();
					dto.setClassId(jsonObject.getString("groupId"));
					dto.setClassName(jsonObject.getString("groupName"));
					classData.add(dto);
				}
				// A current group is chosen only while classId is empty: the user's attention
				// group if set, otherwise the first group returned. If the attention group is not
				// in the list, classId keeps it but defaultClassName stays unchanged. With no
				// groups and no attention group, get(0) throws, the catch returns null, and no
				// rows appear.
				if (CommonTools.isEmpty(classId)) {
					String attentionGroup = loginUser.getAttentionGroup();
					classIdOld = attentionGroup;
					classIdNew = classIdOld;
					if (CommonTools.isEmpty(attentionGroup)) {
						classId = classData.get(0).getClassId();
						defaultClassName = classData.get(0).getClassName();
					} else {
						classId = attentionGroup;
						for (int i = 0; i < classData.size(); i++) {
							if (classData.get(i).getClassId()
									.equals(attentionGroup)) {
								defaultClassName = classData.get(i)
										.getClassName();
							}
						}
					}
				}
				// Second request: page 1 of the current group with size 7, parsed the same way as
				// in the other tasks.
				Map<String, String> repParams = new HashMap<String, String>();
				repParams.put("groupId", classId);
				repParams.put("pageNo", "1");
				repParams.put("pageSize", "7");
				String responseStr = RemoteServerTools.remoteServerVisited(
						context,
						context.getResources().getString(R.string.remoteAddress)
								+ context.getResources().getString(
										R.string.getUserGroupShow), repParams);
				if (CommonTools.isNotEmpty(responseStr)) {
					Map<String, Object> map = new HashMap<String, Object>();
					ArrayList<MessageInfoDto> result = new ArrayList<MessageInfoDto>();
					JSONObject processResult1 = new JSONObject(responseStr);
					JSONArray jsonArray2 = processResult1
							.getJSONArray("jsondata");
					map.put("pageNo",
							(((JSONObject) jsonArray2.get(0)).getInt("pageNo")) + "");
					map.put("totalPage",
							(((JSONObject) jsonArray2.get(0)).getInt("totalPage"))
									+ "");
					map.put("pageSize",
							(((JSONObject) jsonArray2.get(0)).getInt("pageSize"))
									+ "");
					JSONArray jsonArray1 = ((JSONObject) jsonArray2.get(0))
							.getJSONArray("datas");
					for (int i = 0; i < jsonArray1.length(); i++) {
						MessageInfoDto dto = new MessageInfoDto();
						JSONObject jsonObject = jsonArray1.getJSONObject(i);
						dto.setClassName(jsonObject.getString("groupShowId"));
						dto.setMessageContent(jsonObject
								.getString("showContent"));
						dto.setMessageTitle(jsonObject.getString("showTitle"));
						dto.setSender(jsonObject.getString("sender"));
						dto.setSendTime(jsonObject.getString("sendTime"));
						dto.setHeadphotoPath(jsonObject
								.getString("headphotoPath"));
						dto.setSenderName(jsonObject.getString("senderName"));
						result.add(dto);
					}
					map.put("dataRecords", result);
					return map;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity here, and the key is still passed on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
