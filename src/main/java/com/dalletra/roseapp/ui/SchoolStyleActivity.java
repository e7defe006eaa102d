/*
 * Shows a paged list of school notices of one show type, fetched from the remote server into a
 * pull-to-refresh list, and opens a detail screen when an entry is tapped. onCreate and
 * onActivityResult clear the shared static list and start SchoolStyleNoticeInfoTask for page 1.
 * Pulling down runs AddData, which replaces the rows with page 1, and reaching the last item runs
 * SchoolStyleNoticeInfoScrollQueryTask for the next page. All three tasks post to the same server
 * action and parse the same JSON shape off the main thread. On the main thread they then copy the
 * server's pageNo, totalPage and pageSize into the activity and push rows keyed noticeTime,
 * noticeTitle, allTime, publishMan and allContent into the static list and adapter. initComponent
 * must have created the views and adapter before any task finishes.
 */
package com.dalletra.roseapp.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.R;
import com.dalletra.roseapp.adapter.SchoolStyleBaseAdapter;
import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.dto.MessageInfoDto;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.CustomProgressDialog;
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
import org.json.JSONObject;

/**
 * @ClassName: SchoolStyleActivity
 * @Description: 校园概况页面
 */
public class SchoolStyleActivity extends AbstractCommonActivity {

	private LinearLayout schoolNoticeLayout;
	private PullToRefreshListView schoolNoticeDataList;
	private Display display;

	public List<Map<String, String>> classList = new ArrayList<Map<String, String>>();

	private Button schoolNoticeReturn;

	/**
	 * Static, so the tasks' onPostExecute can reach it directly; each initComponent call replaces
	 * it, so it always refers to the adapter of the most recently created instance.
	 */
	private static SchoolStyleBaseAdapter schoolStyleBaseAdapter = null;

