/*
 * Shows a read-only preview of a class-style post built from Intent extras, and lets the user go
 * back to edit, pick the recipients again, open the picture full size, or send. A subclass that
 * returns true from isGroup turns it into a student-group post, which changes the extras keys, the
 * target screens, the separator and the request URL. onCreate keeps only the checked recipients
 * and fills the views. onClick checks the sending flag, the recipient list and the network in that
 * order before starting SendStyleTask. The task uploads the local image to an OSS bucket under a
 * random object key, posts the ids and text, and on success asks the user to confirm before
 * returning to the list screen.
 */
package com.dalletra.roseapp.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.mbaas.oss.OSSClient;
import com.aliyun.mbaas.oss.model.AccessControlList;
import com.aliyun.mbaas.oss.model.TokenGenerator;
import com.aliyun.mbaas.oss.storage.OSSBucket;
import com.aliyun.mbaas.oss.storage.OSSFile;
import com.aliyun.mbaas.oss.util.OSSToolKit;
import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.CustomProgressDialog;
import com.dalletra.roseapp.util.WeakAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 班级风采预览：可返回编辑、重新选择班级或直接发送
 * 参数：classList、msgType、titleValue、noticeValue、classId、imageUrl（本地图片绝对路径）
 * 学生组动态预览（PreviewGroupNoticeActvity）继承本类，参数中的classList/classId换成groupList/groupId
 */
public class PreviewStyleActivityNew extends AbstractCommonActivity implements View.OnClickListener {

	/** 返回编辑 */
	private View previewReturn;
	/** 发送 */
	private View sendNoticeBtn;
	/** 选择班级 */
	private View selectClassRightImageViewId;
	private TextView selectClassTextView;
	private TextView noticeTitle;
	private TextView noticeContent;
	private ImageView stylePic;

	private String msgType;
	private String titleValue;
	private String noticeValue;
	private String imageUrl;
	/** 当前班级（学生组）ID，发送成功后回到该列表 */
	private String selectId;
	/** 接收的班级（学生组） */
	private ArrayList<ClassData> accepters = new ArrayList<ClassData>();
	/**
	 * Created on the first upload by getBucket and reused for later sends from this screen.
	 */
	private OSSBucket styleBucket;
	/**
	 * Set before the task starts and cleared in onPostExecute, so while a send is in flight
	 * further taps on the send button do nothing.
	 */
	private boolean sending = false;

