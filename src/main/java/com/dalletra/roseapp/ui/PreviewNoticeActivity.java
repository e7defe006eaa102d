/*
 * Notice preview and send screen. onCreate splits the incoming content into text and image paths
 * and shows the classes and groups that have checked users. The recipients can be re-picked
 * through NoticeSelectAfterPreview and come back via onActivityResult. On send, the screen builds
 * class and group parameters, and SendNoticeTask then calls sendNotice in the background.
 * sendNotice compresses and uploads each image to an OSS bucket, posts the notice with the
 * uploaded object names, and stores a local sender copy when the server returns a code.
 * showSendResult turns the reply into a toast and decides whether the screen closes with listFlag.
 * Per user, a stored preference picks either "$" and "#" or "┇" and "┋" as separators.
 */
package com.dalletra.roseapp.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.mbaas.oss.model.AccessControlList;
import com.aliyun.mbaas.oss.storage.OSSBucket;
import com.aliyun.mbaas.oss.storage.OSSFile;
import com.dalletra.roseapp.adapter.EditNoticeGridBaseAdapter;
import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.MessageDataManager;
import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.dto.ClassUserDto;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.dto.MessageDto;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.CustomProgressDialog;
import com.dalletra.roseapp.util.LocalPhotoUtil;
import com.dalletra.roseapp.util.WeakAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知预览：显示标题、内容、图片和接收人；可返回修改、重选接收人，或把图片上传到OSS后发送通知
 */
public class PreviewNoticeActivity extends AbstractCommonActivity implements OnClickListener, OnItemClickListener {

	private View previewReturn;
	private View sendNoticeBtn;
	private View selectClassRightImageViewId;
	private TextView noticeTitle;
	private TextView noticeContent;
	private TextView selectClassTextView;
	private GridView noticeImageGrid;
	// 同时发送短信的勾选框（布局中没有时为null）
	private View sendmessgae;
	private EditNoticeGridBaseAdapter adapter;

