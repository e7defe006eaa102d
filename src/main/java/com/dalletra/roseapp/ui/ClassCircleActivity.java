/*
 * Runs the class-circle chat screen for one class at a time: the user sends text, a picked or
 * camera photo, or a held-to-record voice clip, and sees message pages loaded through
 * ClassCircleService. Every service result comes back as a broadcast to the single receiver built
 * in initComponent. That receiver merges lists into dataMap per class id and shows them through a
 * per-class adapter cached in adapterMap. For the user's own photo or voice message it uploads the
 * file first, then posts and updates the message using the shared currentMsgType and currentMsgId.
 * Voice recording is shared by the button's touch listener, dispatchTouchEvent, a one-second Timer
 * feeding handler, and ObtainDecibelThread feeding the static indicator view.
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
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.adapter.ClassCircleBaseAdapter;
import com.dalletra.roseapp.adapter.ClassInfoBaseAdapter;
import com.dalletra.roseapp.adapter.DragListView;
import com.dalletra.roseapp.adapter.DragListView.OnRefreshLoadingMoreListener;
import com.dalletra.roseapp.adapter.PopListViewBaseAdapter;
import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.LoginUserTokenManager;
import com.dalletra.roseapp.dto.ClassCircleData;
import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.dto.ClassInfoDto;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.task.impl.ClassCircleService;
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
 * 班级圈
 * 
 */