	/** 是否为学生组动态 */
	protected boolean isGroup() {
		// The single switch between the class and group variants; every branch below that depends
		// on it reads it through this call.
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, R.layout.preview_style_setting);
		Bundle bundle = getIntent().getExtras();
		// An Intent without extras gets an empty bundle, so every getString below returns null
		// instead of throwing.
		if (bundle == null) {
			bundle = new Bundle();
		}
		msgType = bundle.getString("msgType");
		titleValue = bundle.getString("titleValue");
		noticeValue = bundle.getString("noticeValue");
		imageUrl = bundle.getString("imageUrl");
		// Kept only to be passed back as selectClassId when the list screen is reopened after a
		// successful send.
		selectId = bundle.getString(isGroup() ? "groupId" : "classId");
		// 只取勾选的班级（学生组）
		ArrayList<ClassData> list = bundle.getParcelableArrayList(isGroup() ? "groupList" : "classList");
		if (list != null) {
			for (ClassData data : list) {
				// Only entries whose checked value equals 1 count; any other value is skipped.
				if (data.getChecked() == 1) {
					accepters.add(data);
				}
			}
		}
		ArrayList<ClassData> groupAccepters = bundle.getParcelableArrayList("accepters");
		// The "accepters" extra is used only when the class or group list gave no checked entry;
		// the two lists are never merged.
		if (accepters.isEmpty() && groupAccepters != null) {
			accepters.addAll(groupAccepters);
		}
		// Recipient names are joined with commas, e.g. two classes A and B show as "A,B".
		StringBuilder names = new StringBuilder();
		for (ClassData data : accepters) {
			if (names.length() > 0) {
				names.append(",");
			}
			names.append(data.getClassName());
		}
		setText(selectClassTextView, names.toString());
		setText(noticeTitle, titleValue);
		setText(noticeContent, noticeValue);
		if (stylePic != null) {
			// Decoding is tried only for a non-empty path; a failed decode returns null and hides
			// the picture view instead of showing a blank one.
			Bitmap bitmap = CommonTools.isNotEmpty(imageUrl) ? decodePreview(imageUrl) : null;
			if (bitmap != null) {
				stylePic.setImageBitmap(bitmap);
				stylePic.setVisibility(View.VISIBLE);
			} else {
				stylePic.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void initComponent() {
		previewReturn = findViewById(R.id.previewReturn);
		sendNoticeBtn = findViewById(R.id.sendNoticeBtn);
		selectClassRightImageViewId = findViewById(R.id.selectClassRightImageViewId);
		selectClassTextView = (TextView) findViewById(R.id.selectClassTextView);
		noticeTitle = (TextView) findViewById(R.id.noticeTitle);
		noticeContent = (TextView) findViewById(R.id.noticeContent);
		stylePic = (ImageView) findViewById(R.id.stylePic);
	}

	@Override
	public void bindingOperation() {
		// Each view is null-checked, so a layout that lacks one of these ids still binds the
		// others.
		View[] views = { previewReturn, sendNoticeBtn, selectClassRightImageViewId, selectClassTextView, stylePic };
		for (View view : views) {
			if (view != null) {
				view.setOnClickListener(this);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.previewReturn) {
			// 返回编辑，放弃编辑时编辑页以结果码2原样带回参数
			Intent intent = new Intent(this, isGroup() ? EditGroupNoticeAfterPreview.class : EditStyleAfterPreview.class);
			// All original extras are forwarded so the edit screen starts from the same title,
			// text, image and recipients.
			intent.putExtras(getIntent());
			startActivityForResult(intent, 1);
		} else if (id == R.id.selectClassRightImageViewId || id == R.id.selectClassTextView) {
			// 重新选择班级（学生组）
			Intent intent = new Intent(this, isGroup() ? SelectGroupAfterPreview.class : StyleSelectClassActivity.class);
			// Recipient selection also receives the full original extras but is started without a
			// result.
			intent.putExtras(getIntent());
			startActivity(intent);
		} else if (id == R.id.stylePic) {
			Intent intent = new Intent(this, WatchSingleHDPhoto.class);
			// The full-size viewer gets the local file path, not the uploaded object name.
			intent.putExtra("imageUrl", imageUrl);
			startActivity(intent);
		} else if (id == R.id.sendNoticeBtn) {
			if (sending) {
				return;
			}
			if (accepters.isEmpty()) {
				Toast.makeText(this, getResources().getString(R.string.selectClassMsg), Toast.LENGTH_SHORT).show();
				return;
			}
			ConnectivityManager connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// Only the absence of an active network is checked here; a failed request later shows
			// up as a timeout or upload error.
			if (connectManager.getActiveNetworkInfo() == null) {
				Toast.makeText(this, getResources().getString(R.string.noNetState), Toast.LENGTH_SHORT).show();
				return;
			}
			// The flag is raised before execute so a second tap that arrives before the task
			// reaches onPreExecute is already ignored.
			sending = true;
			new SendStyleTask(this).execute();
		}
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
	 * Null text is shown as empty, and a missing view is ignored.
	 */
	private static void setText(TextView view, String text) {
		if (view != null) {
			view.setText(text == null ? "" : text);
		}
	}

	/** 按预览尺寸缩小解码本地图片 */
	private static Bitmap decodePreview(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the image size, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// The sample size doubles while both halved dimensions stay at least 720. For a 3000x2000
		// image, 1500x1000 passes, so sample becomes 2; then 750x500 fails on height, so the image
		// decodes at about 1500x1000. For an unreadable file the bounds are not positive, so the
		// loop never runs and the final decode returns null.
		while (options.outWidth / (sample * 2) >= 720 && options.outHeight / (sample * 2) >= 720) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/** 图片上传用的OSS存储空间 */
	private OSSBucket getBucket() {
		// The client context and bucket settings are applied only once; later calls return the
		// cached bucket.
		if (styleBucket == null) {
			OSSClient.setApplicationContext(getApplicationContext());
			styleBucket = new OSSBucket("rose-test");
			styleBucket.setBucketACL(AccessControlList.PUBLIC_READ);
			styleBucket.setBucketHostId("oss-cn-beijing.aliyuncs.com");
			styleBucket.setBucketTokenGen(new TokenGenerator() {
				@Override
				public String generateToken(String httpMethod, String md5, String type, String date,
						String ossHeaders, String resource) {
					// The string to sign is the method, MD5, content type and date, each followed
					// by a newline, then the OSS headers and the resource joined with no
					// separator.
					String content = httpMethod + "\n" + md5 + "\n" + type + "\n" + date + "\n" + ossHeaders + resource;
					return OSSToolKit.generateToken("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET", content);
				}
			});
		}
		return styleBucket;
	}

	/** 上传图片后发送风采（学生组动态） */
	private static class SendStyleTask extends WeakAsyncTask<Void, Integer, String, PreviewStyleActivityNew> {
		private CustomProgressDialog progressTipsDialog = null;

		public SendStyleTask(PreviewStyleActivityNew target) {
			super(target);
		}

		@Override
		protected void onPreExecute(PreviewStyleActivityNew target) {
			progressTipsDialog = CustomProgressDialog.createDialog(target)
					.setMessage(target.getResources().getString(R.string.progressMsg));
			progressTipsDialog.show();
		}

		@Override
		protected String doInBackground(PreviewStyleActivityNew target, Void... params) {
			// 学生组固定用"#"分隔，班级风采按服务器设置可用"┋"
			String separator = "#";
			if (!target.isGroup()) {
				SharedPreferences sharedPreferences = target.getSharedPreferences(
						"schoolIdserviceIp" + LoginUserToken.getInstance().getLoginName(), MODE_PRIVATE);
				// Class posts switch to "┋" only when the flag stored by
				// TeacherLoginNewMainActivity.fetchPushServer equals "1"; a missing flag keeps
				// "#".
				if ("1".equals(sharedPreferences.getString("isNewSeparators", ""))) {
					separator = "┋";
				}
			}
			// 先把图片传到OSS，发送内容中带上对象名
			String serverImageUrl = "";
			// Upload happens only when the path names an existing regular file; otherwise
			// serverImageUrl stays empty and the post is sent without a picture.
			if (CommonTools.isNotEmpty(target.imageUrl) && new File(target.imageUrl).isFile()) {
				// A random UUID keeps object names unique across uploads, e.g. "<uuid>.jpg".
				String objectKey = UUID.randomUUID().toString() + ".jpg";
				try {
					OSSFile ossFile = new OSSFile(target.getBucket(), objectKey);
					ossFile.setUploadFilePath(target.imageUrl, "image/jpg");
					ossFile.upload();
					serverImageUrl = objectKey;
				} catch (Exception e) {
					e.printStackTrace();
					// A failed upload stops the task before any server request, so no post is sent
					// without its picture.
					return "error_upload";
				}
			}
			// Ids are joined with the chosen separator, e.g. class ids 12 and 15 give "12#15", or
			// "12┋15" with the new separator.
			StringBuilder ids = new StringBuilder();
			for (ClassData data : target.accepters) {
				if (ids.length() > 0) {
					ids.append(separator);
				}
				ids.append(data.getClassId());
			}
			LoginUserToken loginUserToken = LoginUserToken.getInstance();
			Map<String, String> map = new HashMap<String, String>();
			if (target.isGroup()) {
				map.put("groupIds", ids.toString());
			} else {
				map.put("classIds", ids.toString());
				map.put("showType", target.msgType);
			}
			map.put("showTitle", target.titleValue);
			// Text and object name travel in one field, e.g. "hello#<uuid>.jpg"; with no picture
			// the value ends with the bare separator, as in "hello#". A null notice is sent as
			// empty text.
			map.put("showContent", (target.noticeValue == null ? "" : target.noticeValue) + separator + serverImageUrl);
			map.put("sender", loginUserToken.getLoginName());
			map.put("senderName", loginUserToken.getRealName());
			String result = RemoteServerTools.remoteServerVisited(target,
					target.getResources().getString(R.string.remoteAddress)
							+ target.getResources().getString(
									target.isGroup() ? R.string.getSendGroupShow : R.string.getSendMsgResourceAddress),
					map);
			// An empty reply from the server is treated the same as a timeout.
			if (CommonTools.isEmpty(result)) {
				result = "error_timeOut";
			}
			return result;
		}

		@Override
		protected void onPostExecute(final PreviewStyleActivityNew target, String result) {
			progressTipsDialog.dismiss();
			progressTipsDialog = null;
			// Cleared before the result is checked, so the user can retry after any failure.
			target.sending = false;
			if ("error_upload".equals(result)) {
				Toast.makeText(target, "图片上传失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
				return;
			}
			if ("error_timeOut".equals(result)) {
				Toast.makeText(target, target.getResources().getString(R.string.requestTimeOut), Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				// The reply must parse as a JSON object; a "send_error" key shows its message, and
				// text that is not JSON is reported as a timeout.
				JSONObject obj = new JSONObject(result);
				if (obj.has("send_error")) {
					Toast.makeText(target, obj.getString("send_error"), Toast.LENGTH_SHORT).show();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(target, target.getResources().getString(R.string.requestTimeOut), Toast.LENGTH_SHORT).show();
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(target);
			builder.setTitle("发送成功,点击确认去列表查看");
			// Not cancelable, so the only way out of the dialog is the confirm button.
			builder.setCancelable(false);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 回到班级风采（学生组动态）列表
					Intent intent = new Intent(target,
							target.isGroup() ? StudentGroupDynamicActivity.class : ClassStyleActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("msgType", target.msgType);
					bundle.putString("titleName", "");
					bundle.putString("selectClassId", target.selectId);
					intent.putExtras(bundle);
					// CLEAR_TOP brings the existing list screen to the front and removes the
					// screens stacked above it instead of adding a second copy.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					target.startActivity(intent);
					target.finish();
				}
			});
			builder.show();
		}
	}
}
