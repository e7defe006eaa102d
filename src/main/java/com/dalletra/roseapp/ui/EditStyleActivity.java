/*
 * Runs a screen where the user writes a post with a title, text and at most one photo, picks the
 * receiving classes, and sends it to the server. A picked or captured photo is compressed to a
 * local copy and uploaded to an OSS bucket under a random name. A small copy is then downloaded
 * back to show in the grid, and the uploaded object key becomes serverImageUrl. photosList,
 * pathBooleanList, pathBooleanList1 and pathList are indexed by grid slot and are edited together.
 * Sending runs in sendSchoolStyleTask; when a photo is present it is allowed only after
 * canClickFlag shows that every upload in the latest batch has succeeded.
 */
package com.dalletra.roseapp.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.mbaas.oss.OSSClient;
import com.aliyun.mbaas.oss.callback.SaveCallback;
import com.aliyun.mbaas.oss.model.AccessControlList;
import com.aliyun.mbaas.oss.model.OSSException;
import com.aliyun.mbaas.oss.model.TokenGenerator;
import com.aliyun.mbaas.oss.storage.OSSBucket;
import com.aliyun.mbaas.oss.storage.OSSFile;
import com.aliyun.mbaas.oss.util.OSSLog;
import com.aliyun.mbaas.oss.util.OSSToolKit;
import com.dalletra.roseapp.R;
import com.dalletra.roseapp.adapter.EditNoticeGridBaseAdapter;
import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.CustomProgressDialog;
import com.dalletra.roseapp.util.LocalPhotoUtil;
import com.dalletra.roseapp.util.WeakAsyncTask;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The activity is its own click, item-click and long-click listener, so onClick below dispatches
 * on the id of the view that was tapped.
 */
