/*
 * Lets a teacher compose a school-wide notice with a title, text and up to ten pictures and send
 * it directly, with no receiver choice and no preview. Pictures come from the camera (request code
 * 2) or from a two-step album flow: a broadcast receiver waits for ClassPhotoService's scan of
 * local albums, then a multi-select page returns the full new list (request code 3). Pages are
 * started through startForResult, and onActivityResult hands its results to onTabActivityResult,
 * which updates picList, the grid and the count label. send stores the checked title and text in
 * fields that SendSchoolNoticeTask reads in the background. On success, afterSent either returns
 * listFlag and finishes or, when a parent activity hosts this page, clears the form.
 */
package com.dalletra.roseapp.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.adapter.EditNoticeGridBaseAdapter;
import com.dalletra.roseapp.dto.PhotoCategoryDto;
import com.dalletra.roseapp.task.impl.ClassPhotoService;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.CustomProgressDialog;
import com.dalletra.roseapp.util.LocalPhotoUtil;
import com.dalletra.roseapp.util.OnTabActivityResultListener;
import com.dalletra.roseapp.util.WeakAsyncTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 新建学校通知：标题、内容、拍照或相册多选图片（最多10张），上传图片后直接发送，成功后带回listFlag；
 * 作为TeacherNoticeOperateActivity的标签页时经宿主启动页面，结果由onTabActivityResult处理
 */
