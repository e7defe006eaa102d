/*
 * Shows a paged list of notices of one message kind, read from the local message database, and
 * adds newly received ones at the top. onCreate copies the kind name, kind id and type from the
 * Intent extras into static fields, clears the shared static list and starts ClassNoticeTask,
 * whose onPostExecute counts the rows, sets the paging fields and loads the first page of 7. Later
 * pages come through getClassNoticeScrollQueryInfoTask, which appends to the same list. Each row
 * is a string map of display fields, and the adapter's buttonStatus and currentReadStatus lists
 * get one entry per row so they stay index-aligned with list; the static nested tasks reach all of
 * this through static members.
 */
package com.dalletra.roseapp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dalletra.roseapp.R;
import com.dalletra.roseapp.adapter.ClassNoticeBaseAdapter;
import com.dalletra.roseapp.db.IDbOperateManager;
import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.MessageDataManager;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.dto.MessageDto;
import com.dalletra.roseapp.dto.MessageNoticeDto;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.CustomProgressDialog;
import com.dalletra.roseapp.util.WeakAsyncTask;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The public paging fields pageNo, pageSize, totalPage and IS_DATALOAD_FINISH are written by the
 * nested tasks through the setters below.
 */
public class ClassNoticeActivity extends AbstractCommonActivity {
	private static SimpleAdapter simpleAdapter = null;
	/**
	 * Public and static so the static nested tasks and the receiver can reach it; built in
	 * initComponent over list, and its buttonStatus and currentReadStatus lists must grow in step
	 * with list.
	 */
	public static ClassNoticeBaseAdapter classNoticeBaseAdapter = null;
	/**
	 * Parses each message's sort time; a value not in this exact pattern throws ParseException,
	 * which every loader catches.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	/**
	 * Backing data of the adapter, one map per notice row; static, so it outlives the activity
	 * instance, and onCreate clears it before each first load.
	 */
	public static List<Map<String, String>> list = new ArrayList<Map<String, String>>();

	private Button schoolNoticeReturn, addSchoolNotice;
	// 聊天以及通知
	private ListView schoolNoticeDataList = null;

	// 页码
	public int pageNo = 1;
	// 页面尺寸
	public int pageSize = 7;
	// 总的页数
	public int totalPage = 1;
	// 滚动到底部数据加载完成
	public boolean IS_DATALOAD_FINISH = false;

	/**
	 * Kind name, kind id and type from the launching Intent; static so the static nested tasks can
	 * build their queries from them, and forwarded to the edit and detail screens.
	 */
	private static String buttonName = "";
	private static String msgKindId = "";  //学校消息Id
	private static String msgType = "";
	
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
	 * Both loaders set this back to false after appending rows; a load that returns no rows leaves
	 * it unchanged.
	 */
	public void setIS_DATALOAD_FINISH(boolean is_DATALOAD_FINISH) {
		IS_DATALOAD_FINISH = is_DATALOAD_FINISH;
	}