public class EditStyleActivity extends AbstractCommonActivity implements
		OnClickListener, OnItemClickListener, OnItemLongClickListener {
	

	static {
		// set default global token generator
		OSSClient.setGlobalDefaultTokenGenerator(new TokenGenerator() {
			@Override
			public String generateToken(String httpMethod, String md5,
					String type, String date, String ossHeaders, String resource) {
				// The string to sign is the HTTP method, MD5, content type and date, each followed
				// by a newline, then the OSS headers joined directly to the resource; OSSToolKit
				// signs it with the key pair.
				String content = httpMethod + "\n" + md5 + "\n" + type + "\n" + date
						+ "\n" + ossHeaders + resource;
				// your ak key pair
				return OSSToolKit.generateToken("YOUR_ACCESS_KEY_ID",
						"YOUR_ACCESS_KEY_SECRET", content);
			}
		});
		// set global default ACL
		OSSClient.setGlobalDefaultACL(AccessControlList.PUBLIC_READ);
	}
	/**
	 * Each upload call appends its random object name here; nothing in this class removes entries.
	 */
	private ArrayList<String> picNames = new ArrayList<String>();
	/**
	 * Packs the operation and object key into a Message bundle and sends it to the given handler;
	 * SucessHandler shows a fixed toast and does not read the bundle.
	 */
	private static void makeToast(String oper, String key, Handler handler) {
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString("operation", oper);
		b.putString("objectKey", key);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	/**
	 * Configured in onCreate before the layout is built; every upload below writes into this
	 * bucket.
	 */
	public OSSBucket preNoticeBucket;

	private GridView photoGrid;
	private EditNoticeGridBaseAdapter adapter;
	
	private EditText cameraNoticeTitle;
	private EditText cameraNoticeContent;

	private ImageView cameraBtn;
	private ImageView imageBtn;

	private TextView previewNoticeBtn;
	private TextView schoolNoticeReturn;
	private TextView editTitle;
	private TextView accepterText;
	private TextView biaoti;
	
	/**
	 * Trimmed body text, read again each time cancel, back or send is handled; it may be empty
	 * when a photo is attached.
	 */
	private String contentValue;
	


	/**
	 * Random file name chosen before the camera starts; case 2 of onActivityResult and
	 * compressImage both rely on it to find the capture and to name the compressed copy.
	 */
	private String imageName = "";

	private AlertDialog dialog;
	/**
	 * Every class returned by the scope screen, including unchecked ones; only entries with
	 * checked == 1 move into accepters.
	 */
	private ArrayList<ClassData> classList;
	/**
	 * Ids of the checked classes joined by the separator from preferences, e.g. ids 3 and 7 become
	 * "3#7"; sent as classIds.
	 */
	private String selectClassIds;
	private String selectClassNames;

	private RelativeLayout selectClassLayout;
	private TextView sendnum;
	/**
	 * Percent of the current upload, from integer math: 512 of 2048 bytes gives 25.
	 */
	private int prog;
	/**
	 * Checked receiving classes; sending is refused while this is empty.
	 */
	private ArrayList<ClassData> accepters;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The OSS client gets the application context and the bucket gets its ACL, host and signer
		// before any upload can run.
		OSSLog.enableLog(true);
		OSSClient.setApplicationContext(getApplicationContext());
		preNoticeBucket = new OSSBucket("rose-test");
		preNoticeBucket.setBucketACL(AccessControlList.PUBLIC_READ);
		preNoticeBucket.setBucketHostId("oss-cn-beijing.aliyuncs.com");

		preNoticeBucket.setBucketTokenGen(new TokenGenerator() {

			@Override
			public String generateToken(String httpMethod, String md5,
					String type, String date, String ossHeaders, String resource) {
				String content = httpMethod + "\n" + md5 + "\n" + type + "\n" + date
						+ "\n" + ossHeaders + resource;
				// your ak key pair
				return OSSToolKit.generateToken("YOUR_ACCESS_KEY_ID",
						"YOUR_ACCESS_KEY_SECRET", content);

			}
		});
		// super.onCreate runs only after the OSS setup above, then the layout is set before any
		// view lookup.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_notice_class);
		// Seeds pathList with one empty slot so that remove(n)/add(n) in download1 and in the
		// delete popup always find index 0; the bound of 1 matches the one-photo limit.
		for(int l =0 ;l<1;l++){
		 pathList.add("");
		}
		initComponent();
		bindingOperation();
		// The launching intent must carry extras; accepterList, msgType and classId are read from
		// them, and a missing bundle would throw a NullPointerException.
		Bundle bundle = this.getIntent().getExtras();
		classDatas = this.getIntent().getExtras().getParcelableArrayList(
				"accepterList");
		msgType = bundle.getString("msgType");
		classId = bundle.getString("classId");
	}

	/**
	 * Looks up every view and hands the adapter the screen width in pixels and the three per-slot
	 * lists; bindingOperation depends on these fields, so this must run first.
	 */
	public void initComponent() {
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		int width = outMetrics.widthPixels;
		this.previewNoticeBtn = (TextView) findViewById(R.id.pre_notice);
		this.photoGrid = (GridView) findViewById(R.id.photoGrid);
		this.cameraNoticeTitle = (EditText) findViewById(R.id.noticeTips);
		this.cameraNoticeContent = (EditText) findViewById(R.id.notice_content);

		this.schoolNoticeReturn = (TextView) findViewById(R.id.editCancle);
		this.cameraBtn = (ImageView) findViewById(R.id.pic_camere);
		this.imageBtn = (ImageView) findViewById(R.id.pic_storge);
		
		this.editTitle = (TextView) findViewById(R.id.editTitle);
		this.accepterText = (TextView) findViewById(R.id.accepterText);

		biaoti = (TextView) findViewById(R.id.biaoti);

		adapter = new EditNoticeGridBaseAdapter(this,width);
		adapter.setData(photosList);
		adapter.setData2(pathBooleanList);
		adapter.setData3(pathBooleanList1);

		
		selectClassLayout = (RelativeLayout) findViewById(R.id.selectClassLayout);
		sendnum = (TextView) findViewById(R.id.sendnum);
		accepters = new ArrayList<ClassData>();
		
		// Text sizes scale from the shared base size: the header title uses base + 6 and the other
		// texts use base + 4.
		schoolNoticeReturn
				.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		editTitle.setTextSize(
				 Constant.GET_BASE_SIZE_NUMBER + 6);
		previewNoticeBtn.setTextSize(
				Constant.GET_BASE_SIZE_NUMBER + 4);
		sendnum.setTextSize(
				Constant.GET_BASE_SIZE_NUMBER + 4);
		biaoti.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		cameraNoticeTitle.setTextSize(
				Constant.GET_BASE_SIZE_NUMBER + 4);
		cameraNoticeContent
				.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		this.accepterText.setTextSize(
				Constant.GET_BASE_SIZE_NUMBER + 4);

	}

	/**
	 * Wires the listeners and attaches the adapter to the grid; it needs the views and adapter
	 * created by initComponent.
	 */
	public void bindingOperation() {

		this.schoolNoticeReturn.setOnClickListener(this);

		this.previewNoticeBtn.setOnClickListener(this);
		this.imageBtn.setOnClickListener(this);
		this.cameraBtn.setOnClickListener(this);

		this.photoGrid.setOnItemClickListener(this);
		this.photoGrid.setOnItemLongClickListener(this);

		this.photoGrid.setAdapter(adapter);

		
		this.selectClassLayout.setOnClickListener(this);
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// The scope screen opens only when there is an active network; its result comes back as
		// request code 0, carrying a classList.
		case R.id.selectClassLayout: {
			ConnectivityManager connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectManager.getActiveNetworkInfo() != null) {
				Intent intent = new Intent();
				intent.setClass(EditStyleActivity.this,
						StyleSendScopeActivity.class);
				Bundle bundle = new Bundle();
				String str1 = "zak";
				bundle.putString("str1", str1);
				bundle.putString("msgType", msgType);
				bundle.putString("classId", classId);
				intent.putExtras(bundle);
				startActivityForResult(intent, 0);
			} else {
				Toast.makeText(EditStyleActivity.this,
						this.getResources().getString(R.string.noNetState), Toast.LENGTH_SHORT)
						.show();
			}
		}
			break;

		// Cancelling closes at once only if no receivers, title, photo or text exist; otherwise it
		// asks for confirmation, the same rule onKeyDown applies to the back key.
		case R.id.editCancle:
			// 编辑退出
			tipsValue = this.cameraNoticeTitle.getText().toString().trim();
			contentValue = this.cameraNoticeContent.getText().toString().trim();
			if (accepters.size() == 0 && CommonTools.isEmpty(tipsValue)
					&& photosList.size() == 0 && CommonTools.isEmpty(contentValue)) {
				finish();

			} else {
				returnDialog();
			}
			break;
		// manyClickFlag is set on entry and cleared on every early break; after the task starts it
		// is cleared at the end of this case, not when the task finishes.
		case R.id.pre_notice:// 发布命令
			// 布尔变量，防止多次点击
			if (!manyClickFlag) {
				manyClickFlag = true;
				if (accepters.size() > 0) {
					// 当接受对象存在时取标题和内容字符串
					tipsValue = this.cameraNoticeTitle.getText().toString().trim();
					contentValue = this.cameraNoticeContent.getText().toString()
							.trim();
					// The title limit of 30 is measured with CommonTools.length and is checked
					// only when receivers exist.
					if (CommonTools.length(tipsValue) > 30) {
						Toast.makeText(
								EditStyleActivity.this,
								this.getResources().getString(R.string.textTitle),
								Toast.LENGTH_SHORT).show();
						manyClickFlag = false;
						break;

					}
				}
				// Checks run in order: receivers present, then text or a photo present, then the
				// text length or the upload state, depending on what is present.
				if (accepters.size() == 0) {
					Toast.makeText(EditStyleActivity.this, "通知对象为空，请选择", Toast.LENGTH_SHORT)
							.show();
					manyClickFlag = false;
					break;
				} else if (photosList.size() == 0
						&& CommonTools.isEmpty(contentValue)) {
					Toast.makeText(EditStyleActivity.this, "通知内容为空，请编辑内容",
							Toast.LENGTH_SHORT).show();
					manyClickFlag = false;
					break;
				} else {
					// Text-only posts are limited to 500 as measured by CommonTools.length; posts
					// with a photo skip this limit.
					if (photosList.size() == 0) {// 无图片，只检查文本长度
						if (CommonTools.isNotEmpty(contentValue)
								&& CommonTools.length(contentValue) > 500) {
							Toast.makeText(
									EditStyleActivity.this,
									this.getResources().getString(
											R.string.textContent), Toast.LENGTH_SHORT).show();
							manyClickFlag = false;
							break;
						}
					} else if (CommonTools.isEmpty(contentValue)) {// 有图片无文本
						// With a photo attached, sending needs canClickFlag, which upload sets
						// only after every photo in the latest batch has succeeded.
						if (!canClickFlag) {
							Toast.makeText(
									EditStyleActivity.this,
									"无法发送：\n1.图片上传中，请耐心等待……"
											+ "\n2.当前网络不通畅，请检查您的网络设置",
									Toast.LENGTH_SHORT).show();
							manyClickFlag = false;
							break;
						}
					} else if (CommonTools.isNotEmpty(contentValue)
							&& photosList.size() != 0) {// 两个都有
						if (!canClickFlag) {
							Toast.makeText(
									EditStyleActivity.this,
									"无法发送：\n1.图片上传中，请耐心等待……"
											+ "\n2.当前网络不通畅，请检查您的网络设置",
									Toast.LENGTH_SHORT).show();
							manyClickFlag = false;
							break;
						}
					}
					// An empty title becomes today's date as eight digits, year then month then
					// day.
					if (CommonTools.isEmpty(tipsValue)) {// 标题为空
						String returnTitle = "";
						SimpleDateFormat sdf = null;
						Date nowTime = new Date();
						sdf = new SimpleDateFormat("yyyyMMdd");
						returnTitle = sdf.format(nowTime);
						tipsValue = returnTitle + "";
					}
				}

				// The params map is empty; the task reads the selected ids, title, text and image
				// key straight from the activity's fields.
				ConnectivityManager connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connectManager.getActiveNetworkInfo() != null) {
					Map<String, String> params = new HashMap<String, String>();
					new sendSchoolStyleTask(this).execute(params);
				} else {
					Toast.makeText(
							EditStyleActivity.this,
							this.getResources().getString(R.string.noNetState),
							Toast.LENGTH_SHORT).show();
				}
				manyClickFlag = false;
			}
			break;
		// The album screen opens only while no photo is attached; it gets the last chosen kind
		// name, kind id and msgType and answers with request code 3.
		case R.id.pic_storge: {
			// 从本地选择图片
			if (photosList.size() == 1) {
				Toast.makeText(EditStyleActivity.this, "最多只能加入1张图片", Toast.LENGTH_SHORT).show();
			} else {
				Intent mIntent = new Intent(EditStyleActivity.this,
						StylePhotoCategoryActivity.class);
				Bundle bundlePic = new Bundle();
				bundlePic.putString("kindName", buttonName);
				bundlePic.putString("msgKindId", msgKindId);
				bundlePic.putString("msgType", msgType);
				mIntent.putExtras(bundlePic);
				startActivityForResult(mIntent, 3);
			}
		}
			break;
		// The camera needs mounted external storage; the temp directory is created if missing and
		// the capture goes to a fresh file named 32 hex digits plus ".jpg".
		case R.id.pic_camere:
			if (photosList.size() == 1) {
				Toast.makeText(EditStyleActivity.this, "最多只能加入1张图片", Toast.LENGTH_SHORT).show();
			} else {

				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {// 判断SD卡是否存在
					File dir = new File(Environment.getExternalStorageDirectory()
							+ this.getResources().getString(R.string.qingdoutemp));
					if (!dir.exists()) {
						dir.mkdirs();
					}

					Intent getImageByCamera = new Intent(
							"android.media.action.IMAGE_CAPTURE");
					imageName = UUID.randomUUID().toString()
							.replaceAll("-", "")
							+ ".jpg";
					File f = new File(dir, imageName);
					Uri u = Uri.fromFile(f);
					// EXTRA_OUTPUT makes the camera write the full image to that file, which case
					// 2 of onActivityResult later finds through imageName.
					getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, u);
					startActivityForResult(getImageByCamera, 2);// 采用ForResult打开
				} else {
					Toast.makeText(
							this,
							this.getResources().getString(R.string.sdCardError),
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
	}

	/**
	 * Shows a confirmation pinned to the bottom of the screen; it cannot be cancelled, so the user
	 * must choose: positive finishes the activity, negative closes only the dialog.
	 */
	private void returnDialog() {
		dialog = new Builder(this).create();
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.setCancelable(false);
		dialog.show();
		Window window = dialog.getWindow();
		// The custom layout is put into the dialog's window after show(), and the buttons are then
		// looked up in that window.
		window.setContentView(R.layout.dialog_layout);
		TextView dialog_text = (TextView) window
				.findViewById(R.id.dialog_text);
		dialog_text.setText("您编辑的内容未发送，如果退出本内容将丢失，是否退出");
		window.findViewById(R.id.positive_btn).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(android.view.View v) {
						finish();
					}
				});
		window.findViewById(R.id.negetive_btn).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
	}

	/**
	 * Handles three request codes: 0 for the receiving classes, 2 for a camera capture and 3 for
	 * album photos. After the switch, it runs for every result, including cancelled ones,
	 * resetting picNum and uploading every entry of photosList again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				// Checked classes replace the previous accepters, so choosing receivers again keeps
				// only the latest checked classes in the ids and the names.
				classList = data.getParcelableArrayListExtra("classList");
				accepters.clear();
				StringBuffer buffer = new StringBuffer();
				StringBuffer bufferName = new StringBuffer();
				for (int i = 0; i < classList.size(); i++) {
					if(classList.get(i).getChecked()==1){
						accepters.add(classList.get(i));
					}
				}

				// The separator choice is stored per login name; the value "1" selects "┋" and
				// anything else, including an absent value, selects "#".
				SharedPreferences sharedPreferences = getSharedPreferences(
						"schoolIdserviceIp"
								+ LoginUserToken.getInstance()
										.getLoginName(),
						MODE_PRIVATE);
				String isNewSeparators = sharedPreferences.getString(
						"isNewSeparators", "");
				if ("1".equals(isNewSeparators)) {
					// Only the last entry has no trailing separator, so classes A(3) and B(7) give
					// ids "3┋7" or "3#7" and names "A,B".
					for (int j = 0; j < accepters.size(); j++) {
						if (j != accepters.size() - 1) {
							buffer.append(accepters.get(j).getClassId());
							buffer.append("┋");
							bufferName.append(accepters.get(j)
									.getClassName());
							bufferName.append(",");
						} else {
							buffer.append(accepters.get(j).getClassId());
							bufferName.append(accepters.get(j)
									.getClassName());
						}
					}
				} else {
					for (int j = 0; j < accepters.size(); j++) {
						if (j != accepters.size() - 1) {
							buffer.append(accepters.get(j).getClassId());
							buffer.append("#");
							bufferName.append(accepters.get(j)
									.getClassName());
							bufferName.append(",");
						} else {
							buffer.append(accepters.get(j).getClassId());
							bufferName.append(accepters.get(j)
									.getClassName());
						}
					}
				}
				selectClassIds = buffer.toString();
				selectClassNames = bufferName.toString();
				sendnum.setText(selectClassNames);
			}
			break;
		case 2:
			if (resultCode == RESULT_OK) {
				// Rebuilds the capture path from the same temp directory and the imageName chosen
				// before the camera started.
				File f = new File(Environment.getExternalStorageDirectory()
						.toString()
						+ this.getResources().getString(
								R.string.qingdoutemp)
						+ "/" + imageName);
				String picPath = compressImage(f);
				// Accepts the capture only when no photo is attached, keeping at most one.
				if (photosList.size() + 1 <= 1) {
					photosList.add(picPath);

					// photosList now holds one entry, so exactly one pending flag and one empty
					// thumbnail slot are added.
					for (String s : photosList) {
						pathBooleanList.add(true);
						pathBooleanList1.add(null);
					}
				} else {
					Toast.makeText(this, "图片过多，最多只能发送1张图片", Toast.LENGTH_SHORT).show();
				}
				adapter.notifyDataSetChanged();
			}
			break;
		case 3:
			// data is null when the album screen returns without a result, and nothing is added
			// unless it reports addImageFlag.
			if (data != null && data.getBooleanExtra("addImageFlag", false)) {
				ArrayList<String> photoPaths = data
						.getStringArrayListExtra("returnData");
				// The whole batch is rejected if it would push the total past one photo.
				if (photoPaths != null && !photoPaths.isEmpty()
						&& photoPaths.size() + photosList.size() <= 1) {
					for (int i = 0; i < photoPaths.size(); i++) {
						File f = new File(photoPaths.get(i));
						// The compressed copy keeps the source's file name, taken as the text
						// after the last "/".
						String imageName1 = photoPaths.get(i).substring(
								photoPaths.get(i).lastIndexOf("/") + 1);

						LocalPhotoUtil.scanPhotos(f.getAbsolutePath(), this);

						String filePath = Environment
								.getExternalStorageDirectory().toString()
								+ this.getResources().getString(
										R.string.localFile);
						ImageOperationHelper.createFolder(getResources().getString(R.string.localFile));
						String picPath = filePath + File.separator
								+ imageName1;

						FileOutputStream out = null;
						try {
							// Each photo is decoded downsampled through the helper with bounds 800
							// and 480, rotated by photoSpinMethod, then written as JPEG at quality
							// 95.
							Bitmap photo = ImageOperationHelper
									.getCompressBitmapFromFilePathNew(
											f.getAbsolutePath(), 800, 480);
							photo = LocalPhotoUtil
									.photoSpinMethod(f.getAbsolutePath(),
											photo);
							// The compressed copy is written under the localFile directory, which
							// is created above when missing, as in compressImage.
							out = new FileOutputStream(new File(picPath));
							photo.compress(Bitmap.CompressFormat.JPEG, 95,
									out);
							out.flush();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							try {
								if (out != null) {
									out.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						photosList.add(picPath);
						pathBooleanList.add(true);
						pathBooleanList1.add(null);
					}
				} else {
					Toast.makeText(this, "图片过多，最多只能发送1张图片", Toast.LENGTH_SHORT).show();
				}
				adapter.notifyDataSetChanged();
				// The returned kind name, kind id and msgType are kept so the next album visit
				// starts from the same category.
				Bundle meacsBundle = data.getBundleExtra("bundle");
				buttonName = meacsBundle.getString("kindName");
				msgKindId = meacsBundle.getString("msgKindId");
				msgType = meacsBundle.getString("msgType");
			}
			break;
		}
		// picNum is zeroed so that upload's picNum == size test counts only this new batch of
		// uploads.
		picNum = 0;
		for(int i=0;i<photosList.size();i++){				
			upload(photosList,i);
		}

	}

	/**
	 * Compresses a captured photo into the localFile directory under imageName and returns that
	 * path. It first registers the original with the media scanner, downsamples and rotates it,
	 * and writes it as JPEG at quality 95. The path is returned whether or not the write
	 * succeeded.
	 */
	private String compressImage(File f) {
		LocalPhotoUtil.scanPhotos(f.getAbsolutePath(), this);
		String filePath = Environment.getExternalStorageDirectory().toString()
				+ this.getResources().getString(R.string.localFile);
		if (!(new File(filePath).exists())) {
			new File(filePath).mkdirs();
		}
		String picPath = filePath + File.separator + imageName;
		FileOutputStream out = null;
		try {
			Bitmap photo = ImageOperationHelper
					.getCompressBitmapFromFilePathNew(f.getAbsolutePath(), 800,
							480);
			photo = LocalPhotoUtil.photoSpinMethod(f.getAbsolutePath(), photo);
			out = new FileOutputStream(new File(picPath));
			photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
			System.out
					.println(picPath
							+ "+++++++================================================");
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return picPath;
	}

	/**
	 * Plain taps on a photo do nothing; removal is reached only by a long press.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	/**
	 * Returning true consumes the long press, so no click event follows it.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		showPopupWindow(view, position);

		return true;
	}

	/**
	 * Shows a delete action under the pressed cell. Deleting removes slot position from photosList
	 * and then removes and re-appends defaults in the other three lists, so they keep their
	 * length. picNum drops by one and canClickFlag is cleared.
	 */
	private void showPopupWindow(View view, final int position) {

		View contentView = LayoutInflater.from(this).inflate(R.layout.popitem,
				null);

		TextView delete = (TextView) contentView.findViewById(R.id.deleteBtn);

		final PopupWindow popupWindow = new PopupWindow(contentView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

		delete.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				photosList
						.remove(position);
				picNum--;
				canClickFlag = false;
				pathBooleanList1.remove(position);
				pathBooleanList1.add(null);
				pathBooleanList.remove(position);
				pathBooleanList.add(true);
				pathList.remove(position);
				pathList.add("");
				serverImageUrl = ""; // the removed picture is not sent with the text
				adapter.notifyDataSetChanged();
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}

		});

		// 必须设置背景,否则点击外围和按返回键popupWindow不会消失
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// Together with the background set above, this lets a touch outside the popup close it.
		popupWindow.setOutsideTouchable(true);

		// 设置位置
		popupWindow.showAsDropDown(view);
	}

	/**
	 * Per-slot upload state: true while the upload is pending, replaced with false at the same
	 * index once onSuccess runs.
	 */
	private List<Boolean> pathBooleanList = new ArrayList<Boolean>();
	/**
	 * Per-slot thumbnail bitmap, null until download1 finishes for that slot.
	 */
	private List<Bitmap> pathBooleanList1 = new ArrayList<Bitmap>();
	/**
	 * Per-slot local path of the downloaded thumbnail, "" while empty.
	 */
	private List<String> pathList = new ArrayList<String>();
	private String imagepath1;
	private String imagepath2 = "";
	private String imagepath3 = "";
	private String classId;

	/**
	 * Downloads the uploaded image, with the "@!96" suffix on both the URL and the local name,
	 * into the localFile directory, and records the object key as serverImageUrl before the
	 * download ends. On success, the decoded bitmap replaces slot n of pathBooleanList1, and the
	 * grid refresh is posted to successHandler.
	 */
	private void download1(final String picList, final int n) {
		HttpUtils http = new HttpUtils();
		imagepath1 = Environment.getExternalStorageDirectory().toString()
				+ this.getResources().getString(R.string.localFile) + File.separator
				+ picList + "@!96";
		pathList.remove(n);
		pathList.add(n, imagepath1);
		serverImageUrl = picList;
		http.download(this.getResources()
				.getString(R.string.imageDownLoadAddress) + picList + "@!96",
				imagepath1, true, true, new RequestCallBack<File>() {

					@Override
					public void onFailure(HttpException error, String msg) {
					}

					@Override
					public void onStart() {
					}

					@SuppressLint("ShowToast") @Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						Toast.makeText(getApplication(), "加载图片成功", Toast.LENGTH_SHORT).show();
						Bitmap bitmap = BitmapFactory.decodeFile(Environment
								.getExternalStorageDirectory().toString()
								+ EditStyleActivity.this.getResources().getString(
										R.string.localFile) + File.separator + picList+"@!96");
						pathBooleanList1.remove(n);
						pathBooleanList1.add(n, bitmap);
						adapter.setData3(pathBooleanList1);
						successHandler.post(new Runnable() {
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
					}
				});
	}

	/**
	 * Uploads the file at picList[n] in the background under a random UUID name with content type
	 * image/jpg. On success, the slot is marked done, and a grid refresh plus the thumbnail
	 * download are posted to the UI thread. picNum is then counted: with one photo, the first
	 * success makes picNum 1 == size 1, and sending with a photo is enabled.
	 */
	private void upload(final ArrayList<String> picList,final int n) {
		final String filePath = picList.get(n);
		File file = new File(filePath);

		String uuName = UUID.randomUUID().toString() + ".jpg";
		picNames.add(uuName);
		OSSFile ossFile = new OSSFile(preNoticeBucket, uuName);
		ossFile.setUploadFilePath(file.getAbsolutePath(), "image/jpg");

		try {
			ossFile.uploadInBackground(new SaveCallback() {

				@Override
				public void onProgress(String objectKey, int byteCount,
						int totalSize) {
					prog = byteCount * 100 / totalSize;

					System.out.println("---------------------" + objectKey
							+ "---------------------" + byteCount+"---------------------"+totalSize);

				}

				@Override
				public void onFailure(String objectKey, OSSException e) {

				}

				@Override
				public void onSuccess(final String objectKey) {
					System.out.println("---------------------" + objectKey);
					// Drops the result if the slot was deleted or now holds another file during
					// the upload, so a stale upload cannot mark or fill the wrong slot.
					if (n >= picList.size() || !filePath.equals(picList.get(n))) {
						return;
					}
					pathBooleanList.remove(n);
					pathBooleanList.add(n, false);
					adapter.setData2(pathBooleanList);
					successHandler.post(new Runnable() {
						public void run() {
							adapter.notifyDataSetChanged();
							// download1 runs inside the posted runnable, so it starts from the UI
							// thread after the refresh.
							download1(objectKey, n);
						}
					});
					prcNameupdown = objectKey;
					System.out.println("prcNameupdown"+prcNameupdown);
					makeToast("upload", objectKey, successHandler);
					picNum++;
					System.out.println("picNum==="+picNum);
					System.out.println("picList.size()==="+picList.size());
					if(picNum==picList.size()){
						canClickFlag = true;
					}else{
						canClickFlag = false;
					}
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the composed message off the UI thread; being an inner class, it reads the ids, title,
	 * text and image key from the activity's fields.
	 */
	private class sendSchoolStyleTask
			extends
				WeakAsyncTask<Map<String, String>, Integer, String, EditStyleActivity> {
		private CustomProgressDialog progressTipsDialog = null;

		public sendSchoolStyleTask(EditStyleActivity target) {
			super(target);
		}

		@Override
		protected void onPreExecute(EditStyleActivity target) {
			// The progress dialog stays up from before the background request until onPostExecute
			// dismisses it.
			progressTipsDialog = CustomProgressDialog.createDialog(target)
					.setMessage(target.getResources().getString(R.string.progressMsg));
			progressTipsDialog.show();
		}

		@Override
		protected void onPostExecute(final EditStyleActivity target,
				String result) {
			// An empty result or the timeout marker shows the timeout toast. A reply containing
			// "send_error" shows that JSON field. Anything else opens the success dialog, and a
			// reply that is not JSON ends in the catch without a dialog.
			if (CommonTools.isNotEmpty(result)
					&& !result.equals("error_timeOut")) {

				try {
					if (result.indexOf("send_error") >= 0) {
						JSONObject obj = new JSONObject(result);
						Toast.makeText(target, obj.getString("send_error"), Toast.LENGTH_SHORT)
								.show();
					} else {
						JSONObject obj = new JSONObject(result);
						Builder builder = new Builder(target);
						builder.setTitle("发送成功,点击确认去列表查看");
						builder.setCancelable(false);
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {// 添加确定按钮
									@Override
									public void onClick(DialogInterface dialog,
											int which) {// 确定按钮的响应事件
										// Confirming opens the class post list with CLEAR_TOP,
										// passing msgType and classId so the list shows the same
										// type and class.
										Intent intent = new Intent(target,
												ClassStyleActivity.class);
										Bundle bundle = new Bundle();
										bundle.putString("msgType", msgType);
										bundle.putString("titleName", "");
										bundle.putString("selectClassId",
												classId);
										intent.putExtras(bundle);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										target.startActivity(intent);
									}
								});
						builder.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(target,
						target.getResources().getString(R.string.requestTimeOut),
						Toast.LENGTH_SHORT).show();
			}

			progressTipsDialog.dismiss();
			progressTipsDialog = null;
		}

		/**
		 * Builds the request form: showContent is the text, the separator and the image key, e.g.
		 * "hello#abc.jpg", or "hello#" with no image. The sender's login and real name come from
		 * LoginUserToken.
		 */
		@Override
		protected String doInBackground(EditStyleActivity target,
				Map<String, String>... params) {
			LoginUserToken loginUserToken = LoginUserToken.getInstance();
			Map<String, String> map = new HashMap<String, String>();
			map.put("classIds", selectClassIds);
			map.put("showType", msgType);
			map.put("showTitle", tipsValue);
			SharedPreferences sharedPreferences = getSharedPreferences(
					"schoolIdserviceIp" + LoginUserToken.getInstance().getLoginName(),
					MODE_PRIVATE);
			String isNewSeparators = sharedPreferences.getString(
					"isNewSeparators", "");
			if ("1".equals(isNewSeparators)) {
				map.put("showContent", contentValue + "┋" + serverImageUrl );
			} else {
				map.put("showContent", contentValue + "#" + serverImageUrl );
			}
			map.put("sender", loginUserToken.getLoginName());
			map.put("senderName", loginUserToken.getRealName());
			String result = RemoteServerTools
					.remoteServerVisited(
							target,
							target.getResources().getString(R.string.remoteAddress)
									+ target.getResources().getString(
											R.string.getSendMsgResourceAddress),
							map);
			// Normalises empty or null replies to "error_timeOut", so onPostExecute tests a single
			// marker.
			if (!CommonTools.isNotEmpty(result)
					|| result.equals("error_timeOut")) {
				result = "error_timeOut";
			}
			return result;

		}

	}

	/**
	 * Gives the back key the same exit rule as the cancel button, asking before dropping any
	 * entered content.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 编辑退出
			tipsValue = this.cameraNoticeTitle.getText().toString().trim();
			contentValue = this.cameraNoticeContent.getText().toString().trim();
			if (accepters.size() == 0 && CommonTools.isEmpty(tipsValue)
					&& photosList.size() == 0 && CommonTools.isEmpty(contentValue)) {
				finish();
			} else {
				returnDialog();
			}
			// 已处理返回键，避免默认处理直接关闭页面
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs on the thread that created it, so the toast from makeToast appears on the UI thread;
	 * the message contents are not read.
	 */
	@SuppressLint("HandlerLeak")
	class SucessHandler extends Handler {
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			Toast.makeText(getApplicationContext(), "上传图片成功!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Guards the send button against repeated taps while a send is being prepared.
	 */
	private boolean manyClickFlag = false;
	/**
	 * False until every upload in the current batch succeeds; also cleared when a photo is
	 * deleted.
	 */
	private boolean canClickFlag = false;
	private String msgType = "";
	private ArrayList<ClassData> classDatas = new ArrayList<ClassData>();
	private String tipsValue;
	/**
	 * Successful uploads since onActivityResult last reset it; the delete popup lowers it by one.
	 */
	private int picNum;
	/**
	 * Created with the activity on the UI thread, so runnables posted from upload and download
	 * callbacks touch the views on that thread.
	 */
	public Handler successHandler = new SucessHandler();
	private String prcNameupdown;
	private ArrayList<String> classList1 = new ArrayList<String>();
	/**
	 * Local paths of the compressed photos shown in the grid, at most one entry.
	 */
	private ArrayList<String> photosList = new ArrayList<String>();
	private String buttonName = "";
	private String msgKindId = "";
	/**
	 * Object key of the uploaded image that is appended to the sent text; reset to "" when the
	 * photo is deleted.
	 */
	private String serverImageUrl="";
}
