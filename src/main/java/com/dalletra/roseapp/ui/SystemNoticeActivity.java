/*
 * Lists system notices for the logged-in user, loaded from the local message database and extended
 * live by broadcasts. onCreate starts SystemNoticeInfoTask, whose doInBackground does nothing; its
 * onPostExecute reads stored notices of kind msgKindId on the main thread, maps each to a row and
 * attaches the adapter. onCreate also registers receiver for new-message and reconnect actions,
 * and onDestroy unregisters it. The list, list view, adapter and date format are static and shared
 * by the task and the receiver, so initComponent must have built list and simpleAdapter before
 * either of them runs.
 */
package com.dalletra.roseapp.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.MessageDataManager;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.dto.MessageDto;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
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
import java.util.Map;

/**
 * 系统通知列表
 */
public class SystemNoticeActivity extends AbstractCommonActivity {

	/** 列表数据信息  */
	public static List<Map<String, String>> list;
	
	/** 通知列表  */
	private static ListView schoolNoticeDataList = null;
	
	/** 列表数据适配器信息  */
	private static SimpleAdapter simpleAdapter = null;
		
	/** 系统时间格式化  */
	@SuppressLint("SimpleDateFormat")
	private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/** 按钮名称 */
	private static String buttonName = "";
	
	/** 消息类型ID */
	private static String msgKindId = "1";
	
	/** 消息类型名称 */
	private static String msgType = "";
	
	/** 关闭窗口按钮 */
	private Button schoolNoticeReturn = null;
	
	/** 系统通知标题设置 */
	private TextView systemNoticeTitle = null;
	
	/** 系统通知时间设置 */
	private TextView systemNoticeTime = null;
	
	/** 新标识 */
	private TextView systemNoticeNew = null;
	
