/*
 * Keeps a long-lived push connection open through a shared MinaClient and turns what arrives on it
 * into database rows, status-bar notifications and app broadcasts. Each start command runs
 * workTread on a background pool. That run stops any existing client, points it at the server
 * address stored for the logged-in user, registers message, disconnect, reconnect and connect
 * callbacks, and then starts it. The registered IMessageHandler parses incoming JSON, stores it
 * and hands it as a keyed map to MinaCoreServiceHandler, which posts notifications or broadcasts
 * on the thread that created it; session writes triggered by connect and reconnect callbacks also
 * go through that handler. A change-user broadcast writes one last frame and stops the client once
 * that write completes.
 */
package com.dalletra.roseapp.ui;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalletra.roseapp.db.IDbOperateManager;
import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.MessageDataManager;
import com.dalletra.roseapp.db.impl.MsgTypeDataManager;
import com.dalletra.roseapp.dto.ClassCircleData;
import com.dalletra.roseapp.dto.GroupCircleDto;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.dto.MessageDto;
import com.dalletra.roseapp.dto.MsgTypeData;
import com.dalletra.roseapp.dto.SweepDto;
import com.dalletra.roseapp.task.impl.ClassCircleService;
import com.dalletra.roseapp.task.impl.GroupCircleService;
import com.gardera.minaclient.android.core.impl.MinaClient;
import com.gardera.minaclient.android.custom.IConnectCreatedListener;
import com.gardera.minaclient.android.custom.IMessageHandler;
import com.gardera.minaclient.android.custom.IOutlineHandler;
import com.gardera.minaclient.android.custom.IReconnectListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a started service only: onBind refuses binding and onDestroy starts the service again,
 * so connection work is driven entirely by start commands.
 */
public class MinaCoreService extends Service {
	
	//### DEBUG信息 ########################################################################################
	private static final String TAG = "MinaCoreService";
	
	//### 服务静态相关变量 ################################################################################
	private static ExecutorService service = Executors.newCachedThreadPool();
	/**
	 * Static, so one MinaClient reference outlives individual service instances; it stays null
	 * until workTread first runs, which is why onDestroy and the change-user receiver check it
	 * before use.
	 */
	private static MinaClient client  = null;
    /**
     * Created in onCreate on the service's main thread, so messages and Runnables posted to it run
     * there; onCreate always precedes onStart, so it is set before workTread registers callbacks
     * that post to it.
     */
    private Handler handler = null;
    /**
     * Used by the classCircle and groupInteractive branches of the message handler to store each
     * incoming chat message before the handler is told to notify.
     */
    private ClassCircleService classCircleService;
    private GroupCircleService groupCircleService;
    
