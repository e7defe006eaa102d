/*
 * Keeps a push connection open in a background Android service and turns pushed objects into
 * stored messages, broadcasts and status-bar notifications. A 10-second timer posts message 1 to
 * the main-thread handler. If the static pushTemplate's session is closed, the handler submits
 * workTread to the thread pool. The connectivity receiver releases the current connection and
 * submits workTread too when a network is available. workTread builds the template from an IP
 * stored for the logged-in user and a port resource, and registers five pushed classes. Its
 * listener sends the login name as client id on each connect, then stores incoming objects and
 * posts message 7 with a one-key map for the handler to display.
 */
package com.dalletra.roseapp.ui;

import android.annotation.SuppressLint;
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
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.pelderia.pushclient.android.PushClient;
import com.pelderia.pushclient.android.PushClientTemplate;
import com.pelderia.pushclient.android.PushServiceRegistListener;
import com.pelderia.pushclient.android.data.PushObject;
import com.pelderia.pushclient.android.exception.PushObjectConverterException;
import com.pelderia.pushclient.android.exception.SessionClosedException;
import com.dalletra.roseapp.db.IDbOperateManager;
import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.LoginUserTokenManager;
import com.dalletra.roseapp.db.impl.MessageDataManager;
import com.dalletra.roseapp.db.impl.MsgTypeDataManager;
import com.dalletra.roseapp.dto.ClassCircleData;
import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.dto.GroupCircleDto;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.dto.MessageDto;
import com.dalletra.roseapp.dto.MsgTypeData;
import com.dalletra.roseapp.dto.SweepDto;
import com.dalletra.roseapp.task.impl.ClassCircleService;
import com.dalletra.roseapp.task.impl.GroupCircleService;
import com.beldabex.roseinterface.dto.ClassCircleMsg;
import com.beldabex.roseinterface.dto.GroupInteractiveMsg;
import com.beldabex.roseinterface.dto.MessageNewDto;
import com.beldabex.roseinterface.dto.MessageReplyDto;
import com.beldabex.roseinterface.dto.SweepMsg;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.mina.common.IoSession;

public class CopyOfMinaCoreService extends Service {
	/**
	 * Shared by the handler, the receiver, workTread and onDestroy; each workTread run replaces
	 * it, and it is null until the first assignment and again after onDestroy.
	 */
	public static PushClientTemplate pushTemplate;
	/**
	 * Created lazily by the first received object and reused for every later one; being static it
	 * is not tied to one service instance.
	 */
	private static MediaPlayer player;
	/**
	 * Cached pool: each call to execute(workTread) can run on its own thread, so two connection
	 * attempts may be submitted together if the timer and the network receiver both fire.
	 */
	private static ExecutorService service = Executors.newCachedThreadPool();

	private ClassCircleService classCircleService;
	private GroupCircleService groupCircleService;
	/**
	 * Created in onCreate and used by the reply and notice branches of the listener; the class and
	 * group branches open their own helper instead.
	 */
	private CustomDatabaseHelper dbHelper;
	private LoginUserTokenManager loginManager;
	private LoginUserToken loginUser;