	private static DateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.CHINESE);

	/**
	 * Rows shown by the list. Being static, it is shared by all instances and outlives any one of
	 * them, which is why each page-1 load clears it first.
	 */
	public static List<Map<String, String>> list = new ArrayList<Map<String, String>>();

	private static String buttonName = "";

	private static String msgKindId = "";

	/**
	 * Server showType filter, taken from the launching intent and sent with every request.
	 */
	private static String msgType = "";
	/**
	 * Shown in the title bar and passed on to the detail screen.
	 */
	private static String msgTitleName = "";
	private TextView titleName = null;

	/**
	 * Last page number the server reported, or the page being requested while a scroll load runs;
	 * onLastItemVisible compares it with totalPage.
	 */
	public int pageNo = 1;

	/**
	 * Rows per page for scroll loads, overwritten by each server reply; the page-1 requests send a
	 * literal 7 instead.
	 */
	public int pageSize =7;

	/**
	 * Starts at 1, so no scroll load can start until a reply reports more than one page.
	 */
	public int totalPage = 1;

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

	/**
	 * While true, onLastItemVisible starts no load; every task that finishes with parsed rows sets
	 * it back to false.
	 */
	public boolean IS_DATALOAD_FINISH = false;

	private int lastItem = 0;

	public void setIS_DATALOAD_FINISH(boolean iS_DATALOAD_FINISH) {
		IS_DATALOAD_FINISH = iS_DATALOAD_FINISH;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// initActivity must already have filled the view fields, because titleName is used a few
		// lines below.
		initActivity(savedInstanceState, R.layout.school_style_data);
		LoginUserToken loginUser = LoginUserToken.getInstance();
		// The launching intent must carry extras with msgType and titleName; without extras
		// meacsBundle is null.
		Bundle meacsBundle = this.getIntent().getExtras();
		msgType = meacsBundle.getString("msgType");
		msgTitleName = meacsBundle.getString("titleName");
		titleName.setText(msgTitleName);
		if ("5".equals(loginUser.getUserType())
				|| "6".equals(loginUser.getUserType())) {
		} else if ("7".equals(loginUser.getUserType())) {
		}
		// Drops rows left in the static list by an earlier instance before the task appends page
		// 1.
		list.clear();
		Map<String, String> params = new HashMap<String, String>();
		params.put("schoolId", LoginUserToken.getInstance().getSchoolCode());
		params.put("showType", msgType);
		params.put("pageNo", "1");
		params.put("pageSize", "7");
		new SchoolStyleNoticeInfoTask(this).execute(params);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 is handled, and a reload happens only when the returned intent has
		// listFlag set to true.
		switch (requestCode) {
		case 1:
			if (data != null
					&& data.getBooleanExtra("listFlag", false)) {
				LoginUserToken loginUser = LoginUserToken.getInstance();
				Button noticeReturn = (Button) this
						.findViewById(R.id.schoolNoticeReturn);
				// kindName, msgKindId and msgType are read from this activity's own launching
				// intent, not from the returned data.
				Bundle meacsBundle = this.getIntent().getExtras();
				noticeReturn.setText(meacsBundle.getString("kindName"));
				buttonName = meacsBundle.getString("kindName");
				msgKindId = meacsBundle.getString("msgKindId");
				msgType = meacsBundle.getString("msgType");
				if ("5".equals(loginUser.getUserType())
						|| "6".equals(loginUser.getUserType())) {

				} else if ("7".equals(loginUser.getUserType())) {

				}
				// Reloads page 1 the same way onCreate does, using the possibly updated msgType.
				list.clear();
				Map<String, String> params = new HashMap<String, String>();
				params.put("schoolId", LoginUserToken.getInstance()
						.getSchoolCode());
				params.put("showType", msgType);
				params.put("pageNo", "1");
				params.put("pageSize", "7");
				new SchoolStyleNoticeInfoTask(this).execute(params);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Wires up the back button, the pull-down refresh and the load-more trigger; each request
	 * reads msgType at the moment its event fires.
	 */
	@Override
	public void bindingOperation() {

		// 点击返回事件
		schoolNoticeReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SchoolStyleActivity.this.finish();
			}
		});

		// 刷新
		schoolNoticeDataList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// A refresh always asks for page 1 and goes through AddData, which
						// replaces the rows instead of appending to them.
						Map<String, String> requestParams = new HashMap<String, String>();
						requestParams.put("schoolId", LoginUserToken
								.getInstance().getSchoolCode());
						requestParams.put("showType", msgType);
						requestParams.put("pageNo", "1");
						requestParams.put("pageSize", "7");
						new AddData(SchoolStyleActivity.this,
								schoolNoticeDataList)
								.execute(requestParams);
					}
				});

		// 增加数据
		schoolNoticeDataList
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						// Example: after page 1 with totalPage 3, the first trigger asks for page
						// 2. Once its reply sets pageNo to 2, the next trigger asks for page 3,
						// and at 3 the check fails, so loading stops.
						if (pageNo < totalPage && !IS_DATALOAD_FINISH) {
							// pageNo is raised before the request is sent, so a second trigger
							// while that request is still running asks for the following page; a
							// failed request lowers it again.
							pageNo++;
							Map<String, String> requestParams = new HashMap<String, String>();
							requestParams.put("schoolId", LoginUserToken
									.getInstance().getSchoolCode());
							requestParams.put("showType", msgType);
							requestParams.put("pageNo", pageNo + "");
							requestParams.put("pageSize", pageSize + "");
							new SchoolStyleNoticeInfoScrollQueryTask(
									SchoolStyleActivity.this)
									.execute(requestParams);
						}
					}
				});
	}

	/**
	 * Refresh task. It fetches page 1 again, swaps in the whole row list and then ends the pull
	 * gesture on the list view it was given.
	 */
	public class AddData
			extends
			WeakAsyncTask<Map<String, String>, Integer, Map<String, Object>, SchoolStyleActivity> {

		private CustomProgressDialog progressTipsDialog = null;
		private PullToRefreshListView schoolNoticeDataList;

		public AddData(SchoolStyleActivity target,
				PullToRefreshListView schoolNoticeDataList) {
			super(target);
			this.schoolNoticeDataList = schoolNoticeDataList;
		}

		@Override
		protected void onPreExecute(final SchoolStyleActivity activity) {
			progressTipsDialog = CustomProgressDialog.createDialog(activity)
					.setMessage(activity.getResources().getString(
							R.string.loginProgressMsg));
			progressTipsDialog.show();
		}

		@Override
		protected Map<String, Object> doInBackground(
				SchoolStyleActivity activity, Map<String, String>... params) {
			// Posts the params to remoteAddress plus the notice action. An empty reply, or the
			// literal error_timeOut, becomes the timeout marker instead of being parsed.
			String responseStr = RemoteServerTools.remoteServerVisited(
					activity,
					activity.getResources()
							.getString(R.string.remoteAddress)
							+ activity.getResources().getString(
									R.string.getDisplayNoticeInfoAction),
					params[0]);
			Map<String, Object> map;
			if (!CommonTools.isNotEmpty(responseStr)
					|| responseStr.equals("error_timeOut")) {
				map = new HashMap<String, Object>();
				map.put("dataRecords", "error_timeOut");
			} else {
				map = new HashMap<String, Object>();
				ArrayList<MessageInfoDto> result = new ArrayList<MessageInfoDto>();
				try {
					// Expects a jsondata array whose first object holds pageNo, totalPage,
					// pageSize and a datas array. A missing key or malformed JSON throws, and the
					// whole result becomes null.
					JSONArray jsonArray1 = (new JSONObject(responseStr))
							.getJSONArray("jsondata");
					// Page values are stored as strings here and parsed back to int in
					// onPostExecute.
					map.put("pageNo",
							jsonArray1.getJSONObject(0).getInt("pageNo") + "");
					map.put("totalPage", jsonArray1.getJSONObject(0).getInt(
							"totalPage")
							+ "");
					map.put("pageSize", jsonArray1.getJSONObject(0).getInt(
							"pageSize")
							+ "");
					JSONArray jsonArray = jsonArray1.getJSONObject(0)
							.getJSONArray("datas");
					for (int i = 0; i < jsonArray.length(); i++) {
						MessageInfoDto dto = new MessageInfoDto();
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						dto.setMessageContent(jsonObject
								.getString("showContent"));
						dto.setMessageTitle(jsonObject.getString("showTitle"));
						dto.setSendTime(jsonObject.getString("sendTime"));
						dto.setHeadphotoPath(jsonObject
								.getString("headPhotoPath"));
						dto.setSenderName(jsonObject.getString("senderName"));
						result.add(dto);
					}
					map.put("dataRecords", result);
				} catch (Exception ex) {
					map = null;
					ex.printStackTrace();
				}
			}
			return map;
		}

		@Override
		protected void onPostExecute(final SchoolStyleActivity activity,
				final Map<String, Object> result) {
			// A null result from a parse failure skips both the update and the toast. Otherwise
			// dataRecords is either the timeout marker string or the parsed DTO list.
			if (result != null && !result.isEmpty()) {
				if (!result.get("dataRecords").equals("error_timeOut")) {
					activity.setPageNo(Integer.parseInt((String) result
							.get("pageNo")));
					activity.setTotalPage(Integer.parseInt((String) result
							.get("totalPage")));
					activity.setPageSize(Integer.parseInt((String) result
							.get("pageSize")));
					Calendar calendar = Calendar.getInstance();
					@SuppressWarnings("unchecked")
					ArrayList<MessageInfoDto> messageInfoList = (ArrayList<MessageInfoDto>) result
							.get("dataRecords");
					List<Map<String, String>> data = new ArrayList<Map<String, String>>();
					Map<String, String> map = null;
					String dateStr = "";
					try {
						for (MessageInfoDto dto : messageInfoList) {
							map = new HashMap<String, String>();
							dateStr = dto.getSendTime();
							// sendTime must match yyyy-MM-dd HH:mm:ss. If parsing fails, the loop
							// is abandoned before list is cleared, so the previous rows stay on
							// screen.
							calendar.setTime(dateFormat.parse(dateStr));
							// Example: a sendTime with month 3, day 5 and time 09:07 gives "3-5
							// 9:7". Calendar months are 0-based, hence the +1, and no field is
							// zero-padded.
							map.put("noticeTime",
									(calendar.get(Calendar.MONTH) + 1) + "-"
											+ calendar.get(Calendar.DATE)
											+ "  "
											+ calendar.get(Calendar.HOUR_OF_DAY)
											+ ":"
											+ calendar.get(Calendar.MINUTE));
							map.put("noticeTitle", dto.getMessageTitle());
							// allTime keeps the full server string for the detail screen.
							map.put("allTime", dateStr);
							map.put("publishMan", dto.getSenderName());
							map.put("allContent", dto.getMessageContent());
							data.add(map);
						}
						// keep the shared list in step with what the adapter shows
						list.clear();
						list.addAll(data);
						schoolStyleBaseAdapter.setData(list);
						schoolStyleBaseAdapter.notifyDataSetChanged();
						activity.setIS_DATALOAD_FINISH(false);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					Toast.makeText(
							activity,
							SchoolStyleActivity.this.getResources().getString(
									R.string.requestTimeOut),
							Toast.LENGTH_SHORT).show();
				}
			}
			// Reached on every outcome, including a null result and the timeout branch, so the
			// dialog is closed each time.
			progressTipsDialog.dismiss();
			progressTipsDialog = null;
			// onRefreshComplete hides the pull-to-refresh header, whatever the result.
			schoolNoticeDataList.onRefreshComplete();
		}
	}

	/**
	 * Looks up the views, sets the pull-down labels and text size, binds the adapter to the static
	 * list and sets up item clicks that open the detail screen.
	 */
	@Override
	public void initComponent() {
		display = this.getWindowManager().getDefaultDisplay();
		schoolNoticeReturn = (Button) this
				.findViewById(R.id.schoolNoticeReturn);
		schoolNoticeLayout = (LinearLayout) this
				.findViewById(R.id.schoolNoticeLayout);
		schoolNoticeDataList = (PullToRefreshListView) this
				.findViewById(R.id.schoolNoticeDataList);
		// Only the top, pull-down loading layout gets these labels; the bottom one is left as the
		// library sets it.
		ILoadingLayout startLables = schoolNoticeDataList
				.getLoadingLayoutProxy(true, false);
		startLables.setPullLabel("下拉可以刷新");
		startLables.setRefreshingLabel("载入中...");
		startLables.setReleaseLabel("松开获取更多");
		titleName = (TextView) this.findViewById(R.id.titleName);
		titleName.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 6);
		// The adapter is bound to the static list, so the tasks update the screen by changing list
		// and then notifying the adapter.
		schoolStyleBaseAdapter = new SchoolStyleBaseAdapter(this, display);
		schoolStyleBaseAdapter.setData(list);
		schoolNoticeDataList.setAdapter(schoolStyleBaseAdapter);
		// 根据id，即在list中的索引位置，判断单击的是哪个item。
		schoolNoticeDataList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The list positions are shifted by one against list, so tapping position
						// 1 opens list.get(0).
						Map<String, String> medMap = list.get(position - 1);
						Intent intent = new Intent(SchoolStyleActivity.this,
								TeacherSchoolNoticeDetialActivity.class);
						Bundle bundle = new Bundle();
						// Concatenating with "" turns a missing map value into the text "null"
						// rather than a null extra.
						bundle.putString("noticeTitle", new StringBuilder(
								medMap.get("noticeTitle") + "").toString());
						bundle.putString("allTime", new StringBuilder(
								medMap.get("allTime") + "").toString());
						bundle.putString("publishMan", new StringBuilder(
								medMap.get("publishMan") + "").toString());
						bundle.putString("allContent", new StringBuilder(
								medMap.get("allContent") + "").toString());
						bundle.putString("msgTitleName", msgTitleName);
						bundle.putString("bol", new StringBuilder("true")
								.toString());
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
	}

	/**
	 * First-page loader used by onCreate and onActivityResult. It appends the parsed rows to list,
	 * which the caller has already cleared.
	 */
	private class SchoolStyleNoticeInfoTask
			extends
			WeakAsyncTask<Map<String, String>, Integer, Map<String, Object>, SchoolStyleActivity> {
		private CustomProgressDialog progressTipsDialog = null;

		public SchoolStyleNoticeInfoTask(SchoolStyleActivity target) {
			super(target);
		}

		@Override
		protected void onPreExecute(final SchoolStyleActivity activity) {
			progressTipsDialog = CustomProgressDialog.createDialog(activity)
					.setMessage(activity.getResources().getString(
							R.string.loginProgressMsg));
			progressTipsDialog.show();
		}

		@Override
		protected Map<String, Object> doInBackground(
				SchoolStyleActivity activity, Map<String, String>... params) {
			String responseStr = RemoteServerTools.remoteServerVisited(
					activity,
					activity.getResources()
							.getString(R.string.remoteAddress)
							+ activity.getResources().getString(
									R.string.getDisplayNoticeInfoAction),
					params[0]);
			Map<String, Object> map;
			if (!CommonTools.isNotEmpty(responseStr)
					|| responseStr.equals("error_timeOut")) {
				map = new HashMap<String, Object>();
				map.put("dataRecords", "error_timeOut");
			} else {
				map = new HashMap<String, Object>();
				ArrayList<MessageInfoDto> result = new ArrayList<MessageInfoDto>();
				try {
					JSONArray jsonArray1 = (new JSONObject(responseStr))
							.getJSONArray("jsondata");
					map.put("pageNo",
							jsonArray1.getJSONObject(0).getInt("pageNo") + "");
					map.put("totalPage", jsonArray1.getJSONObject(0).getInt(
							"totalPage")
							+ "");
					map.put("pageSize", jsonArray1.getJSONObject(0).getInt(
							"pageSize")
							+ "");
					JSONArray jsonArray = jsonArray1.getJSONObject(0)
							.getJSONArray("datas");
					for (int i = 0; i < jsonArray.length(); i++) {
						MessageInfoDto dto = new MessageInfoDto();
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						dto.setMessageContent(jsonObject
								.getString("showContent"));
						dto.setMessageTitle(jsonObject.getString("showTitle"));
						dto.setSendTime(jsonObject.getString("sendTime"));
						dto.setHeadphotoPath(jsonObject
								.getString("headPhotoPath"));
						dto.setSenderName(jsonObject.getString("senderName"));
						result.add(dto);
					}
					map.put("dataRecords", result);
				} catch (Exception ex) {
					map = null;
					ex.printStackTrace();
				}
			}
			return map;
		}

		@SuppressWarnings("unchecked")
		@Override
		@SuppressLint("SimpleDateFormat")
		protected void onPostExecute(final SchoolStyleActivity activity,
				final Map<String, Object> result) {
			if (result != null && !result.isEmpty()) {
				if (!result.get("dataRecords").equals("error_timeOut")) {
					activity.setPageNo(Integer.parseInt((String) result
							.get("pageNo")));
					activity.setTotalPage(Integer.parseInt((String) result
							.get("totalPage")));
					activity.setPageSize(Integer.parseInt((String) result
							.get("pageSize")));
					Calendar calendar = Calendar.getInstance();
					ArrayList<MessageInfoDto> messageInfoList = (ArrayList<MessageInfoDto>) result
							.get("dataRecords");
					Map<String, String> map = null;
					try {
						for (MessageInfoDto dto : messageInfoList) {
							map = new HashMap<String, String>();
							String dateStr = dto.getSendTime();
							Date date = dateFormat.parse(dateStr);
							// The shared static dateFormat is used only on the main thread, inside
							// the tasks' onPostExecute.
							calendar.setTime(date);
							// Here both noticeTime and allTime get the minute-precision yyyy-MM-dd
							// HH:mm form. The other two tasks instead show month-day and time, and
							// keep the full sendTime as allTime.
							String noticeTime = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm").format(calendar
									.getTime());
							map.put("noticeTime", noticeTime);
							map.put("noticeTitle", dto.getMessageTitle());
							map.put("allTime", noticeTime);
							map.put("publishMan", dto.getSenderName());
							map.put("allContent", dto.getMessageContent());
							// Rows are appended one by one, so a bad sendTime part way through
							// leaves the earlier rows in list without notifying the adapter.
							list.add(map);
						}
						schoolStyleBaseAdapter.setData(list);
						schoolStyleBaseAdapter.notifyDataSetChanged();
						activity.setIS_DATALOAD_FINISH(false);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					Toast.makeText(
							activity,
							SchoolStyleActivity.this.getResources().getString(
									R.string.requestTimeOut),
							Toast.LENGTH_SHORT).show();
				}
			}
			// Closes the dialog on success, on timeout and on a null result alike.
			progressTipsDialog.dismiss();
			progressTipsDialog = null;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Back finishes the activity and still passes the key on to the superclass.
	 */
	@Override
	public boolean onKeyDown(int KeyCode, KeyEvent event) {
		if (KeyCode == android.view.KeyEvent.KEYCODE_BACK) {
			SchoolStyleActivity.this.finish();
		}
		return super.onKeyDown(KeyCode, event);
	}

	/**
	 * Load-more task. It appends the next page to list and, on failure, undoes the pageNo
	 * increment made in onLastItemVisible.
	 */
	public class SchoolStyleNoticeInfoScrollQueryTask
			extends
			WeakAsyncTask<Map<String, String>, Integer, Map<String, Object>, SchoolStyleActivity> {

		private CustomProgressDialog progressTipsDialog = null;

		public SchoolStyleNoticeInfoScrollQueryTask(SchoolStyleActivity target) {
			super(target);
		}

		@Override
		protected void onPreExecute(final SchoolStyleActivity activity) {
			progressTipsDialog = CustomProgressDialog.createDialog(activity)
					.setMessage(activity.getResources().getString(
							R.string.loginProgressMsg));
			progressTipsDialog.show();
		}

		@Override
		protected Map<String, Object> doInBackground(
				SchoolStyleActivity activity, Map<String, String>... params) {
			String responseStr = RemoteServerTools.remoteServerVisited(
					activity,
					activity.getResources()
							.getString(R.string.remoteAddress)
							+ activity.getResources().getString(
									R.string.getDisplayNoticeInfoAction),
					params[0]);
			Map<String, Object> map;
			if (!CommonTools.isNotEmpty(responseStr)
					|| responseStr.equals("error_timeOut")) {
				map = new HashMap<String, Object>();
				map.put("dataRecords", "error_timeOut");
			} else {
				map = new HashMap<String, Object>();
				ArrayList<MessageInfoDto> result = new ArrayList<MessageInfoDto>();
				try {
					JSONArray jsonArray1 = (new JSONObject(responseStr))
							.getJSONArray("jsondata");
					map.put("pageNo",
							jsonArray1.getJSONObject(0).getInt("pageNo") + "");
					map.put("totalPage", jsonArray1.getJSONObject(0).getInt(
							"totalPage")
							+ "");
					map.put("pageSize", jsonArray1.getJSONObject(0).getInt(
							"pageSize")
							+ "");
					JSONArray jsonArray = jsonArray1.getJSONObject(0)
							.getJSONArray("datas");
					for (int i = 0; i < jsonArray.length(); i++) {
						MessageInfoDto dto = new MessageInfoDto();
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						dto.setMessageContent(jsonObject
								.getString("showContent"));
						dto.setMessageTitle(jsonObject.getString("showTitle"));
						dto.setSendTime(jsonObject.getString("sendTime"));
						dto.setHeadphotoPath(jsonObject
								.getString("headPhotoPath"));
						dto.setSenderName(jsonObject.getString("senderName"));
						result.add(dto);
					}
					map.put("dataRecords", result);
				} catch (Exception ex) {
					map = null;
					ex.printStackTrace();
				}
			}
			return map;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void onPostExecute(final SchoolStyleActivity activity,
				final Map<String, Object> result) {
			if (result != null && !result.isEmpty()) {
				// On success, pageNo is taken from the server's reply rather than kept from the
				// increment.
				if (!result.get("dataRecords").equals("error_timeOut")) {
					activity.setPageNo(Integer.parseInt((String) result
							.get("pageNo")));
					activity.setTotalPage(Integer.parseInt((String) result
							.get("totalPage")));
					activity.setPageSize(Integer.parseInt((String) result
							.get("pageSize")));
					Calendar calendar = Calendar.getInstance();
					ArrayList<MessageInfoDto> messageInfoList = (ArrayList<MessageInfoDto>) result
							.get("dataRecords");
					Map<String, String> map = null;
					String dateStr = "";
					try {
						for (MessageInfoDto dto : messageInfoList) {
							map = new HashMap<String, String>();
							dateStr = dto.getSendTime();
							// As in AddData, sendTime must match yyyy-MM-dd HH:mm:ss. Here,
							// though, rows are appended as they are parsed, so a failure part way
							// through keeps the earlier rows in list and leaves the new pageNo in
							// place.
							calendar.setTime(dateFormat.parse(dateStr));
							map.put("noticeTime",
									(calendar.get(Calendar.MONTH) + 1) + "-"
											+ calendar.get(Calendar.DATE)
											+ "  "
											+ calendar.get(Calendar.HOUR_OF_DAY)
											+ ":"
											+ calendar.get(Calendar.MINUTE));
							map.put("noticeTitle", dto.getMessageTitle());
							map.put("allTime", dateStr);
							map.put("publishMan", dto.getSenderName());
							map.put("allContent", dto.getMessageContent());
							list.add(map);
						}
						schoolStyleBaseAdapter.setData(list);
						schoolStyleBaseAdapter.notifyDataSetChanged();
						activity.setIS_DATALOAD_FINISH(false);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					// A page that failed to load is asked for again at the next scroll.
					activity.pageNo--;
					Toast.makeText(
							activity,
							SchoolStyleActivity.this.getResources().getString(
									R.string.requestTimeOut),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// An unparsable reply, which gives a null result, also rolls pageNo back, so the
				// same page is requested at the next scroll.
				activity.pageNo--;
			}
			// The dialog is closed after every outcome, including both rollback paths.
			progressTipsDialog.dismiss();
			progressTipsDialog = null;
		}
	}

}