	//### override方法 ####################################################################################
    
	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so nothing can bind to this service.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The default implementation calls onStart, which is where the connection work is
		// scheduled, and returns a sticky mode so the system recreates the service after killing
		// it.
		return super.onStartCommand(intent, START_STICKY, startId);
	}
	
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		// Every start command submits a fresh workTread run; each run stops and reconfigures the
		// same singleton client before starting it, so repeated starts restart that one client.
		service.execute(workTread);
	}
    
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must exist before onStart queues workTread, because the callbacks registered there post
		// to it.
		handler = new MinaCoreServiceHandler(this);
		classCircleService = new ClassCircleService();
		groupCircleService = new GroupCircleService();
		
		// 注册监听更改用户后重新登录的广播
		IntentFilter filter = new IntentFilter();
		// Lets another part of the app ask this service to write a final frame and stop the
		// connection when the user changes; the receiver is unregistered in onDestroy.
		filter.addAction("com.gardera.android.broadcast.changeusernotice");
		registerReceiver(receiver, filter);
	}
	
	@Override
	public void onDestroy() {
		
		if (null != client) {
			// Stops the connection before the service goes away; client is still null if workTread
			// never ran.
			client.stop();
		}
		
		// 注销广播
		unregisterReceiver(receiver);
		
		// 重新启动服务
		Intent localIntent = new Intent(MinaCoreService.this,
				MinaCoreService.class);
		// Issues a new start command for this service, so the system creates a fresh instance
		// whose onStart runs workTread again.
		startService(localIntent);
	}
	
	//### Handler处理类 ###################################################################################
	
	private static class MinaCoreServiceHandler extends Handler{
		
		/**
		 * Strong reference to the owning service, used as the Context for system services,
		 * notifications and broadcasts.
		 */
		private MinaCoreService service;
		private LoginUserToken loginUser = LoginUserToken.getInstance();
		
		public MinaCoreServiceHandler(MinaCoreService service) {
			this.service = service;
		}
		
		/**
		 * Runs on the thread that built the handler, the main thread from onCreate; msg.what
		 * selects the action and any unlisted code falls to default and is ignored.
		 */
		@Override
		public void handleMessage(Message msg) {
			// Copied to a local so every case checks the same reference for null.
			MinaCoreService target = this.service;
 			switch (msg.what) {
			
			// 断开连接并发送下线广播
			case 5:
				if (null != target) {
					// Stops the shared client, then tells listeners through the outline broadcast,
					// the same two steps the registered IOutlineHandler performs.
					client.stop();

					if (null != target) {

						Intent intent = new Intent(
								"com.gardera.android.broadcast.outline");
						target.sendBroadcast(intent);
					}
				}
				break;

			// 以广播转发新消息
			case 6:
				if (null != target) {
					Intent intent = new Intent(
							"com.gardera.android.broadcast.newmessage");
					// msg.obj must be a MessageDto; it is forwarded unchanged as the serializable
					// extra result.
					MessageDto dto = (MessageDto)msg.obj;
					
					Bundle bundle = new Bundle();
					bundle.putSerializable("result",dto);
					intent.putExtras(bundle);
					target.sendBroadcast(intent);
				}
				
				break;
				
			case 7:
				if (null != target) {
					// msg.obj is a map holding one of four keys, classCircle, groupInteractive,
					// notice or sweep, tested in that order; each branch casts its value to the
					// DTO type that workTread's message handler put there.
					Map<String, Object> result = (Map<String, Object>) msg.obj;
					NotificationManager nm = (NotificationManager) target.getSystemService(Context.NOTIFICATION_SERVICE);

					if(result.keySet().contains("classCircle")){
						//获取当前显示的Activity
						ActivityManager am = (ActivityManager) target.getSystemService(Context.ACTIVITY_SERVICE);
						// Class name of the top activity of the most recent task; comparing it
						// with ClassCircleActivity decides between a status-bar notification and
						// an in-page refresh broadcast.
						String mRunningActivity = am.getRunningTasks(1).get(0).topActivity.getClassName();
						//如果当前页面不是ClassCircleActivity则通知栏提示，否则发送广播刷新
						if(!ClassCircleActivity.class.getName().equals(mRunningActivity)){
							ClassCircleData message = (ClassCircleData)result.get("classCircle");
							
							Intent intent = new Intent(target, ClassCircleActivity.class);
							intent.putExtra("classId", message.classId);
							intent.putExtra("flag", "notification");
							// FLAG_ACTIVITY_NEW_TASK is needed because the activity is launched
							// from a service context rather than an activity; CLEAR_TOP brings an
							// existing instance to the front instead of stacking another.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// R.string.app_name serves as both request code and notification id,
							// so each new notification replaces the previous one and
							// FLAG_UPDATE_CURRENT swaps in the latest classId extra.
							PendingIntent contentIntent = PendingIntent.getActivity(target,
									R.string.app_name, intent,
									PendingIntent.FLAG_UPDATE_CURRENT);
							Notification notification = null;
							// msgType picks the text: "0" shows msgContent itself, while "1" and
							// "2" show fixed labels, e.g. msgType "1" gives ticker, title and body
							// all "{图片}". Any other value leaves notification null, so nothing is
							// posted, but the broadcast below still goes out.
							if("0".equals(message.msgType)){
								notification = new Notification(
										R.drawable.icon, message.msgContent,
										System.currentTimeMillis());
								notification.setLatestEventInfo(target, message.msgContent, message.msgContent, contentIntent);
							}else if("1".equals(message.msgType)){
								notification = new Notification(
										R.drawable.icon, "{图片}",
										System.currentTimeMillis());
								notification.setLatestEventInfo(target, "{图片}", "{图片}", contentIntent);
							}else if("2".equals(message.msgType)){
								notification = new Notification(
										R.drawable.icon, "{语音}",
										System.currentTimeMillis());
								notification.setLatestEventInfo(target, "{语音}", "{语音}", contentIntent);
							}
							
							if (notification != null) {
								notification.flags = Notification.FLAG_AUTO_CANCEL;
								nm.notify(R.string.app_name, notification);
							}
							
							// Broadcasts a MessageDto carrying only the kind 班级圈, so receivers
							// learn which category has something new without receiving the message
							// body.
							Intent intent3 = new Intent("com.gardera.android.broadcast.newmessage");
							
							MessageDto dto = new MessageDto();
							dto.setMsgKind("班级圈");
							Bundle bundle = new Bundle();
							bundle.putSerializable("result",dto);
							intent3.putExtras(bundle);
							target.sendBroadcast(intent3);
						}else {
							ClassCircleData message = (ClassCircleData)result.get("classCircle");
							// When the page is already in front, no notification is posted; the
							// full ClassCircleData goes out under addChartMessageSuccessNotice for
							// the open page to use.
							Intent intent3 = new Intent("addChartMessageSuccessNotice");
							
							Bundle bundle = new Bundle();
							bundle.putSerializable("result",message);
							intent3.putExtras(bundle);
							target.sendBroadcast(intent3);
						} 
					}else if(result.keySet().contains("groupInteractive")){
						//获取当前显示的Activity
						ActivityManager am = (ActivityManager) target.getSystemService(Context.ACTIVITY_SERVICE);
						String mRunningActivity = am.getRunningTasks(1).get(0).topActivity.getClassName();
						//如果当前页面不是GroupCircleActivity则通知栏提示，否则发送广播刷新
						if(!GroupCircleActivity.class.getName().equals(mRunningActivity)){
							GroupCircleDto message = (GroupCircleDto)result.get("groupInteractive");
							
							Intent intent = new Intent(target, GroupCircleActivity.class);
							intent.putExtra("groupId", message.groupId);
							intent.putExtra("flag", "notification");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							PendingIntent contentIntent = PendingIntent.getActivity(target,
									R.string.app_name, intent,
									PendingIntent.FLAG_UPDATE_CURRENT);
							Notification notification = null;
							if("0".equals(message.msgType)){
								notification = new Notification(
										R.drawable.icon, message.msgContent,
										System.currentTimeMillis());
								notification.setLatestEventInfo(target, message.msgContent, message.msgContent, contentIntent);
							}else if("1".equals(message.msgType)){
								notification = new Notification(
										R.drawable.icon, "{图片}",
										System.currentTimeMillis());
								notification.setLatestEventInfo(target, "{图片}", "{图片}", contentIntent);
							}else if("2".equals(message.msgType)){
								notification = new Notification(
										R.drawable.icon, "{语音}",
										System.currentTimeMillis());
								notification.setLatestEventInfo(target, "{语音}", "{语音}", contentIntent);
							}
							
							if (notification != null) {
								notification.flags = Notification.FLAG_AUTO_CANCEL;
								nm.notify(R.string.app_name, notification);
							}
							
							Intent intent3 = new Intent("com.gardera.android.broadcast.newmessage");
							
							MessageDto dto = new MessageDto();
							dto.setMsgKind("组互动");
							Bundle bundle = new Bundle();
							bundle.putSerializable("result",dto);
							intent3.putExtras(bundle);
							target.sendBroadcast(intent3);
						}else {
							GroupCircleDto message = (GroupCircleDto)result.get("groupInteractive");
							Intent intent3 = new Intent("addGroupChartMessagerSuccessNotice");
							
							Bundle bundle = new Bundle();
							bundle.putSerializable("result",message);
							intent3.putExtras(bundle);
							target.sendBroadcast(intent3);
						} 
					}else if(result.keySet().contains("notice")){
						// Notices skip the foreground check: they always notify, with the title as
						// ticker and heading and an empty body, and a tap opens
						// TeacherLoginNewMainActivity with flag preview.
						MessageDto message = (MessageDto)result.get("notice");
						Notification notification = new Notification(
								R.drawable.icon, message.getMsgTitle(),
								System.currentTimeMillis());
						notification.flags = Notification.FLAG_AUTO_CANCEL;
						
						Intent intent = new Intent(target,
								TeacherLoginNewMainActivity.class);
						intent.putExtra("flag", "preview");
						PendingIntent contentIntent = PendingIntent.getActivity(target,
								R.string.app_name, intent,
								PendingIntent.FLAG_UPDATE_CURRENT);

						notification.setLatestEventInfo(target,
								message.getMsgTitle(), "",
								contentIntent);

						nm.notify(R.string.app_name, notification);
						
						Intent intent2 = new Intent("com.gardera.android.broadcast.newmessage");
						// Unlike the circle branches, the full stored MessageDto, including the
						// msgId set from getInsertId, is broadcast.
						MessageDto dto = message;
						Bundle bundle = new Bundle();
						bundle.putSerializable("result",dto);
						intent2.putExtras(bundle);
						target.sendBroadcast(intent2);
					}else if(result.keySet().contains("sweep")){
						SweepDto message = (SweepDto)result.get("sweep");
						// Sweep events only notify and send no broadcast; the text joins
						// sweepTime, a comma and studentName, e.g. sweepTime 07:55 and studentName
						// Student A give "07:55, Student A刷卡成功!".
						Notification notification = new Notification(
								R.drawable.icon,
								new StringBuilder()
								.append(message.sweepTime)
								.append(", ")
								.append(message.studentName)
								.append("刷卡成功!").toString(),
								System.currentTimeMillis());
						notification.flags = Notification.FLAG_AUTO_CANCEL;
						
						Intent intent = new Intent(target,
								TeacherLoginNewMainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						PendingIntent contentIntent = PendingIntent.getActivity(target,
								R.string.app_name, intent,
								PendingIntent.FLAG_UPDATE_CURRENT);

						notification.setLatestEventInfo(target, 
								new StringBuilder()
								.append(message.sweepTime)
								.append(", ")
								.append(message.studentName)
								.append("刷卡成功!").toString(),
								"",
								contentIntent);

						nm.notify(R.string.app_name, notification);
					}
				}
				break;
			// 发送重连登录请求
			case 8:
				if (null != target) {
					IoSession session = client.getCurrentSession();
					// Writes the frame 10@@loginName@@schoolCode@@deviceId only when a non-empty
					// login name is known.
					if(LoginUserToken.getInstance().getLoginName() != null && !"".equals(LoginUserToken.getInstance().getLoginName())){
						TelephonyManager telephonyManager = (TelephonyManager)target.getSystemService(Context.TELEPHONY_SERVICE); 
						session.write(new StringBuilder().append("10@@").append(LoginUserToken.getInstance().getLoginName()).append("@@").append(LoginUserToken.getInstance().getSchoolCode()).append("@@").append(telephonyManager.getDeviceId()).toString());							
					}
				}
				break;
				
				// 发送登录请求并订阅各类消息
			case 9:
				if (null != target) {
					IoSession session = client.getCurrentSession();
					TelephonyManager telephonyManager = (TelephonyManager)target.getSystemService(Context.TELEPHONY_SERVICE); 
					// Sends the 1@@ frame first, e.g. login t01, school s9 and device id D give
					// 1@@t01@@s9@@D, then one 4@@loginName@@topic frame for each of the four
					// topics the message handler dispatches on.
					session.write(new StringBuilder().append("1@@").append(LoginUserToken.getInstance().getLoginName()).append("@@").append(LoginUserToken.getInstance().getSchoolCode()).append("@@").append(telephonyManager.getDeviceId()).toString());	
					session.write(new StringBuilder().append("4@@").append(LoginUserToken.getInstance().getLoginName()).append("@@notice").toString());
					session.write(new StringBuilder().append("4@@").append(LoginUserToken.getInstance().getLoginName()).append("@@groupInteractive").toString());
					session.write(new StringBuilder().append("4@@").append(LoginUserToken.getInstance().getLoginName()).append("@@classCircle").toString());
					session.write(new StringBuilder().append("4@@").append(LoginUserToken.getInstance().getLoginName()).append("@@sweep").toString());
				}
				break;
				
			case 11:
				if (null != target) {
					IoSession session = client.getCurrentSession();
					// Topic frames only, without the 1@@ frame, in the same order
					// reconnectResponseSuccess writes them.
					session.write(new StringBuilder().append("4@@").append(LoginUserToken.getInstance().getLoginName()).append("@@notice").toString());
					session.write(new StringBuilder().append("4@@").append(LoginUserToken.getInstance().getLoginName()).append("@@classCircle").toString());
					session.write(new StringBuilder().append("4@@").append(LoginUserToken.getInstance().getLoginName()).append("@@groupInteractive").toString());
					session.write(new StringBuilder().append("4@@").append(LoginUserToken.getInstance().getLoginName()).append("@@sweep").toString());
				}
				break;

			default:
				break;
			}
		};
	
	}
	
	//### 业务工作线程 ###########################################################################################
	private Runnable workTread = new Runnable() {
		
		@Override
		public void run() {
			// getInstance returns the shared client; stopping it before reconfiguring discards
			// whatever connection an earlier run left open.
			client = MinaClient.getInstance();
			client.stop();
			// The server address is read from a preferences file named schoolIdserviceIp plus the
			// login name, so each user has their own; if the key is absent the address is the
			// empty string.
			SharedPreferences userInfo = getSharedPreferences(new StringBuilder().append("schoolIdserviceIp").append(LoginUserToken.getInstance().getLoginName()).toString(), MODE_PRIVATE);
			String key = "schoolIdserviceIp";
			String serviceIp = userInfo.getString(key, "");
			client.setRemoteAddress(serviceIp);
			// Port and idle time come from string resources parsed as integers; a non-numeric
			// value throws here, before any callback is registered or the client started.
			client.setRemotePort(Integer.parseInt(getResources().getString(R.string.pushServerPort)));
			
			// 设置会话空闲时间(心跳间隔)
			client.setSessionIdleTime(Integer.parseInt(getResources().getString(R.string.heartbeatTime)));

			// 向mina客户端注册消息对象
			client.registMessageHandler(new IMessageHandler() {
				// Dispatches on token, the topic name, and ignores any other token; each branch
				// reads all its JSON fields before storing anything, so a missing key raises
				// JSONException, which is printed and drops the whole message before it is stored
				// or shown.
				public void handlerMessage(IoSession session, JSONObject result, String token){
					if("notice".equals(token)){
						try {
								Log.v(TAG, new StringBuilder().append("接收到服务端的消息标题: ").append(result.getString("title")).toString());
								CustomDatabaseHelper customDatabaseHelper = new CustomDatabaseHelper(MinaCoreService.this);
								IDbOperateManager<MessageDto> messageDataManager = MessageDataManager.getInstance();
								messageDataManager.setDb(customDatabaseHelper.getWritableDatabase());
								MessageDto messageData = new MessageDto();
								messageData.setMsgTitle(result.getString("title"));
								messageData.setMsgContent(result.getString("content"));
								messageData.setSorTime(result.getString("sendTime"));
								messageData.setMsgKind(result.getString("type"));
								messageData.setMsgOwner(result.getString("receiver"));
								
								// The sender 系统管理员 is stored as admin; every other sender name is
								// kept as received.
								if(result.getString("sender").equals("系统管理员")){
									messageData.setMsgSenderRealname("admin");
								}else{
									messageData.setMsgSenderRealname(result.getString("sender"));
								}
								messageData.setMessageId(result.getString("code"));
								messageData.setReadStatus("0");
								messageData.setSendStatus("1");
								messageData.setMsgSenderHeadImage(result.getString("headphotoPath"));
								messageData.setSenderId(result.getString("senderName"));
								
								// setModel must come before getInsertId, whose returned id becomes
								// msgId on the DTO handed to the handler.
								messageDataManager.setModel(messageData);
								int id = messageDataManager.getInsertId();
								
								
								messageData.setMsgId(new StringBuilder().append(id).toString());
								Map<String,Object> message = new HashMap<String,Object>();
								message.put("notice",messageData);
	
								// Hands the map to the handler as what 7, so notification and
								// broadcast run on the handler's thread; noticeRed is broadcast
								// directly from here.
								handler.obtainMessage(7, message).sendToTarget();
								
								Intent intent = new Intent("noticeRed");
								sendBroadcast(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else if("classCircle".equals(token)){
						try{
							ClassCircleData message = new ClassCircleData();
							message.classId = result.getString("classId");
							message.msgType = result.getString("msgType");
							message.sendRealName = result.getString("sendRealName");
							message.sendTime = result.getString("sendTime");
							message.sendOrReceive = result.getString("sendOrReceive");
							message.msgContent = result.getString("msgContent");
							message.sendHeadPhoto = result.getString("headPhotoPath");
							message.msgOwner = LoginUserToken.getInstance().getLoginName();
							message.code = result.getString("code");
							// Stores the message through ClassCircleService before the handler is
							// notified.
							classCircleService.addChartMessage(MinaCoreService.this, message);
								
								Map<String,Object> testMap = new HashMap<String,Object>();
								testMap.put("classCircle", message);
								
								CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(MinaCoreService.this);
								IDbOperateManager<MsgTypeData> msgTypeDataManager = MsgTypeDataManager.getInstance();
								// Builds a MsgTypeData for kind 班级圈 with newMsgCount 1; model and
								// database are both set on the manager before updateHeadPhoto
								// runs, in the reverse order from the notice branch.
								MsgTypeData msgTypeData = new MsgTypeData();
								msgTypeData.setKindName("班级圈");
								msgTypeData.setLoginName(LoginUserToken.getInstance().getLoginName());
								msgTypeData.setNewMsgCount("1");
								msgTypeDataManager.setModel(msgTypeData);
								msgTypeDataManager.setDb(dbHelper.getWritableDatabase());
								msgTypeDataManager.updateHeadPhoto();
								
								handler.obtainMessage(7, testMap).sendToTarget();
								
								// interRed is broadcast only for class-circle messages; the group
								// branch sends no such broadcast.
								Intent intent = new Intent("interRed");
								sendBroadcast(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else if("groupInteractive".equals(token)){
						try{
							GroupCircleDto message = new GroupCircleDto();
							message.groupId = result.getString("groupId");
							// Group messages read the JSON keys type and content where
							// class-circle messages read msgType and msgContent; the handler's
							// "0", "1" and "2" test then applies to these values.
							message.msgType = result.getString("type");
							message.sendRealName = result.getString("sendRealName");
							message.sendTime = result.getString("sendTime");
							message.sendOrReceive = result.getString("sendOrReceive");
							message.msgContent = result.getString("content");
							message.sendHeadPhoto = result.getString("headPhotoPath");
							message.msgOwner = LoginUserToken.getInstance().getLoginName();
							message.code = result.getString("code");
							groupCircleService.addChartMessage(MinaCoreService.this, message);
								
								Map<String,Object> testMap = new HashMap<String,Object>();
								testMap.put("groupInteractive", message);
								
								CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(MinaCoreService.this);
								IDbOperateManager<MsgTypeData> msgTypeDataManager = MsgTypeDataManager.getInstance();
								MsgTypeData msgTypeData = new MsgTypeData();
								msgTypeData.setKindName("组互动");
								msgTypeData.setLoginName(LoginUserToken.getInstance().getLoginName());
								msgTypeData.setNewMsgCount("1");
								msgTypeDataManager.setModel(msgTypeData);
								msgTypeDataManager.setDb(dbHelper.getWritableDatabase());
								msgTypeDataManager.updateHeadPhoto();
								
								handler.obtainMessage(7, testMap).sendToTarget();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else if("sweep".equals(token)){
						try{
							// Sweep events are not stored; they go straight to the handler as a
							// notification.
							SweepDto message = new SweepDto();
							message.code = result.getString("code");
							message.receiver = result.getString("receiver");
							message.status = result.getString("status");
							message.studentName = result.getString("studentName");
							message.sweepTime = result.getString("sweepTime");
							
							Map<String,Object> map = new HashMap<String,Object>();
							map.put("sweep", message);
							
							handler.obtainMessage(7, map).sendToTarget();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
			
			// 向mina客户端注册连接断开后的对象
			client.registOutlineHandler(new IOutlineHandler() {
				// Runs when the client reports the connection lost: stops it and broadcasts
				// outline directly, without going through handler.
				public void handlerOutline() {
					// 停止客户端并发送下线广播
					client.stop();
					Intent intent = new Intent(
							"com.gardera.android.broadcast.outline");
					sendBroadcast(intent);
				}
			});

			// 向mina客户端注册重连接请求后是否重新连接成功的对象
			client.registReconnectListener(new IReconnectListener() {
				// Writes the four topic frames on the handler thread, using the client's current
				// session rather than the session argument.
				public void reconnectResponseSuccess(IoSession session2) {
					// ... 重新连接成功做的操作
					handler.post(new Runnable() {
						@Override
						public void run() {
							IoSession session = client.getCurrentSession();
							session.write(new StringBuilder().append("4@@").append(LoginUserToken.getInstance().getLoginName()).append("@@notice").toString());
							session.write(new StringBuilder().append("4@@").append(LoginUserToken.getInstance().getLoginName()).append("@@classCircle").toString());
							session.write(new StringBuilder().append("4@@").append(LoginUserToken.getInstance().getLoginName()).append("@@groupInteractive").toString());
							session.write(new StringBuilder().append("4@@").append(LoginUserToken.getInstance().getLoginName()).append("@@sweep").toString());
						}
						
					});
					
				}
				
				// Writes the 10@@ frame on the handler thread and skips it when no login name is
				// set, as handler case 8 does.
				public void reconnectRequestSuccess(IoSession session) {
					// ... 向服务端发送重连请求成功后的操作
					handler.post(new Runnable() {
						@Override
						public void run() {
							IoSession session = client.getCurrentSession();
							if(LoginUserToken.getInstance().getLoginName() != null && !"".equals(LoginUserToken.getInstance().getLoginName())){
								TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
								session.write(new StringBuilder().append("10@@").append(LoginUserToken.getInstance().getLoginName()).append("@@").append(LoginUserToken.getInstance().getSchoolCode()).append("@@").append(telephonyManager.getDeviceId()).toString());							
							}
						}
						
					});
					
				}
			});
			
			client.registConnectCreatedListener(new IConnectCreatedListener() {
				
				// Once a connection exists, writes the 1@@ frame and the four topic frames on the
				// handler thread, matching handler case 9.
				public void connectCreatedSuccess() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							IoSession session = client.getCurrentSession();
							TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
							session.write(new StringBuilder().append("1@@").append(LoginUserToken.getInstance().getLoginName()).append("@@").append(LoginUserToken.getInstance().getSchoolCode()).append("@@").append(telephonyManager.getDeviceId()).toString());	
							session.write(new StringBuilder().append("4@@").append(LoginUserToken.getInstance().getLoginName()).append("@@notice").toString());
							session.write(new StringBuilder().append("4@@").append(LoginUserToken.getInstance().getLoginName()).append("@@groupInteractive").toString());
							session.write(new StringBuilder().append("4@@").append(LoginUserToken.getInstance().getLoginName()).append("@@classCircle").toString());
							session.write(new StringBuilder().append("4@@").append(LoginUserToken.getInstance().getLoginName()).append("@@sweep").toString());
						}
					});
				}
			});
			
			// Every callback is registered before start, so each is in place when the connection
			// comes up; a start failure is only printed, and nothing in this run retries.
			try {

				client.start();
			} catch (Exception e) {
				// 启动连接过程中发生的异常
				e.printStackTrace();
			}
		}
	};

    // ### 广播接收者 ############################################################################
    
    private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is never null here because the filter admits only this one action.
			if(intent.getAction().equals("com.gardera.android.broadcast.changeusernotice")){
				// No client exists before workTread first runs, so there is no session to write
				// to.
				if(null == client){
					return;
				}
				TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
				// setNormalLoginoutStatus is called before writing the
				// 5@@loginName@@schoolCode@@deviceId frame, whose name and school come from the
				// broadcast's extras rather than from LoginUserToken.
				MinaClient.setNormalLoginoutStatus();
				WriteFuture future = client.getCurrentSession().write(new StringBuilder().append("5@@").append(intent.getStringExtra("loginName")).append("@@").append(intent.getStringExtra("schoolCode")).append("@@").append(telephonyManager.getDeviceId()).toString());
				// 注销消息写出后停止客户端
				future.addListener(new IoFutureListener() {
					
					@Override
					public void operationComplete(IoFuture ioFuture) {
						
						WriteFuture wfuture = (WriteFuture) ioFuture;
						// Stops the client only when the write succeeded; if the write fails, the
						// connection stays open.
						if(wfuture.isWritten()){
							client.stop();
						}
					}
				});
			}
		}
	};

}