public class ClassCircleActivity extends AbstractCommonActivity implements
		TextWatcher, OnRefreshLoadingMoreListener {

	/**
	 * 录音权限已检测标志
	 */
	private boolean interceptFlag = false;

	private String raidoFlay = "";

	/**
	 * 滑动菜单
	 */
	private SlidingMenuLayout mSlidingMenuLayout;
	/**
	 * 校园通知详细返回按钮
	 */
	private Button schoolNoticeDetialReturn = null;
	/**
	 * 大图预览
	 */
	private ImageView savePic;
	/**
	 * Full-screen preview container; when it is shown, back and a bare touch-up close it instead
	 * of leaving the screen.
	 */
	private LinearLayout picWatcher;
	/**
	 * Zoomable image inside picWatcher; every close path sets its bitmap to null as it hides the
	 * container.
	 */
	private ZoomImageView imageViewPicture;
	
	/**
	 * 关闭预览界面按钮
	 */
	private Button closePreviewBtn;
	/**
	 * 切换班级listview,仅显示组件，无数据处理
	 */
	private ListView classInfoListView;
	/**
	 * 校园通知主界面所在布局
	 */
	private LinearLayout schoolNoticeLayout;
	/**
	 * 班级指示器图片
	 */
	private ImageView popIndicator;
	
	/**
	 * 显示班级
	 */
	private TextView classSelect;

	/**
	 * 网络连接管理
	 */
	private ConnectivityManager connectManager;

	// 录音
	private Timer timer;
	private Timer timer1;
	/**
	 * 录音音量指示对话框
	 */
	private Dialog recordIndicator;
	/**
	 * 音频对象
	 */
	private MediaRecorder mediaRecorder = null;
	/**
	 * Recorder used only by checkVideoStatus to probe microphone access; it is prepared but never
	 * started, and released in that method's finally block.
	 */
	private MediaRecorder mediaRecorder1 = null;
	/**
	 * 录音状态
	 */

	private boolean voiceRecordStatus = false;
	/**
	 * 检测语音状态
	 */
	private boolean checkCoiceRecordStatus = false;
	/**
	 * 录音按钮对象
	 */
	private Button voiceRecordBtn = null;
	/**
	 * 图片发送
	 */
	private ImageButton pictureBtn = null;
	/**
	 * 拍照发送
	 */
	private ImageButton photoBtn = null;
	/**
	 * 语音发送按钮
	 */
	private ImageButton voiceBtn = null;
	/**
	 * 消息内容输入框
	 */
	private EditText msgContentText = null;
	/*
	 * 照片工具类
	 */
	private CommonPhotoUtil photoUtil = null;
	/*
	 * 语音发送按钮状态 0代表显示语音发送 1代表显示文字发送 2代表显示键盘
	 */
	private int voiceBtnStatus = 0;
	/**
	 * 语音文件路径
	 */
	private String currentVoiceFilePath = null;
	/**
	 * 语音录入时间(s)
	 */
	private int currentVoiceRecordSecond = 0;
	/**
	 * 检测语音发送是否超时，时间(s)
	 */
	private int checkVoiceRecordTime = 0;
	/*
	 * 键盘管理对象
	 */
	private InputMethodManager inputManager;

	/**
	 * 消息展现区域
	 */
	private DragListView classCircleListView = null;

	/**
	 * popWindow列表
	 */
	private ListView popListView;

	/**
	 * Class list shared by mClassInfoBaseAdapter and each popup adapter; it is refilled in place
	 * with clear then addAll, so the adapters keep pointing at the same list object.
	 */
	private List<ClassInfoDto> classInfos = new ArrayList<ClassInfoDto>();

	private ClassInfoBaseAdapter mClassInfoBaseAdapter = null;
	/**
	 * IntentFilter filter 广播
	 */
	private BroadcastReceiver receiver;
	/**
	 * 存放每个班级的adapter
	 */
	private Map<String, ClassCircleBaseAdapter> adapterMap = new HashMap<String, ClassCircleBaseAdapter>();
	/**
	 * 存放每个班级聊天内容
	 */
	private Map<String, List<ClassCircleData>> dataMap = new HashMap<String, List<ClassCircleData>>();
	/**
	 * 当前班级ID
	 */
	private String currentClassId;

	/**
	 * 当前班级条主ID
	 */
	private String currentClassUser;

	/**
	 * 当前消息类型 0代表文字 1代表图片 2代表语音
	 */
	private String currentMsgType = "0";
	/**
	 * 当前消息ID
	 */
	private int currentMsgId;
	/**
	 * 服务
	 */
	private ClassCircleService service = null;

	/**
	 * Created at the end of initComponent; ObtainDecibelThread posts level codes 0 to 3 to it.
	 */
	private Handler volumeHandler;

	/**
	 * Current level-sampling thread, or null when not recording; every stop path calls exit() on
	 * it and then nulls the field.
	 */
	private ObtainDecibelThread thread;

	/**
	 * Request codes that let onActivityResult tell a gallery-picker result from a camera result.
	 */
	private static final int UPLOAD_PICTURE_REQUEST_CODE = 1;
	private static final int IMAGE_CAPTURE_REQUEST_CODE = 2;

	/*
	 * 操作取消
	 */
	private static final int OPERATION_CANCEL = 0;

	/**
	 * Static so that the static ShowVolumeHandler can reach it; each recording start puts a new
	 * ImageView here, so updates always go to the newest indicator dialog.
	 */
	private static ImageView view;

	/**
	 * Runs on the main thread and uses msg.what as an index into res, so only codes 0 to 3, as
	 * sent by ObtainDecibelThread, are valid.
	 */
	static class ShowVolumeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			view.setImageResource(res[msg.what]);
		}
	}

	/**
	 * Four microphone images ordered from quietest to loudest, indexed by the level codes.
	 */
	private static int[] res = { R.drawable.mic_2, R.drawable.mic_3,
			R.drawable.mic_4, R.drawable.mic_5 };

	/**
	 * Compared with the launching intent's "fromActivity" extra on a class change; when they are
	 * equal, class id, owner and name come from the launching intent rather than from the
	 * broadcast.
	 */
	private String tag1 = "fromActivity";

	/**
	 * 录音超时标志
	 */
	private boolean isTimeout = false;

	/**
	 * Adapter last taken from adapterMap for the current class; each receiver branch reassigns it
	 * before use.
	 */
	private ClassCircleBaseAdapter mAdapterTemp;

	/**
	 * 图片保存的名字
	 */
	private String imageName;

	/**
	 * 判断当前切换班级的用户数据
	 */
	private LoginUserToken loginUser;
	private LoginUserTokenManager loginManager;

	/**
	 * 定位的标志
	 */
	public boolean positionFlag = false;

	/**
	 * 滑动监听需要的变量
	 */
	public int pageNo = 1;
	/**
	 * Page size for queryClassCircleMsg; every reset back to page 1 also sets this to 7.
	 */
	public int pageSize = 7;
	private CustomDatabaseHelper dbHelper;

	/**
	 * 班级选择弹出窗口
	 */
	private PopupWindow popupWindow;

	/**
	 * 新消息的个数
	 */

	private int newCount = 0;

	/**
	 * 图片选择界面参数
	 */
	private String msgType = "";
	/**
	 * Passed with msgType to the photo-category picker as "kindName"; nothing in this class
	 * assigns any of the three.
	 */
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

	/**
	 * totalPage changes only through setTotalPage; nothing in this class reads or updates it
	 * otherwise.
	 */
	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

	public int totalPage = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The sliding-menu layout goes to initActivity before any intent handling.
		initActivity(savedInstanceState, R.layout.class_circle_sliding_menu);
		connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Restores the camera output path after the process is recreated; the camera branch of
		// onActivityResult needs it to find the photo that was taken.
		if (savedInstanceState != null) {
			Constant.newCaPictureFilePath = savedInstanceState.getString(
					"newCaPictureFilePath");
		}

		// A "notification" flag marks entry from a notification, where the class list is fetched
		// fresh instead of arriving in the intent.
		if (CommonTools.isNotEmpty(getIntent().getStringExtra("flag"))
				&& getIntent().getStringExtra("flag").equals("notification")) {

			// finish() does not return, so the rest of onCreate still runs after it.
			if (!Constant.intFudong) {
				finish();
			}
			// Asks for the user's classes; the answer arrives as queryClassInfoSuccessNotice,
			// whose handler then selects the class named by the intent's classId extra.
			if (connectManager != null
					&& connectManager.getActiveNetworkInfo() != null) {
				service.changeClass(ClassCircleActivity.this,
						LoginUserToken.getInstance().getUserType(),
						LoginUserToken.getInstance().getLoginName());

			} else {
				Toast.makeText(this, "网络未连接，请检查您的网络设置!",
						Toast.LENGTH_SHORT).show();
			}
		} else {// 正常情况进入圈聊
			// Normal entry: the caller passes the class list, and re-broadcasting it as
			// queryClassInfoSuccessNotice sends it through the same receiver path as a fresh
			// query, which then picks classId and receiver from the extras.
			@SuppressWarnings("unchecked")
			List<ClassInfoDto> result = (List<ClassInfoDto>) getIntent()
					.getSerializableExtra("result");
			Intent intent = new Intent("queryClassInfoSuccessNotice");
			Bundle bundle = new Bundle();
			// 将Serializable对象序列化到元素包裹中
			bundle.putSerializable("result", (Serializable) result);
			// 将元素包裹添加到Intent对象中
			intent.putExtras(bundle);
			ClassCircleActivity.this.sendBroadcast(intent);
		}

		// newCount counts messages added while viewing the current class and is passed with every
		// page query along with pageNo and pageSize.
		newCount = 0;

	}

	/*
	 * 当app意外销毁或切换至后台一段时间手机资源不足等情况下保存数据
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the pending camera file path so that onCreate can put it back into Constant.
		outState.putString("newCaPictureFilePath",
				Constant.newCaPictureFilePath);
	}

	/**
	 * Probes microphone access by configuring and preparing a throwaway AMR recorder on a new UUID
	 * path. Success sets interceptFlag, so later voice-button taps skip the probe until onPause
	 * clears it. Any exception shows a permission toast and returns false. The finally block
	 * releases the recorder in both outcomes, so nothing stays held.
	 */
	private boolean checkVideoStatus() {
		checkVoiceRecordTime = 0;

		String path = Environment.getExternalStorageDirectory().toString()
				+ getResources().getString(R.string.localFile) + "/"
				+ CommonPhotoUtil.getUUID() + ".amr";
		try {
			mediaRecorder1 = new MediaRecorder();
			mediaRecorder1.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder1.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mediaRecorder1.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mediaRecorder1.setOutputFile(path);
			mediaRecorder1.prepare();
			checkCoiceRecordStatus = true;
			interceptFlag = true;
		} catch (Exception e) {
			Toast.makeText(ClassCircleActivity.this, "请检查录音权限是否开启",
					Toast.LENGTH_SHORT).show();
			return false;
		} finally {
			if (mediaRecorder1 != null) {
				mediaRecorder1.release();
				mediaRecorder1 = null;
			}
		}
		return true;
	}

	/**
	 * Rolls back a recording that failed to start: it resets the button label, cancels the seconds
	 * timer, ends the level thread and releases the recorder without calling stop(). The indicator
	 * dialog is not shown yet at that point, because show() is the last step of a start.
	 */
	private void abortVoiceRecord() {
		voiceRecordStatus = false;
		voiceRecordBtn.setText(getResources().getString(R.string.voiceBtnUnfocusTips));
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (thread != null) {
			thread.exit();
			thread = null;
		}
		if (mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}

	/**
	 * 事件绑定
	 */

	@Override
	public void bindingOperation() {

		// A tap on the enlarged image closes the preview.
		imageViewPicture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				picWatcher.setVisibility(View.GONE);
				imageViewPicture.setImageBitmap(null);
			}
		});

		// Same exit path as the back key: it broadcasts cancleIntentactionRed with type
		// "classCircle" and a ClassData carrying the current class id, clears the class's
		// red-notice preference, unregisters the receiver and finishes.
		schoolNoticeDetialReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentBro = new Intent("cancleIntentactionRed");
				intentBro.putExtra("type", "classCircle");

				ClassData dto = new ClassData();
				dto.setClassId(currentClassId);
				Bundle bundle2 = new Bundle();
				// 将Parcelable对象放入元素包裹中
				bundle2.putParcelable("class", dto);
				intentBro.putExtras(bundle2);
				ClassCircleActivity.this.sendBroadcast(intentBro);

				changeSharedPre(dto);
				// Because the receiver is unregistered here, the second unregister in onDestroy
				// throws, and its empty catch absorbs that.
				unregisterReceiver(receiver);
				finish();
			}
		});

		// 设置当前选中的班级

		classSelect.setText(getIntent().getExtras().getString("className"));

		if (CommonTools
				.isEmpty(getIntent().getExtras().getString("tag"))) {
			classSelect.setClickable(false);
		}
		// Builds and shows a new popup on each tap, then sets the arrow by whether it is showing;
		// the popup's dismiss listener later sets the down arrow back.
		classSelect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showPopupWindow(arg0);
				if (!popupWindow.isShowing()) {
					popIndicator
							.setImageResource(R.drawable.popup_window_down_image);
				} else {
					popIndicator
							.setImageResource(R.drawable.popup_window_up_image);
				}
			}
		});

		// Hold-to-talk: ACTION_DOWN starts a recording and ACTION_UP stops and queues it.
		// Returning false leaves the event to the button's own handling.
		voiceRecordBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP && !isTimeout) {
					// 已停止录音

					if (voiceRecordStatus) {

						// Activity.dispatchTouchEvent handles the same ACTION_UP before any view
						// sees it and clears voiceRecordStatus there. For a normal release this
						// branch therefore finds the flag false and does nothing, and the flag
						// keeps one recording from being sent twice.
						voiceRecordStatus = false;

						voiceRecordBtn
								.setText(getResources().getString(R.string.voiceBtnUnfocusTips));
						if (thread != null) {
							thread.exit();
							thread = null;
						}
						recordIndicator.dismiss();

						if (mediaRecorder != null) {
							try {
								// MediaRecorder.stop() throws a RuntimeException when no valid
								// audio was captured, for example after a very short press;
								// catching it lets release() still run.
								mediaRecorder.stop();
							} catch (RuntimeException e) {
								e.printStackTrace();
							}
							mediaRecorder.release();
							mediaRecorder = null;
						}
						if (timer != null) {
							timer.cancel();
							timer = null;
						}
						// Three outcomes. No file gives a permission toast. Zero seconds, meaning
						// release before the timer's first tick at 1000 ms, gives a "too short"
						// toast and deletes the file. Otherwise the clip is queued.
						if (!new File(currentVoiceFilePath).exists()) {
							Toast.makeText(ClassCircleActivity.this,
									"请检查录音权限是否开启", Toast.LENGTH_SHORT).show();
						} else if (currentVoiceRecordSecond == 0) {
							Toast.makeText(ClassCircleActivity.this, "语音时长过短",
									Toast.LENGTH_SHORT).show();
							new File(currentVoiceFilePath).delete();
						} else {
							ConnectivityManager connectManager = (ConnectivityManager) ClassCircleActivity.this
									.getSystemService(Context.CONNECTIVITY_SERVICE);
							if (connectManager.getActiveNetworkInfo() != null) {
								ClassCircleData model = new ClassCircleData();
								model.classId = currentClassId;
								model.msgType = "2";

								// A per-user preference picks the separator between duration and
								// path: "┋" when isNewSeparators is "1", otherwise "##". For
								// example, 5 seconds at path P becomes "5┋P" or "5##P". The upload
								// branch splits on the same choice.
								String isNewSeparators = getSharedPreferences(
										"schoolIdserviceIp"
												+ LoginUserToken.getInstance()
														.getLoginName(),
										Context.MODE_PRIVATE).getString(
										"isNewSeparators", "");
								if ("1".equals(isNewSeparators)) {
									model.msgContent = currentVoiceRecordSecond
											+ "┋" + currentVoiceFilePath;
								} else {
									model.msgContent = currentVoiceRecordSecond
											+ "##" + currentVoiceFilePath;
								}

								model.sendRealName = LoginUserToken
										.getInstance().getRealName();
								model.sendOrReceive = LoginUserToken
										.getInstance().getLoginName();
								model.msgOwner = LoginUserToken.getInstance()
										.getLoginName();
								
								// Only stores the message locally; the receiver's
								// addChartMessageSuccessNotice branch then uploads the audio file.
								service.addChartMessage(ClassCircleActivity.this,
										model);
							} else {

								Toast.makeText(
										ClassCircleActivity.this,
										getResources().getString(
												R.string.noNetState),
										Toast.LENGTH_SHORT).show();

							}

						}

					}

				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// 录音

					if (CommonPhotoUtil
							.createFolder(getResources().getString(
									R.string.localFile))) {

						// Recording starts only after createFolder succeeds for the local folder,
						// since the clip is written there.
						voiceRecordStatus = true;
						voiceRecordBtn
								.setText(getResources().getString(R.string.voiceBtnFocusTips));

						// A new indicator dialog for each recording; it is shown only after the
						// recorder and timer have started.
						recordIndicator = new Dialog(ClassCircleActivity.this,
								R.style.like_toast_dialog_style);
						// Stored in the static field so that ShowVolumeHandler swaps this dialog's
						// image.
						view = new ImageView(ClassCircleActivity.this);
						view.setImageResource(R.drawable.mic_2);

						recordIndicator.setContentView(view,
								new LayoutParams(LayoutParams.MATCH_PARENT,
										LayoutParams.MATCH_PARENT));
						recordIndicator.getWindow().getAttributes().gravity = Gravity.CENTER;
						// The seconds counter restarts at 0 for each clip; the too-short check and
						// the 120-second limit both read it.
						currentVoiceRecordSecond = 0;
						// 文件名
						currentVoiceFilePath = Environment
								.getExternalStorageDirectory().toString()
								+ getResources()
										.getString(R.string.localFile)
								+ "/"
								+ CommonPhotoUtil.getUUID()
								+ ".amr";
						try {
							// 获取系统音频对象
							mediaRecorder = new MediaRecorder();
							// 设置音频录入源
							mediaRecorder
									.setAudioSource(MediaRecorder.AudioSource.MIC);
							// 设置录制音频的输出格式
							mediaRecorder
									.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
							// 设置音频的编码格式
							mediaRecorder
									.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
							// 设置录制文件的存放路径
							mediaRecorder.setOutputFile(currentVoiceFilePath);
							// 预准备音频
							mediaRecorder.prepare();
							// 开始录音
							mediaRecorder.start();
							// Ticks every 1000 ms after a 1000 ms delay. Each tick increments the
							// seconds on the timer thread and posts to handler, which enforces the
							// 120-second limit on the main thread.
							timer = new Timer();
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									currentVoiceRecordSecond++;
									handler.sendEmptyMessage(1);
								}
							}, 1000, 1000);

							// The level thread starts after start(), because getMaxAmplitude reads
							// from a recording in progress.
							thread = new ObtainDecibelThread();
							thread.start();
							recordIndicator.show();

						} catch (IllegalStateException e) {
							// Every start failure takes the same path: roll back and show a
							// permission toast.
							abortVoiceRecord();
							Toast.makeText(ClassCircleActivity.this,
									"请检查录音权限是否开启", Toast.LENGTH_SHORT).show();
						} catch (IOException e) {
							abortVoiceRecord();
							Toast.makeText(ClassCircleActivity.this,
									"请检查录音权限是否开启", Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							abortVoiceRecord();
							Toast.makeText(ClassCircleActivity.this,
									"请检查录音权限是否开启", Toast.LENGTH_SHORT).show();
						}

					}
				}
				return false;
			}
		});

		/**
		 * 拍照按钮
		 */
		photoBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera file name is a UUID .jpg under the qingdoutemp folder. The path kept
				// in Constant.newCaPictureFilePath is relative to the external storage root, so
				// onActivityResult and the saved instance state can rebuild it.
				if (CommonPhotoUtil.createFolder(getResources().getString(
						R.string.qingdoutemp))) {

					imageName = CommonPhotoUtil.getUUID() + ".jpg";
					Constant.newCaPictureFilePath = getResources().getString(
							R.string.qingdoutemp)
							+ "/"
							+ imageName;
					ConnectivityManager connectManager = (ConnectivityManager) ClassCircleActivity.this
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					// The camera opens only with an active network; otherwise only the no-network
					// toast appears.
					if (connectManager.getActiveNetworkInfo() != null) {

						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						String cameraUrl = Environment
								.getExternalStorageDirectory().toString()
								+ Constant.newCaPictureFilePath;
						File file = new File(cameraUrl);
						Uri imageUri = Uri.fromFile(file);
						// EXTRA_OUTPUT makes the camera write the full image to this file; the
						// result branch reads that file and not any returned data.
						intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
						intent.putExtra("orientation", 0);
						intent.putExtra("return-data", true);
						startActivityForResult(intent,
								IMAGE_CAPTURE_REQUEST_CODE);
						overridePendingTransition(android.R.anim.slide_in_left,
								android.R.anim.slide_out_right);

					} else {
						Toast.makeText(
								ClassCircleActivity.this,
								getResources().getString(R.string.noNetState),
								Toast.LENGTH_SHORT).show();
					}
				}

			}
		});

		/**
		 * 选择图片按钮
		 */
		pictureBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the picker with request code 1; its result must carry addImageFlag true
				// and exactly one path in returnData to be sent.
				Intent mIntent = new Intent(ClassCircleActivity.this,
						StylePhotoCategoryActivity.class);
				Bundle bundlePic = new Bundle();
				bundlePic.putString("kindName", buttonName);
				bundlePic.putString("msgKindId", msgKindId);
				bundlePic.putString("msgType", msgType);
				mIntent.putExtras(bundlePic);
				startActivityForResult(mIntent, UPLOAD_PICTURE_REQUEST_CODE);

			}
		});

		/**
		 * 语音发送按钮
		 */
		voiceBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// voiceBtn is a three-state button: 0 enters hold-to-talk mode after a permission
				// probe, 1 sends the typed text, and 2 returns to the keyboard.
				if (voiceBtnStatus == 0) {

					// A successful probe earlier in this resumed session skips checkVideoStatus;
					// onPause clears interceptFlag, so the probe runs again after a pause.
					if (interceptFlag) {
						voiceBtnStatus = 2;
						// Flag value 2 is InputMethodManager.HIDE_NOT_ALWAYS; the keyboard is
						// hidden before the record button replaces the text field.
						inputManager.hideSoftInputFromWindow(
								msgContentText.getWindowToken(), 2);
						voiceBtn.setBackgroundResource(R.drawable.keyboard_bg_selector);
						classCircleListView.setSelection(classCircleListView
								.getCount() - 1);

						msgContentText.setVisibility(View.GONE);
						voiceRecordBtn.setVisibility(View.VISIBLE);

					} else if (checkVideoStatus()) {
						voiceBtnStatus = 2;
						inputManager.hideSoftInputFromWindow(
								msgContentText.getWindowToken(), 2);
						voiceBtn.setBackgroundResource(R.drawable.keyboard_bg_selector);
						classCircleListView.setSelection(classCircleListView
								.getCount() - 1);

						msgContentText.setVisibility(View.GONE);
						voiceRecordBtn.setVisibility(View.VISIBLE);
					}

				} else if (voiceBtnStatus == 1) {
					ConnectivityManager connectManager = (ConnectivityManager) ClassCircleActivity.this
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					if (connectManager.getActiveNetworkInfo() != null) {
						// The status drops to 0 before clearing the text. Clearing fires
						// afterTextChanged with length 0, which sees 0 already set and leaves the
						// background alone, so the background is reset explicitly below.
						voiceBtnStatus = 0;
						String msgContent = msgContentText.getText().toString();

						// State 1 is set only while the text length is above 0, so the content
						// read just before this is normally non-empty.
						msgContentText.getEditableText().clear();
						ClassCircleData model = new ClassCircleData();
						model.classId = currentClassId;
						model.msgType = "0";
						model.msgContent = msgContent;

						model.sendRealName = LoginUserToken.getInstance()
								.getRealName();
						model.sendOrReceive = LoginUserToken.getInstance()
								.getLoginName();
						model.msgOwner = LoginUserToken.getInstance()
								.getLoginName();

						classCircleListView.setSelection(classCircleListView
								.getCount() - 1);

						// Stored locally first; the receiver's success branch applies the
						// 200-character limit before uploading.
						service.addChartMessage(ClassCircleActivity.this,
								model);
						voiceBtn.setBackgroundResource(R.drawable.voice_bg_selector);

					} else {

						Toast.makeText(
								ClassCircleActivity.this,
								getResources().getString(R.string.noNetState),
								Toast.LENGTH_SHORT).show();
					}
				} else if (voiceBtnStatus == 2) {
					// Back to the text field: the record button hides and the keyboard is
					// requested for msgContentText.
					voiceBtnStatus = 0;
					voiceBtn.setBackgroundResource(R.drawable.voice_bg_selector);

					voiceRecordBtn.setVisibility(View.GONE);
					msgContentText.setVisibility(View.VISIBLE);
					msgContentText.setFocusable(true);
					msgContentText.requestFocus();
					classCircleListView.setSelection(classCircleListView
							.getCount() - 1);
					inputManager.showSoftInput(msgContentText, 0);

				}

			}
		});

		msgContentText.addTextChangedListener(this);

		closePreviewBtn.setVisibility(View.GONE);

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		if (ev.getAction() == MotionEvent.ACTION_DOWN) {

		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {

		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			if (voiceRecordStatus) {

				voiceRecordStatus = false;

				voiceRecordBtn.setText(getResources().getString(
						R.string.voiceBtnUnfocusTips));
				if (thread != null) {
					thread.exit();
					thread = null;
				}
				// recordIndicator is non-null here, since the ACTION_DOWN that set
				// voiceRecordStatus also created it.
				recordIndicator.dismiss();

				if (mediaRecorder != null) {
					try {
						mediaRecorder.stop();
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
					mediaRecorder.release();
					mediaRecorder = null;
				}
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				// The same three outcomes as the button's release: missing file, zero seconds with
				// deletion, or a queued voice message.
				if (!new File(currentVoiceFilePath).exists()) {
					Toast.makeText(ClassCircleActivity.this, "请检查录音权限是否开启",
							Toast.LENGTH_SHORT).show();
				} else if (currentVoiceRecordSecond == 0) {
					Toast.makeText(ClassCircleActivity.this, "语音时长过短",
							Toast.LENGTH_SHORT).show();
					new File(currentVoiceFilePath).delete();
				} else {
					ConnectivityManager connectManager = (ConnectivityManager) ClassCircleActivity.this
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					if (connectManager.getActiveNetworkInfo() != null) {
						ClassCircleData model = new ClassCircleData();
						model.classId = currentClassId;
						model.msgType = "2";
						// The separator rule matches the button branch, so content reads
						// "seconds┋path" or "seconds##path".
						String isNewSeparators = getSharedPreferences(
								"schoolIdserviceIp"
										+ LoginUserToken.getInstance()
												.getLoginName(),
								Context.MODE_PRIVATE).getString(
								"isNewSeparators", "");
						if ("1".equals(isNewSeparators)) {
							model.msgContent = currentVoiceRecordSecond + "┋"
									+ currentVoiceFilePath;
						} else {
							model.msgContent = currentVoiceRecordSecond + "##"
									+ currentVoiceFilePath;
						}

						model.sendRealName = LoginUserToken.getInstance()
								.getRealName();
						model.sendOrReceive = LoginUserToken.getInstance()
								.getLoginName();

						model.msgOwner = LoginUserToken.getInstance()
								.getLoginName();
						service.addChartMessage(ClassCircleActivity.this, model);
					} else {

						Toast.makeText(ClassCircleActivity.this,
								getResources().getString(R.string.noNetState),
								Toast.LENGTH_SHORT).show();

					}

				}

			}

		} else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {

		}

		return super.dispatchTouchEvent(ev);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// INVISIBLE here and GONE elsewhere both make isShown() false, so either form of
			// closing the preview works with these checks.
			if (picWatcher.isShown()) {
				picWatcher.setVisibility(View.INVISIBLE);
				imageViewPicture.setImageBitmap(null);
				return true;
			} else {
				Intent intentBro = new Intent("cancleIntentactionRed");
				intentBro.putExtra("type", "classCircle");

				ClassData dto = new ClassData();
				dto.setClassId(currentClassId);
				Bundle bundle2 = new Bundle();
				// 将Parcelable对象放入元素包裹中
				bundle2.putParcelable("class", dto);
				intentBro.putExtras(bundle2);
				ClassCircleActivity.this.sendBroadcast(intentBro);

				changeSharedPre(dto);
				unregisterReceiver(receiver);
				finish();
			}
		}

		return super.onKeyDown(keyCode, event);

	}

	// 改变返回时点亮的样式背景
	private void changeSharedPre(ClassData dto) {
		loginManager = LoginUserTokenManager.getInstance();
		loginUser = LoginUserToken.getInstance();

		String msgowner = loginUser.getLoginName();
		String classId = dto.getClassId();

		SharedPreferences mSharedPreferences = getSharedPreferences(msgowner
				+ "C" + classId, MODE_PRIVATE);
		// 实例化SharedPreferences.Editor对象
		Editor editor = mSharedPreferences.edit();
		// 用putString的方法保存数据
		editor.putString("red", "norednotice");
		// 提交当前数据
		editor.commit();

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_UP && picWatcher.isShown()) {
			picWatcher.setVisibility(View.GONE);
			imageViewPicture.setImageBitmap(null);
			return true;
		}

		return super.onTouchEvent(event);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// OPERATION_CANCEL is 0, the value of RESULT_CANCELED, so only non-cancelled results are
		// handled, and super is also called only in that case.
		if (resultCode != OPERATION_CANCEL) {
			switch (requestCode) {
			case UPLOAD_PICTURE_REQUEST_CODE:
				if (data != null
						&& data.getBooleanExtra("addImageFlag", false) == true) {
					ArrayList<String> photoPaths = data
							.getStringArrayListExtra("returnData");
					// Exactly one path is accepted: non-empty and at most one, so the loop body
					// runs once.
					if (null != photoPaths && !photoPaths.isEmpty()
							&& photoPaths.size() <= 1) {
						for (int i = 0; i < photoPaths.size(); i++) {
							File oriFile = new File(photoPaths.get(i));
							// newFilePath is relative (localFile + "/" + UUID + the original
							// extension) and becomes the message content; the external storage
							// root is added only for the actual write.
							String newFilePath = getResources().getString(
									R.string.localFile)
									+ "/"
									+ CommonPhotoUtil.getUUID()
									+ CommonPhotoUtil.getFileExtName(oriFile);
							File newFile = new File(Environment
									.getExternalStorageDirectory().toString()
									+ getResources().getString(
											R.string.localFile));
							if (!newFile.exists()) {
								newFile.mkdirs();
							}
							String newPath = Environment
									.getExternalStorageDirectory().toString()
									+ "/" + newFilePath;

							FileOutputStream out = null;
							try {
								// The image is decoded with 1280 and 720 as the size bounds,
								// rotated by photoSpinMethod and written as JPEG at quality 95.
								// Exceptions are only printed, and the message below is queued
								// either way.
								Bitmap photo = ImageOperationHelper
										.getCompressBitmapFromFilePathNew(
												oriFile.getAbsolutePath(), 1280,
												720);
								photo = LocalPhotoUtil.photoSpinMethod(
										oriFile.getAbsolutePath(), photo);
								out = new FileOutputStream(newPath);
								photo.compress(Bitmap.CompressFormat.JPEG, 95,
										out);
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

							ConnectivityManager connectManager = (ConnectivityManager) ClassCircleActivity.this
									.getSystemService(Context.CONNECTIVITY_SERVICE);
							// The network is checked after the image is written, so the compressed
							// copy exists even when nothing is sent.
							if (connectManager.getActiveNetworkInfo() != null) {
								ClassCircleData model = new ClassCircleData();
								model.classId = currentClassId;
								model.msgType = "1";
								model.msgContent = newFilePath;
								model.sendRealName = LoginUserToken
										.getInstance().getRealName();
								model.sendOrReceive = LoginUserToken
										.getInstance().getLoginName();
								model.msgOwner = LoginUserToken.getInstance()
										.getLoginName();
								service.addChartMessage(ClassCircleActivity.this,
										model);
							} else {

								Toast.makeText(
										ClassCircleActivity.this,
										getResources().getString(
												R.string.noNetState),
										Toast.LENGTH_SHORT).show();

							}
						}

					}
				}
				break;

			case IMAGE_CAPTURE_REQUEST_CODE:
				// A null or empty pending camera path means there is nothing to send.
				if (Constant.newCaPictureFilePath != null
						&& !"".equals(Constant.newCaPictureFilePath)) {
					File f = new File(Environment
							.getExternalStorageDirectory().toString()
							+ Constant.newCaPictureFilePath);
					// A new UUID name: picPath is the absolute file written, and rePath is the
					// relative form stored as message content, the same convention as the picker
					// branch.
					String picName = ImageOperationHelper.getUUID();
					String filePath = Environment
							.getExternalStorageDirectory().toString()
							+ getResources().getString(R.string.localFile);

					if (!new File(filePath).exists()) {
						new File(filePath).mkdirs();
					}
					String picPath = filePath + File.separator + picName
							+ ".jpg";
					String rePath = getResources().getString(
							R.string.localFile)
							+ "/" + picName + ".jpg";
					FileOutputStream out = null;
					try {
						Bitmap photo = ImageOperationHelper
								.getCompressBitmapFromFilePathNew(
										f.getAbsolutePath(), 1280, 720);
						photo = LocalPhotoUtil.photoSpinMethod(
								f.getAbsolutePath(), photo);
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

					ConnectivityManager connectManager = (ConnectivityManager) ClassCircleActivity.this
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					if (connectManager.getActiveNetworkInfo() != null) {
						ClassCircleData model = new ClassCircleData();
						model.classId = currentClassId;
						model.msgType = "1";
						model.msgContent = rePath;
						model.sendRealName = LoginUserToken.getInstance()
								.getRealName();
						model.sendOrReceive = LoginUserToken.getInstance()
								.getLoginName();
						model.msgOwner = LoginUserToken.getInstance()
								.getLoginName();
						service.addChartMessage(ClassCircleActivity.this, model);
					} else {

						Toast.makeText(
								ClassCircleActivity.this,
								getResources().getString(R.string.noNetState),
								Toast.LENGTH_SHORT).show();

					}
				}

				break;
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void initComponent() {

		// Most widgets come from class_circle_setting, inflated separately and installed as the
		// sliding layout's content, so they are looked up on contentView rather than through the
		// activity.
		mSlidingMenuLayout = (SlidingMenuLayout) findViewById(R.id.slidingMenuLayout);

		savePic = (ImageView) findViewById(R.id.savePic);
		picWatcher = (LinearLayout) findViewById(R.id.picWatcher);
		imageViewPicture = (ZoomImageView) findViewById(R.id.imageViewPicture);

		closePreviewBtn = (Button) findViewById(R.id.closePreviewBtn);

		// 班级弹出菜单（仅显示组件用）

		classInfoListView = (ListView) getLayoutInflater().inflate(
				R.layout.classcircle_class, null).findViewById(
				R.id.classInfoListView);

		// 设置菜单（正常界面）

		View contentView = getLayoutInflater().inflate(
				R.layout.class_circle_setting, null);

		schoolNoticeDetialReturn = (Button) contentView
				.findViewById(R.id.backReturnBtn);

		schoolNoticeLayout = (LinearLayout) findViewById(R.id.schoolNoticeLayout);

		popIndicator = (ImageView) contentView.findViewById(R.id.pop_up);

		classSelect = (TextView) contentView.findViewById(R.id.classSelect);
		// The class label uses the app's base text size plus 6.
		classSelect.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 6);

		classCircleListView = (DragListView) contentView
				.findViewById(R.id.classCircleListView);
		// Pull-to-refresh on the message list calls this activity's onRefresh, which loads the
		// next page.
		classCircleListView.setOnRefreshListener(this);
		pictureBtn = (ImageButton) contentView.findViewById(R.id.pictureBtn); // 图片
		voiceRecordBtn = (Button) contentView.findViewById(R.id.voiceRecordBtn);

		photoBtn = (ImageButton) contentView.findViewById(R.id.photoBtn);

		voiceBtn = (ImageButton) contentView.findViewById(R.id.voiceBtn);

		msgContentText = (EditText) contentView
				.findViewById(R.id.msgContentText);

		mSlidingMenuLayout.setContentView(contentView);

		inputManager = (InputMethodManager) msgContentText.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		mClassInfoBaseAdapter = new ClassInfoBaseAdapter(classInfos, this);
		classInfoListView.setAdapter(mClassInfoBaseAdapter);

		photoUtil = new CommonPhotoUtil(this);

		service = new ClassCircleService();

		// -------------------------------------------
		// 注册班级圈相关的广播
		receiver = new BroadcastReceiver() {
			// Holds the launching intent's "fromActivity" extra, read on each class change.
			private String tag;

			@Override
			public void onReceive(Context context, Intent intent) {

				try {

					// Handles addChartMessageSuccessNotice as a list merge, like the query branch
					// below. Any exception inside is discarded by the empty catch, and the same
					// action is then matched again by the single-message branch further down.
					if (intent.getAction().equals("addChartMessageSuccessNotice")) {
						@SuppressWarnings("unchecked")
						List<ClassCircleData> result = (List<ClassCircleData>) intent
								.getSerializableExtra("result");
						if (result != null) {

							List<ClassCircleData> data = dataMap
									.get(currentClassId);

							if (data == null) {
								data = new ArrayList<ClassCircleData>();
								dataMap.put(currentClassId, data);
							}

							// Same reversed, duplicate-skipping merge as the query branch below.
							int j = 0;
							for (int i = result.size() - 1; i >= 0; i--) {
								if (i >= 1) {

									String time1 = result.get(i - 1).sendTime;
									String time2 = result.get(i).sendTime;

									String realname1 = result.get(i - 1).sendOrReceive;
									String realname2 = result.get(i).sendOrReceive;
									if (time1.equals(time2)
											&& realname1.equals(realname2)) {

										continue;
									} else {
										data.add(j, result.get(i));
										j++;
									}

								} else if (i == 0) {
									data.add(j, result.get(0));
								}
							}

							
							// Each class gets one adapter, made on first use and cached in
							// adapterMap. setData binds it to that class's list, and setAdapter
							// attaches it in case another class's adapter was showing.
							mAdapterTemp = adapterMap.get(currentClassId);
							if (mAdapterTemp == null) {

								mAdapterTemp = new ClassCircleBaseAdapter(
										ClassCircleActivity.this,
										classCircleListView, savePic,
										imageViewPicture, picWatcher,
										operationHelper);
								mAdapterTemp.setData(data);
								adapterMap.put(currentClassId, mAdapterTemp);
							}
							mAdapterTemp.setData(data);
							// 更新界面
							classCircleListView.setAdapter(mAdapterTemp);
							mAdapterTemp.notifyDataSetChanged();
							// positionFlag is false only before the first load finishes: the first
							// load scrolls to the end, and later loads select position
							// result.size() + 1; for example, a page of 7 selects position 8.
							if (positionFlag) {
								classCircleListView.setSelection(result.size() + 1);
							} else {
								classCircleListView
										.setSelection(classCircleListView
												.getCount() - 1);
							}
							
						}

						// Set after every matching broadcast, even one with a null list, and the
						// pull-to-refresh indicator is stopped.
						positionFlag = true;
						classCircleListView.onRefreshComplete();

					}

				} catch (Exception e) {
					
				}
				
				if (intent.getAction().equals("queryClassCircleSuccessNotice")) {
					@SuppressWarnings("unchecked")
					List<ClassCircleData> result = (List<ClassCircleData>) intent
							.getSerializableExtra("result");

					if (result != null) {

						List<ClassCircleData> data = dataMap
								.get(currentClassId);

						if (data == null) {
							data = new ArrayList<ClassCircleData>();
							dataMap.put(currentClassId, data);
						}

						// Walks result from last to first and inserts at j, which grows from 0, so
						// the batch lands at the front of data in reverse order. An item is
						// skipped when the item before it has the same sendTime and sendOrReceive,
						// and index 0 is always added. Example: for [A,B,C] with B and C matching,
						// C is skipped, B goes to 0 and A to 1, giving [B,A,...old].
						int j = 0;
						for (int i = result.size() - 1; i >= 0; i--) {
							if (i >= 1) {

								String time1 = result.get(i - 1).sendTime;
								String time2 = result.get(i).sendTime;

								String realname1 = result.get(i - 1).sendOrReceive;
								String realname2 = result.get(i).sendOrReceive;
								if (time1.equals(time2)
										&& realname1.equals(realname2)) {

									continue;
								} else {
									data.add(j, result.get(i));
									j++;
								}

							} else if (i == 0) {
								data.add(j, result.get(0));
							}
						}

						// The adapter is looked up or created and cached in the same way as the
						// branch above.
						mAdapterTemp = adapterMap.get(currentClassId);
						if (mAdapterTemp == null) {

							mAdapterTemp = new ClassCircleBaseAdapter(
									ClassCircleActivity.this,
									classCircleListView, savePic,
									imageViewPicture, picWatcher,
									operationHelper);
							mAdapterTemp.setData(data);
							adapterMap.put(currentClassId, mAdapterTemp);
						}
						mAdapterTemp.setData(data);
						// 更新界面
						classCircleListView.setAdapter(mAdapterTemp);
						mAdapterTemp.notifyDataSetChanged();
						// A first load scrolls to the newest row, and a paged load selects
						// result.size() + 1.
						if (positionFlag) {
							classCircleListView.setSelection(result.size() + 1);
						} else {
							classCircleListView.setSelection(classCircleListView
									.getCount() - 1);
						}
					}

					// positionFlag becomes true after the first query answer, so later pages keep
					// the reading position rather than jumping to the end.
					positionFlag = true;
					classCircleListView.onRefreshComplete();

				}
				else if (intent.getAction().equals("queryClassCircleFailureNotice")) {
					Toast.makeText(ClassCircleActivity.this, "获取班级圈聊天信息失败!",
							Toast.LENGTH_SHORT).show();
					
				} else if (intent.getAction().equals("classIdChangeNotice")) {
					// Empties the old class's cached list in place, since its cached adapter still
					// holds the same list object, then picks the new class.
					List<ClassCircleData> data = dataMap.get(currentClassId);
					if (data != null) {
						data.clear();
					}
					tag = getIntent().getExtras().getString("fromActivity");

					// When the launch came from the activity named by tag1, the class comes from
					// the launching intent's extras, not from the broadcast's values.
					if (tag1.equals(tag)) {
						currentClassId = getIntent().getExtras().getString(
								"classId");
						currentClassUser = getIntent().getExtras().getString(
								"receiver");
						classSelect.setText(getIntent().getExtras().getString(
								"className"));
					} else {
						// 班级和班级条主ID
						currentClassId = intent.getStringExtra("classId");
						currentClassUser = intent.getStringExtra("classUser");
						classSelect.setText(intent.getStringExtra("className"));
					}

					// Paging restarts for the new class: page 1, 7 per page, no added messages.
					pageNo = 1;
					pageSize = 7;
					newCount = 0;
					service.queryClassCircleMsg(ClassCircleActivity.this,
							currentClassId, LoginUserToken.getInstance()
									.getLoginName(), pageNo, pageSize, newCount);
				} else if (intent.getAction().equals("queryClassInfoSuccessNotice")) {
					@SuppressWarnings("unchecked")
					List<ClassInfoDto> result = (List<ClassInfoDto>) intent
							.getSerializableExtra("result");
					// A null or empty class list is ignored, so the current class stays and no
					// message query starts.
					if (result != null && !result.isEmpty()) {
						classInfos.clear();
						classInfos.addAll(result);
						mClassInfoBaseAdapter.notifyDataSetChanged();
						// 班级圈作为消息通知进入圈聊，选择对应的班级
						if (CommonTools.isNotEmpty(getIntent()
								.getStringExtra("flag"))
								&& getIntent().getStringExtra("flag").equals(
										"notification")) {
							String classId = getIntent().getStringExtra(
									"classId");
							// Scans the whole list, and the last class with a matching id wins;
							// with no match, currentClassId keeps its previous value.
							for (int i = 0; i < result.size(); i++) {
								if (result.get(i).classId.equals(classId)) {
									System.out.println("=====11111====");
									currentClassId = result.get(i).classId;
									currentClassUser = result.get(i).classUser;
									classSelect.setText(result.get(i).className);
								}
							}
						} else {// 正常启动
							// Normal start takes the class id and owner from the "classId" and
							// "receiver" extras.
							Bundle extras = getIntent().getExtras();
							currentClassId = extras.getString("classId");
							currentClassUser = extras.getString("receiver");
						}

						// Unlike a class change, newCount is not reset here before the first page
						// query.
						pageNo = 1;
						pageSize = 7;
						service.queryClassCircleMsg(ClassCircleActivity.this,
								currentClassId, LoginUserToken.getInstance()
										.getLoginName(), pageNo, pageSize, newCount);
					}
				} else if (intent.getAction().equals("queryClassInfoFailureNotice")) {
					Toast.makeText(ClassCircleActivity.this, "获取班级信息失败!",
							Toast.LENGTH_SHORT).show();
				} else if (intent.getAction().equals("addChartMessageSuccessNotice")) {
					// A single stored message; only messages for the current class are shown, and
					// each one increments newCount.
					ClassCircleData result = (ClassCircleData) intent
							.getSerializableExtra("result");
					if (result != null) {
						if (result.classId.equals(currentClassId)) {
							newCount = newCount + 1;
							List<ClassCircleData> data = dataMap
									.get(currentClassId);
							if (data == null) {
								data = new ArrayList<ClassCircleData>();
								dataMap.put(currentClassId, data);
							}
							// Appends unless the last cached item has the same sendTime and
							// sendOrReceive, which keeps a repeated broadcast from adding a second
							// row.
							if (data.size() > 0) {
								String time1 = data.get(data.size() - 1).sendTime;
								String time2 = result.sendTime;

								String realname1 = data.get(data.size() - 1).sendOrReceive;
								String realname2 = result.sendOrReceive;
								if (time1.equals(time2)
										&& realname1.equals(realname2)) {

								} else {
									data.add(result);
								}
							} else {
								data.add(result);
							}

							mAdapterTemp = adapterMap.get(currentClassId);
							if (mAdapterTemp == null) {

								mAdapterTemp = new ClassCircleBaseAdapter(
										ClassCircleActivity.this,
										classCircleListView, savePic,
										imageViewPicture, picWatcher,
										operationHelper);
								mAdapterTemp.setData(data);
								adapterMap.put(currentClassId, mAdapterTemp);
							}

							// 更新界面
							classCircleListView.setAdapter(mAdapterTemp);
							mAdapterTemp.notifyDataSetChanged();

							classCircleListView.setSelection(classCircleListView
									.getCount() - 1);

							// Only the user's own messages are uploaded; messages from others are
							// only displayed.
							if (LoginUserToken.getInstance().getLoginName()
									.equals(result.sendOrReceive)) {

								ConnectivityManager connectManager = (ConnectivityManager) ClassCircleActivity.this
										.getSystemService(Context.CONNECTIVITY_SERVICE);
								if (connectManager.getActiveNetworkInfo() != null) {
									if ("0".equals(result.msgType)) {
										currentMsgType = "0";
										// Text longer than 200 characters is not uploaded; a
										// 201-character message gets a toast and stays only in the
										// local list.
										if (result.msgContent.length() > 200) {
											Toast.makeText(
													ClassCircleActivity.this,
													"输入文本过长，请重新编辑", Toast.LENGTH_SHORT).show();
										} else {
											service.uploadChartMessage(context,
													result.classId,
													result.msgType,
													result.msgContent,
													LoginUserToken
															.getInstance()
															.getLoginName(),
													currentClassUser);
										}
									} else if ("1".equals(result.msgType)) {
										// Type and local id are kept for uploadFileSuccessNotice,
										// which posts and updates the message; these fields hold
										// one pending upload at a time.
										currentMsgType = "1";
										currentMsgId = result.id;

										// Photo content is relative, so the external storage root
										// is added before the file is opened.
										service.uploadFile(
												context,
												"fileContent",
												CommonPhotoUtil
														.getPhotoFile(Environment
																.getExternalStorageDirectory()
																.toString()
																+ result.msgContent),
												"image/jpg");

									} else if ("2".equals(result.msgType)) {
										currentMsgType = "2";
										currentMsgId = result.id;
										SharedPreferences zifuSharedPreferences = getSharedPreferences(
												"schoolIdserviceIp"
														+ LoginUserToken
																.getInstance()
																.getLoginName(),
												Context.MODE_PRIVATE);
										String isNewSeparators = zifuSharedPreferences
												.getString("isNewSeparators",
														"");
										// Voice content is "seconds" + separator + absolute path,
										// so index 1 of the split is the file; for example,
										// "5┋/x/y.amr" yields "/x/y.amr".
										if ("1".equals(isNewSeparators)) {
											service.uploadFile(
													context,
													"fileContent",
													CommonPhotoUtil
															.getPhotoFile(result.msgContent
																	.split("┋")[1]),
													"audio/amr");
										} else {
											service.uploadFile(
													context,
													"fileContent",
													CommonPhotoUtil
															.getPhotoFile(result.msgContent
																	.split("##")[1]),
													"audio/amr");
										}
									}

								}
							}
							classCircleListView.onRefreshComplete();
						}
					}
				} else if (intent.getAction().equals("addChartMessageFailureNotice")) {
					// If an add fails while a recording is running, the recorder, level thread,
					// indicator and timer are all stopped.
					if (voiceRecordStatus) {

						raidoFlay = "";
						voiceRecordBtn.setText(getResources().getString(
								R.string.voiceBtnUnfocusTips));
						if (thread != null) {
							thread.exit();
							thread = null;
						}
						recordIndicator.dismiss();
						voiceRecordStatus = false;
						mediaRecorder.stop();
						mediaRecorder.release();
						timer.cancel();
					}
					Toast.makeText(ClassCircleActivity.this, "发送信息失败,该互动已关闭!",
							Toast.LENGTH_SHORT).show();

				} else if (intent.getAction().equals("uploadChartMessageSuccessNotice")) {

				} else if (intent.getAction().equals("uploadChartMessageFailureNotice")) {
					Toast.makeText(ClassCircleActivity.this, "发送信息失败,该互动已关闭!",
							Toast.LENGTH_SHORT).show();
				} else if (intent.getAction().equals("uploadFileSuccessNotice")) {
					// result is the server's value for the uploaded file. For voice it is combined
					// with currentVoiceRecordSecond and the same separator; for a photo it is sent
					// as is. The message is posted with uploadChartMessage, and the local record
					// is rewritten to that same content with updateChartMessage.
					String result = intent.getStringExtra("result");
					ConnectivityManager connectManager = (ConnectivityManager) ClassCircleActivity.this
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					if (connectManager.getActiveNetworkInfo() != null) {
						if ("2".equals(currentMsgType)) {
							SharedPreferences zifuSharedPreferences = getSharedPreferences(
									"schoolIdserviceIp"
											+ LoginUserToken.getInstance()
													.getLoginName(),
									Context.MODE_PRIVATE);
							String isNewSeparators = zifuSharedPreferences
									.getString("isNewSeparators", "");
							if ("1".equals(isNewSeparators)) {
								service.uploadChartMessage(context,
										currentClassId, currentMsgType,
										currentVoiceRecordSecond + "┋" + result,
										LoginUserToken.getInstance()
												.getLoginName(),
										currentClassUser);
								service.updateChartMessage(context,
										currentMsgId, currentVoiceRecordSecond
												+ "┋" + result);
							} else {
								service.uploadChartMessage(context,
										currentClassId, currentMsgType,
										currentVoiceRecordSecond + "##" + result,
										LoginUserToken.getInstance()
												.getLoginName(),
										currentClassUser);
								service.updateChartMessage(context,
										currentMsgId, currentVoiceRecordSecond
												+ "##" + result);
							}

						} else {
							// For a photo, the server value alone becomes the posted and stored
							// content.
							service.uploadChartMessage(context, currentClassId,
									currentMsgType, result, LoginUserToken
											.getInstance().getLoginName(),
									currentClassUser);
							service.updateChartMessage(context, currentMsgId,
									result);
						}
					} else {
						Toast.makeText(
								ClassCircleActivity.this,
								getResources().getString(R.string.noNetState),
								Toast.LENGTH_SHORT).show();

					}

				} else if (intent.getAction().equals("uploadFileFailureNotice")) {

				} else if (intent.getAction().equals(
						"updateChartMessageSuccessNotice")) {

				} else if (intent.getAction().equals("updateChartMessageFailureNotice")) {

				} else if (intent.getAction()
						.equals("com.gardera.android.broadcast.reconnect")) {
					// 发送广播
					Intent registIntent = new Intent(
							"com.gardera.android.broadcast.register");
					// On reconnect, the user's login name and school code are broadcast again as a
					// register request.
					registIntent.putExtra("userToken", LoginUserToken
							.getInstance().getLoginName());
					registIntent.putExtra("schoolId", LoginUserToken
							.getInstance().getSchoolCode());
					ClassCircleActivity.this.sendBroadcast(registIntent);

				}
			}
		};

		// -------------------------------------------
		IntentFilter filter = new IntentFilter();
		// Each action registered here has a matching branch in the receiver above.
		filter.addAction("queryClassCircleSuccessNotice");
		filter.addAction("classIdChangeNotice");

		filter.addAction("queryClassInfoSuccessNotice");
		filter.addAction("queryClassInfoFailureNotice");

		filter.addAction("addChartMessageSuccessNotice");
		filter.addAction("addChartMessageFailureNotice");

		filter.addAction("uploadChartMessageSuccessNotice");
		filter.addAction("uploadChartMessageFailureNotice");

		filter.addAction("uploadFileSuccessNotice");
		filter.addAction("uploadFileFailureNotice");

		filter.addAction("updateChartMessageSuccessNotice");
		filter.addAction("updateChartMessageFailureNotice");

		// From API 33 on, the receiver is registered as not exported, so broadcasts from other
		// apps do not reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		// Created here so that the level thread has a handler to post to once recording starts.
		volumeHandler = new ShowVolumeHandler();

	}
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (currentVoiceRecordSecond == 120) {
				voiceRecordBtn.setText(getResources().getString(
						R.string.voiceBtnUnfocusTips));
				voiceRecordStatus = false;
				if (mediaRecorder != null) {
					// This path calls stop() directly, without the RuntimeException guard used in
					// the release paths.
					mediaRecorder.stop();
					mediaRecorder.release();
					mediaRecorder = null;
				}
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				if (thread != null) {
					thread.exit();
					thread = null;
				}
				recordIndicator.dismiss();
				/*
				 * 显示录音超时对话框
				 */
	             AlertDialog.Builder builder = new AlertDialog.Builder(ClassCircleActivity.this);  
	         	builder.setTitle("录音超时");  
	         		builder.setCancelable(false);
	         			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	             
						@Override
						public void onClick(DialogInterface dialog, int which) {  
	                                              
	                	 // OK clears isTimeout, which the button's ACTION_UP check reads.
	                	 isTimeout = false;
	                	 ConnectivityManager connectManager = (ConnectivityManager) ClassCircleActivity.this
									.getSystemService(Context.CONNECTIVITY_SERVICE);
							if (connectManager.getActiveNetworkInfo() != null) {
								ClassCircleData model = new ClassCircleData();
								model.classId = currentClassId;
								model.msgType = "2";
								
								// Same separator choice as the other send paths, so a 120-second
								// clip becomes "120┋path" or "120##path".
								String isNewSeparators = getSharedPreferences(
										"schoolIdserviceIp"
												+ LoginUserToken.getInstance()
														.getLoginName(),
										Context.MODE_PRIVATE).getString(
										"isNewSeparators", "");
								if ("1".equals(isNewSeparators)) {
									model.msgContent = currentVoiceRecordSecond
											+ "┋" + currentVoiceFilePath;
								} else {
									model.msgContent = currentVoiceRecordSecond
											+ "##" + currentVoiceFilePath;
								}

								model.sendRealName = LoginUserToken
										.getInstance().getRealName();
								
								model.sendOrReceive = LoginUserToken
										.getInstance().getLoginName();
								model.msgOwner = LoginUserToken.getInstance()
										.getLoginName();
								
								service.addChartMessage(ClassCircleActivity.this,
										model);

								dialog.cancel();
							} else {

								Toast.makeText(
										ClassCircleActivity.this,
										getResources().getString(
												R.string.noNetState),
										Toast.LENGTH_SHORT).show();

							}
	                }  
	            });  
	             // 显示对话框  
	         						builder.show();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		service = null;
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
			
		}
	}

	@Override
	public void afterTextChanged(Editable editable) {

		int length = editable.length();
		if (length > 0) {
			if (voiceBtnStatus != 1) {
				voiceBtnStatus = 1;
				voiceBtn.setBackgroundResource(R.drawable.cc_send_btnbg_selector);
			}
		} else if (length == 0) {
			if (voiceBtnStatus != 0) {
				voiceBtnStatus = 0;
				voiceBtn.setBackgroundResource(R.drawable.voice_bg_selector);
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
	}

	@Override
	public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {

	}

	@Override
	public void onRefresh() {

		positionFlag = true;

		pageNo = pageNo + 1;
		service.queryClassCircleMsg(ClassCircleActivity.this, currentClassId,
				LoginUserToken.getInstance().getLoginName(), pageNo, pageSize,
				newCount);

	}

	// 当切换到后台时
	@Override
	protected void onPause() {
		super.onPause();

		// The microphone probe runs again after any pause, and hold-to-talk mode reverts to the
		// text field with the keyboard.
		interceptFlag = false;
		if (voiceBtnStatus == 2) {

			voiceBtnStatus = 0;
			voiceBtn.setBackgroundResource(R.drawable.voice_bg_selector);

			voiceRecordBtn.setVisibility(View.GONE);
			msgContentText.setVisibility(View.VISIBLE);
			msgContentText.setFocusable(true);
			msgContentText.requestFocus();
			classCircleListView.setSelection(classCircleListView.getCount() - 1);
			inputManager.showSoftInput(msgContentText, 0);
		}

	}

	/**
	 * Polls the recorder's peak level every 200 ms and posts a level code 0 to 3 to volumeHandler.
	 * It ends when exit() is called or mediaRecorder becomes null; running is volatile so that
	 * exit() from the main thread is seen.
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
				if (mediaRecorder == null || running == false) {
					break;
				}
				// getMaxAmplitude gives the peak since the previous call; 0 means no new reading,
				// and the indicator is left as it is.
				int x = mediaRecorder.getMaxAmplitude();
				if (x != 0) {
					// f is 10 * log10(peak), truncated. With the thresholds 26, 32 and 38: peak
					// 100 gives 20, level 0; 1000 gives 30, level 1; 5000 gives 36, level 2; 10000
					// gives 40, level 3.
					int f = (int) (10 * Math.log(x) / Math.log(10));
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

	/**
	 * Builds a new focusable popup over classInfos each time it is called. Choosing a different
	 * class resets paging, broadcasts classIdChangeNotice for the receiver to load that class, and
	 * dismisses the popup. Choosing the current class does nothing and leaves the popup open.
	 */
	private void showPopupWindow(View view) {

		// 一个自定义的布局，作为显示的内容
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.classcircle_pop_layout, null);
		popListView = (ListView) contentView.findViewById(R.id.pop_listview);

		PopListViewBaseAdapter adapter = new PopListViewBaseAdapter(this);
		adapter.setData(classInfos);
		popListView.setAdapter(adapter);
		popupWindow = new PopupWindow(contentView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

		popListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ClassInfoDto dto = classInfos.get(position);
				if (!dto.classId.equals(currentClassId)) {

					// Paging is reset here and again in the receiver's class-change branch.
					pageNo = 1;
					pageSize = 7;
					newCount = 0;

					Intent intent = new Intent("classIdChangeNotice");
					intent.putExtra("classId", dto.classId);
					intent.putExtra("classUser", dto.classUser);
					intent.putExtra("className", dto.className);
					sendBroadcast(intent);
					if (popupWindow.isShowing()) {
						popupWindow.dismiss();
					}
				}
			}
		});

		// 设置好参数之后再show
		popupWindow.setTouchable(true);

		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				popIndicator
						.setImageResource(R.drawable.popup_window_down_image);
			}
		});

		// Returning false lets touches go on to the popup's normal handling.
		popupWindow.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return false;
			}
		});

		Drawable drawable = getResources().getDrawable(
				R.drawable.select_class);

		popupWindow.setBackgroundDrawable(drawable);

		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		int width = outMetrics.widthPixels;
		// The offset is half the screen width minus the label width, converted to dip, plus
		// movesize = (base / 2 + 1) * base. For example, a 1080 px screen and a 200 px label give
		// 340 px before conversion, and a base of 10 gives a movesize of 60.
		int xoffInPixels = width / 2 - classSelect.getWidth();

		int xoffInDip = ScreenTools.instance(this).px2dip(xoffInPixels);

		int movesize = (Constant.GET_BASE_SIZE_NUMBER/2 + 1) * Constant.GET_BASE_SIZE_NUMBER;
		
		popupWindow.showAsDropDown(classSelect, -xoffInDip-movesize, 0);

		// update() applies the settings made above to the popup that is already showing.
		popupWindow.update();
	}

}
