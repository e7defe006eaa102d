/*
 * Runs the group-circle chat screen: it shows one group's messages in a pull-to-load list and lets
 * the user send text, gallery images, camera photos and hold-to-talk voice clips to that group.
 * Every send builds a GroupCircleDto and passes it to GroupCircleService.addChartMessage. The
 * broadcast receiver handles the add-success action by appending the message. For the user's own
 * image or voice messages it uploads the file first, then reports the returned value through
 * uploadChartMessage and updateChartMessage. Because the receiver handles every service result,
 * group switching, paging and uploads all share currentGroupId, currentMsgType, currentMsgId,
 * pageNo, pageSize, newCount and the per-group dataMap and adapterMap. Voice recording spans the
 * button's touch listener, dispatchTouchEvent, a one-second Timer with the 120-second handler, and
 * a polling thread that drives the volume image.
 */
package com.dalletra.roseapp.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.adapter.DragListView;
import com.dalletra.roseapp.adapter.GroupCircleBaseAdapter;
import com.dalletra.roseapp.adapter.GroupInfoBaseAdapter;
import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.LoginUserTokenManager;
import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.dto.GroupCircleDto;
import com.dalletra.roseapp.dto.GroupInfoDto;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.task.impl.GroupCircleService;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonPhotoUtil;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.LocalPhotoUtil;
import com.dalletra.roseapp.util.ScreenTools;
import com.dalletra.roseapp.util.ZoomImageView;
import com.gardera.android.common.sliding.layout.SlidingMenuLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 班级圈栏目
 */
public class GroupCircleActivity extends AbstractCommonActivity implements TextWatcher,DragListView.OnRefreshLoadingMoreListener{
	/**
	 * Used in onCreate only, to check for an active network before calling the service when the
	 * screen is opened from a notification.
	 */
	private ConnectivityManager connectManager;
	
	/**
	 * Tracks the voice gesture: empty when idle, "1" once recording starts on ACTION_DOWN, and "2"
	 * after the finger moves while recording. dispatchTouchEvent finishes a recording on release
	 * only when it reads "2".
	 */
	private String raidoFlay = "";
	
	//返回按钮
	private Button schoolNoticeDetialReturn = null;
	
	private LinearLayout schoolNoticeLayout;
	
	/**  录音器 */
	private MediaRecorder mediaRecorder = null;
	
	/** 录音状态标记 */
	private boolean voiceRecordStatus = false;
	/** 录音按钮 */
	private Button voiceRecordBtn = null;
	/** 图片按钮 */
	private ImageButton pictureBtn = null;
	/** 拍照按钮 */
	private ImageButton photoBtn = null;
	/** 录音 */
	private ImageButton voiceBtn = null;
	/** 文本消息  */
	private EditText msgContentText = null;
	/** 拍照工具  */
	private CommonPhotoUtil photoUtil = null;
	/**按钮状态标识  0  1  2  */
	private int voiceBtnStatus = 0;
	/** 当前录音文件路径 */
	private String currentVoiceFilePath = null;
	/** 当前录音文件长度 */
	private int currentVoiceRecordSecond = 0;
	/** 班级圈 */
	private DragListView classCircleListView = null;
	/** 班级集合列表  */
	private ListView classInfoListView = null;
	/** 班级信息 */
	private List<GroupInfoDto> groupInfos = new ArrayList<GroupInfoDto>();
	/** 班级信息适配器  */  
	private GroupInfoBaseAdapter mGroupInfoBaseAdapter = null;
	/** 适配器map */
	private Map<String,GroupCircleBaseAdapter> adapterMap = new HashMap<String,GroupCircleBaseAdapter>();
	/** 聊天信息map   */
	private Map<String,List<GroupCircleDto>> dataMap = new HashMap<String,List<GroupCircleDto>>();
	/** 当前班级id */
	private String currentGroupId = null;
	/** 当前接受该信息的用户 */
	private String currentGroupUser = null;
	/** 当前聊天信息类型  0  1  2*/
	private String currentMsgType = "0";
	
	/**
	 * Created in initComponent and set to null in onDestroy; the listeners and receiver branches
	 * call it directly.
	 */
	private GroupCircleService service = null;
	
	private CustomDatabaseHelper dbHelper;
	
	/**
	 * Hides the soft keyboard when switching to the voice button and shows it again when switching
	 * back to text.
	 */
	private InputMethodManager inputManager;
	
	/**
	 * Adapter of whichever group a receiver branch last handled. It is looked up in adapterMap
	 * each time, so one adapter and one message list are kept per group id.
	 */
	private GroupCircleBaseAdapter mAdapterTemp;

	private ImageView savePic = null;
	
	/**
	 * Filled in changeSharePre from the LoginUserToken singleton.
	 */
	private LoginUserToken loginUser;
	private LoginUserTokenManager loginManager;
	private SlidingMenuLayout mSlidingMenuLayout;
	/**
	 * Full-screen image preview container. While it is shown, the back key hides it as INVISIBLE
	 * and an unconsumed touch release hides it as GONE; both also clear its bitmap.
	 */
	private LinearLayout picWatcher;
	private ZoomImageView imageViewPicture = null;
	private Button closePreviewBtn;
	private ImageView popIndicator;	//下拉标识
	/**
	 * Shows the current group's name; tapping it opens the group-choice popup below it.
	 */
	private TextView classSelect;//选择发送信息的班级
	// PopWindow
	private PopupWindow popupWindow;
	/**
	 * Rebuilt together with popupWindow on every showPopupWindow call.
	 */
	private ListView popListView;
	/**
	 * Serves both as the extra key and as the value it is compared with. When the starting intent
	 * carries "fromActivity" under the key "fromActivity", a group change takes its ids from the
	 * starting intent rather than from the broadcast.
	 */
	private String tag1 = "fromActivity";

	/**请求图库操作码*/
	private static final int UPLOAD_PICTURE_REQUEST_CODE = 0x00000001;

	/** 拍照请求码*/
	private static final int IMAGE_CAPTURE_REQUEST_CODE = 0x00000002;

	/** 图片请求规格*/
	private static final String IMAGE_UNSPECIFIED = "image/*";
	/**操作取消*/
	private static final int OPERATION_CANCEL = 0x00000000;
	