	private static final String TAG = "MinaCoreService";

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// What 1 comes from the timer task. While pushTemplate is null this case does nothing,
			// so a first connection has to come from the connectivity receiver.
			case 1:
				if (pushTemplate != null) {
					// A closed session shows "断开" and a new connection is started.
					boolean closed = pushTemplate.isSessionClosed();
					Toast.makeText(CopyOfMinaCoreService.this, closed ? "断开" : "正常", Toast.LENGTH_LONG).show();
					if (closed) {
						service.execute(workTread);
					}

				}
				break;
			case 7:
				@SuppressWarnings("unchecked")
				final Map<String, Object> result = (Map<String, Object>) msg.obj;
				final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				if (result.keySet().contains("classCircle")) {
					final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
					// The class name of the top activity of the most recent task decides the path:
					// the open chat screen gets the message by broadcast, otherwise a notification
					// is raised.
					final String runningActivityName = am.getRunningTasks(1).get(0).topActivity.getClassName();
					if (ClassCircleActivity.class.getName().equals(runningActivityName)) {
						final ClassCircleData message = (ClassCircleData) result.get("classCircle");
						final Intent newMessageIntent = new Intent("addChartMessageSuccessNotice");
						Bundle bundle = new Bundle();
						bundle.putSerializable("result", message);
						newMessageIntent.putExtras(bundle);
						sendBroadcast(newMessageIntent);
					} else {
						final ClassCircleData message = (ClassCircleData) result.get("classCircle");
						final Intent remindIntent = new Intent(CopyOfMinaCoreService.this, ClassCircleActivity.class);
						// classId tells the opened screen which class to show; NEW_TASK is set
						// because the activity is started from a service context.
						remindIntent.putExtra("classId", message.classId);
						remindIntent.putExtra("flag", "notification");
						remindIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// Request code R.string.app_name with FLAG_UPDATE_CURRENT reuses one
						// PendingIntent and replaces its extras, and notify uses the same id. A
						// second message therefore replaces the first notification and its target
						// class, and nothing stacks.
						final PendingIntent contentIntent = PendingIntent.getActivity(CopyOfMinaCoreService.this, R.string.app_name, remindIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						Notification notification = null;
						// Only msgType "0", "1" or "2" builds a notification. Any other value
						// leaves notification null, and no notification is raised.
						if ("0".equals(message.msgType)) {
							// For text the message content is both ticker and title; image and
							// voice messages show fixed placeholders instead.
							notification = new Notification(R.drawable.icon, message.msgContent, System.currentTimeMillis());
							notification.setLatestEventInfo(CopyOfMinaCoreService.this, message.msgContent, "", contentIntent);
						} else if ("1".equals(message.msgType)) {
							notification = new Notification(R.drawable.icon, "{图片}", System.currentTimeMillis());
							notification.setLatestEventInfo(CopyOfMinaCoreService.this, "{图片}", "", contentIntent);
						} else if ("2".equals(message.msgType)) {
							notification = new Notification(R.drawable.icon, "{语音}", System.currentTimeMillis());
							notification.setLatestEventInfo(CopyOfMinaCoreService.this, "{语音}", "", contentIntent);
						}
						if (notification != null) {
							notification.flags = Notification.FLAG_AUTO_CANCEL;
							manager.notify(R.string.app_name, notification);
						}
						// This general broadcast carries only the kind, not the message itself.
						final Intent newMessageIntent = new Intent("com.gardera.android.broadcast.newmessage");
						// 班级圈
						MessageDto dto = new MessageDto();
						dto.setMsgKind("班级圈");
						Bundle bundle = new Bundle();
						bundle.putSerializable("result", dto);
						newMessageIntent.putExtras(bundle);
						sendBroadcast(newMessageIntent);
					}
				} else if (result.keySet().contains("groupInteractive")) {
					final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
					final String runningActivityName = am.getRunningTasks(1).get(0).topActivity.getClassName();
					// Same foreground test and paths as the class branch, with the group screen,
					// the group action and groupId.
					if (GroupCircleActivity.class.getName().equals(runningActivityName)) {
						final GroupCircleDto message = (GroupCircleDto) result.get("groupInteractive");
						final Intent newMessageIntent = new Intent("addGroupChartMessagerSuccessNotice");
						Bundle bundle = new Bundle();
						bundle.putSerializable("result", message);
						newMessageIntent.putExtras(bundle);
						sendBroadcast(newMessageIntent);
					} else {
						final GroupCircleDto message = (GroupCircleDto) result.get("groupInteractive");
						final Intent remindIntent = new Intent(CopyOfMinaCoreService.this, GroupCircleActivity.class);
						remindIntent.putExtra("groupId", message.groupId);
						remindIntent.putExtra("flag", "notification");
						remindIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						final PendingIntent contentIntent = PendingIntent.getActivity(CopyOfMinaCoreService.this, R.string.app_name, remindIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						Notification notification = null;
						// msgType here was filled from getTypeName in onReceiveData, so the type
						// name is what is compared with "0", "1" and "2".
						if ("0".equals(message.msgType)) {
							notification = new Notification(R.drawable.icon, message.msgContent, System.currentTimeMillis());
							notification.setLatestEventInfo(CopyOfMinaCoreService.this, message.msgContent, "", contentIntent);
						} else if ("1".equals(message.msgType)) {
							notification = new Notification(R.drawable.icon, "{图片}", System.currentTimeMillis());
							notification.setLatestEventInfo(CopyOfMinaCoreService.this, "{图片}", "", contentIntent);
						} else if ("2".equals(message.msgType)) {
							notification = new Notification(R.drawable.icon, "{语音}", System.currentTimeMillis());
							notification.setLatestEventInfo(CopyOfMinaCoreService.this, "{语音}", "", contentIntent);
						}
						if (notification != null) {
							notification.flags = Notification.FLAG_AUTO_CANCEL;
							manager.notify(R.string.app_name, notification);
						}
						// Kind-only broadcast, like the class branch's.
						final Intent newMessageIntent = new Intent("com.gardera.android.broadcast.newmessage");
						// 组互动
						MessageDto dto = new MessageDto();
						dto.setMsgKind("组互动");
						Bundle bundle = new Bundle();
						bundle.putSerializable("result", dto);
						newMessageIntent.putExtras(bundle);
						sendBroadcast(newMessageIntent);
					}
				} else if (result.keySet().contains("notice")) {
					// senderId was set from getSenderName when the notice was stored. That value,
					// not the "admin" real name, decides which branch runs.
					final MessageDto message = (MessageDto) result.get("notice");
					if ("admin".equals(message.getSenderId())) {
						final Notification notification = new Notification(R.drawable.icon, message.getMsgTitle(), System.currentTimeMillis());
						notification.flags = Notification.FLAG_AUTO_CANCEL;
						Intent remindIntent = new Intent(CopyOfMinaCoreService.this, TeacherLoginNewMainActivity.class);
						// "systemNotice" versus "preview" is the only difference passed to the
						// main screen between the two notice branches.
						remindIntent.putExtra("flag", "systemNotice");
						final PendingIntent contentIntent = PendingIntent.getActivity(CopyOfMinaCoreService.this, R.string.app_name, remindIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						notification.setLatestEventInfo(CopyOfMinaCoreService.this, message.getMsgTitle(), "", contentIntent);
						manager.notify(R.string.app_name, notification);
						final Intent newMessageIntent = new Intent("com.gardera.android.broadcast.newmessage");
						// 系统通知
						MessageDto dto = message;
						dto.setMsgKind("系统通知");
						Bundle bundle = new Bundle();
						bundle.putSerializable("result", dto);
						newMessageIntent.putExtras(bundle);
						sendBroadcast(newMessageIntent);
					} else {
						final Notification notification = new Notification(R.drawable.icon, message.getMsgTitle(), System.currentTimeMillis());
						notification.flags = Notification.FLAG_AUTO_CANCEL;
						Intent remindIntent = new Intent(CopyOfMinaCoreService.this, TeacherLoginNewMainActivity.class);
						remindIntent.putExtra("flag", "preview");
						final PendingIntent contentIntent = PendingIntent.getActivity(CopyOfMinaCoreService.this, R.string.app_name, remindIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						notification.setLatestEventInfo(CopyOfMinaCoreService.this, message.getMsgTitle(), "", contentIntent);
						manager.notify(R.string.app_name, notification);
						final Intent newMessageIntent = new Intent("com.gardera.android.broadcast.newmessage");
						// 通知
						MessageDto dto = message;
						dto.setMsgKind("通知");
						Bundle bundle = new Bundle();
						bundle.putSerializable("result", dto);
						newMessageIntent.putExtras(bundle);
						sendBroadcast(newMessageIntent);
					}
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service start-only; clients cannot bind to it.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Delay 0 makes the first check immediate; after that it repeats every 10 * 1000 = 10,000
		// ms on the timer's daemon thread.
		timer.schedule(task, 0, 1000 * 10);
		classCircleService = new ClassCircleService();
		groupCircleService = new GroupCircleService();
		// Set up before the receiver is registered, because a reconnect started by the receiver
		// can reach listener branches that use this helper.
		dbHelper = new CustomDatabaseHelper(this);
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, mFilter);
	}

	@Override
	public void onDestroy() {
		// Releasing and nulling the template makes any heartbeat still queued in the handler do
		// nothing; cancelling the timer stops new ones.
		if (pushTemplate != null) {
			pushTemplate.releaseConn();
			pushTemplate = null;
		}
		timer.cancel();
		timer = null;
		unregisterReceiver(mReceiver);
	}

	// ----------------------------定时实现心跳----------------------------------//
	private Timer timer = new Timer(true);
	private TimerTask task = new TimerTask() {
		public void run() {
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	};

	// ------------------------当网络状态改变的时候监听receiver----------------------//
	private ConnectivityManager connectivityManager;
	private NetworkInfo info;
	/**
	 * Each connectivity change first drops the current connection. A new attempt starts only if an
	 * active network reports available; otherwise the released template stays in pushTemplate.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public synchronized void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				try {
					if (pushTemplate != null) {
						pushTemplate.releaseConn();
					}
					connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					// Kept in a field, but it is read only within this call.
					info = connectivityManager.getActiveNetworkInfo();
					if (info != null && info.isAvailable()) {
						service.execute(workTread);
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Builds a new PushClientTemplate and replaces the static pushTemplate. It releases the
	 * previous one first. Every exception is caught and printed, so a failed attempt leaves no trace
	 * beyond the log.
	 */
	private Runnable workTread = new Runnable() {
		@Override
		public synchronized void run() {
			try {
				// The preferences file name includes the current login name, so each user has a
				// separately stored server IP under the key "schoolIdserviceIp".
				SharedPreferences spf = getSharedPreferences("schoolIdserviceIp" + LoginUserToken.getInstance().getLoginName(), Context.MODE_PRIVATE);
				String ip = spf.getString("schoolIdserviceIp", "");
				if (pushTemplate != null) {
					pushTemplate.releaseConn();
				}
				// The port comes from a string resource parsed as int; a non-numeric value throws
				// NumberFormatException into the outer catch before pushTemplate is reassigned.
				pushTemplate = new PushClientTemplate(ip, Integer.parseInt(getResources().getString(R.string.pushServerPort)), 15, CopyOfMinaCoreService.this);

				// registPushObject returns the template, so the calls chain; the five class names
				// match the casts done in onReceiveData.
				pushTemplate
						.registPushObject("com.beldabex.roseinterface.dto.MessageNewDto")
						.registPushObject("com.beldabex.roseinterface.dto.MessageReplyDto")
						.registPushObject("com.beldabex.roseinterface.dto.SweepMsg")
						.registPushObject("com.beldabex.roseinterface.dto.ClassCircleMsg")
						.registPushObject("com.beldabex.roseinterface.dto.GroupInteractiveMsg").registPushService(new PushServiceRegistListener() {
							@Override
							public void onReconnSuccess(IoSession session, final PushClient client) {
								// The login is read as the first row of the stored tokens; an
								// empty result makes get(0) throw before any client id is
								// registered.
								CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(CopyOfMinaCoreService.this);
								LoginUserTokenManager loginManager = LoginUserTokenManager.getInstance();
								loginManager.setDb(dbHelper.getReadableDatabase());
								LoginUserToken loginUser = loginManager.findSomeone().get(0);
								Log.v(TAG, "========断线重连================:");
								try {
									// Registers the login name as this client's id on the restored
									// session; failures are only printed, leaving the session
									// unregistered.
									client.registClientId(loginUser.getLoginName());
								} catch (SessionClosedException e) {
									e.printStackTrace();
								} catch (PushObjectConverterException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onConnSuccess(IoSession session, final PushClient client) {
								CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(CopyOfMinaCoreService.this);
								LoginUserTokenManager loginManager = LoginUserTokenManager.getInstance();
								loginManager.setDb(dbHelper.getReadableDatabase());
								LoginUserToken loginUser = loginManager.findSomeone().get(0);
								Log.v(TAG, "========连接成功================:");
								try {
									client.registClientId(loginUser.getLoginName());
								} catch (SessionClosedException e) {
									e.printStackTrace();
								} catch (PushObjectConverterException e) {
									e.printStackTrace();
								}
							}

							@Override
							public boolean onReceiveData(String objectName, PushObject pushObject) {
								Log.v(TAG, "========objectName:" + objectName);
								// The notification ringtone is loaded once. If prepare fails, the
								// player is kept anyway and start failures are caught below.
								if (player == null) {
									player = new MediaPlayer();
									try {
										player.setDataSource(CopyOfMinaCoreService.this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
										player.prepare();
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (SecurityException e) {
										e.printStackTrace();
									} catch (IllegalStateException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								try {
									// The isPlaying check keeps a burst of objects from restarting
									// a sound already in progress; a finished sound is played
									// again from the start.
									if (!player.isPlaying()) {
										player.start();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								// objectName selects the branch, and each branch casts pushObject
								// to the class registered for that kind; a name matching no branch
								// only plays the sound.
								if (objectName.equals("班级圈")) {
									final ClassCircleMsg classCircleMsg = (ClassCircleMsg) pushObject;
									final ClassCircleData model = new ClassCircleData();
									model.classId = classCircleMsg.getClassId();
									model.msgType = classCircleMsg.getMsgType();
									model.sendRealName = classCircleMsg.getSendRealName();
									model.sendTime = classCircleMsg.getSendTime();
									model.sendOrReceive = classCircleMsg.getSendOrReceive();
									model.msgContent = classCircleMsg.getMsgContent();
									model.sendHeadPhoto = classCircleMsg.getHeadPhotoPath();
									// The owner is the current login, so stored messages are kept
									// per user.
									model.msgOwner = LoginUserToken.getInstance().getLoginName();
									model.code = classCircleMsg.getCode();
									classCircleService.addChartMessage(CopyOfMinaCoreService.this, model);
									Map<String, Object> result = new HashMap<String, Object>();
									result.put("classCircle", model);
									CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(CopyOfMinaCoreService.this);
									IDbOperateManager<MsgTypeData> msgTypeDataManager = MsgTypeDataManager.getInstance();
									MsgTypeData msgType = new MsgTypeData();
									msgType.setKindName("班级圈");
									msgType.setLoginName(LoginUserToken.getInstance().getLoginName());
									// A record for this kind and login with count "1" is handed to
									// the manager on a writable database through updateHeadPhoto.
									msgType.setNewMsgCount("1");
									msgTypeDataManager.setModel(msgType);
									msgTypeDataManager.setDb(dbHelper.getWritableDatabase());
									msgTypeDataManager.updateHeadPhoto();
									// obtainMessage(7, result) moves display work from the push
									// library's callback thread to the handler's thread.
									Message message = handler.obtainMessage(7, result);
									handler.sendMessage(message);
									// "interRed" with red = 1 tells list screens which class to
									// mark as having new messages.
									final Intent intent = new Intent("interRed");
									intent.putExtra("type", "classCircle");
									ClassData dto = new ClassData();
									dto.setClassId(classCircleMsg.getClassId());
									// 1是有红点，0是没有
									dto.setRed(1);
									Bundle bundle = new Bundle();
									bundle.putParcelable("classData", dto);
									intent.putExtras(bundle);
									sendBroadcast(intent);
									loginManager = LoginUserTokenManager.getInstance();
									loginUser = LoginUserToken.getInstance();
									String msgowner = loginUser.getLoginName();
									String classId = classCircleMsg.getClassId();
									// The marker is also persisted in a file named login + "C" +
									// classId, for example "u1" and "12" give "u1C12", so it
									// outlasts this broadcast.
									SharedPreferences mySharedPreferences = getSharedPreferences((msgowner + "C" + classId), Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = mySharedPreferences.edit();
									editor.putString("red", "rednotice");
									editor.putString("classId", classId);
									editor.commit();
								} else if (objectName.equals("组互动")) {
									final GroupInteractiveMsg object = (GroupInteractiveMsg) pushObject;
									final GroupCircleDto model = new GroupCircleDto();
									model.groupId = object.getGroupId();
									// The group message's type name fills msgType, which the
									// handler compares with "0", "1" and "2".
									model.msgType = object.getTypeName();
									model.sendRealName = object.getSendRealName();
									model.sendTime = object.getSendTime();
									model.sendOrReceive = object.getSendOrReceive();
									model.msgContent = object.getContent();
									model.sendHeadPhoto = object.getHeadPhotoPath();
									model.msgOwner = LoginUserToken.getInstance().getLoginName();
									model.code = object.getCode();
									groupCircleService.addChartMessage(CopyOfMinaCoreService.this, model);
									Map<String, Object> result = new HashMap<String, Object>();
									result.put("groupInteractive", model);
									CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(CopyOfMinaCoreService.this);
									IDbOperateManager<MsgTypeData> msgTypeDataManager = MsgTypeDataManager.getInstance();
									MsgTypeData msgType = new MsgTypeData();
									msgType.setKindName("组互动");
									msgType.setLoginName(LoginUserToken.getInstance().getLoginName());
									msgType.setNewMsgCount("1");
									msgTypeDataManager.setModel(msgType);
									msgTypeDataManager.setDb(dbHelper.getWritableDatabase());
									msgTypeDataManager.updateHeadPhoto();
									Message message = handler.obtainMessage(7, result);
									handler.sendMessage(message);
									final Intent intent = new Intent("interRed");
									intent.putExtra("type", "groupCircle");
									// The group id is carried in a ClassData under the same
									// "classData" key; only the "type" extra "groupCircle"
									// distinguishes it from a class marker.
									ClassData dto = new ClassData();
									dto.setClassId(object.getGroupId());
									dto.setRed(1);
									Bundle bundle = new Bundle();
									bundle.putParcelable("classData", dto);
									intent.putExtras(bundle);
									sendBroadcast(intent);
									loginManager = LoginUserTokenManager.getInstance();
									loginUser = LoginUserToken.getInstance();
									String msgowner = loginUser.getLoginName();
									String classId = object.getGroupId();
									// "G" separates group marker files from class ones, for
									// example "u1" and "7" give "u1G7".
									SharedPreferences mySharedPreferences = getSharedPreferences((msgowner + "G" + classId), Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = mySharedPreferences.edit();
									editor.putString("red", "rednotice");
									editor.putString("classId", classId);
									editor.commit();
								} else if (objectName.equals("通知回复")) {
									// A reply updates the stored message whose id equals the
									// reply's code through updateReadStatus1 with "0", then
									// broadcasts "replyNoticered"; nothing is posted to the
									// handler.
									final MessageReplyDto object = (MessageReplyDto) pushObject;
									IDbOperateManager<MessageDto> messageDataManager = MessageDataManager.getInstance();
									messageDataManager.setDb(dbHelper.getWritableDatabase());
									MessageDataManager msgManager = new MessageDataManager(dbHelper.getWritableDatabase());
									String messageId = object.getCode();
									msgManager.updateReadStatus1(messageId, "0");
									Intent intent = new Intent("replyNoticered");
									sendBroadcast(intent);
								} else if (objectName.equals("通知")) {
									final MessageNewDto object = (MessageNewDto) pushObject;
									loginManager = LoginUserTokenManager.getInstance();
									IDbOperateManager<MessageDto> messageDataManager = MessageDataManager.getInstance();
									messageDataManager.setDb(dbHelper.getReadableDatabase());
									MessageDataManager msgManager = new MessageDataManager(dbHelper.getReadableDatabase());
									String messageId = object.getCode();
									loginManager.setDb(dbHelper.getReadableDatabase());
									loginManager.setModel(loginUser);
									loginManager = LoginUserTokenManager.getInstance();
									loginUser = LoginUserToken.getInstance();
									String msgowner = loginUser.getLoginName();
									// Duplicate guard: a notice is stored and shown only when no
									// row with this code exists for this owner. A repeated push of
									// the same code still played the sound above.
									if (msgManager.findmessageId(messageId, msgowner) == 0) {
										final MessageDto messageData = new MessageDto();
										messageDataManager.setDb(new CustomDatabaseHelper(CopyOfMinaCoreService.this).getWritableDatabase());
										messageData.setMsgTitle(object.getTitle());
										messageData.setMessageId(object.getCode());
										messageData.setMsgContent(object.getContent());
										messageData.setSorTime(object.getSendTime());
										messageData.setMsgOwner(LoginUserToken.getInstance().getLoginName());
										// The sender "系统管理员" is stored with real name "admin";
										// every other sender keeps its own name.
										if (object.getSender().equals("系统管理员")) {
											messageData.setMsgSenderRealname("admin");
										} else {
											messageData.setMsgSenderRealname(object.getSender());
										}
										messageData.setReadStatus("0");
										messageData.setSendStatus("1");
										messageData.setMsgSenderHeadImage(object.getHeadphotoPath());
										messageData.setSenderId(object.getSenderName());
										messageDataManager.setModel(messageData);
										// The id returned by getInsertId becomes the message's
										// msgId before it is handed to the handler.
										int id = messageDataManager.getInsertId();
										messageData.setMsgId(id + "");
										Map<String, Object> result = new HashMap<String, Object>();
										result.put("notice", messageData);
										Message message = handler.obtainMessage(7, result);
										handler.sendMessage(message);
										// "noticeRed" is sent only for notices from senders other
										// than "系统管理员".
										if (!object.getSender().equals("系统管理员")) {
											Intent intent = new Intent("noticeRed");
											sendBroadcast(intent);
										}
									}
								} else if (objectName.equals("青豆卡")) {
									// The sweep object is copied and posted under key "sweep", but
									// case 7 checks only the other three keys, so the handler
									// takes no action for it.
									SweepMsg object = (SweepMsg) pushObject;
									SweepDto model = new SweepDto();
									model.code = object.getCode();
									model.receiver = object.getReceiver();
									model.status = object.getStatus();
									model.studentName = object.getStudentName();
									model.sweepTime = object.getSweepTime();
									Map<String, Object> result = new HashMap<String, Object>();
									result.put("sweep", model);
									Message message = handler.obtainMessage(7, result);
									handler.sendMessage(message);
								}
								// Returns true for every objectName, matched or not.
								return true;
							}
						});
			} catch (Exception e) {
				// Catches everything from setup, so a failed attempt only prints; the next
				// heartbeat or connectivity change submits a new one.
				e.printStackTrace();
			}
		}
	};

}