	// 接收通知的班级和群
	private ArrayList<ClassData> classDatas;
	private ArrayList<ClassData> groupDatas;
	private String tipsValue = "";
	private String contentValue = "";
	// 图片的本地绝对路径
	private ArrayList<String> picList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The views used below are read right after this call, so they must already be bound by
		// it.
		initActivity(savedInstanceState, R.layout.preview_notice);
		Bundle bundle = getIntent().getExtras();
		// Both lists fall back to empty ones, so later loops never see null.
		classDatas = bundle.getParcelableArrayList("accepterList");
		groupDatas = bundle.getParcelableArrayList("accepterGroupList");
		if (classDatas == null) {
			classDatas = new ArrayList<ClassData>();
		}
		if (groupDatas == null) {
			groupDatas = new ArrayList<ClassData>();
		}
		tipsValue = nz(bundle.getString("noticeTips"));
		// 内容格式：文字$图片1#图片2
		String all = nz(bundle.getString("noticeContent"));
		// The last "$" splits text from images, so a "$" inside the text stays there:
		// "a$b$x.jpg#y.jpg" gives the text "a$b" and the images x.jpg and y.jpg; with no "$",
		// everything is text.
		int index = all.lastIndexOf("$");
		contentValue = index < 0 ? all : all.substring(0, index);
		if (index >= 0) {
			for (String path : all.substring(index + 1).split("#")) {
				// Empty pieces, such as those from a trailing "$" or from "##", are dropped.
				if (CommonTools.isNotEmpty(path)) {
					picList.add(path);
				}
			}
		}
		noticeTitle.setText(tipsValue);
		noticeContent.setText(contentValue);
		noticeImageGrid.setVisibility(picList.isEmpty() ? View.GONE : View.VISIBLE);
		adapter.notifyDataSetChanged();
		showAccepters();
	}

	@Override
	public void initComponent() {
		previewReturn = findViewById(R.id.previewReturn);
		sendNoticeBtn = findViewById(R.id.sendNoticeBtn);
		selectClassRightImageViewId = findViewById(R.id.selectClassRightImageViewId);
		noticeTitle = (TextView) findViewById(R.id.noticeTitle);
		noticeContent = (TextView) findViewById(R.id.noticeContent);
		selectClassTextView = (TextView) findViewById(R.id.selectClassTextView);
		noticeImageGrid = (GridView) findViewById(R.id.noticeImageGrid);
		sendmessgae = findViewById(R.id.sendmessgae);
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		adapter = new EditNoticeGridBaseAdapter(this, outMetrics.widthPixels);
		adapter.setData(picList);
	}

	@Override
	public void bindingOperation() {
		previewReturn.setOnClickListener(this);
		sendNoticeBtn.setOnClickListener(this);
		selectClassTextView.setOnClickListener(this);
		if (selectClassRightImageViewId != null) {
			selectClassRightImageViewId.setOnClickListener(this);
		}
		noticeImageGrid.setAdapter(adapter);
		noticeImageGrid.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.previewReturn:
			editNotice();
			break;
		case R.id.selectClassTextView:
		case R.id.selectClassRightImageViewId:
			// 重选接收人
			Intent intent = new Intent(this, NoticeSelectAfterPreview.class);
			Bundle bundle = new Bundle();
			bundle.putString("str1", "previewNotice");
			bundle.putParcelableArrayList("accepterList", classDatas);
			bundle.putParcelableArrayList("accepterGroupList", groupDatas);
			bundle.putString("noticeTips", tipsValue);
			bundle.putString("msgContent", contentValue);
			intent.putExtras(bundle);
			startActivityForResult(intent, 1);
			break;
		case R.id.sendNoticeBtn:
			// Uses the same name check that fills the recipient label; a class whose users are all
			// unchecked does not count as chosen.
			if (CommonTools.isEmpty(accepterNames(classDatas, groupDatas))) {
				Toast.makeText(this, "请选择通知接收人", Toast.LENGTH_SHORT).show();
				break;
			}
			boolean newSeparators = isNewSeparators(this);
			Map<String, String> params = new HashMap<String, String>();
			putAccepters(params, "classIds", "classUsers", classDatas, newSeparators);
			putAccepters(params, "groupIds", "groupUsers", groupDatas, newSeparators);
			// Sends "1" only when the box is a checked CompoundButton; any other state sends "0".
			boolean withSms = sendmessgae instanceof CompoundButton && ((CompoundButton) sendmessgae).isChecked();
			params.put("isSendWithSms", withSms ? "1" : "0");
			new SendNoticeTask(this).execute(params);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, WatchHDPhotosActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("currentItem", position);
		// The live list is passed to the viewer, and nothing is read back from it.
		bundle.putStringArrayList("imageList", picList);
		bundle.putString("flag", "editNotice");
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the recipient re-pick; a list missing from the result keeps the
		// current one.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			ArrayList<ClassData> classes = data.getParcelableArrayListExtra("accepterList");
			ArrayList<ClassData> groups = data.getParcelableArrayListExtra("accepterGroupList");
			if (classes != null) {
				classDatas = classes;
			}
			if (groups != null) {
				groupDatas = groups;
			}
			showAccepters();
		}
	}

	/**
	 * 返回修改：由编辑页打开时带回接收人后关闭，否则打开EditNoticeAfterPreview（图片路径相对SD卡根目录）
	 */
	private void editNotice() {
		// A caller that used startActivityForResult gets the recipients back as a result;
		// otherwise a fresh edit screen is opened, and this screen closes in both cases.
		if (getCallingActivity() != null) {
			Intent data = new Intent();
			data.putParcelableArrayListExtra("accepterList", classDatas);
			data.putParcelableArrayListExtra("accepterGroupList", groupDatas);
			setResult(RESULT_OK, data);
		} else {
			String root = Environment.getExternalStorageDirectory().toString();
			ArrayList<String> relativePaths = new ArrayList<String>();
			for (String path : picList) {
				// Paths under the storage root lose that prefix, so with root "/storage/x" the
				// path "/storage/x/DCIM/a.jpg" becomes "/DCIM/a.jpg"; other paths pass unchanged.
				relativePaths.add(path.startsWith(root) ? path.substring(root.length()) : path);
			}
			Intent intent = new Intent(this, EditNoticeAfterPreview.class);
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("accepterList", classDatas);
			bundle.putParcelableArrayList("accepterGroupList", groupDatas);
			bundle.putString("noticeTips", tipsValue);
			bundle.putString("msgContent", contentValue);
			bundle.putStringArrayList("picList", relativePaths);
			intent.putExtras(bundle);
			// CLEAR_TOP brings an edit screen already in the task to the top and closes the
			// screens above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
	}

	private void showAccepters() {
		selectClassTextView.setText(accepterNames(classDatas, groupDatas));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 有选中接收人的班级（群）名称，用逗号分隔；没有时为空串
	 */
	public static String accepterNames(List<ClassData> classes, List<ClassData> groups) {
		List<ClassData> all = new ArrayList<ClassData>();
		if (classes != null) {
			all.addAll(classes);
		}
		if (groups != null) {
			all.addAll(groups);
		}
		StringBuilder names = new StringBuilder();
		for (ClassData data : all) {
			// Each class or group is named once, at its first checked user, because of the break;
			// class A with no checked user and class B with one give "B".
			for (ClassUserDto user : data.getClassUser()) {
				if (user.getCheckStatus() == 1) {
					names.append(names.length() > 0 ? "," : "").append(data.getClassName());
					break;
				}
			}
		}
		return names.toString();
	}

	/**
	 * 把选中的班级（群）ID和“用户_班级ID”形式的接收人写入请求参数
	 */
	private static void putAccepters(Map<String, String> params, String idKey, String userKey,
			List<ClassData> datas, boolean newSeparators) {
		StringBuilder ids = new StringBuilder();
		StringBuilder users = new StringBuilder();
		for (ClassData data : datas) {
			boolean checked = false;
			for (ClassUserDto user : data.getClassUser()) {
				if (user.getCheckStatus() == 1) {
					// Every checked user is added as user_classId, joined by ";"; users a and b of
					// class 7 give "a_7;b_7".
					users.append(users.length() > 0 ? ";" : "").append(user.getClassUser()).append("_")
							.append(data.getClassId());
					checked = true;
				}
			}
			if (checked) {
				// A class id is added once if any of its users was checked; classes 7 and 9 give
				// "7#9", or "7┋9" with the new separators.
				ids.append(ids.length() > 0 ? (newSeparators ? "┋" : "#") : "").append(data.getClassId());
			}
		}
		params.put(idKey, ids.toString());
		params.put(userKey, users.toString());
	}

	/** 当前用户是否使用新分隔符（┇┋） */
	private static boolean isNewSeparators(Context context) {
		// The preference file is per login name; only the value "1" turns on the new separators,
		// and anything else, including an absent value, keeps "$" and "#".
		return "1".equals(context.getSharedPreferences("schoolIdserviceIp" + LoginUserToken.getInstance().getLoginName(),
				Context.MODE_PRIVATE).getString("isNewSeparators", ""));
	}

	/**
	 * 压缩图片并上传到OSS，再把标题、内容（文字$图片#图片，存的是OSS对象名）和发送人连同params提交给服务器；
	 * 须在后台线程调用，返回服务器应答，图片上传失败时返回"upload_error"
	 */
	public static String sendNotice(Context context, String title, String text, List<String> paths,
			Map<String, String> params) {
		boolean newSeparators = isNewSeparators(context);
		OSSBucket bucket = new OSSBucket("rose-test");
		bucket.setBucketACL(AccessControlList.PUBLIC_READ);
		bucket.setBucketHostId("oss-cn-beijing.aliyuncs.com");
		StringBuilder keys = new StringBuilder();
		for (String path : paths) {
			// Each image gets a random 32-hex-digit name, a UUID without its dashes, so uploads do
			// not collide.
			String key = UUID.randomUUID().toString().replaceAll("-", "") + ".jpg";
			OSSFile ossFile = new OSSFile(bucket, key);
			// The compressed copy is uploaded; if compression fails, the original path is used.
			ossFile.setUploadFilePath(compressPhoto(context, path), "image/jpg");
			try {
				ossFile.upload();
			} catch (Exception e) {
				e.printStackTrace();
				// The first failed upload stops the whole send, and nothing is posted to the
				// server.
				return "upload_error";
			}
			keys.append(keys.length() > 0 ? (newSeparators ? "┋" : "#") : "").append(key);
		}
		LoginUserToken loginUser = LoginUserToken.getInstance();
		params.put("title", title);
		// Text and object names are joined with the chosen separators, for example
		// "Hi$k1.jpg#k2.jpg"; with no images the content ends in the separator, as in "Hi$".
		params.put("content", text + (newSeparators ? "┇" : "$") + keys);
		params.put("sender", nz(loginUser.getLoginName()));
		params.put("senderName", nz(loginUser.getRealName()));
		params.put("schoolId", nz(loginUser.getSchoolCode()));
		params.put("userType", nz(loginUser.getUserType()));
		String result = RemoteServerTools.remoteServerVisited(context, context.getString(R.string.remoteAddress)
				+ context.getString(R.string.getSendNoticeResourceAddress), params);
		// The stored content carries object names, not local paths.
		saveSentNotice(context, title, params.get("content"), result);
		return result;
	}

	/**
	 * 发送成功（应答带通知的code）时在本地MESSAGE表存一份发送人自己的通知：send_status为"0"，
	 * 通知列表据此显示阅读人数；发送失败时不存
	 */
	private static void saveSentNotice(Context context, String title, String content, String result) {
		String code;
		try {
			// A reply without a jsondata array whose first entry has a code, such as a plain error
			// string, throws JSONException, and nothing is stored.
			code = new JSONObject(result).getJSONArray("jsondata").getJSONObject(0).getString("code");
		} catch (JSONException e) {
			return;
		}
		LoginUserToken loginUser = LoginUserToken.getInstance();
		MessageDto dto = new MessageDto();
		dto.setMsgTitle(title);
		dto.setMsgContent(content);
		// The current local time in this format becomes the row's sort time.
		dto.setSorTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		dto.setMsgOwner(loginUser.getLoginName());
		dto.setMsgSenderRealname(loginUser.getRealName());
		dto.setMsgSenderHeadImage(loginUser.getUserIcon());
		dto.setSenderId(loginUser.getLoginName());
		dto.setMessageId(code);
		dto.setSendStatus("0");
		// The copy starts as read, so the sender never sees their own notice as unread.
		dto.setReadStatus("1");
		MessageDataManager manager = new MessageDataManager(new CustomDatabaseHelper(context).getWritableDatabase());
		manager.setModel(dto);
		manager.insert();
	}

	/**
	 * 按服务器应答提示发送结果，发送成功时返回true
	 */
	public static boolean showSendResult(Context context, String result) {
		boolean success = false;
		String msg;
		// The checks run in order: empty or timeout, then upload failure, then send error, and
		// otherwise success, which may add a note about SMS.
		if (CommonTools.isEmpty(result) || "error_timeOut".equals(result)) {
			msg = context.getString(R.string.requestTimeOut);
		} else if ("upload_error".equals(result)) {
			msg = "图片上传失败，请稍后重试！";
		} else if (result.indexOf("send_error") >= 0) {
			msg = context.getString(R.string.sendMessageError);
		} else {
			success = true;
			msg = context.getString(R.string.sendMessageSuccess);
			// 通知已发出，只是短信没有发送
			if (result.indexOf("noMoneyShortMessageServer") >= 0) {
				msg += context.getString(R.string.noMoneyShortMessageServer);
			} else if (result.indexOf("noShortMessageServer") >= 0) {
				msg += context.getString(R.string.noShortMessageServer);
			}
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		return success;
	}

	/**
	 * 把图片缩到最长边不超过1280并按拍摄方向旋转，存入本地目录；失败时返回原路径
	 */
	private static String compressPhoto(Context context, String path) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int sample = 1;
			// Doubles the sample until the longest side divided by it is at most 1280; for
			// 4000×3000 the ratios are 4000, 2000 and then 1000, giving a sample of 4.
			while (Math.max(options.outWidth, options.outHeight) / sample > 1280) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			// Decoding at the sample size keeps the bitmap small before it is rotated.
			Bitmap bitmap = LocalPhotoUtil.photoSpinMethod(path, BitmapFactory.decodeFile(path, options));
			if (bitmap == null) {
				return path;
			}
			// The output directory is the storage root plus a path from resources, and it is
			// created if missing.
			File dir = new File(Environment.getExternalStorageDirectory() + context.getString(R.string.localFile));
			dir.mkdirs();
			File out = new File(dir, UUID.randomUUID().toString().replaceAll("-", "") + ".jpg");
			FileOutputStream fos = new FileOutputStream(out);
			// The finally block closes the stream even when compress throws, and the outer catch
			// then returns the original path.
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			} finally {
				fos.close();
			}
			return out.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return path;
		}
	}

	private static String nz(String value) {
		return value == null ? "" : value;
	}

	/**
	 * 上传图片并发送通知，成功后带回listFlag
	 */
	private static class SendNoticeTask extends WeakAsyncTask<Map<String, String>, Integer, String, PreviewNoticeActivity> {
		private CustomProgressDialog progressTipsDialog = null;

		public SendNoticeTask(PreviewNoticeActivity target) {
			super(target);
		}

		@Override
		protected void onPreExecute(PreviewNoticeActivity target) {
			// The dialog is shown on the main thread before the work starts and is dismissed in
			// onPostExecute.
			progressTipsDialog = CustomProgressDialog.createDialog(target)
					.setMessage(target.getString(R.string.progressMsg));
			progressTipsDialog.show();
		}

		@Override
		protected String doInBackground(PreviewNoticeActivity target, Map<String, String>... params) {
			// Reads the title, text and image list from the activity passed to this step;
			// params[0] carries the recipients and the SMS flag.
			return sendNotice(target, target.tipsValue, target.contentValue, target.picList, params[0]);
		}

		@Override
		protected void onPostExecute(PreviewNoticeActivity target, String result) {
			progressTipsDialog.dismiss();
			// On failure the screen stays open so the user can retry; on success the caller
			// receives listFlag set to true.
			if (showSendResult(target, result)) {
				target.setResult(RESULT_OK, new Intent().putExtra("listFlag", true));
				target.finish();
			}
		}
	}
}
