/*
 * Handles push broadcasts: for action 10001 it decodes the payload bytes as JSON and branches on
 * its "objectName" into four kinds (notice "通知", notice reply "通知回复", group interaction "组互动" and
 * class circle "班级圈"). Each kind updates the local database or SharedPreferences, may play a
 * sound, and sends in-app broadcasts. It then posts a message with what 7 to a Handler, which
 * either shows a status-bar notification or sends a refresh broadcast, depending on which activity
 * is on top. At the start of every onReceive the logged-in user's login name is read from the
 * token table. It keys the database lookups and the preference file names used by the handler,
 * voicePlay and saveMessageId.
 */
package com.dalletra.roseapp.util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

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
import com.dalletra.roseapp.task.impl.ClassCircleService;
import com.dalletra.roseapp.task.impl.GroupCircleService;
import com.dalletra.roseapp.ui.ClassCircleActivity;
import com.dalletra.roseapp.ui.GroupCircleActivity;
import com.dalletra.roseapp.ui.R;
import com.dalletra.roseapp.ui.TeacherLoginNewMainActivity;
import com.igexin.sdk.PushManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

// 个推透传消息接收器
public class PushDemoReceiver extends BroadcastReceiver {

	/**
	 * Static, so it is shared by every receiver instance; voicePlay creates it once and reuses it
	 * for all later sounds.
	 */
	private static MediaPlayer player;
	public static StringBuilder payloadData = new StringBuilder();
	// 当前登录用户的登录名
	private String getTuiBinded;
	private SharedPreferencesUtils sharedPreferences;

