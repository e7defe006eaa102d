/*
 * Shows the logged-in user's home screen: a school logo and a horizontally paged grid of
 * message-type tiles, twelve per page in four columns, built from local database rows. onCreate
 * registers a broadcast receiver and starts DiagramInfoTask, whose onPostExecute reads the logo
 * and tile rows, appends them to the static list and adds one GridView per page to the scroll
 * layout. Tapping a tile clears its unread count in the database and opens the screen chosen by
 * its type code and label; its msgKind is kept in newsFlagId so onResume can zero that tile's
 * badge in list on return. The receiver flags tiles that get new messages, re-sends the push
 * registration on reconnect, and on a user change empties the screen and sets refreshFlag so the
 * next onResume reloads it. The views, list and adapter are static so the static task can reach
 * them.
 */
package com.dalletra.roseapp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalletra.roseapp.adapter.AppAdapter;
import com.dalletra.roseapp.db.IDbOperateManager;
import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.LogoDataManager;
import com.dalletra.roseapp.db.impl.MsgTypeDataManager;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.dto.LogoData;
import com.dalletra.roseapp.dto.MessageDto;
import com.dalletra.roseapp.dto.MsgTypeData;
import com.dalletra.roseapp.ui.classphoto.ClassPhotoActivity;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CustomProgressDialog;
import com.dalletra.roseapp.util.PageControlView;
import com.dalletra.roseapp.util.ScrollLayout;
import com.dalletra.roseapp.util.WeakAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeacherLoginMainActivity1 extends AbstractCommonActivity {
	/**
	 * Custom broadcast action, registered in onCreate, that makes this screen drop the current
	 * user's logo and tiles.
	 */
	public static final String CHANGE_USER_NOTICE = "changeUserNotice";
	/** 个人设置 **/
	private Button selectMenuBtn;   
	/** 学校logo **/
	public static ImageView schoolLogo = null;
	/** 自定义滚动的布局 */
	private static ScrollLayout mScrollLayout = null;
	
	/**
	 * Tiles per page; a float so the page-count division is not truncated, e.g. 13 tiles give 13 /
	 * 12.0 ≈ 1.08, rounded up to 2 pages.
	 */
	private static final float APP_PAGE_SIZE = 12.0f;
	
	/** app页面 */
	private static GridView appPage = null;
	/** 分页数据显示  */
	public static AppAdapter appAdapter = null;
	/** app分页数据 */
	public static List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	/** 点击跳转  */
	private String newsFlagId = "-1";
	
	/** 刷新判断  **/
	private boolean refreshFlag = false;
	
	/**
	 * Created in onCreate before the task starts; onPostExecute binds it to the scroll layout only
	 * after every page has been added.
	 */
	private static DataLoading dataLoad;
		
	public int n = 0;
	private static PageControlView pageControl = null;
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		// Fetched once when the receiver object is built and reused for each reconnect broadcast.
		LoginUserToken loginUser = LoginUserToken.getInstance();
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.gardera.android.broadcast.newmessage")) {
				MessageDto messageDto = (MessageDto) intent.getSerializableExtra("result");
				// Flags only the first tile whose msgKind matches the message and is not already
				// "1"; "1" is the unread marker the click listener and onResume rely on.
				for(int i = 0 ; i < list.size();i++){
					Map<String,String> map = list.get(i);
					if(messageDto.getMsgKind().equals(map.get("msgKind")) && !"1".equals(map.get("newMsgCount"))){
						map.remove("newMsgCount");
						map.put("newMsgCount", "1");
						appAdapter.notifyDataSetChanged();
						break;
					}
				}
			}else if(intent.getAction().equals("com.gardera.android.broadcast.reconnect")){
				// On reconnect the login name and school code are broadcast again so the receiving
				// side can register this user once more.
				Intent registIntent = new Intent("com.gardera.android.broadcast.register");
				registIntent.putExtra("userToken", loginUser.getLoginName());
				registIntent.putExtra("schoolId", loginUser.getSchoolCode());
				sendBroadcast(registIntent);
			}else if(intent.getAction().equals(CHANGE_USER_NOTICE)){
				// A user change empties the logo, the shared tile data and all page grids; the
				// reload is deferred to onResume through refreshFlag.
				schoolLogo.setImageBitmap(null);
				list.clear();
				mScrollLayout.removeAllViews();
				refreshFlag = true;
			}
			
		}
	};
	
	/**
	 * The static DiagramInfoTask cannot reach the instance field directly, so it fetches this
	 * handler through the getter for every page grid.
	 */
	public AdapterView.OnItemClickListener getListener() {
		return listener;
	}

	public void setListener(AdapterView.OnItemClickListener listener) {
		this.listener = listener;
	}

	public AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v,
								int position, long id) {	
			TextView tv = null;
			// The clicked position is used directly as an index into the shared list.
			Map<String,String> map = list.get(position);
			//set flag 
			if("1".equals(map.get("newMsgCount").toString())){
				newsFlagId = map.get("msgKind").toString();
			}else{
				newsFlagId = "-1";
			}
			tv = (TextView) v.findViewById(R.id.msgTypeId);
			TextView textView = (TextView) v.findViewById(R.id.tuaninfo);
			TextView msgKindId = (TextView) v.findViewById(R.id.msgKindId);
			
			// Persists a zero unread count before navigating; "班级圈" rows are matched by kind name
			// through update(), all others by msgKind through updateStatus().
			CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(TeacherLoginMainActivity1.this);
			IDbOperateManager<MsgTypeData> msgTypeDataManager = MsgTypeDataManager.getInstance();
			MsgTypeData msgTypeDto = new MsgTypeData();
			if("班级圈".equals(textView.getText().toString())){
				msgTypeDto.setKindName(textView.getText().toString());
			}else{
				msgTypeDto.setMsgKind(msgKindId.getText().toString());
			}
			msgTypeDto.setLoginName(LoginUserToken.getInstance().getLoginName());
			msgTypeDto.setNewMsgCount("0");
			msgTypeDataManager.setModel(msgTypeDto);
			msgTypeDataManager.setDb(dbHelper.getWritableDatabase());
			if("班级圈".equals(textView.getText().toString())){
				msgTypeDataManager.update();
			}else{
				msgTypeDataManager.updateStatus();
			}
			
			// The hidden msgTypeId text picks the target: 10001 branches further on the tile
			// label, while 10002 to 10005 each open one screen with the same bundle of kindName,
			// msgKindId and msgType.
			if("10001".equals(tv.getText().toString())){
					if("班级圈".equals(textView.getText().toString())){
						Intent intent = new Intent(TeacherLoginMainActivity1.this,ClassCircleActivity.class);
						startActivity(intent);
					}else if("班级相册".equals(textView.getText().toString())){
						Intent intent = new Intent(TeacherLoginMainActivity1.this,ClassPhotoActivity.class);
						startActivity(intent);
					}else if("青豆卡".equals(textView.getText().toString())){
						LoginUserToken loginUser = LoginUserToken.getInstance();
						// The card screen depends on user type: "5" and "7" open different
						// activities, and any other type opens nothing.
						if("5".equals(loginUser.getUserType())){
							Intent intent = new Intent(TeacherLoginMainActivity1.this,GreenBeansCardActivity1.class);
							startActivity(intent);
						}else if("7".equals(loginUser.getUserType())){
							Intent intent = new Intent(TeacherLoginMainActivity1.this,GreenBeansCardActivity.class);
							startActivity(intent);
						}
					}else if("系统通知".equals(textView.getText().toString())){
						Intent intent = new Intent(TeacherLoginMainActivity1.this,SystemNoticeActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("kindName", textView.getText().toString());
						bundle.putString("msgKindId", msgKindId.getText().toString());
						bundle.putString("msgType", tv.getText().toString());
						intent.putExtras(bundle);
						startActivity(intent);
					}
			}else if("10002".equals(tv.getText().toString())){
				Intent intent = new Intent(TeacherLoginMainActivity1.this,SchoolStyleActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("kindName", textView.getText().toString());
				bundle.putString("msgKindId", msgKindId.getText().toString());
				bundle.putString("msgType", tv.getText().toString());
				intent.putExtras(bundle);
				startActivity(intent);
			}else if("10003".equals(tv.getText().toString())){
				Intent intent = new Intent(TeacherLoginMainActivity1.this,TeacherSchoolNoticeActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("kindName", textView.getText().toString());
				bundle.putString("msgKindId", msgKindId.getText().toString());
				bundle.putString("msgType", tv.getText().toString());
				intent.putExtras(bundle);
				startActivity(intent);
			}else if("10004".equals(tv.getText().toString())){
				Intent intent = new Intent(TeacherLoginMainActivity1.this,ClassStyleActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("kindName", textView.getText().toString());
				bundle.putString("msgKindId", msgKindId.getText().toString());
				bundle.putString("msgType", tv.getText().toString());
				intent.putExtras(bundle);
				startActivity(intent);
			}else if("10005".equals(tv.getText().toString())){
				Intent intent = new Intent(TeacherLoginMainActivity1.this,ClassNoticeActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("kindName", textView.getText().toString());
				bundle.putString("msgKindId", msgKindId.getText().toString());
				bundle.putString("msgType", tv.getText().toString());
				intent.putExtras(bundle);
				startActivity(intent);
			}	
		}
	};
	
	/**
	 * Tracks the number of pages in the scroll layout and receives its screen-change events.
	 */
	class DataLoading {
		
		private int count;
		
		/**
		 * 绑定滚动的布局
		 * 
		 * @param scrollViewGroup
		 *            ScrollViewGroup
		 */
		public void bindScrollViewGroup(ScrollLayout scrollViewGroup) {

			// Read after onPostExecute has added the pages, so it equals the page count at bind
			// time.
			count = scrollViewGroup.getChildCount();

			scrollViewGroup
					.setOnScreenChangeListenerDataLoad(new ScrollLayout.OnScreenChangeListenerDataLoad() {

						@Override
						public void onScreenChange(int currentIndex) {

							// Receives the index of the page the layout has moved to.
							generatePageControl(currentIndex);
						}
					});
		}

		private void generatePageControl(int currentIndex) {
		}

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, R.layout.teacher_login_main1);
		// list is static and outlives any single activity instance, so it is emptied before the
		// task appends fresh tiles.
		list.clear();
		dataLoad = new DataLoading();
		Map<String,String> map = new HashMap<String,String>();
		new DiagramInfoTask(this).execute(map);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.gardera.android.broadcast.newmessage");
		filter.addAction("com.gardera.android.broadcast.reconnect");
		filter.addAction(CHANGE_USER_NOTICE);
		// All three actions share the one receiver, which branches on the action string.
		this.registerReceiver(receiver, filter);
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Set by the user-change broadcast after it emptied the screen; cleared first so a single
		// change triggers only one reload.
		if(refreshFlag){
			refreshFlag = false;
			Map<String,String> map = new HashMap<String,String>();
			new DiagramInfoTask(this).execute(map);
		}
		// "-1" means no unread tile was opened since the last resume.
		if("-1".equals(newsFlagId)){
			return;
		}
		// Sets the opened tile's badge back to "0" in memory, matching the database write done at
		// click time, and resets newsFlagId.
		for(int i = 0 ; i < list.size();i++){
				Map<String,String> map = list.get(i);
				if(newsFlagId.equals(map.get("msgKind"))){
					map.remove("newMsgCount");
					map.put("newMsgCount", "0");
					newsFlagId = "-1";
					appAdapter.notifyDataSetChanged();
					break;
				}
			}
	}

	@Override
	public void bindingOperation() {
		
		selectMenuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TeacherLoginMainActivity1.this,UserSettingActivity.class);
				startActivity(intent);
			}
		});
		
	}

	@Override
	protected void onDestroy() {
		// Ends the whole app process, so all static state held here is discarded with it.
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onDestroy();
	}

	@Override
	public void initComponent() {
		selectMenuBtn = (Button) findViewById(R.id.selectMenuBtn);
		mScrollLayout = (ScrollLayout) findViewById(R.id.ScrollLayoutTest);
		schoolLogo = (ImageView) findViewById(R.id.schoolLogo);
	}
	
	/**
	 * Rebuilds the home screen while a progress dialog is shown; the target activity is passed to
	 * each callback as context.
	 */
	static class DiagramInfoTask extends WeakAsyncTask<Map<String,String>, Integer, Map<String, Object>,TeacherLoginMainActivity1>{
		/** 登录提示框 */
		private CustomProgressDialog progressTipsDialog = null;
		public DiagramInfoTask(TeacherLoginMainActivity1 target) {
			super(target);
		}
		@Override
		protected void onPreExecute(TeacherLoginMainActivity1 context) {
			progressTipsDialog = CustomProgressDialog.createDialog(context).setMessage(
				context.getResources().getString(R.string.loginProgressMsg));
			progressTipsDialog.show();
		}
		@Override
		protected Map<String, Object> doInBackground(
				TeacherLoginMainActivity1 context, Map<String, String>... arg0) {
			// No background work is done; all database reads and view building happen in
			// onPostExecute.
			return null;
		}
		@Override
		protected void onPostExecute(TeacherLoginMainActivity1 context, Map<String, Object> result) {
					LoginUserToken loginUser1 = LoginUserToken.getInstance();
					CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(context);
					LogoData logoDate = LogoData.getInstance();
					logoDate.setLoginName(loginUser1.getLoginName());
					IDbOperateManager<LogoData> logoDataManager = LogoDataManager.getInstance();
					logoDataManager.setModel(logoDate);
					logoDataManager.setDb(dbHelper.getReadableDatabase());
					List<LogoData> retData = logoDataManager.findAll();
					if(retData != null && retData.size() > 0){
						// The stored logo path is appended to the external storage root without
						// adding a separator; if decoding returns null the current logo is left as
						// is.
						String pictureUrl = Environment.getExternalStorageDirectory().toString()+ retData.get(0).getLogoUrl();
						Bitmap bmp = BitmapFactory.decodeFile(pictureUrl);
						if(bmp!=null){
							schoolLogo.setImageBitmap(bmp);
						}
					}
					//2. 填充分页数据
					LoginUserToken loginUser = LoginUserToken.getInstance();
					MsgTypeData msgType = new MsgTypeData();
					IDbOperateManager<MsgTypeData> msgTypeDataManager = MsgTypeDataManager.getInstance();
					msgType.setLoginName(loginUser.getLoginName());
					msgTypeDataManager.setModel(msgType);
					msgTypeDataManager.setDb(dbHelper.getWritableDatabase());
					List<MsgTypeData> retMsgData = msgTypeDataManager.findAll();
					int i;
					if(retMsgData != null && retMsgData.size() > 0){
						// Tiles are ordered by orderNo read as an integer, so "3" comes before
						// "10", unlike a string sort; a non-numeric orderNo throws
						// NumberFormatException.
						Collections.sort(retMsgData, new Comparator<MsgTypeData>(){
							@Override
							public int compare(MsgTypeData lhs,
									MsgTypeData rhs) {
								   int num1 = Integer.parseInt(lhs.getOrderNo());
								   int num2 = Integer.parseInt(rhs.getOrderNo());
								   return (num1>num2?1:(num1==num2?0:-1));
							}});
						for(i = 0 ; i < retMsgData.size();i++){
							Map<String,String> map = new HashMap<String,String>();
							map.put("kindName", retMsgData.get(i).getKindName());
							map.put("kindLevel", retMsgData.get(i).getKindLevel());
							map.put("picUrl", retMsgData.get(i).getPicUrl());
							map.put("orderNo", retMsgData.get(i).getOrderNo());
							// "班级圈" rows use their kind name as msgKind, matching the key the
							// click listener writes for them.
							if("班级圈".equals(retMsgData.get(i).getKindName())){
								map.put("msgKind", retMsgData.get(i).getKindName());
							}else{
								map.put("msgKind", retMsgData.get(i).getMsgKind());
							}
							map.put("newMsgCount", retMsgData.get(i).getNewMsgCount());
							// User type "6" sees only tiles of kind level 10002 or 10003 and the
							// "系统通知" tile; every other type sees all rows.
							if("6".equals(loginUser.getUserType())){
								if("10002".equals(retMsgData.get(i).getKindLevel()) ||
										"10003".equals(retMsgData.get(i).getKindLevel()) ||
										"系统通知".equals(retMsgData.get(i).getKindName())){
									list.add(map);
								}
							}else{
								list.add(map);
							}
						}
					}
					//计算应该有多少页
					int pageNo = (int)Math.ceil(list.size()/APP_PAGE_SIZE);
					for (i = 0; i < pageNo; i++) {
						appPage = new GridView(context);
						appPage.setSelector(android.R.color.transparent);// 去掉点选时的黄色背景
						// Each grid gets the full list plus its page index; appAdapter is
						// overwritten each time and ends up as the last page's adapter, the one
						// the receiver and onResume notify.
						appAdapter = new AppAdapter(context, list, i);
						appPage.setAdapter(appAdapter);
						appPage.setNumColumns(4);
						appPage.setOnItemClickListener(context.getListener());
						mScrollLayout.addView(appPage);
					}
					 
					pageControl = (PageControlView) context.findViewById(R.id.pageControl);
					pageControl.bindScrollViewGroup(mScrollLayout);
					// Both the page indicator and DataLoading are bound only after all pages exist
					// in the layout.
					dataLoad.bindScrollViewGroup(mScrollLayout);
					
			// Reached only if every step above completes.
			progressTipsDialog.dismiss();
			progressTipsDialog = null;
		}		
	}
	
	}