	public int getPageNo() {
		return pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getTotalPage() {
		return totalPage;
	}
	
	/**
	 * Counts notices added while this screen is open: one per matching new-message broadcast and
	 * one per successful add reported to onActivityResult. Both loaders pass it as the third
	 * argument of findAllInfo.
	 */
	private int newCount = 0;
	
	public int getNewCount() {
		return newCount;
	}

	public void setNewCount(int newCount) {
		this.newCount = newCount;
	}

	private int lastItem = 0;
	
	public int getLastItem() {
		return lastItem;
	}

	public void setLastItem(int lastItem) {
		this.lastItem = lastItem;
	}

	/**
	 * 获取school_notice_dataItem信息
	 * 
	 * @param params
	 */
	public void getClassNoticeScrollQueryInfoTask(
			Map<String, String> params, ClassNoticeActivity context) {
		// params must hold pageNo and pageSize as decimal strings; doInBackground passes them to
		// Integer.valueOf, so a missing or non-numeric value throws NumberFormatException.
		new ClassNoticeScrollQueryInfoTask(context).execute(params);
	}

	public boolean isIS_DATALOAD_FINISH() {
		return IS_DATALOAD_FINISH;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// schoolNoticeDataList is assigned only in initComponent and is dereferenced below, so
		// initComponent must have run before that point.
		super.initActivity(savedInstanceState, R.layout.class_notice_data);
		LoginUserToken loginUserToken = LoginUserToken.getInstance();
		Button schoolNoticeReturn = (Button) findViewById(R.id.schoolNoticeReturn);
		Button addSchoolNotice = (Button) findViewById(R.id.addSchoolNotice);
		// 根据Intent得到父Activity传进去的Bundle
		Bundle meacsBundle = this.getIntent().getExtras();
		// getExtras is used without a null check, so the launching Intent must carry extras; a
		// missing key only yields a null string.
		schoolNoticeReturn.setText(meacsBundle.getString("kindName"));
		buttonName = meacsBundle.getString("kindName");
		msgKindId = meacsBundle.getString("msgKindId");
		msgType = meacsBundle.getString("msgType");
		
		// User type 5 keeps the add button, types 6 and 7 hide it, and any other type also keeps
		// it visible.
		if("5".equals(loginUserToken.getUserType())){
		}else if("6".equals(loginUserToken.getUserType())){
			addSchoolNotice.setVisibility(View.GONE);
		}else if("7".equals(loginUserToken.getUserType())){
			addSchoolNotice.setVisibility(View.GONE);
		}
		
		// 每次需重新加载清空
		list.clear();
		// 设置第一行头部
		schoolNoticeDataList.setSelection(0);
		// Left empty because ClassNoticeTask ignores its parameters and fixes page 1 of size 7
		// itself.
		Map<String, String> params = new HashMap<String, String>();
		new ClassNoticeTask(this).execute(params);
		// 注册广播接收者
		IntentFilter filter = new IntentFilter();
		// Both actions are handled in receiver; onDestroy undoes this registration.
		filter.addAction("com.gardera.android.broadcast.newmessage");
		filter.addAction("com.gardera.android.broadcast.reconnect");
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the one the add button uses when it starts the edit screen.
		switch (requestCode) {
		case 1:
			if(data != null){
				boolean flag = data.getBooleanExtra("listFlag", false);
				// Restores the button text, kind fields and add-button visibility the same way
				// onCreate does; list is not touched here, only newCount grows by one.
				if(flag){   // 标识新增成功
					LoginUserToken loginUserToken = LoginUserToken.getInstance();
					Button schoolNoticeReturn = (Button) findViewById(R.id.schoolNoticeReturn);
					Button addSchoolNotice = (Button) findViewById(R.id.addSchoolNotice);
					// 根据Intent得到父Activity传进去的Bundle
					Bundle meacsBundle  = this.getIntent().getExtras();
					schoolNoticeReturn.setText(meacsBundle.getString("kindName"));
					buttonName  = meacsBundle.getString("kindName");
					msgKindId = meacsBundle.getString("msgKindId");
					msgType = meacsBundle.getString("msgType");
					if("5".equals(loginUserToken.getUserType())){
					}else if("6".equals(loginUserToken.getUserType())){
						addSchoolNotice.setVisibility(View.GONE);
					}else if("7".equals(loginUserToken.getUserType())){
						addSchoolNotice.setVisibility(View.GONE);
					}
					newCount += 1;
				}
			}
			break;
		}
	}

	@Override
	public void bindingOperation() {
		schoolNoticeReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				classNoticeBaseAdapter.stopTask();
				finish();
			}
		});

		addSchoolNotice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				classNoticeBaseAdapter.stopTask();
				Intent intent = new Intent(ClassNoticeActivity.this,
						EditClasslNoticeCameraActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("kindName", buttonName);
				bundle.putString("msgKindId", msgKindId);
				bundle.putString("msgType", msgType);
				intent.putExtras(bundle);
				// The result returns to onActivityResult under request code 1, where a true
				// listFlag raises newCount.
				startActivityForResult(intent, 1);
			}
		});
	}

	@Override
	public void initComponent() {
		schoolNoticeReturn = (Button) findViewById(R.id.schoolNoticeReturn);
		addSchoolNotice = (Button) findViewById(R.id.addSchoolNotice);
		schoolNoticeDataList = (ListView) findViewById(R.id.schoolNoticeDataList);

		// The adapter shares the static list, so later changes to list show once
		// notifyDataSetChanged is called.
		classNoticeBaseAdapter = new ClassNoticeBaseAdapter(list,
				ClassNoticeActivity.this, schoolNoticeDataList);
		schoolNoticeDataList.setAdapter(classNoticeBaseAdapter);

		schoolNoticeDataList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the clicked position and is used directly as an index into list.
				Map<String, String> medMap = list.get(arg2);
				Intent intent = new Intent(ClassNoticeActivity.this,
						SchoolNoticeDetailActivity.class);
				Bundle bundle = new Bundle();
				// Appending an empty string turns a missing map value into the text null instead
				// of a null extra.
				bundle.putString("noticeTitle",
						medMap.get("noticeTitle") + "");
				bundle.putString("allTime", medMap.get("allTime") + "");
				bundle.putString("publishMan", medMap.get("publishMan") + "");
				bundle.putString("allContent", medMap.get("allContent") + "");
				bundle.putString("kindName", buttonName);
				bundle.putString("msgKindId", msgKindId);
				bundle.putString("messageId",
						medMap.get("messageId") + "");
				bundle.putString("msgType", msgType);
				bundle.putString("serverMessageId", medMap.get("serverMessageId") + "");
				bundle.putString("readStatus", medMap.get("readStatus") + "");
				bundle.putString("sendStatus", medMap.get("sendStatus") + "");
				intent.putExtras(bundle);
				ClassNoticeActivity.this.startActivity(intent);
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(receiver);
		classNoticeBaseAdapter.stopTask();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		// Taken once when the receiver is built; the reconnect branch reads the login name and
		// school code from it.
		LoginUserToken loginUser = LoginUserToken.getInstance();

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the two actions registered in onCreate reach here; any other action does
			// nothing.
			if (intent.getAction().equals(
					"com.gardera.android.broadcast.newmessage")) {
				MessageDto dto = (MessageDto) intent
						.getSerializableExtra("result");
				// Only messages of the kind shown on this screen are added; getMsgKind must not
				// return null.
				if (dto.getMsgKind().equals(msgKindId)) {
					Date photoTime = new Date();
					Calendar noticeCalendar = Calendar.getInstance();
					Calendar nowCalendar = Calendar.getInstance();
					Map<String, String> map = new HashMap<String, String>();
					String dateStr = dto.getSorTime();
					// If the sort time fails to parse, the message is dropped without notice and
					// newCount is not raised.
					try {
						Date date = dateFormat.parse(dateStr);
						noticeCalendar.setTime(date);
						// Only WEEK_OF_YEAR is compared, not the year, to choose between
						// weekday-and-time text and month-and-day text.
						int weekOfYear = noticeCalendar.get(Calendar.WEEK_OF_YEAR);
						nowCalendar.setTime(photoTime);
						int currentWeekOfYear = nowCalendar.get(Calendar.WEEK_OF_YEAR);
						if(weekOfYear == currentWeekOfYear){
							int dayOfWeek = noticeCalendar.get(Calendar.DAY_OF_WEEK);
							// Hours 12 and later get the afternoon label, earlier hours the
							// morning label; the hour stays on the 24-hour clock and minutes under
							// 10 get a leading zero, so a Tuesday notice at 14:05 shows 星期二
							// 下午14:05.
							if(date.getHours() >= 12){
								map.put("weekOrTimeText", dayNames[dayOfWeek - 1]
										+ " 下午" + noticeCalendar.get(Calendar.HOUR_OF_DAY) + ":"
										+ (noticeCalendar.get(Calendar.MINUTE) < 10 ? "0"
												+ noticeCalendar.get(Calendar.MINUTE) : noticeCalendar.get(Calendar.MINUTE)));
							}else{
								map.put("weekOrTimeText", dayNames[dayOfWeek - 1]
										+ " 上午" + noticeCalendar.get(Calendar.HOUR_OF_DAY) + ":"
										+ (noticeCalendar.get(Calendar.MINUTE) < 10 ? "0"
												+ noticeCalendar.get(Calendar.MINUTE) : noticeCalendar.get(Calendar.MINUTE)));
							}
						}else{
							// Calendar.MONTH counts from 0, hence the +1; a MONTH of 0 and DATE of
							// 5 gives 1月5日.
							map.put("weekOrTimeText", noticeCalendar.get(Calendar.MONTH) + 1
									+ "月" + noticeCalendar.get(Calendar.DATE) + "日");
						}
						map.put("noticeTime", noticeCalendar.get(Calendar.MONTH) + 1
								+ "月" + noticeCalendar.get(Calendar.DATE) + "日");
						map.put("noticeTitle", dto.getMsgTitle());
						String msgContent = dto.getMsgContent();
						if(CommonTools.isNotEmpty(msgContent)){
							// Keeps the text before the last $ as the preview, so abc$xyz gives
							// abc and $xyz gives an empty preview that falls back to the
							// placeholder; non-empty content must contain a $, since lastIndexOf
							// returns -1 otherwise and substring(0, -1) throws.
							msgContent = msgContent.substring(0, msgContent.lastIndexOf("$"));
							if(CommonTools.isNotEmpty(msgContent)){
								map.put("noticeContent", "通知预览：" + msgContent);
							}else{
								map.put("noticeContent", "点击查看详情...");
							}
						}else{
							map.put("noticeContent", "点击查看详情...");
						}
						map.put("allTime", dateStr);
						map.put("publishMan", dto.getMsgSenderRealname());
						// The full stored content, including the part after $, is kept for the
						// detail screen.
						map.put("allContent", dto.getMsgContent());
						// 消息的唯一ID
						map.put("messageId", dto.getMsgId());
						map.put("serverMessageId", dto.getMessageId());
						// 消息阅读状态
						map.put("readStatus",dto.getReadStatus());
						// 消息发送状态
						map.put("sendStatus",dto.getSendStatus());
						// New notices go to the top, and both per-row adapter lists get an entry
						// at index 0 too so their indexes stay aligned with list.
						list.add(0, map);
						classNoticeBaseAdapter.buttonStatus.add(0, false);
						classNoticeBaseAdapter.currentReadStatus.add(0, "0");
						classNoticeBaseAdapter.notifyDataSetChanged();
						schoolNoticeDataList.setSelection(0);
						
						// Raised so later loads pass the new total to findAllInfo.
						ClassNoticeActivity.this.newCount += 1;
					} catch (ParseException e) {
						
					}
				}
			} else if (intent.getAction().equals(
					"com.gardera.android.broadcast.reconnect")) {
				// On reconnect, asks for registration again by broadcasting the login name and
				// school code.
				Intent intent1 = new Intent(
						"com.gardera.android.broadcast.register");
				intent1.putExtra("userToken", loginUser.getLoginName());
				intent1.putExtra("schoolId", loginUser.getSchoolCode());
				sendBroadcast(intent1);
			}
		}
	};

	// 滚动刷新
	private static class ClassNoticeScrollQueryInfoTask
			extends
			WeakAsyncTask<Map<String, String>, Integer, Map<String, Object>, ClassNoticeActivity> {
		/**
		 * Created and shown in onPreExecute, then dismissed and cleared in onPostExecute whatever
		 * the result.
		 */
		private CustomProgressDialog progressTipsDialog = null;

		public ClassNoticeScrollQueryInfoTask(ClassNoticeActivity target) {
			super(target);
		}

		@Override
		protected void onPreExecute(ClassNoticeActivity context) {
			// 被调用在doInBackground(Object[])方法执行前的UI线程
			Resources res = context.getResources();
			progressTipsDialog = CustomProgressDialog
					.createDialog(context).setMessage(
							res.getString(R.string.loginProgressMsg));
			progressTipsDialog.show();
		}

		@Override
		protected void onPostExecute(ClassNoticeActivity context,
				Map<String, Object> results) {
			// doInBackground returns null when the page has no rows; that skips the update but
			// still dismisses the dialog.
			if (results != null && !results.isEmpty()) {
				// pageNo and pageSize come back as the request strings and totalPage as the
				// activity's current value, so this step stores them again rather than computing
				// new ones.
				context.setPageNo(Integer.parseInt(results.get("pageNo") + ""));
				context.setTotalPage(Integer.parseInt(results.get("totalPage")
						+ ""));
				context.setPageSize(Integer.parseInt(results.get("pageSize")
						+ ""));
				@SuppressWarnings("unchecked")
				ArrayList<MessageNoticeDto> dataRecords = (ArrayList<MessageNoticeDto>) results
						.get("dataRecords");
				Date photoTime = new Date();
				Calendar noticeCalendar = Calendar.getInstance();
				Calendar nowCalendar = Calendar.getInstance();
				try {
					// Rows before this index already have adapter entries, so only rows appended
					// by this page get new ones: with 7 rows shown and 7 loaded, indexes 7 to 13
					// get false and "0".
					int initialCount = list.size();
					for (int i = 0; i < dataRecords.size(); i++) {
						Map<String, String> map = new HashMap<String, String>();
						String dateStr = dataRecords.get(i).getSorTime();
						// A parse failure ends the loop; rows already appended stay in list but
						// get no adapter entries and no refresh.
						Date date = dateFormat.parse(dateStr);
						noticeCalendar.setTime(date);
						int weekOfYear = noticeCalendar.get(Calendar.WEEK_OF_YEAR);
						nowCalendar.setTime(photoTime);
						int currentWeekOfYear = nowCalendar.get(Calendar.WEEK_OF_YEAR);
						if(weekOfYear == currentWeekOfYear){
							int dayOfWeek = noticeCalendar.get(Calendar.DAY_OF_WEEK);
							if(date.getHours() >= 12){
								map.put("weekOrTimeText", dayNames[dayOfWeek - 1]
										+ " 下午" + noticeCalendar.get(Calendar.HOUR_OF_DAY) + ":"
										+ (noticeCalendar.get(Calendar.MINUTE) < 10 ? "0" + noticeCalendar.get(Calendar.MINUTE) : noticeCalendar.get(Calendar.MINUTE)));
							}else{
								map.put("weekOrTimeText", dayNames[dayOfWeek - 1]
										+ " 上午" + noticeCalendar.get(Calendar.HOUR_OF_DAY) + ":"
										+ (noticeCalendar.get(Calendar.MINUTE) < 10 ? "0" + noticeCalendar.get(Calendar.MINUTE) : noticeCalendar.get(Calendar.MINUTE)));
							}
						}else{
							map.put("weekOrTimeText", noticeCalendar.get(Calendar.MONTH) + 1
									+ "月" + noticeCalendar.get(Calendar.DATE) + "日");
						}
						map.put("noticeTime", noticeCalendar.get(Calendar.MONTH) + 1
								+ "月" + noticeCalendar.get(Calendar.DATE) + "日");
						map.put("noticeTitle", dataRecords.get(i).getMsgTitle());
						String msgContent = dataRecords.get(i).getMsgContent();
						if(CommonTools.isNotEmpty(msgContent)){
							msgContent = msgContent.substring(0, msgContent.lastIndexOf("$"));
							if(CommonTools.isNotEmpty(msgContent)){
								map.put("noticeContent", "通知预览：" + msgContent);
							}else{
								map.put("noticeContent", "点击查看详情...");
							}
						}else{
							map.put("noticeContent", "点击查看详情...");
						}
						map.put("allTime", dateStr);
						map.put("publishMan",dataRecords.get(i).getMsgSenderRealname());
						map.put("allContent", dataRecords.get(i).getMsgContent());
						// 消息的唯一ID
						map.put("messageId",dataRecords.get(i).getMsgId());
						map.put("serverMessageId",dataRecords.get(i).getMessageId());
						// 消息阅读状态
						map.put("readStatus",dataRecords.get(i).getReadStatus());
						// 消息发送状态
						map.put("sendStatus",dataRecords.get(i).getSendStatus());
						list.add(map);
					}
					
					for (int i = initialCount; i < list.size(); i++) {
						classNoticeBaseAdapter.buttonStatus.add(false);
					}
					
					for (int i = initialCount; i < list.size(); i++) {
						classNoticeBaseAdapter.currentReadStatus.add("0");
					}
					
					// 更新数据显示
					classNoticeBaseAdapter.notifyDataSetChanged();
					// 恢复初始值
					context.setIS_DATALOAD_FINISH(false);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			// Runs whether or not rows were added, closing the dialog opened in onPreExecute.
			progressTipsDialog.dismiss();
			progressTipsDialog = null;
		}

		@Override
		protected Map<String, Object> doInBackground(
				ClassNoticeActivity context, Map<String, String>... params) {
			// Both queries use a readable database and a model restricted to this kind, this type
			// and the logged-in owner.
			CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(context);
			LoginUserToken loginUserToken = LoginUserToken.getInstance();
			IDbOperateManager<MessageDto> dbOperateManager = MessageDataManager.getInstance();
			dbOperateManager.setDb(dbHelper.getReadableDatabase());
			MessageDto dto = new MessageDto();
			dto.setMsgKind(msgKindId);
			dto.setKindLevel(msgType);
			dto.setMsgOwner(loginUserToken.getLoginName());
			dbOperateManager.setModel(dto);
			dbOperateManager.getCount();

			dbOperateManager.setDb(dbHelper.getReadableDatabase());
			MessageDto dto2 = new MessageDto();
			dto2.setMsgKind(msgKindId);
			dto2.setKindLevel(msgType);
			dto2.setMsgOwner(loginUserToken.getLoginName());
			dbOperateManager.setModel(dto2);
			// Page number and size come from the request map, with newCount as the third argument.
			List<MessageDto> queryList = dbOperateManager.findAllInfo(
					Integer.valueOf(params[0].get("pageNo")),
					Integer.valueOf(params[0].get("pageSize")), context.getNewCount());

			Map<String, Object> results = new HashMap<String, Object>();
			// No rows gives null, which onPostExecute treats as nothing to add.
			if (queryList != null && queryList.size() > 0) {
				ArrayList<MessageNoticeDto> messageNoticeDtoList = new ArrayList<MessageNoticeDto>();
				results.put("pageNo", params[0].get("pageNo"));
				results.put("totalPage", context.getTotalPage());
				results.put("pageSize", params[0].get("pageSize"));
				// Each MessageDto is copied field by field into a MessageNoticeDto for the result
				// map.
				for (int i = 0; i < queryList.size(); i++) {
					MessageNoticeDto messageNoticeDto = new MessageNoticeDto();
					messageNoticeDto.setMsgId(queryList.get(i).getMsgId());
					messageNoticeDto.setMsgTitle(queryList.get(i).getMsgTitle());
					messageNoticeDto.setMsgContent(queryList.get(i).getMsgContent());
					messageNoticeDto.setSorTime(queryList.get(i).getSorTime());
					messageNoticeDto.setMsgKind(queryList.get(i).getMsgKind());
					messageNoticeDto.setKindLevel(queryList.get(i).getKindLevel());
					messageNoticeDto.setMsgOwner(queryList.get(i).getMsgOwner());
					messageNoticeDto.setMsgSenderRealname(queryList.get(i).getMsgSenderRealname());
					messageNoticeDto.setMessageId(queryList.get(i).getMessageId());
					messageNoticeDto.setSendStatus(queryList.get(i).getSendStatus());
					messageNoticeDto.setReadStatus(queryList.get(i).getReadStatus());
					messageNoticeDtoList.add(messageNoticeDto);
				}
				results.put("dataRecords", messageNoticeDtoList);
				return results;
			} else {
				return null;
			}
		}
	}
	
	// 直接点按钮打开界面刷新
	private static class ClassNoticeTask
			extends
			WeakAsyncTask<Map<String, String>, Integer, Map<String, Object>, ClassNoticeActivity> {
		private CustomProgressDialog progressTipsDialog = null;

		public ClassNoticeTask(ClassNoticeActivity target) {
			super(target);
		}

		@Override
		protected void onPreExecute(ClassNoticeActivity context) {
			// 被调用在doInBackground(Object[])方法执行前的UI线程
			Resources res = context.getResources();
			progressTipsDialog = CustomProgressDialog
					.createDialog(context).setMessage(
							res.getString(R.string.loginProgressMsg));
			progressTipsDialog.show();
		}

		@Override
		protected void onPostExecute(ClassNoticeActivity context,
				Map<String, Object> results) {
			// All database work for the first load happens here in onPostExecute; doInBackground
			// returns null and its result is not used.
			CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(context);
			LoginUserToken loginUserToken = LoginUserToken.getInstance();
			IDbOperateManager<MessageDto> dbOperateManager = MessageDataManager.getInstance();
			dbOperateManager.setDb(dbHelper.getReadableDatabase());
			MessageDto dto = new MessageDto();
			dto.setMsgKind(msgKindId);
			dto.setKindLevel(msgType);
			dto.setMsgOwner(loginUserToken.getLoginName());
			dbOperateManager.setModel(dto);
			//查询总记录数
			int count = dbOperateManager.getCount();
			// Pages of 7, rounded up: 15 rows give 2 full pages with remainder 1, so totalPage is
			// 3; 14 rows give 2; 0 rows give 0.
			int pageNum = count / 7; // 整页数
			int pageResidue = count % 7;  //余数
			if(pageResidue != 0){
				context.setTotalPage(pageNum + 1);
			}else{
				context.setTotalPage(pageNum);
			}
			// Resets paging to the first page of 7, matching the query below.
			context.setPageNo(1);
			context.setPageSize(7);
			dbOperateManager.setDb(dbHelper.getReadableDatabase());
			MessageDto dto2 = new MessageDto();
			dto2.setMsgKind(msgKindId);
			dto2.setKindLevel(msgType);
			dto2.setMsgOwner(loginUserToken.getLoginName());
			dbOperateManager.setModel(dto2);
			// First page only: page 1, size 7, with newCount as the third argument.
			List<MessageDto> queryList = dbOperateManager.findAllInfo(1, 7, context.getNewCount());
			Date photoTime = new Date();
			Calendar noticeCalendar = Calendar.getInstance();
			Calendar nowCalendar = Calendar.getInstance();
			// With no rows, list stays as it is and only the dialog is dismissed.
			if(queryList != null && queryList.size() > 0){
				try {
					for (int i = 0; i < queryList.size(); i++) {
						Map<String, String> map = new HashMap<String, String>();
						String dateStr = queryList.get(i).getSorTime();
						Date date = dateFormat.parse(dateStr);
						noticeCalendar.setTime(date);
						int weekOfYear = noticeCalendar.get(Calendar.WEEK_OF_YEAR);
						nowCalendar.setTime(photoTime);
						int currentWeekOfYear = nowCalendar.get(Calendar.WEEK_OF_YEAR);
						if(weekOfYear == currentWeekOfYear){
							int dayOfWeek = noticeCalendar.get(Calendar.DAY_OF_WEEK);
							if(date.getHours() >= 12){
								map.put("weekOrTimeText", dayNames[dayOfWeek - 1]
										+ " 下午" + noticeCalendar.get(Calendar.HOUR_OF_DAY) + ":"
										+ (noticeCalendar.get(Calendar.MINUTE) < 10 ? "0" + noticeCalendar.get(Calendar.MINUTE) : noticeCalendar.get(Calendar.MINUTE)));
							}else{
								map.put("weekOrTimeText", dayNames[dayOfWeek - 1]
										+ " 上午" + noticeCalendar.get(Calendar.HOUR_OF_DAY) + ":"
										+ (noticeCalendar.get(Calendar.MINUTE) < 10 ? "0" + noticeCalendar.get(Calendar.MINUTE) : noticeCalendar.get(Calendar.MINUTE)));
							}
						}else{
							map.put("weekOrTimeText", noticeCalendar.get(Calendar.MONTH) + 1
									+ "月" + noticeCalendar.get(Calendar.DATE) + "日");
						}
						map.put("noticeTime", noticeCalendar.get(Calendar.MONTH) + 1
								+ "月" + noticeCalendar.get(Calendar.DATE) + "日");
						map.put("noticeTitle", queryList.get(i).getMsgTitle());
						String msgContent = queryList.get(i).getMsgContent();
						if(CommonTools.isNotEmpty(msgContent)){
							msgContent = msgContent.substring(0, msgContent.lastIndexOf("$"));
							if(CommonTools.isNotEmpty(msgContent)){
								map.put("noticeContent", "通知预览：" + msgContent);
							}else{
								map.put("noticeContent", "点击查看详情...");
							}
						}else{
							map.put("noticeContent", "点击查看详情...");
						}
						map.put("allTime", dateStr);
						map.put("publishMan", queryList.get(i).getMsgSenderRealname());
						map.put("allContent", queryList.get(i).getMsgContent());
						// 消息的唯一ID
						map.put("messageId", queryList.get(i).getMsgId());
						map.put("serverMessageId", queryList.get(i).getMessageId());
						// 消息阅读状态
						map.put("readStatus",queryList.get(i).getReadStatus());
						// 消息发送状态
						map.put("sendStatus",queryList.get(i).getSendStatus());
						list.add(map);
					}
					
					// Adds one entry for every row now in list, which matches the rows just loaded
					// only when list was empty before this load, as it is after onCreate clears
					// it.
					for (int i = 0; i < list.size(); i++) {
						classNoticeBaseAdapter.buttonStatus.add(false);
					}
					for (int i = 0; i < list.size(); i++) {
						classNoticeBaseAdapter.currentReadStatus.add("0");
					}
					
					// 更新数据显示
					classNoticeBaseAdapter.notifyDataSetChanged();
					// 恢复初始值
					context.setIS_DATALOAD_FINISH(false);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			progressTipsDialog.dismiss();
			progressTipsDialog = null;
		}

		@Override
		protected Map<String, Object> doInBackground(
				ClassNoticeActivity context, Map<String, String>... params) {
			// Returns no data; onPostExecute does the loading itself.
			return null;
		}
	}

	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus 1, so SUNDAY (1) maps to 星期日 at index 0 and SATURDAY
	 * (7) to 星期六 at index 6.
	 */
	private static final String dayNames[] = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
}