public class EditSchoolNoticeCameraActivity extends AbstractCommonActivity implements OnClickListener,
		OnItemClickListener, OnItemLongClickListener, OnTabActivityResultListener {

	/** 最多添加的图片数 */
	private static final int MAX_PIC = 10;

	private View schoolNoticeReturn;
	private View addSchoolNotice;
	private View cameraBtn;
	private View imageView1;
	// 标题
	private EditText editText1;
	// 内容
	private EditText editText2;
	// 图片张数
	private TextView textView1;
	private GridView items;
	private EditNoticeGridBaseAdapter adapter;

	private ArrayList<String> picList = new ArrayList<String>();
	private String kindName = "";
	private String msgKindId = "";
	private String msgType = "";
	private String imageName = "";
	private String tipsValue = "";
	private String contentValue = "";
	/**
	 * True from registering albumReceiver until it is unregistered; it stops a second tap from
	 * registering the receiver twice or starting another scan while one is pending.
	 */
	private boolean albumReceiverRegistered = false;

	/** 相册扫描完成后打开图片多选页 */
	private BroadcastReceiver albumReceiver = new BroadcastReceiver() {
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unregisters first, so only the first broadcast after a tap is handled, success or
			// failure alike, and the flag allows a new scan.
			unregisterAlbumReceiver();
			// A missing result leaves paths empty, the same as a scan with no photos, and only the
			// toast is shown.
			ArrayList<PhotoCategoryDto> result = (ArrayList<PhotoCategoryDto>) intent.getSerializableExtra("result");
			ArrayList<String> paths = new ArrayList<String>();
			if (result != null) {
				for (PhotoCategoryDto dto : result) {
					// Every category's photos are flattened into one list for the picker.
					paths.addAll(dto.photoPaths);
				}
			}
			if (paths.isEmpty()) {
				Toast.makeText(EditSchoolNoticeCameraActivity.this, "没有找到图片", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent pickIntent = new Intent(EditSchoolNoticeCameraActivity.this, EditSchoolNoticePicDisplayActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("kindName", kindName);
			bundle.putString("msgKindId", msgKindId);
			bundle.putString("msgType", msgType);
			bundle.putStringArrayList("data", paths);
			// The picker gets a copy of the current picList; on return, onTabActivityResult
			// replaces picList with the list the picker sends back.
			bundle.putStringArrayList("picList", new ArrayList<String>(picList));
			pickIntent.putExtras(bundle);
			startForResult(pickIntent, 3);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, R.layout.edit_school_notice_camera);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			kindName = bundle.getString("kindName", "");
			msgKindId = bundle.getString("msgKindId", "");
			msgType = bundle.getString("msgType", "");
		}
		// showPicCount writes to textView1, so textView1 must already be set by this point.
		showPicCount();
	}

	@Override
	public void initComponent() {
		schoolNoticeReturn = findViewById(R.id.schoolNoticeReturn);
		addSchoolNotice = findViewById(R.id.addSchoolNotice);
		cameraBtn = findViewById(R.id.cameraBtn);
		imageView1 = findViewById(R.id.imageView1);
		editText1 = (EditText) findViewById(R.id.editText1);
		editText2 = (EditText) findViewById(R.id.editText2);
		textView1 = (TextView) findViewById(R.id.textView1);
		items = (GridView) findViewById(R.id.items);
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		adapter = new EditNoticeGridBaseAdapter(this, outMetrics.widthPixels);
		adapter.setData(picList);
	}

	@Override
	public void bindingOperation() {
		schoolNoticeReturn.setOnClickListener(this);
		addSchoolNotice.setOnClickListener(this);
		cameraBtn.setOnClickListener(this);
		imageView1.setOnClickListener(this);
		items.setAdapter(adapter);
		items.setOnItemClickListener(this);
		items.setOnItemLongClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.schoolNoticeReturn:
			leave();
			break;
		case R.id.cameraBtn:
			// The cap and external-storage checks run before the camera starts; imageName is kept
			// so onTabActivityResult can find the file in the same folder.
			if (picList.size() >= MAX_PIC) {
				Toast.makeText(this, "最多只能加入" + MAX_PIC + "张图片", Toast.LENGTH_SHORT).show();
			} else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				Toast.makeText(this, getString(R.string.sdCardError), Toast.LENGTH_SHORT).show();
			} else {
				File dir = new File(Environment.getExternalStorageDirectory() + getString(R.string.qingdoutemp));
				dir.mkdirs();
				imageName = UUID.randomUUID().toString().replaceAll("-", "") + ".jpg";
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(dir, imageName)));
				startForResult(cameraIntent, 2);
			}
			break;
		case R.id.imageView1:
			if (picList.size() >= MAX_PIC) {
				Toast.makeText(this, "最多只能加入" + MAX_PIC + "张图片", Toast.LENGTH_SHORT).show();
			} else if (!albumReceiverRegistered) {
				// 先扫描本机相册，结果由albumReceiver接收
				IntentFilter filter = new IntentFilter();
				filter.addAction("queryPhotoCategorySuccessNotice");
				filter.addAction("queryPhotoCategoryFailureNotice");
				// From API 33 the receiver is registered as not exported, so broadcasts from other
				// apps are not delivered to it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(albumReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(albumReceiver, filter);
				}
				albumReceiverRegistered = true;
				// The scan answers with one of the two actions in the filter, and albumReceiver
				// handles either.
				new ClassPhotoService().queryPhotoCategoryInfo(this);
			}
			break;
		case R.id.addSchoolNotice:
			send();
			break;
		default:
			break;
		}
	}

	/**
	 * 检查内容后上传图片并发送（不选接收人，发给全校）
	 */
	private void send() {
		tipsValue = editText1.getText().toString().trim();
		contentValue = editText2.getText().toString().trim();
		// Checks run in this order: title at most 30 characters, content at most 600, then some
		// text or at least one picture; a title alone is rejected.
		if (tipsValue.length() > 30) {
			Toast.makeText(this, "标题不能超过30个字", Toast.LENGTH_SHORT).show();
		} else if (contentValue.length() > 600) {
			Toast.makeText(this, "内容不能超过600个字", Toast.LENGTH_SHORT).show();
		} else if (picList.isEmpty() && CommonTools.isEmpty(contentValue)) {
			Toast.makeText(this, "通知内容为空,请编辑内容", Toast.LENGTH_SHORT).show();
		} else {
			if (CommonTools.isEmpty(tipsValue)) {
				// An empty title becomes today's date as yyyyMMdd followed by 通知.
				tipsValue = new SimpleDateFormat("yyyyMMdd").format(new Date()) + "通知";
			}
			Map<String, String> params = new HashMap<String, String>();
			// Only the message type and kind go into params; the task reads the title, text and
			// pictures from this activity's fields.
			params.put("msgType", msgType);
			params.put("msgKindId", msgKindId);
			new SendSchoolNoticeTask(this).execute(params);
		}
	}

	/**
	 * 作为标签页时由宿主启动页面，结果经宿主转给onTabActivityResult
	 */
	private void startForResult(Intent intent, int requestCode) {
		// When a parent activity hosts this page, the parent starts the target, so the result is
		// delivered to the parent rather than here.
		if (getParent() != null) {
			getParent().startActivityForResult(intent, requestCode);
		} else {
			startActivityForResult(intent, requestCode);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results that reach this activity directly go through the same handler as the
		// OnTabActivityResultListener entry point.
		onTabActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2 && resultCode == RESULT_OK) {
			File file = new File(Environment.getExternalStorageDirectory() + getString(R.string.qingdoutemp), imageName);
			// The photo is added only if the camera wrote the file and there is still room;
			// otherwise it is dropped without a toast.
			if (file.exists() && picList.size() < MAX_PIC) {
				LocalPhotoUtil.scanPhotos(file.getAbsolutePath(), this);
				picList.add(file.getAbsolutePath());
			}
		} else if (requestCode == 3 && data != null && data.getBooleanExtra("addImageFlag", false)) {
			// 多选页返回原有和新选的全部图片
			Bundle bundle = data.getBundleExtra("bundle");
			ArrayList<String> paths = bundle == null ? null : bundle.getStringArrayList("picList");
			// A missing bundle or list keeps the current pictures.
			if (paths != null) {
				picList.clear();
				// The returned list replaces picList and is cut to ten: 12 returned paths keep the
				// first 10.
				picList.addAll(paths.subList(0, Math.min(paths.size(), MAX_PIC)));
			}
		}
		// The grid and the count are refreshed after every result, even one that changed nothing.
		adapter.notifyDataSetChanged();
		showPicCount();
	}

	private void showPicCount() {
		textView1.setText("图片（" + picList.size() + "/" + MAX_PIC + "）");
	}

	/** 发送成功：单独打开时带回listFlag关闭，作为标签页时清空内容 */
	private void afterSent() {
		// Standalone, the caller gets listFlag and this page closes; inside a parent the title,
		// text and pictures are cleared so another notice can be written on the same tab.
		if (getParent() == null) {
			setResult(RESULT_OK, new Intent().putExtra("listFlag", true));
			finish();
		} else {
			editText1.setText("");
			editText2.setText("");
			picList.clear();
			adapter.notifyDataSetChanged();
			showPicCount();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, WatchHDPhotosActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("currentItem", position);
		bundle.putStringArrayList("imageList", picList);
		bundle.putString("flag", "editNotice");
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		new AlertDialog.Builder(this).setMessage("删除这张图片？")
				.setPositiveButton("删除", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The position was captured when the dialog opened; the bound check skips
						// the removal if the list has shrunk since.
						if (position < picList.size()) {
							picList.remove(position);
							adapter.notifyDataSetChanged();
							showPicCount();
						}
					}
				}).setNegativeButton("取消", null).show();
		return true;
	}

	/**
	 * 已编辑过内容时先确认再退出
	 */
	private void leave() {
		if (picList.isEmpty() && CommonTools.isEmpty(editText1.getText().toString().trim())
				&& CommonTools.isEmpty(editText2.getText().toString().trim())) {
			finish();
			return;
		}
		new AlertDialog.Builder(this).setMessage("您的通知未发送，如果退出本内容将丢失，是否退出")
				.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setNegativeButton("取消", null).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			leave();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void unregisterAlbumReceiver() {
		// The flag guards the call because unregisterReceiver throws for a receiver that is not
		// registered, and both onReceive and onDestroy come through here.
		if (albumReceiverRegistered) {
			unregisterReceiver(albumReceiver);
			albumReceiverRegistered = false;
		}
	}

	@Override
	protected void onDestroy() {
		// Covers leaving before the scan answers, while the receiver is still registered.
		unregisterAlbumReceiver();
		super.onDestroy();
	}

	/**
	 * 上传图片并发送学校通知
	 */
	private static class SendSchoolNoticeTask extends
			WeakAsyncTask<Map<String, String>, Integer, String, EditSchoolNoticeCameraActivity> {
		private CustomProgressDialog progressTipsDialog = null;

		public SendSchoolNoticeTask(EditSchoolNoticeCameraActivity target) {
			super(target);
		}

		@Override
		protected void onPreExecute(EditSchoolNoticeCameraActivity target) {
			progressTipsDialog = CustomProgressDialog.createDialog(target)
					.setMessage(target.getString(R.string.progressMsg));
			progressTipsDialog.show();
		}

		@Override
		protected String doInBackground(EditSchoolNoticeCameraActivity target, Map<String, String>... params) {
			// Runs off the UI thread with the title and text stored by send, a copy of picList and
			// the params map built in send.
			return PreviewNoticeActivity.sendNotice(target, target.tipsValue, target.contentValue,
					new ArrayList<String>(target.picList), params[0]);
		}

		@Override
		protected void onPostExecute(EditSchoolNoticeCameraActivity target, String result) {
			// showSendResult judges the returned string, and afterSent runs only when it reports
			// success.
			progressTipsDialog.dismiss();
			if (PreviewNoticeActivity.showSendResult(target, result)) {
				target.afterSent();
			}
		}
	}
}