	/**
	 * Created on each ACTION_DOWN that starts a recording. Its task first fires after 1000 ms and
	 * then every 1000 ms, so currentVoiceRecordSecond counts whole seconds of recording.
	 */
	private Timer timer;
	/**
	 * Volume-polling thread for the current recording. It is set to null whenever recording stops,
	 * so exit is called at most once per thread.
	 */
	private ObtainDecibelThread thread;
	/**
	 * Dialog that shows the microphone image; it is rebuilt on each ACTION_DOWN.
	 */
	private Dialog recordIndicator;
	/** 动态添加的扬声器图像 */
	private static ImageView view;
	/**
	 * Four microphone images, indexed by the volume levels 0 to 3 that ObtainDecibelThread sends
	 * as the message what.
	 */
	private static int[] res = { R.drawable.mic_2, R.drawable.mic_3, R.drawable.mic_4, R.drawable.mic_5 };
	/** 语音超时标识 */
	private boolean isTimeout = false;
	/**  动态音量变换图 */
	private Handler volumeHandler = new ShowVolumeHandler();

	/**
	 * Local id of the image or voice message whose file upload is running. uploadFileSuccessNotice
	 * updates that message, so the field always holds the value of the most recently started
	 * upload.
	 */
	private int currentMsgId;
	/**
	 * Generated camera file name; its path relative to external storage goes to onActivityResult
	 * through Constant.newCaPictureFilePath.
	 */
	private String imageName;
	private String newCaptureFilePath;
	public boolean positionFlag = false;
	/**
	 * Page requested by the next query. It starts at 1, goes back to 1 on every group change, and
	 * rises by one on each pull-to-refresh.
	 */
	public int pageNo = 1;
	/**
	 * Messages per page; every reset puts it back to 7.
	 */
	public int pageSize = 7;
	public int totalPage = 1;
	/**
	 * Counts messages appended for the current group through addGroupChartMessagerSuccessNotice
	 * since the last reset. It is passed with every page query and is reset to 0 in onCreate and
	 * on group change.
	 */
	private int newCount = 0;
	/**
	 * msgType, buttonName and msgKindId stay empty here; they are only forwarded to the gallery
	 * picker as its "msgType", "kindName" and "msgKindId" extras.
	 */
	private String msgType = "";
	private String buttonName = "";
	private String msgKindId = "";

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