	/**
	 * Runs in order: resolve the current login name, create the circle services, build the
	 * Handler, then dispatch on the "action" extra. The Handler reads getTuiBinded and the service
	 * fields, so those must be set before any message is posted.
	 */
	@Override
	public void onReceive(final Context context, Intent intent) {
		// The "action", "payload", "taskid", "messageid" and "clientid" extras are all read from
		// this one bundle.
		Bundle bundle = intent.getExtras();

		// 获得数据库操作实例
		CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(context);
		// 注入数据库操作实例
		IDbOperateManager<LoginUserToken> loginUserTokenManager = LoginUserTokenManager
				.getInstance();
		// The manager needs its database set before findSomeone can query the token table.
		loginUserTokenManager.setDb(dbHelper.getWritableDatabase());
		List<LoginUserToken> ret = loginUserTokenManager.findSomeone();
		// The login name is taken only when exactly one token row exists. With zero rows or
		// several, getTuiBinded keeps its previous value, and a null value concatenates as "null"
		// in every preference file name built below.
		if (ret != null && !ret.isEmpty()) {
			if (ret.size() == 1) {
				getTuiBinded = ret.get(0).getLoginName();
			}
		}

		// 班级圈处理方案
		classCircleService = new ClassCircleService();
		// 组互动处理方案
		groupCircleService = new GroupCircleService();

		/** 处理notification 消息 */
		final Handler handler = new Handler() {
			// Only what == 7 is handled. msg.obj is a map that onReceive fills with exactly one
			// key, and that key selects which notification branch runs.
			public void handleMessage(Message msg) {
				NotificationManager mNotificationManager;
				switch (msg.what) {
				case 7:
					mNotificationManager = (NotificationManager) context
							.getSystemService(context.NOTIFICATION_SERVICE);
					// Each branch below tests for its key in turn, so only the first matching key
					// is acted on.
					Map<String, Object> result = (Map<String, Object>) msg.obj;
					try {// 4种消息的notification 判断依据分别是消息中是否包含参数"classCircle"
						// "groupInteractive" "notice" "NOTICE_REPLY"
						if (result.keySet().contains("classCircle")) {
							// The foreground task's top activity decides the path: show a
							// notification when the user is elsewhere, or refresh the screen when
							// the class circle screen is already open.
							ActivityManager tasks = (ActivityManager) context
									.getSystemService(context.ACTIVITY_SERVICE);
							String PackageName = tasks.getRunningTasks(1)
									.get(0).topActivity.getClassName();
							String tname = tasks.getRunningTasks(1).get(0).topActivity
									.getPackageName();
							// Compares full class names, so any activity other than
							// ClassCircleActivity counts as "not showing".
							if (!ClassCircleActivity.class.getName().equals(
									PackageName)) {
								ClassCircleData message = (ClassCircleData) result
										.get("classCircle");
								Notification no;// 定义Notification
								// 创建一个notification

								Intent intent = new Intent(context,
										TeacherLoginNewMainActivity.class);
								// The main activity receives the classId together with flag
								// "notification" when the notification is tapped.
								intent.putExtra("classId", message.classId);// 传递班级的classId
								intent.putExtra("flag", "notification");
								// 在新任务中启动，并清除栈中位于其上的activity
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP);
								// Request code R.string.app_name with FLAG_UPDATE_CURRENT. Every
								// PendingIntent here targets the same activity, and extras are
								// ignored when intents are matched, so each new one rewrites the
								// extras of the single shared PendingIntent. Tapping any remaining
								// notification opens the most recent classId.
								contentIntentC = PendingIntent.getActivity(
										context, R.string.app_name, intent,
										PendingIntent.FLAG_UPDATE_CURRENT);
								// msgType "0" shows the text itself, "1" shows the placeholder
								// "{图片}" and "2" shows "{语音}". For example, a type "1" message
								// appears as sender name plus "{图片}".
								if ("0".equals(message.msgType)) {
									no = new Notification(R.drawable.icon,
											message.msgContent,
											System.currentTimeMillis());
									no.setLatestEventInfo(context,
											message.sendRealName,
											message.msgContent, contentIntentC); // 设置所有事件信息，
								} else if ("1".equals(message.msgType)) {
									no = new Notification(R.drawable.icon,
											"{图片}", System.currentTimeMillis());
									no.setLatestEventInfo(context,
											message.sendRealName, "{图片}",
											contentIntentC); // 设置所有事件信息，
								} else if ("2".equals(message.msgType)) {
									no = new Notification(R.drawable.icon,
											"{语音}", System.currentTimeMillis());
									no.setLatestEventInfo(context,
											message.sendRealName, "{语音}",
											contentIntentC); // 设置所有事件信息，
								} else {
									no = null;
								}
								// 设置所有事件信息，点击notification后的跳转列表
								no.flags = Notification.FLAG_AUTO_CANCEL;// 自动消失
								// Every notification in this handler uses id R.string.app_name, so
								// each new one replaces the previous one instead of stacking.
								mNotificationManager.notify(R.string.app_name,
										no);
								// The general "new message" broadcast carries only a MessageDto
								// whose msgKind names the source.
								Intent newIntent = new Intent(
										"com.gardera.android.broadcast.newmessage");// 发比较新的消息通用广播
								MessageDto messageDto = new MessageDto();
								messageDto.setMsgKind("班级圈");
								Bundle bundle = new Bundle();
								bundle.putSerializable("result", messageDto);
								newIntent.putExtras(bundle);
								context.sendBroadcast(newIntent);// 发送比较新的消息通用广播

							} else {

								ClassCircleData message = (ClassCircleData) result
										.get("classCircle");

								// When the class circle screen is on top, the whole
								// ClassCircleData is broadcast so the open screen can add it
								// without a notification.
								Intent newIntent = new Intent(
										"addChartMessageSuccessNotice");// 发新班级圈消息广播：班级圈-刷新
								Bundle bundle = new Bundle();
								bundle.putSerializable("result", message);
								newIntent.putExtras(bundle);
								context.sendBroadcast(newIntent);
							}

						} else if (result.keySet().contains("groupInteractive")) {
							ActivityManager tasks = (ActivityManager) context
									.getSystemService(context.ACTIVITY_SERVICE);
							Notification no;
							// TaskInfo中topActivity用于returns the top activity in some task（that is, the
							// activity that should be shown to the user, if any）
							String PackageName = tasks.getRunningTasks(1)
									.get(0).topActivity.getClassName();

							// Same decision as the class-circle branch, made against
							// GroupCircleActivity.
							if (!GroupCircleActivity.class.getName().equals(PackageName)) {// GroupCircleActivity不在栈顶时显示notification
								GroupCircleDto message = (GroupCircleDto) result
										.get("groupInteractive");
								// 创建一个notification
								Intent intent = new Intent(context,
										TeacherLoginNewMainActivity.class);
								intent.putExtra("groupId", message.groupId);
								intent.putExtra("flag", "notification");
								// 在新任务中启动，并清除栈中位于其上的activity
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP);
								// Uses the same request code and target activity as
								// contentIntentC, so class-circle and group notifications share
								// one PendingIntent; the groupId or classId of whichever arrived
								// last is what a tap delivers.
								contentIntentG = PendingIntent.getActivity(
										context, R.string.app_name, intent,
										PendingIntent.FLAG_UPDATE_CURRENT);
								if ("0".equals(message.msgType)) {
									no = new Notification(R.drawable.icon,
											message.msgContent,
											System.currentTimeMillis());
									no.setLatestEventInfo(context,
											message.sendRealName,
											message.msgContent, contentIntentG);

								} else if ("1".equals(message.msgType)) {
									no = new Notification(R.drawable.icon,
											"{图片}", System.currentTimeMillis());
									no.setLatestEventInfo(context,
											message.sendRealName, "{图片}",
											contentIntentG);

								} else if ("2".equals(message.msgType)) {
									no = new Notification(R.drawable.icon,
											"{语音}", System.currentTimeMillis());
									no.setLatestEventInfo(context,
											message.sendRealName, "{语音}",
											contentIntentG);

								} else {
									no = null;
								}
								no.flags = Notification.FLAG_AUTO_CANCEL;// 自动消失
								mNotificationManager.notify(R.string.app_name,
										no);
								Intent newIntent = new Intent(
										"com.gardera.android.broadcast.newmessage");
								MessageDto messageDto = new MessageDto();
								messageDto.setMsgKind("组互动");
								Bundle bundle = new Bundle();
								bundle.putSerializable("result", messageDto);
								newIntent.putExtras(bundle);
								context.sendBroadcast(newIntent);
							} else {
								// The full GroupCircleDto goes to the open group screen for an
								// in-place refresh.
								GroupCircleDto message = (GroupCircleDto) result
										.get("groupInteractive");
								Intent newIntent = new Intent(
										"addGroupChartMessagerSuccessNotice");// 发新消息广播：组互动-刷新
								Bundle bundle = new Bundle();
								bundle.putSerializable("result", message);
								newIntent.putExtras(bundle);
								context.sendBroadcast(newIntent);
							}

						} else if (result.keySet().contains("notice")) {

							MessageDto message = (MessageDto) result
									.get("notice");
							// A sender id of "admin" marks a system notice. Its notification shows
							// only the title with an empty body, and a tap opens the main activity
							// with flag "systemNotice".
							if ("admin".equals(message.getSenderId())) {// 系统通知
								Notification no = new Notification(
										R.drawable.icon, message.getMsgTitle(),
										System.currentTimeMillis());
								no.flags = Notification.FLAG_AUTO_CANCEL;// 自动消失
								Intent intent = new Intent(context,
										TeacherLoginNewMainActivity.class);
								intent.putExtra("flag", "systemNotice");
								PendingIntent contentIntent = PendingIntent
										.getActivity(
												context,
												R.string.app_name,
												intent,
												PendingIntent.FLAG_UPDATE_CURRENT);
								no.setLatestEventInfo(context,
										message.getMsgTitle(), "", contentIntent);// 设置所有事件信息，
																					// 点击notification后的跳转列表
								mNotificationManager.notify(R.string.app_name,
										no);
								Intent newIntent = new Intent(
										"com.gardera.android.broadcast.newmessage");
								message.setMsgKind("系统通知");
								Bundle bundle = new Bundle();
								bundle.putSerializable("result", message);
								newIntent.putExtras(bundle);
								context.sendBroadcast(newIntent);

							} else {// 通知
								// Ordinary notices open with flag "preview", and their body text
								// is built by noticeNotification from the split content.
								Notification no = new Notification(
										R.drawable.icon, message.getMsgTitle(),
										System.currentTimeMillis());
								no.flags = Notification.FLAG_AUTO_CANCEL;// 自动消失
								Intent intent = new Intent(context,
										TeacherLoginNewMainActivity.class);
								intent.putExtra("flag", "preview");
								PendingIntent contentIntent = PendingIntent
										.getActivity(
												context,
												R.string.app_name,
												intent,
												PendingIntent.FLAG_UPDATE_CURRENT);
								// Per-user preference file "schoolIdserviceIp" plus the login
								// name; its "isNewSeparators" value selects which separator set
								// the content uses.
								SharedPreferences sharedPreferences = context
										.getSharedPreferences(
												"schoolIdserviceIp"
														+ getTuiBinded,
												Context.MODE_PRIVATE);
								String isNewSeparators = sharedPreferences
										.getString("isNewSeparators", "");
								String msgContent = message.getMsgContent();
								// With "1", "Hi$a.jpg#b.jpg" becomes "Hi┇a.jpg┋b.jpg" and splits
								// into ["Hi", "a.jpg┋b.jpg"]. The other branch maps the box
								// characters back to $ and # and splits on $, giving the same two
								// parts. Both branches accept content written with either
								// separator set.
								if ("1".equals(isNewSeparators)) {
									String[] temp = msgContent
											.replace("$", "┇").replace("#", "┋")
											.split("[┇]");
									noticeNotification(context, message, no,
											contentIntent, temp);
								} else {
									String[] temp = msgContent
											.replace("┇", "$").replace("┋", "#")
											.split("[$]");
									noticeNotification(context, message, no,
											contentIntent, temp);

								}

								// Notify runs after noticeNotification has filled in the expanded
								// view, so the shown text includes the image count.
								mNotificationManager.notify(R.string.app_name,
										no);
								Intent newIntent = new Intent(
										"com.gardera.android.broadcast.newmessage");
								message.setMsgKind("通知");
								Bundle bundle = new Bundle();
								bundle.putSerializable("result", message);
								newIntent.putExtras(bundle);
								context.sendBroadcast(newIntent);
							}

						} else if (result.keySet().contains("NOTICE_REPLY")) {
							// The map value is the fixed text put in by the reply branch of
							// onReceive; it becomes the notification title with an empty body.
							String message = (String) result.get("NOTICE_REPLY");
							Notification no = new Notification(
									R.drawable.icon, "留言",
									System.currentTimeMillis());
							no.flags = Notification.FLAG_AUTO_CANCEL;// 自动消失
							Intent intent = new Intent(context,
									TeacherLoginNewMainActivity.class);
							intent.putExtra("flag", "preview");
							PendingIntent contentIntent = PendingIntent
									.getActivity(context, R.string.app_name,
											intent,
											PendingIntent.FLAG_UPDATE_CURRENT);
							no.setLatestEventInfo(context, message, "",
									contentIntent);// 设置所有事件信息，
													// 点击notification后的跳转列表
							mNotificationManager.notify(R.string.app_name, no);

						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					break;

				default:
					break;
				}
			}

			// Fills the notification's expanded view in place. temp[0] is the text part, and the
			// sender's real name is appended after a space. Because String.split drops trailing
			// empty strings, content such as "Hi$" gives one element and takes the no-image path.
			private void noticeNotification(Context context,
					MessageDto message, Notification no,
					PendingIntent contentIntent, String[] temp) {
				// A second element means the content carried an attachment part after the first
				// separator. Its count of ┋- or #-separated entries is shown as the image count.
				if (temp.length > 1) {
					String[] imagePaths = temp[1].split("[┋#]");
					int len = imagePaths.length;
					no.setLatestEventInfo(context, message.getMsgTitle(),
							temp[0] + "(" + len + "图)" + " "
									+ message.getMsgSenderRealname(),
							contentIntent);// 设置所有事件信息，
											// 点击notification后的跳转列表
				} else {
					// No separator present: the whole content (temp[0]) followed by the sender
					// name.
					no.setLatestEventInfo(context, message.getMsgTitle(), temp[0]
							+ " " + message.getMsgSenderRealname(),
							contentIntent);

				}
			}

		};

		Log.d("GetuiSdkDemo", "onReceive() action=" + bundle.getInt("action"));

		// Only action 10001 (payload) leads to message processing; every other action code falls
		// through without effect.
		switch (bundle.getInt("action")) {
		case 10001:
			// 获取收到的透传（payload）数据
			byte[] payload = bundle.getByteArray("payload");
			// taskid and messageid identify the push for the SDK feedback call just below, which
			// runs whether or not a payload is present.
			String taskid = bundle.getString("taskid");
			String messageid = bundle.getString("messageid");

			// 第三方回执调用接口
			boolean result = PushManager.getInstance().sendFeedbackMessage(
					context, taskid, messageid, 90001);
			System.out.println("第三方回执接口调用" + (result ? "成功" : "失败"));
			System.out.println("getTuiBinded" + getTuiBinded);

			// A missing payload skips all processing, so no database, preference or notification
			// changes happen.
			if (payload != null) {
				// Decoded with the platform default charset.
				String data = new String(payload);

				Log.d("GetuiSdkDemo", "receiver payload : " + data);

				try {
					// Each getString throws JSONException when its key is missing. The catch at
					// the end then drops the rest of that branch, so a partial message is never
					// stored.
					JSONObject result1 = new JSONObject(data);
					// 所发消息的类型:通知、通知回复、班级圈、组互动
					String objectName = result1.getString("objectName");
					if ("通知".equals(objectName)) {// 处理通知broadcast透传,展示图标条，下拉状态栏显示
						String id = result1.getString("id");
						String type = result1.getString("type");
						String content = result1.getString("content");
						String code = result1.getString("code");
						String sender = result1.getString("sender");
						String sendTime = result1.getString("sendTime");
						String title = result1.getString("title");
						String receiver = result1.getString("receiver");
						String headphotoPath = result1
								.getString("headphotoPath");
						String senderName = result1.getString("senderName");
						MessageDto msgDtoTemp = new MessageDto();
						IDbOperateManager<MessageDto> messageDataManager = MessageDataManager
								.getInstance();
						messageDataManager.setDb(dbHelper.getWritableDatabase());
						MessageDataManager msgmanager = new MessageDataManager(
								dbHelper.getWritableDatabase());
						// Duplicate check: counts stored rows with this message code for the
						// current user and for owner "000000". The notice is stored and shown only
						// when both counts are zero, which makes a repeated push of the same code
						// a no-op.
						int count1 = msgmanager.findMessgaeByMsgId(code,
								getTuiBinded);
						MessageDataManager msgmanager1 = new MessageDataManager(
								dbHelper.getWritableDatabase());
						int count2 = msgmanager1.findMessgaeByMsgId(code,
								"000000");
						if ((count1 + count2) <= 0) {
							// The sound, the id list, the insert, the "noticeRed" broadcast and
							// the notification all happen only for a first-seen code.
							voicePlay(context);// 声音播放开始
							// The code is recorded in the per-user id list before the row is
							// inserted.
							saveMessageId(context, code, getTuiBinded);
							msgDtoTemp.setMsgContent(content);// 内容
							msgDtoTemp.setMsgOwner(getTuiBinded);
							msgDtoTemp.setMsgTitle(title);
							msgDtoTemp.setMessageId(code);
							msgDtoTemp.setMsgKind(objectName);// 消息类型
							msgDtoTemp.setSenderId(senderName);
							msgDtoTemp.setSorTime(sendTime);
							msgDtoTemp.setMsgSenderRealname(sender);
							// Stored with readStatus "0", the same value the reply branch writes
							// to mark a notice unread again.
							msgDtoTemp.setReadStatus("0");
							msgDtoTemp.setSendStatus("1");
							msgDtoTemp.setMsgSenderHeadImage(headphotoPath);
							IDbOperateManager<MessageDto> messageDataManager1 = MessageDataManager
									.getInstance();
							messageDataManager1.setDb(dbHelper
									.getWritableDatabase());
							MessageDataManager msgmanager2 = new MessageDataManager(
									dbHelper.getWritableDatabase());
							msgmanager2.setModel(msgDtoTemp);
							msgmanager2.insert();
							Intent intent2 = new Intent("noticeRed");
							context.sendBroadcast(intent2);
							Map<String, Object> res = new HashMap<String, Object>();
							res.put("notice", msgDtoTemp);
							// The Handler was created on the thread running onReceive, so
							// handleMessage runs after onReceive returns, when msgDtoTemp is
							// already fully populated.
							Message msg = handler.obtainMessage(7, res);
							handler.sendMessage(msg);
							SharedPreferencesUtils.clearSP(context);
							SharedPreferencesUtils.saveString(context,
									getTuiBinded, "rednotice");
						}
					} else if ("通知回复".equals(objectName)) {// 处理通知回复broadcast透传
						IDbOperateManager<MessageDto> messageDataManager = MessageDataManager
								.getInstance();
						messageDataManager.setDb(dbHelper.getWritableDatabase());
						MessageDataManager msgmanager = new MessageDataManager(
								dbHelper.getWritableDatabase());
						String code = result1.getString("code");
						int count1 = msgmanager.findMessgaeByMsgId(code,
								getTuiBinded);
						MessageDataManager msgmanager1 = new MessageDataManager(
								dbHelper.getWritableDatabase());
						int count2 = msgmanager1.findMessgaeByMsgId(code,
								"000000");
						// A code present under owner "000000" cancels the reply. A reply is
						// processed only when the notice exists for the current user and not under
						// "000000".
						if (count2 > 0)
							count1 = 0;
						if (count1 > 0) {
							voicePlay(context);// 声音播放开始
							IDbOperateManager<MessageDto> messageDataManager1 = MessageDataManager
									.getInstance();
							messageDataManager1.setDb(dbHelper
									.getWritableDatabase());
							MessageDataManager dbOperateManager = new MessageDataManager(
									dbHelper.getWritableDatabase());
							// Sets the stored notice's read status back to "0" so the reply shows
							// as unread.
							dbOperateManager.updateReadStatus1(code, "0");
							Intent intent1 = new Intent("replyNoticered");
							context.sendBroadcast(intent1);
							SharedPreferencesUtils.clearSP(context);
							SharedPreferencesUtils.saveString(context,
									getTuiBinded, "rednotice");
							// Per-notice, per-user file named code plus login name; "noticeNored"
							// is set to "0" for that notice.
							SharedPreferences mySharedPreferences3 = context
									.getSharedPreferences(code + getTuiBinded,
											Context.MODE_PRIVATE);
							SharedPreferences.Editor editor3 = mySharedPreferences3
									.edit();
							editor3.putString("noticeNored", "0");

							editor3.commit();
							Map<String, Object> res = new HashMap<String, Object>();
							res.put("NOTICE_REPLY", "你有一条新的留言！");
							Message msg = handler.obtainMessage(7, res);
							handler.sendMessage(msg);
						}

					} else if ("组互动".equals(objectName)) {// 处理组互动broadcast透传
						// The sound plays before any field is parsed, so it sounds even if a later
						// getString throws. This branch, like the class-circle one, has no
						// duplicate check by code.
						voicePlay(context);// 声音播放开始
						String groupId = result1.getString("groupId");
						String schoolId = result1.getString("schoolId");
						String msgType = result1.getString("typeName");
						String headphotoPath = result1
								.getString("headPhotoPath");
						String msgContent = result1.getString("content");

						String sendRealName = result1.getString("sendRealName");
						String sendOrReceive = result1
								.getString("sendOrReceive");
						String code = result1.getString("code");

						String sendTime = result1.getString("sendTime");

						final GroupCircleDto groupCircleDto2 = new GroupCircleDto();
						groupCircleDto2.groupId = groupId;
						groupCircleDto2.msgType = msgType;
						groupCircleDto2.sendRealName = sendRealName;
						groupCircleDto2.sendTime = sendTime;

						groupCircleDto2.sendOrReceive = sendOrReceive;

						groupCircleDto2.msgContent = msgContent;

						groupCircleDto2.sendHeadPhoto = headphotoPath;
						groupCircleDto2.msgOwner = getTuiBinded;
						groupCircleDto2.code = code;
						// The group message is stored through GroupCircleService before counters
						// and red-dot state are updated.
						groupCircleService.addChartMessage(context,
								groupCircleDto2);
						// 更新消息类型表中的组互动记录
						IDbOperateManager<MsgTypeData> msgTypeDataManager = MsgTypeDataManager
								.getInstance();
						MsgTypeData msgTypeData = new MsgTypeData();
						msgTypeData.setKindName("组互动");

						msgTypeData.setLoginName(getTuiBinded);
						// The message-type row for "组互动" is written with newMsgCount "1" via
						// updateHeadPhoto. The model and the database are both set before that
						// call.
						msgTypeData.setNewMsgCount("1");
						msgTypeDataManager.setModel(msgTypeData);
						msgTypeDataManager.setDb(dbHelper.getWritableDatabase());
						msgTypeDataManager.updateHeadPhoto();
						// 组互动红点显示逻辑
						SharedPreferences mySharedPreferences1 = context
								.getSharedPreferences(getTuiBinded + "G"
										+ groupId, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor1 = mySharedPreferences1
								.edit();
						editor1.putString("red", "rednotice");
						editor1.putString("classId", groupId);
						editor1.commit();
						Intent newIntent = new Intent(
								"com.gardera.android.broadcast.newmessage");// 发比较新的消息通用广播
						MessageDto messageDto = new MessageDto();
						messageDto.setMsgKind("组互动");
						Bundle bundle1 = new Bundle();
						bundle1.putSerializable("result", messageDto);
						newIntent.putExtras(bundle1);
						context.sendBroadcast(newIntent);
						Intent intent11 = new Intent("interRed");
						intent11.putExtra("type", "groupCircle");
						ClassData classData = new ClassData();
						// The "interRed" broadcast carries a ClassData with null classId and red
						// 1; the "type" extra tells receivers which circle it concerns.
						classData.setClassId(null);
						classData.setRed(1);
						Bundle bundle11 = new Bundle();
						bundle11.putParcelable("classData", classData);
						intent11.putExtras(bundle11);
						context.sendBroadcast(intent11);
						Map<String, Object> res = new HashMap<String, Object>();
						res.put("groupInteractive", groupCircleDto2);
						Message msg = handler.obtainMessage(7, res);
						handler.sendMessage(msg);

					} else if ("班级圈".equals(objectName)) {// 处理班级圈broadcast透传
						// Mirrors the group branch, using classId, the "msgType" and "msgContent"
						// keys, ClassCircleService and "C" red-dot files.
						voicePlay(context);// 声音播放开始
						String schoolId = result1.getString("schoolId");
						final String classId = result1.getString("classId");
						String msgType = result1.getString("msgType");
						String msgContent = result1.getString("msgContent");

						String sendRealName = result1.getString("sendRealName");
						String headphotoPath = result1
								.getString("headPhotoPath");
						String sendOrReceive = result1
								.getString("sendOrReceive");
						String code = result1.getString("code");

						String sendTime = result1.getString("sendTime");

						final ClassCircleData classCircleData2 = new ClassCircleData();
						classCircleData2.classId = classId;
						classCircleData2.msgType = msgType;
						classCircleData2.sendRealName = sendRealName;
						classCircleData2.sendTime = sendTime;
						classCircleData2.sendOrReceive = sendOrReceive;

						classCircleData2.msgContent = msgContent;
						classCircleData2.sendHeadPhoto = headphotoPath;
						classCircleData2.msgOwner = getTuiBinded;
						classCircleData2.code = code;
						classCircleService.addChartMessage(context,
								classCircleData2);
						// 更新消息类型表中的班级圈记录
						IDbOperateManager<MsgTypeData> msgTypeDataManager = MsgTypeDataManager
								.getInstance();
						MsgTypeData msgTypeData = new MsgTypeData();
						msgTypeData.setKindName("班级圈");
						msgTypeData.setLoginName(getTuiBinded);
						msgTypeData.setNewMsgCount("1");
						msgTypeDataManager.setModel(msgTypeData);
						msgTypeDataManager.setDb(dbHelper.getWritableDatabase());
						// Updates the "班级圈" message-type row with the same newMsgCount "1" as the
						// group branch.
						msgTypeDataManager.updateHeadPhoto();

						// 班级圈红点显示逻辑
						SharedPreferences mySharedPreferences1 = context
								.getSharedPreferences(getTuiBinded + "C"
										+ classId, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor1 = mySharedPreferences1
								.edit();
						editor1.putString("red", "rednotice");
						editor1.putString("classId", classId);
						editor1.commit();
						// Unlike the group branch, no general "new message" broadcast is sent
						// here; the Handler sends one only when it shows a notification.
						Intent intent11 = new Intent("interRed");
						intent11.putExtra("type", "classCircle");
						ClassData classData = new ClassData();
						classData.setClassId(null);
						classData.setRed(1);
						Bundle bundle11 = new Bundle();
						bundle11.putParcelable("classData", classData);
						intent11.putExtras(bundle11);
						context.sendBroadcast(intent11);
						Map<String, Object> res = new HashMap<String, Object>();
						res.put("classCircle", classCircleData2);
						Message msg = handler.obtainMessage(7, res);
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			break;
		case 10002:
			// 获取ClientID(CID)
			String cid = bundle.getString("clientid");

			break;
		default:
			break;
		}
	}

	/**
	 * Set at the start of every onReceive and used later by the payload branches.
	 */
	private GroupCircleService groupCircleService;
	/**
	 * Written by the Handler just before each notify. The group and class-circle fields refer to
	 * the same shared PendingIntent slot.
	 */
	private PendingIntent contentIntentG;
	private PendingIntent contentIntentC;
	private ClassCircleService classCircleService;

	/**
	 * Plays the default notification sound unless the per-user "Voice" file has voiceOpen set to
	 * "1"; a missing value ("") counts as sound on. The player is prepared only on first use. The
	 * isPlaying check stops a new push from restarting a sound that is still playing, and after
	 * playback has completed start() plays it again from the beginning.
	 */
	private void voicePlay(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("Voice"
				+ getTuiBinded, Context.MODE_PRIVATE);
		String voiceOpen = prefs.getString("voiceOpen", "");
		if (!"1".equals(voiceOpen)) {
			if (player == null) {
				player = new MediaPlayer();
				try {
					player.setDataSource(context,
							RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
					player.prepare();
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				if (!player.isPlaying()) {
					player.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Appends the code to a comma-joined list in the per-user file. Starting from "", codes A then
	 * B give ",A" and then ",A,B", so the list always begins with a comma. No check for duplicates
	 * is made here; onReceive calls this only after its own duplicate check.
	 */
	private void saveMessageId(Context context, String code, String getTuiBinded) {

		SharedPreferences NoticeTimeBeforeAndNoticeMessageId = context
				.getSharedPreferences(
						"NoticeTimeBeforeAndNoticeMessageId" + getTuiBinded,
						Context.MODE_PRIVATE);
		String NoticeMessageId = NoticeTimeBeforeAndNoticeMessageId.getString(
				"NoticeMessageId", "");
		NoticeMessageId = NoticeMessageId + "," + code;
		// Opens the same file as above, so the edit writes back to the list that was just read.
		SharedPreferences mySharedPreferencesNoticeMessageId = context
				.getSharedPreferences(
						"NoticeTimeBeforeAndNoticeMessageId" + getTuiBinded,
						Context.MODE_PRIVATE);

		SharedPreferences.Editor editor2NoticeMessageId = mySharedPreferencesNoticeMessageId
				.edit();
		editor2NoticeMessageId.putString("NoticeMessageId", NoticeMessageId);
		// commit writes synchronously, so the list is on disk before the row insert that follows
		// in onReceive.
		editor2NoticeMessageId.commit();

	}

}