	/** 标题 */
	private TextView titleName;

	
	/*
	 * 重视方法,设置画面内容
	 * @param savedInstanceState the previously saved state of the running application data
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.initActivity(savedInstanceState, R.layout.system_notice_setting);
		
		// 加载系统通知信息
		Map<String, String> params = new HashMap<String, String>();
		// The map is empty, and doInBackground never reads it.
		new SystemNoticeInfoTask(this).execute(params);
		
		// 动态注册广播
		IntentFilter filter = new IntentFilter();
		// These two actions must match the strings compared in receiver.onReceive; an action left
		// out here is never delivered to it.
		filter.addAction("com.gardera.android.broadcast.newmessage");	
		filter.addAction("com.gardera.android.broadcast.reconnect");
		// 注册广播接收
		registerReceiver(receiver, filter);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate, so the receiver stops getting
		// broadcasts once this screen is gone.
		super.onDestroy();
		
		// 结束的时候取消广播注册
		unregisterReceiver(receiver);		
	}
	
	
	/* (non-Javadoc)
	 * @see com.dalletra.roseapp.ui.common.AbstractCommonActivity#bindingOperation()
	 */
	@Override
	public void bindingOperation() {
		// 关闭窗口
		schoolNoticeReturn.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}

		});
	}


	/* (non-Javadoc)
	 * @see com.dalletra.roseapp.ui.common.AbstractCommonActivity#initComponent()
	 */
	@Override
	public void initComponent() {
		// 通知信息列表
		schoolNoticeDataList = (ListView) findViewById(R.id.schoolNoticeDataList);
		schoolNoticeReturn = (Button) findViewById(R.id.schoolNoticeReturn);
		
		titleName = (TextView) findViewById(R.id.titleName);
		// The title is six units above the shared base size, as on the settings screen.
		titleName.setTextSize(Constant.GET_BASE_SIZE_NUMBER+6);

		systemNoticeTitle = (TextView) findViewById(R.id.systemNoticeTitle);
		systemNoticeTime = (TextView) findViewById(R.id.systemNoticeTime);				
		
		// 列表信息
		list = new ArrayList<Map<String, String>>();			
		// The adapter is attached to the list view after local data loads, even when no notices
		// are stored.
		simpleAdapter = new SimpleAdapter(this, list, R.layout.system_notice_data_list, 
										  new String[]{"noticeTitle", "allTime", "systemNoticeNew"}, 
										  new int[] {R.id.systemNoticeTitle, R.id.systemNoticeTime, R.id.systemNoticeNew});

		// 设置点击事件
		schoolNoticeDataList.setOnItemClickListener( new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
				// Every row opens the same upgrade address through ACTION_VIEW, whatever position
				// was tapped.
				Uri content_url = Uri.parse(getResources().getString(R.string.upgradeAppAddress));
				Intent intent = new Intent(Intent.ACTION_VIEW, content_url);
				startActivity(intent);
			}	
		});
	}	
	
	
	/** 调用信息获取服务并异步更新页面  */
	private static class SystemNoticeInfoTask extends WeakAsyncTask<Map<String, String>, Integer, Map<String, Object>, SystemNoticeActivity> {
		private CustomProgressDialog progressTipsDialog = null;

		public SystemNoticeInfoTask( SystemNoticeActivity target ){
			super(target);
		}

		@Override
		protected void onPreExecute(SystemNoticeActivity target){
			progressTipsDialog = CustomProgressDialog.createDialog( target );
			progressTipsDialog.setMessage( target.getResources().getString(R.string.loginProgressMsg) );
			progressTipsDialog.show();
		}
			
		@Override
		protected void onPostExecute(SystemNoticeActivity target, Map<String, Object> result){

			// Clearing first keeps rows from an earlier load out of the shared static list.
			list.clear();
			
			// The database is opened here on the main thread, since doInBackground does no work.
			CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(target);
			LoginUserToken loginUser = LoginUserToken.getInstance();
			
		    MessageDataManager messageDataManager = MessageDataManager.getInstance();
		    
		    // 设置数据库
		    messageDataManager.setDb(dbHelper.getWritableDatabase());
		    
		    // Before findSysMsg runs, the model set on the manager carries kind msgKindId, the
		    // login name as owner and admin as sender real name.
		    MessageDto msgDto = new MessageDto(); 			
		    msgDto.setMsgKind(msgKindId);
		    msgDto.setMsgOwner(loginUser.getLoginName());
		    msgDto.setMsgSenderRealname("admin");
		    messageDataManager.setModel(msgDto);
		    
		    // 获取消息列表信息
		    List<MessageDto> retData = messageDataManager.findSysMsg();
			
			Map<String, String>	map;
			Date date;
			Calendar ca1;
			ca1 = Calendar.getInstance();
			String dateStr;
			String msgContent;
			int maxNum = 0;
			
			// A null or empty result skips the loop, and list stays empty while the adapter is
			// still attached below.
			if ( (null!=retData) && (retData.size()>0) ){	
				
				try {
					maxNum = retData.size();
				
					for ( int i=0; i<maxNum; i++ ){			
						map = new HashMap<String, String>();
						
						dateStr = retData.get(i).getSorTime();
						// sorTime must match yyyy-MM-dd HH:mm:ss; one bad row aborts the loop.
						date = dateFormat.parse(dateStr);
						ca1.setTime(date);
						
						// Calendar.MONTH counts from zero, hence the +1: a sorTime in the third
						// month gives 3月, followed by the day of month and 日.
						map.put("noticeTime", new StringBuilder().append( ca1.get(Calendar.MONTH)+1 ).append("月").append( ca1.get(Calendar.DAY_OF_MONTH)).append("日").toString());
						// Of these keys the adapter binds only noticeTitle, allTime and
						// systemNoticeNew; the others stay in the row map without being drawn.
						map.put("noticeTitle", retData.get(i).getMsgTitle());
						msgContent = retData.get(i).getMsgContent();
						map.put("noticeContent", msgContent);
						map.put("allTime", dateStr);
						map.put("publishMan", retData.get(i).getMsgSenderRealname());
						map.put("allContent", retData.get(i).getMsgContent());
						map.put("messageId", retData.get(i).getMsgId());
						// Stored notices get an empty new-marker; only rows added by the receiver
						// show 新.
						map.put("systemNoticeNew", "");
						
						// 向信息列表添加信息
						list.add(map);
					}
				} 
				catch (Exception e) {
					e.printStackTrace();
				}				
			}		
			
			schoolNoticeDataList.setAdapter(simpleAdapter);
			
			// Closes the dialog opened in onPreExecute once the rows are in place.
			progressTipsDialog.dismiss();
			progressTipsDialog = null;
		}

		@Override
		protected Map<String, Object> doInBackground(SystemNoticeActivity target, Map<String, String>... params){
			// onPostExecute never reads its result, so returning null has no effect on the list.
			return null;
		}
	}
	
	
	/** 创建新的内部广播接收方法 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {	

		/** 获取当前登录用户的信息 */
		LoginUserToken loginUser = LoginUserToken.getInstance();
		
		/** (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			if ( intent.getAction().equals("com.gardera.android.broadcast.newmessage") ){
				
				// The new-message broadcast must carry a serialized MessageDto under result; only
				// one whose kind equals msgKindId is added here.
				MessageDto  dto = (MessageDto) intent.getSerializableExtra("result");
				
				// 当前类型的消息需要管理
				if ( dto.getMsgKind().equals(msgKindId) ){
					Map<String, String> map;
					Date date;
					Calendar ca1;
					ca1 = Calendar.getInstance();
					String dateStr;
					String msgContent;
					map = new HashMap<String, String>();
					
					dateStr = dto.getSorTime();
					try {
						date = dateFormat.parse(dateStr);
						ca1.setTime(date);
						
						map.put("noticeTime", new StringBuilder().append( ca1.get(Calendar.MONTH)+1 ).append("月").append( ca1.get(Calendar.DAY_OF_MONTH)).append("日").toString());
						map.put("noticeTitle", dto.getMsgTitle());
						msgContent = dto.getMsgContent();
						map.put("noticeContent", msgContent);
						map.put("allTime", dateStr);
						map.put("publishMan", dto.getMsgSenderRealname());
						map.put("allContent", dto.getMsgContent());
						map.put("messageId", dto.getMsgId());
						// Live notices are marked 新, which sets them apart from rows loaded from
						// the database.
						map.put("systemNoticeNew", "新");
						
						// 向信息列表添加信息
						list.add(0, map);
						
						// 刷新适配器,让列表重载
						simpleAdapter.notifyDataSetChanged();
						
						// 将选择项设置为第一条信息
						schoolNoticeDataList.setSelection(0);
					} catch (ParseException e) {
						// A sorTime that fails to parse drops this notice before list.add, so the
						// list and selection stay unchanged.
						e.printStackTrace();
					}
 
					
				}
			}
			else if ( intent.getAction().equals("com.gardera.android.broadcast.reconnect") ){
				// After a reconnect, asks for registration again, sending the login name as
				// userToken and the school code as schoolId; setPackage limits delivery to this
				// app's package.
				Intent intentRegister = new Intent("com.gardera.android.broadcast.register");
				intentRegister.setPackage(context.getPackageName());
				intentRegister.putExtra("userToken", loginUser.getLoginName());
				intentRegister.putExtra("schoolId", loginUser.getSchoolCode());				
				sendBroadcast(intentRegister);												
			}
		}
	};
	
	/*
	 * 重视方法,按键事件
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the screen directly and still passes the event on to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();
        }
        
        return super.onKeyDown(keyCode, event);
    }
	
	
}