	//监听接收到的广播
	private BroadcastReceiver receiver = new BroadcastReceiver(){
		// Holds the fromActivity extra read in the groupIdChangeNotice branch.
		private String tag;

		// Dispatches on the action string; registered receivers run on the main thread. Actions
		// with empty branches are registered but cause no work.
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("queryGroupCircleSuccessNotice")){
				// The page arrives as a serialized list. A null list still sets positionFlag and
				// completes the refresh below.
				List<GroupCircleDto> result = (List<GroupCircleDto>) intent.getSerializableExtra("result");
				if(result!=null){
					List<GroupCircleDto> data = dataMap.get(currentGroupId);
					if(data==null){
						data = new ArrayList<GroupCircleDto>();
						dataMap.put(currentGroupId, data);
					}
					// Walks the page from its last element to its first and puts each kept element
					// at index j at the front of the stored list, so the page ends up reversed
					// ahead of the older entries. An element is dropped when it has the same
					// sendTime and sendOrReceive as the element before it. Example: with page [A,
					// B, C], where C matches B, C is skipped, B goes to index 0 and A to index 1,
					// so the list starts [B, A].
					int j=0;
					for (int i = result.size()-1; i >= 0; i--) {
						if (i >= 1) {
							String time1 = result.get(i - 1).sendTime;
							String time2 = result.get(i).sendTime;
							String realname1 = result.get(i-1).sendOrReceive;
							String realname2 = result.get(i).sendOrReceive;
							if (time1.equals(time2) && realname1.equals(realname2)) { // 时间和发送人都一致时不重复添加
								continue;
							} else {
								data.add(j, result.get(i));
								j++;
							}
						} else if (i == 0) {
							data.add(j, result.get(0));
						}
					}
					mAdapterTemp = adapterMap.get(currentGroupId);
					if(mAdapterTemp==null) {
						// The adapter receives the list view and the preview views so that it can
						// show full images in picWatcher.
						mAdapterTemp = new GroupCircleBaseAdapter(GroupCircleActivity.this, classCircleListView, savePic, imageViewPicture, picWatcher,operationHelper);
						mAdapterTemp.setData(data);
						adapterMap.put(currentGroupId, mAdapterTemp);
					}
					// setData runs for both new and cached adapters, so the adapter shown always
					// points at this group's stored list.
					mAdapterTemp.setData(data);
					classCircleListView.setAdapter(mAdapterTemp);
					mAdapterTemp.notifyDataSetChanged();
					// positionFlag is false only before the first page arrives, so the first load
					// jumps to the last row. Later pages from pull-to-refresh select result.size()
					// + 1 instead; for example, a 7-item page selects row 8, just past the
					// inserted rows.
					if(positionFlag){
						classCircleListView.setSelection(result.size()+1);
					}else{
						classCircleListView.setSelection(classCircleListView.getCount()-1);
					}
				}
				// Set after any page, so every later load through this branch keeps the reading
				// position.
				positionFlag = true;
				classCircleListView.onRefreshComplete();
			}else if(intent.getAction().equals("queryGroupCircleFailureNotice")){
				Toast.makeText(GroupCircleActivity.this, "获取组互动聊天信息失败!", Toast.LENGTH_SHORT).show();
			}else if(intent.getAction().equals("groupIdChangeNotice")){
				// Empties the stored list of the group being left, so returning to that group
				// reloads from page 1 onto an empty list.
				List<GroupCircleDto> data = dataMap.get(currentGroupId);
				if(data!=null)
					data.clear();
				// Reads the starting intent's extras, which must be present.
				tag = getIntent().getExtras().getString(tag1);
				if (tag1.equals(tag)) {
					currentGroupId = getIntent().getExtras().getString("groupId");
					currentGroupUser = getIntent().getExtras().getString("receiver");
					classSelect.setText(getIntent().getExtras().getString("groupName"));
				} else {
					currentGroupId = intent.getStringExtra("groupId");
					currentGroupUser = intent.getStringExtra("groupUser");
					classSelect.setText(intent.getStringExtra("groupName"));
				}
				// Paging and the new-message count restart before page 1 of the new group is
				// requested.
				pageNo = 1;
				pageSize = 7;
				newCount = 0;
				service.queryGroupCircleMsg(GroupCircleActivity.this, currentGroupId, LoginUserToken.getInstance().getLoginName(), pageNo, pageSize,newCount);
			}else if(intent.getAction().equals("queryGroupInfoSuccessNotice")){
				List<GroupInfoDto> result = (List<GroupInfoDto>) intent.getSerializableExtra("result");
				// An empty or null group list leaves the current group and message list untouched
				// and sends no query.
				if(result != null && !result.isEmpty()){
					groupInfos.clear();
					groupInfos.addAll(result);
					mGroupInfoBaseAdapter.notifyDataSetChanged();
					//从通知进入时，currentGroupId以通知中带回的值为准
					if(CommonTools.isNotEmpty(getIntent().getStringExtra("flag")) && getIntent().getStringExtra("flag").equals("notification")){
						// The loop does not stop at the first match, so a later entry with the
						// same id wins. If no entry matches, currentGroupId keeps its previous
						// value.
						String groupId = getIntent().getStringExtra("groupId");
						for(int i = 0 ; i < result.size() ; i++){
							if(result.get(i).getGroupId().equals(groupId)){
								currentGroupId = result.get(i).getGroupId();
								currentGroupUser = result.get(i).getGroupUser();
								classSelect.setText(result.get(i).getGroupName());
							}
						}
					}else{
						// Outside the notification path, the group id and receiver come from the
						// starting intent's "groupId" and "receiver" extras.
						Bundle extras = getIntent().getExtras();
						currentGroupId = extras.getString("groupId");
						currentGroupUser = extras.getString("receiver");
					}
					// Only pageNo and pageSize are reset here; newCount was already set to 0 in
					// onCreate.
					pageNo = 1;
					pageSize = 7;
					service.queryGroupCircleMsg(GroupCircleActivity.this, currentGroupId, LoginUserToken.getInstance().getLoginName(), pageNo, pageSize,newCount);
				}
			}else if(intent.getAction().equals("queryGroupInfoFailureNotice")){
				Toast.makeText(GroupCircleActivity.this, "获取组信息失败!", Toast.LENGTH_SHORT).show();
			}else if(intent.getAction().equals("addGroupChartMessagerSuccessNotice")){
				GroupCircleDto result = (GroupCircleDto) intent.getSerializableExtra("result");
				// Only a message for the group on screen is handled; results for other groups are
				// ignored and do not touch newCount.
				if(result!=null && result.groupId.equals(currentGroupId)){
					// Counted before the duplicate check, so a message dropped as a repeat still
					// raises newCount.
					newCount++;
					List<GroupCircleDto> data = dataMap.get(currentGroupId);
					if(data==null){
						data = new ArrayList<GroupCircleDto>();
						dataMap.put(currentGroupId, data);
					}
					// 取最后一条消息
					if (data.size() > 0) {
						// A result that matches the last stored message in both sendTime and
						// sendOrReceive is not appended, so a repeated notice is shown only once.
						String time1 = data.get(data.size() - 1).sendTime;
						String time2 = result.sendTime;
						String realname1 = data.get(data.size() - 1).sendOrReceive;
						String realname2 = result.sendOrReceive;
						if (time1.equals(time2) && realname1.equals(realname2)) { // 时间和发送人都一致时不重复添加
						} else {
							data.add(result);
						}
					} else {
						data.add(result);
					}
					mAdapterTemp = adapterMap.get(currentGroupId);
					if(mAdapterTemp==null) {
						mAdapterTemp = new GroupCircleBaseAdapter(GroupCircleActivity.this, classCircleListView, savePic, imageViewPicture, picWatcher,operationHelper);
						mAdapterTemp.setData(data);
						adapterMap.put(currentGroupId, mAdapterTemp);
					}
					classCircleListView.setAdapter(mAdapterTemp);
					mAdapterTemp.notifyDataSetChanged();
					classCircleListView.setSelection(classCircleListView.getCount()-1);
					// Only messages sent by the logged-in user are uploaded; all others are just
					// displayed. Text is sent as it is. Image and voice messages first upload
					// their file and record currentMsgType and currentMsgId for the upload-success
					// branch.
					if(LoginUserToken.getInstance().getLoginName().equals(result.sendOrReceive)){
						ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
						NetworkInfo mNetworkInfo = mConnectivityManager .getActiveNetworkInfo();
						if(mNetworkInfo!=null){
							if("0".equals(result.msgType)){
								currentMsgType = "0";
								service.uploadChartMessage(context, result.groupId, result.msgType, result.msgContent, LoginUserToken.getInstance().getLoginName(), currentGroupUser);
							}else if("1".equals(result.msgType)){
								currentMsgType = "1";
								currentMsgId = result.id;
								// The image's msgContent is a path relative to external storage,
								// so the storage root is prepended before the file is opened.
								service.uploadFile(context, "fileContent", CommonPhotoUtil.getPhotoFile(Environment.getExternalStorageDirectory().toString()+result.msgContent),"image/jpg");
							}else if("2".equals(result.msgType)){ // 语音，上传文件
								currentMsgType = "2";
								currentMsgId = result.id;
								// Voice content is the seconds, a separator and the local path.
								// The "isNewSeparators" preference picks the separator: "1"
								// selects the single-character one, anything else "##". Element 1
								// of the split is the path; for example, "12##/a/b.amr" splits
								// into "12" and "/a/b.amr".
								SharedPreferences sharedPre = getSharedPreferences("schoolIdserviceIp" + LoginUserToken.getInstance().getLoginName(), Context.MODE_PRIVATE);
								String isNewSeparators = sharedPre.getString("isNewSeparators", "");
								//发送语音信息成功，系统上传该语音文件
								if ("1".equals(isNewSeparators)) {
									service.uploadFile(context, "fileContent", CommonPhotoUtil.getPhotoFile(result.msgContent.split("\u250b")[1]),"audio/amr");
								} else {
									service.uploadFile(context, "fileContent", CommonPhotoUtil.getPhotoFile(result.msgContent.split("##")[1]),"audio/amr");
								}
							}
						}else{
							Toast.makeText(GroupCircleActivity.this, getResources().getString(R.string.noNetState), Toast.LENGTH_SHORT).show();
						}
					}
					classCircleListView.onRefreshComplete();
				}
			}else if(intent.getAction().equals("ADD_GROUP_CHART_MESSAGE_FAILURE_NOTICE")){
			}else if(intent.getAction().equals("UPLOAD_GROUP_CHART_MESSAGE_SUCCESS_NOTICE")){
			}else if(intent.getAction().equals("UPLOAD_GROUP_CHART_MESSAGE_FAILED_NOTICE")){
			}else if(intent.getAction().equals("uploadFileSuccessNotice")){
				// result is the value returned for the uploaded file. It replaces the local path
				// both in the content sent to the server and in the local record, which is found
				// by currentMsgId.
				String result = intent.getStringExtra("result");
				ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo mNetworkInfo = mConnectivityManager .getActiveNetworkInfo();
				if(mNetworkInfo!=null){
					// For voice, the content is rebuilt as seconds, separator and result, using
					// currentVoiceRecordSecond. For example, 12 seconds, the "##" separator and
					// result "r" give "12##r".
					if("2".equals(currentMsgType)){ // 语音
						SharedPreferences sharedPre = getSharedPreferences("schoolIdserviceIp" + LoginUserToken.getInstance().getLoginName(), Context.MODE_PRIVATE);
						String isNewSeparators = sharedPre.getString("isNewSeparators", "");
						if ("1".equals(isNewSeparators)) {
							service.uploadChartMessage(context, currentGroupId, currentMsgType, currentVoiceRecordSecond + "\u250b" + result, LoginUserToken.getInstance().getLoginName(), currentGroupUser);
							service.updateChartMessage(context, currentMsgId, currentVoiceRecordSecond + "\u250b" + result);
						} else {
							service.uploadChartMessage(context, currentGroupId, currentMsgType, currentVoiceRecordSecond + "##" + result, LoginUserToken.getInstance().getLoginName(), currentGroupUser);
							service.updateChartMessage(context, currentMsgId, currentVoiceRecordSecond + "##" + result);
						}
					}else{
						service.uploadChartMessage(context, currentGroupId, currentMsgType, result, LoginUserToken.getInstance().getLoginName(), currentGroupUser);
						service.updateChartMessage(context, currentMsgId, result);
					}
				}else{
					Toast.makeText(GroupCircleActivity.this, getResources().getString(R.string.noNetState), Toast.LENGTH_SHORT).show();
				}
			}else if(intent.getAction().equals("uploadFileFailureNotice")){
			}else if(intent.getAction().equals("UPDATE_GROUP_CHART_MESSAGE_SUCCESS_NOTICE")){
			}else if(intent.getAction().equals("UPDATE_GROUP_CHART_MESSAGE_FAILED_NOTICE")){
			}else if(intent.getAction().equals("com.gardera.android.broadcast.reconnect")){
				// Answers a reconnect notice by broadcasting a register action that carries the
				// login name as "userToken" and the school code as "schoolId".
				Intent intent1 = new Intent("com.gardera.android.broadcast.register");
				intent1.putExtra("userToken", LoginUserToken.getInstance().getLoginName());
				intent1.putExtra("schoolId", LoginUserToken.getInstance().getSchoolCode());
				sendBroadcast(intent1);
			}
		}
	};

	/**
	 * Receives one message per timer tick but acts only when the count equals 120, about two
	 * minutes in. It then stops the recorder, timer, volume thread and indicator, and asks before
	 * the clip is sent.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(currentVoiceRecordSecond == 120){
				voiceRecordBtn.setText(getResources().getString(R.string.voiceBtnUnfocusTips));
				raidoFlay = "";
				voiceRecordStatus = false;
				mediaRecorder.stop();
				mediaRecorder.release();
				timer.cancel();
				if (thread != null) {
					thread.exit();
					thread = null;
				}
				recordIndicator.dismiss();
				// The dialog cannot be cancelled without its button. Pressing the button builds
				// and sends the clip as a type "2" message in the same way a normal release does,
				// provided a network is active.
				AlertDialog.Builder builder = new AlertDialog.Builder(GroupCircleActivity.this);
				builder.setTitle("录音超时");
				builder.setCancelable(false);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						isTimeout = false;
						GroupCircleDto model = new GroupCircleDto();
						model.groupId = currentGroupId;
						model.msgType = "2";
						SharedPreferences sharedPre = getSharedPreferences("schoolIdserviceIp" + LoginUserToken.getInstance().getLoginName(),Context.MODE_PRIVATE);
						String isNewSeparators = sharedPre.getString("isNewSeparators", "");
						// 1:就是单字符级新语句 2:就是存在#的新语句
						if ("1".equals(isNewSeparators)) {
							model.msgContent = currentVoiceRecordSecond + "\u250b" + currentVoiceFilePath;
						} else {
							model.msgContent = currentVoiceRecordSecond + "##" + currentVoiceFilePath;
						}
						model.sendRealName = LoginUserToken.getInstance().getRealName();
						model.sendOrReceive = LoginUserToken.getInstance().getLoginName();
						model.msgOwner = LoginUserToken.getInstance().getLoginName();
						ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
						NetworkInfo mNetworkInfo = mConnectivityManager .getActiveNetworkInfo();
						if(mNetworkInfo!=null){
							service.addChartMessage(GroupCircleActivity.this, model);
						}else{
							Toast.makeText(GroupCircleActivity.this, getResources().getString(R.string.noNetState), Toast.LENGTH_SHORT).show();
						}
						dialog.cancel();
					}
				});
				builder.show();
			}
		}
	};
	
	/**
	 * Sets up the layout through initActivity, then chooses where the group list comes from. When
	 * opened from a notification, it calls service.changeClass with the login name if a network is
	 * active. Otherwise it rebroadcasts the intent's "result" list as queryGroupInfoSuccessNotice,
	 * so the receiver picks the group and loads its first page.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		// init data
		initActivity(savedInstanceState, R.layout.class_circle_sliding_menu);
		connectManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if(CommonTools.isNotEmpty(getIntent().getStringExtra("flag")) && getIntent().getStringExtra("flag").equals("notification")){
			if(connectManager == null || connectManager.getActiveNetworkInfo() == null){
				Toast.makeText(this, "网络未连接，请检查您的网络设置!", Toast.LENGTH_SHORT).show();
			}else{
				service.changeClass(this, LoginUserToken.getInstance().getLoginName());
			}
		}else{
			@SuppressWarnings("unchecked")
			List<GroupInfoDto> result = (List<GroupInfoDto>) getIntent().getSerializableExtra("result");
			Intent intent = new Intent("queryGroupInfoSuccessNotice");
			Bundle bundle = new Bundle();
			bundle.putSerializable("result", (Serializable)result);
			intent.putExtras(bundle);
			sendBroadcast(intent);
		}
		// 未读消息归0
		newCount = 0;
	}
	
	/**
	 * Wires the return button, the group title, the recording button, the camera, the gallery and
	 * the voice/send button. The title text is read from the starting intent's "groupName" extra.
	 */
	@Override
	public void bindingOperation() {
		// Leaving through this button clears the group's red-dot state both by broadcast and in
		// preferences, and unregisters the receiver before finish.
		schoolNoticeDetialReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentBro = new Intent("cancleIntentactionRed");
				intentBro.putExtra("type", "groupCircle");
				ClassData dto = new ClassData();
				dto.setClassId(currentGroupId);
				Bundle bundle = new Bundle();
				bundle.putParcelable("class", dto);
				intentBro.putExtras(bundle);
				sendBroadcast(intentBro);
				changeSharePre(dto);
				unregisterReceiver(receiver);
				finish();
			}
		});
		classSelect.setText(getIntent().getExtras().getString("groupName"));
		classSelect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The popup is rebuilt on every tap. While it is showing, the arrow switches to
				// the up image.
				showPopupWindow(arg0);
				if (!popupWindow.isShowing()) {
					popIndicator.setImageResource(R.drawable.popup_window_down_image);
				} else {
					popIndicator.setImageResource(R.drawable.popup_window_up_image);
				}
			}
		});
		// Hold-to-talk: ACTION_DOWN creates the folder, the indicator and the recorder, then
		// starts the timer and the volume thread. ACTION_MOVE during recording sets raidoFlay to
		// "2", and ACTION_UP stops and sends. Returning false leaves the event to the button's
		// normal handling.
		voiceRecordBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A release does nothing while isTimeout is set or when no recording is running.
				if(event.getAction() == MotionEvent.ACTION_UP && !isTimeout){
					if(voiceRecordStatus){
						raidoFlay = "";
							voiceRecordBtn.setText(getResources().getString(R.string.voiceBtnUnfocusTips));
						if (thread != null) {
							thread.exit();
							thread = null;
						}
						recordIndicator.dismiss();
						voiceRecordStatus = false;
						// MediaRecorder.stop throws a RuntimeException when no valid audio was
						// captured. Catching it lets release, the timer cancel and the send still
						// run.
						try {
							mediaRecorder.stop();
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
						mediaRecorder.release();
						timer.cancel();
						GroupCircleDto model = new GroupCircleDto();
						model.groupId = currentGroupId;
						model.msgType ="2";
						SharedPreferences sharedPre = getSharedPreferences("schoolIdserviceIp"+ LoginUserToken.getInstance().getLoginName(),Context.MODE_PRIVATE);
						String isNewSeparators = sharedPre.getString("isNewSeparators", "");
						// 1:就是单字符级新语句 2:就是存在#的新语句
						if ("1".equals(isNewSeparators)) {
							model.msgContent = currentVoiceRecordSecond + "\u250b"+ currentVoiceFilePath;
						} else {
							model.msgContent = currentVoiceRecordSecond + "##"+ currentVoiceFilePath;
						}
						model.sendRealName = LoginUserToken.getInstance()
								.getRealName();
						model.sendOrReceive = LoginUserToken.getInstance()
								.getLoginName();
						model.msgOwner = LoginUserToken.getInstance().getLoginName();
						ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
						NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
						// Without an active network no message is created; only a toast is shown.
						if(mNetworkInfo!=null){
							service.addChartMessage(GroupCircleActivity.this, model);
						}else{
							Toast.makeText(
									GroupCircleActivity.this,
									getResources().getString(R.string.noNetState),
									Toast.LENGTH_SHORT).show();
						}
					}
				} else if(event.getAction() == MotionEvent.ACTION_MOVE && voiceRecordStatus){
					raidoFlay = "2";
				} else if(event.getAction() == MotionEvent.ACTION_DOWN){ // ACTION_DOWN
					// Nothing starts when the local storage folder cannot be created.
					boolean isCreateFolderSuccess = CommonPhotoUtil.createFolder(getResources().getString(R.string.localFile));
					if(isCreateFolderSuccess){
						raidoFlay = "1";
						voiceRecordBtn.setText(getResources().getString(R.string.voiceBtnFocusTips));
						recordIndicator = new Dialog(GroupCircleActivity.this, R.style.like_toast_dialog_style);
						view = new ImageView(GroupCircleActivity.this);
						view.setImageResource(res[0]);
						recordIndicator.setContentView(view, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
						recordIndicator.getWindow().getAttributes().gravity = Gravity.CENTER;
						currentVoiceRecordSecond = 0;
						// Each clip goes to a new UUID-named .amr file under external storage,
						// recorded from the microphone as AMR narrow-band.
						currentVoiceFilePath = Environment.getExternalStorageDirectory().toString()+getResources().getString(R.string.localFile)+"/"+CommonPhotoUtil.getUUID()+ ".amr";
						mediaRecorder = new MediaRecorder();
						mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
						mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
						mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
						mediaRecorder.setOutputFile(currentVoiceFilePath);
						try {
							mediaRecorder.prepare();
							mediaRecorder.start();
							timer = new Timer();
							// Each tick raises the second counter and wakes handler so it can
							// check the two-minute limit.
							timer.schedule(new TimerTask() {  
					             @Override
					             public void run() {
					            	 currentVoiceRecordSecond++;
					            	 handler.sendEmptyMessage(1);
					             }  
					          }, 1000, 1000);
							voiceRecordStatus = true;
							thread = new ObtainDecibelThread();
							thread.start();
							recordIndicator.show();
						} catch (RuntimeException | IOException e) {
							mediaRecorder.release();
							mediaRecorder = null;
							raidoFlay = "";
							voiceRecordBtn.setText(getResources().getString(R.string.voiceBtnUnfocusTips));
						}
					}
				}
				return false;
			}
		});
		photoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Camera path: the target file's path relative to external storage is stored in
				// Constant.newCaPictureFilePath, so onActivityResult can find the photo the camera
				// writes to EXTRA_OUTPUT.
				boolean isFolderCreated = CommonPhotoUtil.createFolder(getResources().getString(R.string.qingdoutemp));
				if(isFolderCreated){
					imageName = CommonPhotoUtil.getUUID()+".jpg";
					Constant.newCaPictureFilePath = getResources().getString(R.string.qingdoutemp)+"/"+imageName;
					Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
					//根据文件地址创建文件
					File newPhotoFile = new File(Environment.getExternalStorageDirectory().toString()+ Constant.newCaPictureFilePath);
					Uri newPhotoUri = Uri.fromFile(newPhotoFile);
					// 设置系统相机拍摄照片完成后图片文件的存放地址
					intent.putExtra(MediaStore.EXTRA_OUTPUT, newPhotoUri);
					intent.putExtra("orientation", 0);
					intent.putExtra("return-data", true);
					startActivityForResult(intent, IMAGE_CAPTURE_REQUEST_CODE);
				}
			}
		});

		pictureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker's result comes back under UPLOAD_PICTURE_REQUEST_CODE.
				Intent mIntent=new Intent(GroupCircleActivity.this,StylePhotoCategoryActivity.class);
				Bundle bundlePic = new Bundle();
				bundlePic.putString("kindName", buttonName);
				bundlePic.putString("msgKindId", msgKindId);
				bundlePic.putString("msgType", msgType);
				mIntent.putExtras(bundlePic);
				startActivityForResult(mIntent, UPLOAD_PICTURE_REQUEST_CODE);
			}
		});
		// voiceBtn has three states, kept in step with afterTextChanged. State 0 switches to the
		// hold-to-talk button and hides the keyboard. State 1 (text present) sends the text as a
		// type "0" message. State 2 returns to the text field and shows the keyboard.
		voiceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(voiceBtnStatus==0){
					voiceBtnStatus = 2;
					inputManager.hideSoftInputFromWindow(msgContentText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					voiceBtn.setBackgroundResource(R.drawable.keyboard_bg_selector);
					classCircleListView.setSelection(classCircleListView.getCount()-1);
					msgContentText.setVisibility(View.GONE);
					voiceRecordBtn.setVisibility(View.VISIBLE);
				}else if(voiceBtnStatus==1){
					ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
					NetworkInfo mNetworkInfo = mConnectivityManager .getActiveNetworkInfo();
					if(mNetworkInfo!=null){
						voiceBtnStatus = 0;
						String msgContent = msgContentText.getText().toString();
						// Clearing the field triggers afterTextChanged with length 0. That method
						// finds voiceBtnStatus already 0 and leaves the background alone, which is
						// why the microphone background is set explicitly below.
						msgContentText.getEditableText().clear();
						GroupCircleDto model = new GroupCircleDto();
						model.groupId = currentGroupId;
						model.msgType =  "0";
						model.msgContent = msgContent;
						model.sendRealName = LoginUserToken.getInstance().getRealName();
						model.sendOrReceive = LoginUserToken.getInstance().getLoginName(); 
						model.msgOwner = LoginUserToken.getInstance().getLoginName();
						classCircleListView.setSelection(classCircleListView.getCount()-1);
						service.addChartMessage(GroupCircleActivity.this, model);
						voiceBtn.setBackgroundResource(R.drawable.voice_bg_selector);
					}else{
						Toast.makeText(GroupCircleActivity.this, getResources().getString(R.string.noNetState), Toast.LENGTH_SHORT).show();
					}
				}else if(voiceBtnStatus==2){
					voiceBtnStatus = 0;
					voiceBtn.setBackgroundResource(R.drawable.voice_bg_selector);
					voiceRecordBtn.setVisibility(View.GONE);
					msgContentText.setVisibility(View.VISIBLE);
					msgContentText.setFocusable(true);
					msgContentText.requestFocus();
					inputManager.showSoftInput(msgContentText,0);
				}
			}
		});
		msgContentText.addTextChangedListener(this);
		closePreviewBtn.setVisibility(View.GONE);
	}
	
	/**
	 * Sees every touch before any view does. On a release after the finger moved during recording,
	 * it stops and sends the clip wherever the finger is. Clearing raidoFlay and voiceRecordStatus
	 * here means the recording button's own ACTION_UP, delivered afterwards by super, finds no
	 * recording and does not send the clip a second time.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() != MotionEvent.ACTION_DOWN) {
			// 在录音按钮上滑动后松开时，结束录音并发送
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				if("2".equals(raidoFlay)){
					raidoFlay = "";
					voiceRecordBtn.setText(getResources().getString(R.string.voiceBtnUnfocusTips));
					if (thread != null) {
						thread.exit();
						thread = null;
					}
					recordIndicator.dismiss();
					voiceRecordStatus = false;
					try {
						mediaRecorder.stop();
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
					mediaRecorder.release();
					timer.cancel();
					GroupCircleDto model = new GroupCircleDto();
					model.groupId = currentGroupId;
					model.msgType = "2";
					SharedPreferences sharedPre = getSharedPreferences("schoolIdserviceIp" + LoginUserToken.getInstance().getLoginName(), Context.MODE_PRIVATE);
					String isNewSeparators = sharedPre.getString("isNewSeparators", "");
					// 1:就是单字符级新语句 2:就是存在#的新语句
					if ("1".equals(isNewSeparators)) {
						model.msgContent = currentVoiceRecordSecond + "\u250b"+ currentVoiceFilePath;
					} else {
						model.msgContent = currentVoiceRecordSecond + "##"+ currentVoiceFilePath;
					}
					model.sendRealName = LoginUserToken.getInstance().getRealName();
					model.sendOrReceive = LoginUserToken.getInstance().getLoginName();
					model.msgOwner = LoginUserToken.getInstance().getLoginName();
					ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
					NetworkInfo mNetworkInfo = mConnectivityManager .getActiveNetworkInfo();
					if(mNetworkInfo!=null){
						service.addChartMessage(GroupCircleActivity.this, model);
					}else{
						Toast.makeText(GroupCircleActivity.this, getResources().getString(R.string.noNetState), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Back first closes an open image preview and consumes the key. Otherwise it leaves the screen
	 * the same way as the return button, and the key still falls through to super.onKeyDown after
	 * finish.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(picWatcher.isShown()){
				picWatcher.setVisibility(View.INVISIBLE);
				imageViewPicture.setImageBitmap(null);
				return true;
			} else {
				Intent intentBro = new Intent("cancleIntentactionRed");
				intentBro.putExtra("type", "groupCircle");
				ClassData dto = new ClassData();
				dto.setClassId(currentGroupId);
				Bundle bundle = new Bundle();
				bundle.putParcelable("class", dto);
				intentBro.putExtras(bundle);
				sendBroadcast(intentBro);
				changeSharePre(dto);
				unregisterReceiver(receiver);
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 重置当前班级的红点提示状态
	 * @param dto
	 */
	private void changeSharePre(ClassData dto) {
		// 退出当前班级圈，重置状态
		loginUser = LoginUserToken.getInstance();
		// The flag lives in a preference file named login name + "G" + class id, so each user and
		// class has its own red-dot state. For example, user "u1" in class "7" uses the file
		// "u1G7"; commit writes it synchronously.
		String msgowner = loginUser.getLoginName();
		String classId = dto.getClassId();
		SharedPreferences mSharedPreferences = getSharedPreferences(msgowner + "G" + classId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString("red", "norednotice");
		editor.commit();
	}

	/**
	 * Reached only for touches that no view consumed; a release then hides the preview and clears
	 * its bitmap.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if(picWatcher.isShown()){
				picWatcher.setVisibility(View.GONE);
				imageViewPicture.setImageBitmap(null);
				return true;
			}
		} 
		return super.onTouchEvent(event);
	}

	/**
	 * Any result code other than 0, the cancelled code, is processed. Both branches compress the
	 * source with target sizes 1280 and 720 and pass it through LocalPhotoUtil.photoSpinMethod.
	 * They then save it as a JPEG at quality 95 under the local folder and send a type "1" message
	 * whose content is that path.
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode,final Intent data) {
		if(resultCode != OPERATION_CANCEL){
			switch(requestCode){
				case UPLOAD_PICTURE_REQUEST_CODE:
					// 上传相册图片到班级圈
					if(data!=null){
						boolean addImageFlag = data.getBooleanExtra("addImageFlag", false);
						if(addImageFlag){
							ArrayList<String> returnData =data.getStringArrayListExtra("returnData");
							if(returnData!=null&&!returnData.isEmpty()){
								// Only a single returned path is processed; when two or more come
								// back, nothing is sent.
								if(returnData.size()>1){
								}else{
									for(int i=0;i<returnData.size();i++){
										File oriFile = new File(returnData.get(i));
										String newFilePath =getResources().getString(R.string.localFile)+"/"+ CommonPhotoUtil.getUUID()+CommonPhotoUtil.getFileExtName(oriFile);
										String currentDir = getResources().getString(R.string.localFile);
										File newFile = new File(Environment.getExternalStorageDirectory().toString()+currentDir);
										if (!newFile.exists()){
											newFile.mkdirs();
										}
										// The JPEG is written at the full path, while msgContent
										// keeps newFilePath relative to external storage; the
										// upload branch prepends the storage root to it.
										String newPath=Environment.getExternalStorageDirectory().toString()+"/"+newFilePath;
										FileOutputStream out = null;
										try {
											Bitmap photo = ImageOperationHelper.getCompressBitmapFromFilePathNew(oriFile.getAbsolutePath(),1280, 720);
											photo = LocalPhotoUtil.photoSpinMethod(oriFile.getAbsolutePath(), photo);
											out = new FileOutputStream(newPath);
											photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
											out.flush();
										} catch (Exception e) {
											e.printStackTrace();
										} finally {
											if (out != null) {
												try {
													out.close();
												} catch (IOException e) {
													e.printStackTrace();
												}
											}
										}
										ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
										NetworkInfo mNetworkInfo = mConnectivityManager .getActiveNetworkInfo();
										if(mNetworkInfo!=null){
											GroupCircleDto model = new GroupCircleDto();
											model.groupId = currentGroupId;
											model.msgType = "1";
											model.msgContent=newFilePath;
											model.sendRealName = LoginUserToken.getInstance().getRealName();
											model.sendOrReceive = LoginUserToken.getInstance().getLoginName();
											model.msgOwner = LoginUserToken.getInstance().getLoginName();
											service.addChartMessage(this, model);
										}else{
											Toast.makeText(
													GroupCircleActivity.this,
													getResources().getString(R.string.noNetState),
													Toast.LENGTH_SHORT).show();
										}
									}
								}
							}
						}
					}
					break;
				case IMAGE_CAPTURE_REQUEST_CODE:
					// 拍照上传照片到班级圈
					if(null!=Constant.newCaPictureFilePath&& !"".equals(Constant.newCaPictureFilePath)){
						File f = new File(Environment.getExternalStorageDirectory().toString()+Constant.newCaPictureFilePath);
						FileOutputStream out = null;
						String picName = ImageOperationHelper.getUUID();
						String filePath = Environment.getExternalStorageDirectory().toString() + getResources().getString(R.string.localFile);
						if(!new File(filePath).exists()){
							new File(filePath).mkdirs();
						}
						String picPath = filePath + File.separator + picName +".jpg";
						String rePath = getResources().getString(R.string.localFile)+"/"+picName+".jpg";
						try {
							Bitmap photo = ImageOperationHelper.getCompressBitmapFromFilePathNew(f.getAbsolutePath(),1280, 720);
							photo = LocalPhotoUtil.photoSpinMethod(f.getAbsolutePath(), photo);
							out = new FileOutputStream(new File(picPath));
							photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
							out.flush();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (out != null) {
								try {
									out.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						GroupCircleDto model = new GroupCircleDto();
						model.groupId = currentGroupId;
						model.msgType = "1";
						model.msgContent=rePath;
						model.sendRealName = LoginUserToken.getInstance().getRealName();
						model.sendOrReceive = LoginUserToken.getInstance().getLoginName();
						model.msgOwner = LoginUserToken.getInstance().getLoginName();
						ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
						NetworkInfo mNetworkInfo = mConnectivityManager .getActiveNetworkInfo();
						if(mNetworkInfo!=null){
							service.addChartMessage(GroupCircleActivity.this, model);
						}else{
							Toast.makeText(
									GroupCircleActivity.this,
									getResources().getString(R.string.noNetState),
									Toast.LENGTH_SHORT).show();
						}
					}
					break;
			}
			// super is called only for results that were not cancelled.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Looks up the views and places the inflated class_circle_setting layout as the sliding menu's
	 * content. It then creates the group adapter and the service and registers the receiver for
	 * the listed actions. From API 33 the flagged overload is used with RECEIVER_NOT_EXPORTED, so
	 * only broadcasts from within the app reach the receiver.
	 */
	@Override
	public void initComponent(){
		mSlidingMenuLayout=(SlidingMenuLayout)findViewById(R.id.slidingMenuLayout);
		savePic=(ImageView)findViewById(R.id.savePic);
		picWatcher=(LinearLayout)findViewById(R.id.picWatcher);
		imageViewPicture=(ZoomImageView)findViewById(R.id.imageViewPicture);
		closePreviewBtn=(Button)findViewById(R.id.closePreviewBtn);
		
		classInfoListView = (ListView) getLayoutInflater().inflate(R.layout.classcircle_class, null).findViewById(R.id.classInfoListView);
		
		View contentView=getLayoutInflater().inflate(R.layout.class_circle_setting, null);
		schoolNoticeDetialReturn=(Button)contentView.findViewById(R.id.backReturnBtn);
		schoolNoticeLayout=(LinearLayout)findViewById(R.id.schoolNoticeLayout);
		
		popIndicator = (ImageView) contentView.findViewById(R.id.pop_up);	
		classSelect = (TextView) contentView.findViewById(R.id.classSelect);	
		// Title size is the base size plus 6.
		classSelect.setTextSize(Constant.GET_BASE_SIZE_NUMBER+6);
		classCircleListView = (DragListView) contentView.findViewById(R.id.classCircleListView); 
		// Pulling the message list down calls this activity's onRefresh.
		classCircleListView.setOnRefreshListener(this);
		
		pictureBtn = (ImageButton) contentView.findViewById(R.id.pictureBtn);
		voiceRecordBtn = (Button) contentView.findViewById(R.id.voiceRecordBtn);
		photoBtn = (ImageButton) contentView.findViewById(R.id.photoBtn);
		voiceBtn =  (ImageButton) contentView.findViewById(R.id.voiceBtn);
		msgContentText = (EditText) contentView.findViewById(R.id.msgContentText);
		
		mSlidingMenuLayout.setContentView(contentView);
		
		inputManager = (InputMethodManager) msgContentText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		mGroupInfoBaseAdapter = new GroupInfoBaseAdapter(this, groupInfos);
		classInfoListView.setAdapter(mGroupInfoBaseAdapter);
		
		photoUtil = new CommonPhotoUtil(this);
		
		service = new GroupCircleService();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("queryGroupCircleSuccessNotice");
		filter.addAction("queryGroupCircleFailureNotice");
		filter.addAction("groupIdChangeNotice");
		filter.addAction("queryGroupInfoSuccessNotice");
		filter.addAction("queryGroupInfoFailureNotice");
		filter.addAction("addGroupChartMessagerSuccessNotice");
		filter.addAction("ADD_GROUP_CHART_MESSAGE_FAILURE_NOTICE");
		filter.addAction("UPLOAD_GROUP_CHART_MESSAGE_SUCCESS_NOTICE");
		filter.addAction("UPLOAD_GROUP_CHART_MESSAGE_FAILED_NOTICE");
		filter.addAction("uploadFileSuccessNotice");
		filter.addAction("uploadFileFailureNotice");
		filter.addAction("UPDATE_GROUP_CHART_MESSAGE_SUCCESS_NOTICE");
		filter.addAction("UPDATE_GROUP_CHART_MESSAGE_FAILED_NOTICE");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		service = null;
		try {
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			// already unregistered when the screen was left with the back button
		}
	}
	
	/**
	 * Keeps voiceBtn in step with the text field: any text makes it the send button (state 1), and
	 * an empty field makes it the microphone (state 0). The background changes only when the state
	 * actually changes.
	 */
	@Override
	public void afterTextChanged(Editable editable) {
		if(editable.length()>0){
			if(voiceBtnStatus!=1){
				voiceBtnStatus = 1;
				voiceBtn.setBackgroundResource(R.drawable.cc_send_btnbg_selector);
			}
		}else if(editable.length()==0){
			if(voiceBtnStatus!=0){
				voiceBtnStatus = 0;
				voiceBtn.setBackgroundResource(R.drawable.voice_bg_selector);
			}
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

	/**
	 * Requests the following page with the current pageSize and newCount. Setting positionFlag
	 * makes the success branch keep the view just past the inserted rows.
	 */
	@Override
	public void onRefresh() {
		positionFlag = true;
		pageNo++;
		service.queryGroupCircleMsg(GroupCircleActivity.this, currentGroupId, LoginUserToken.getInstance().getLoginName(), pageNo, pageSize,newCount);
	}
	
	/**
	 * Builds a new focusable popup listing groupInfos on every call. Choosing a different group
	 * resets paging and broadcasts groupIdChangeNotice, whose receiver branch clears the old list
	 * and loads page 1. Choosing the current group does nothing, and the popup stays open.
	 */
	private void showPopupWindow(View view) {

		// 一个自定义的布局，作为显示的内容
		View contentView = LayoutInflater.from(GroupCircleActivity.this).inflate(R.layout.classcircle_pop_layout, null);
		popListView = (ListView) contentView.findViewById(R.id.pop_listview);
		GroupInfoBaseAdapter adapter = new GroupInfoBaseAdapter(GroupCircleActivity.this, groupInfos);
		popListView.setAdapter(adapter);
		popupWindow = new PopupWindow(contentView,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
		popListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GroupInfoDto dto = groupInfos.get(position);
				if (!dto.getGroupId().equals(currentGroupId)) {
					pageNo = 1;
					pageSize = 7;
					newCount = 0;
					
					Intent intent = new Intent("groupIdChangeNotice");
					intent.putExtra("groupId", dto.getGroupId());
					intent.putExtra("groupUser", dto.getGroupUser());
					intent.putExtra("groupName", dto.getGroupName());
					sendBroadcast(intent);
					// Dismissing runs the OnDismissListener below, which puts the arrow back to
					// the down image.
					if (popupWindow.isShowing()) {
						popupWindow.dismiss();
					}

				}
			}
		});
		popupWindow.setTouchable(true);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				popIndicator.setImageResource(R.drawable.popup_window_down_image);
			}
		});
		// Returning false lets every touch reach the popup's own handling.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.select_class));
		// 控制popupwindow 的位置
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		int width = outMetrics.widthPixels;
		// Shifts the popup left of the title. Half the screen width minus the title width is
		// converted to dip, and base size × (base size / 2 + 1) is added using integer division.
		// Example: a 1080 px screen and a 300 px title give 240 px, and a base size of 16 adds 16
		// × 9 = 144.
		int xoffInPixels = (width / 2) - classSelect.getWidth();
		int xoffInDip = ScreenTools.instance(GroupCircleActivity.this).px2dip(xoffInPixels);
		int movesize = Constant.GET_BASE_SIZE_NUMBER * (Constant.GET_BASE_SIZE_NUMBER / 2 + 1);
		popupWindow.showAsDropDown(classSelect, (-xoffInDip - movesize), 0);
		popupWindow.update();
	}
	
	/**
	 * Static, so it holds no reference to the activity; it reads the static view and res instead.
	 * It is created when the activity is constructed and so uses that thread's looper, which lets
	 * the polling thread's level messages update the image on the UI thread. The image updated is
	 * the view made by the latest ACTION_DOWN.
	 */
	static class ShowVolumeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			view.setImageResource(res[msg.what]);
		}
	}
	
	/**
	 * Polls the recorder every 200 ms until exit() is called or the recorder is null. running is
	 * volatile, so the loop sees exit() called from the main thread.
	 */
	private class ObtainDecibelThread extends Thread {
		private volatile boolean running = true;
		public void exit() {
			running = false;
		}

		@Override
		public void run() {
			while (running) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Checked after each sleep, so a stop during the pause ends the loop before
				// getMaxAmplitude is called.
				if (mediaRecorder == null||!running) {
					break;
				}
				// getMaxAmplitude returns the peak since the previous call; 0 means no new peak,
				// and that poll sends nothing.
				int x = mediaRecorder.getMaxAmplitude();
				if (x != 0) {
					// 振幅换算为分贝值
					int f = (int) (Math.log(x) * 10.0 / Math.log(10.0));
					// The value is 10·log10(x), so the thresholds 26, 32 and 38 match peaks of
					// about 398, 1585 and 6310. Example: x = 1000 gives 30, so level 1, the second
					// image, is shown.
					if (f < 26)
						volumeHandler.sendEmptyMessage(0);
					else if (f < 32)
						volumeHandler.sendEmptyMessage(1);
					else if (f < 38)
						volumeHandler.sendEmptyMessage(2);
					else
						volumeHandler.sendEmptyMessage(3);
				}
			}
		}
	}
}
