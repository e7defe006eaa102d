/*
 * Shows the logged-in user's profile fields and lets them change the avatar, phone, password and
 * relationship. The avatar path runs in this order. showDialog starts a gallery pick with crop, or
 * a camera capture that onActivityResult passes to startPhotoZoom for cropping. The cropped result
 * (request code 2) is read back from imageUri and saved under zoomImageName in the local folder. A
 * worker thread uploads it to an OSS bucket, then UploadHeadPhotoTask reports the name to the
 * server and stores it in the local database. A small thumbnail is cached on external storage as
 * the image name plus "@!64" and downloaded over HTTP when missing. AgainFunctionTask refreshes
 * logo and message-kind data into local tables and into lists held statically by
 * TeacherLoginMainActivity1.
 */
package com.dalletra.roseapp.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.mbaas.oss.OSSClient;
import com.aliyun.mbaas.oss.model.AccessControlList;
import com.aliyun.mbaas.oss.model.OSSException;
import com.aliyun.mbaas.oss.model.TokenGenerator;
import com.aliyun.mbaas.oss.storage.OSSBucket;
import com.aliyun.mbaas.oss.storage.OSSFile;
import com.aliyun.mbaas.oss.util.OSSLog;
import com.aliyun.mbaas.oss.util.OSSToolKit;
import com.dalletra.roseapp.R;
import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.db.IDbOperateManager;
import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.LoginUserTokenManager;
import com.dalletra.roseapp.db.impl.LogoDataManager;
import com.dalletra.roseapp.db.impl.MsgTypeDataManager;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.dto.LogoData;
import com.dalletra.roseapp.dto.MsgTypeData;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.CustomProgressDialog;
import com.dalletra.roseapp.util.DownloadUtil;
import com.dalletra.roseapp.util.WeakAsyncTask;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static fields (zoomImageName, headUrl, msgTypeList, newLocalLogoUrl) are shared by every
 * instance of this screen and survive after it finishes.
 */
public class UserSettingActivity extends AbstractCommonActivity {

	/**
	 * Created with the activity, so it posts to the main thread; the upload worker in
	 * getImageToView uses it to get back onto the UI before touching views or starting a task.
	 */
	private Handler handler = new Handler();

	private Button schoolNoticeDetialReturn = null;

	private Button headButton = null;

	private ImageView headImageId = null;
	private TextView callName = null;
	private TextView greenNum = null;
	private RelativeLayout phoneLayout;
	private RelativeLayout passwordLayout;
	private TextView phoneNumText;

	private LoginUserToken loginUser;
	private RelativeLayout ship;
	private TextView shipText;
	private TextView studentNameTextId = null;

	private TextView studentRelationshipTextId = null;
	private TextView relationshipButton = null;
	private TextView greenNumTips = null;
	private TextView phoneTextId = null;
	private TextView phoneButton = null;
	private TextView passwordTextId = null;
	private TextView changePasswordButton = null;

	static {

		// Runs once at class load and signs OSS requests that have no generator of their own. The
		// bucket in onCreate installs an identical generator.
		OSSClient.setGlobalDefaultTokenGenerator(new TokenGenerator() {
			@Override
			public String generateToken(String httpMethod, String md5,
					String type, String date, String ossHeaders,
					String resource) {
				// The signed text joins method, MD5, content type and date with newlines, then
				// appends headers and resource with no separator. For example, a PUT with empty
				// MD5 and type image/jpg gives "PUT\n\nimage/jpg\n" + date + "\n" + headers +
				// resource.
				String content = httpMethod + "\n" + md5 + "\n" + type + "\n"
						+ date + "\n" + ossHeaders + resource;
				return OSSToolKit.generateToken("YOUR_ACCESS_KEY_ID",
						"YOUR_ACCESS_KEY_SECRET", content);
			}
		});

		// Objects uploaded without an explicit ACL default to public read, which the thumbnail
		// download URL in download1 depends on.
		OSSClient.setGlobalDefaultACL(AccessControlList.PUBLIC_READ);
	}

	/**
	 * Set only in onCreate; uploadFileNew reads it from a worker thread, so an upload must not
	 * start before onCreate has run.
	 */
	public OSSBucket headBucket;
	public static final String CLEANINFORMATION = "cleanInformation";
	public static final String CHANGE_USER_NOTICE = "changeUserNotice";

	/**
	 * The order must match the switch in showDialog: index 0 is the gallery pick and index 1 is
	 * the camera.
	 */
	private String[] items = new String[] { "选择本地图片", "拍照" };
	/* 头像名称 */
	private static String zoomImageName = "";
	/* 请求识别码 */

	private static final int IMAGE_REQUEST_CODE = 0;
	/**
	 * The camera result is not used directly; it is routed to startPhotoZoom, whose crop result
	 * returns as RESULT_REQUEST_CODE.
	 */
	private static final int CAMERA_REQUEST_CODE = 1;
	/**
	 * startPhotoZoom passes the literal 2, and the gallery pick in showDialog uses this constant.
	 * Both crop results therefore land in the same onActivityResult branch, which reads the file
	 * at imageUri.
	 */
	private static final int RESULT_REQUEST_CODE = 2;

	private String imageName = "";
	/**
	 * Holds the object key returned by uploadFileNew; it is sent to the server as avatarPath.
	 */
	private String serverImageUrl = "";

	private ImageOperationHelper operationHelper;
	/**
	 * The file that the camera and the crop activity write into. It is set in showDialog and read
	 * in onActivityResult and startPhotoZoom, so it must be assigned before either external
	 * activity returns.
	 */
	private Uri imageUri;
	/**
	 * The last cropped avatar; onResume puts it on headImageId, overriding the cached thumbnail.
	 */
	private Bitmap bitmap;
	
	static {
		// Static initializers run in source order, and the declaration below has no initializer,
		// so this assignment is the list's only setup. Being static, it keeps entries across
		// instances.
		msgTypeList = new ArrayList<MsgTypeData>();
	}

	private static List<MsgTypeData> msgTypeList;

	/**
	 * Relative path (appended to the external storage root) of the logo most recently downloaded
	 * by AgainFunctionTask.
	 */
	private static String newLocalLogoUrl = "";

	/**
	 * Process-wide cache of the decoded avatar. Once it is non-null, headimagedoadlown skips the
	 * database update and file decode entirely.
	 */
	private static Bitmap headUrl = null;

	private static final String CHARSET = "utf-8"; // 设置编码
	/**
	 * 10 * 10000000 evaluates to 100,000,000.
	 */
	private static final int TIME_OUT = 10 * 10000000; // 超时时间
	/**
	 * The "@!64" thumbnail currently shown. It is assigned in onCreate, in download1's success
	 * callback and after a successful upload.
	 */
	private Bitmap bitmap123;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// headImageId is dereferenced a few lines below, so it must already be bound by the time
		// this call returns.
		initActivity(savedInstanceState, R.layout.user_setting);

		// The application context is handed to the OSS client before the bucket is built and
		// before any upload.
		OSSLog.enableLog(true);
		OSSClient.setApplicationContext(getApplicationContext());

		headBucket = new OSSBucket("rose-test");
		headBucket.setBucketACL(AccessControlList.PUBLIC_READ);
		headBucket.setBucketHostId("oss-cn-beijing.aliyuncs.com");

		// Per-bucket signer; it builds the same string-to-sign as the static generator above.
		headBucket.setBucketTokenGen(new TokenGenerator() {
			@Override
			public String generateToken(String httpMethod, String md5,
					String type, String date, String ossHeaders,
					String resource) {
				String content = httpMethod + "\n" + md5 + "\n" + type + "\n"
						+ date + "\n" + ossHeaders + resource;
				return OSSToolKit.generateToken("YOUR_ACCESS_KEY_ID",
						"YOUR_ACCESS_KEY_SECRET", content);
			}
		});

		operationHelper = new ImageOperationHelper(this);
		// getUserIcon must be non-null here. Only its last path segment is kept, e.g. "a/b/c.jpg"
		// gives "c.jpg"; with no "/", lastIndexOf returns -1 and the whole string is kept.
		loginUser = LoginUserToken.getInstance();
		String relativeUrl = loginUser.getUserIcon();
		String imageName = relativeUrl
				.substring(relativeUrl.lastIndexOf("/") + 1);
		// 本地缩略图路径：图片名加@!64
		String imagepath = Environment.getExternalStorageDirectory().toString()
				+ this.getResources().getString(R.string.localFile)
				+ File.separator + imageName+"@!64";
		// decodeFile returns null when the file is absent or unreadable, which is what sends
		// control to the download branch.
		bitmap123 = BitmapFactory.decodeFile(imagepath);
		if (bitmap123!=null) {
			headImageId.setImageBitmap(bitmap123);
		} else {
			// The download is asynchronous; headImageId is updated later in download1's success
			// callback.
			download1(imageName);
		}
	}

	/**
	 * Re-reads the user each time the screen becomes visible, so edits made in the child screens
	 * appear on return. onResume repeats this and also refreshes the phone number.
	 */
	protected void onStart() {
		super.onStart();
		loginUser = LoginUserToken.getInstance();
		greenNum.setText(loginUser.getLoginName());
		String userType = loginUser.getUserType();
		// Type "5" gets a teacher label and no relationship row, while "6" shows the real name
		// only.
		if ("5".equals(userType)) {
			studentNameTextId.setText("教师姓名:");
			ship.setVisibility(View.GONE);
			callName.setText(loginUser.getRealName());
		} else if ("6".equals(userType)) {
			callName.setText(loginUser.getRealName());
		} else if ("7".equals(userType)) {
			// Type "7" stores the name and relationship together, split at the last "的". For
			// example, "小明的妈妈" shows "小明" as the name and "妈妈" as the relationship. This relies on
			// "的" being present whenever a relationship is set.
			if (CommonTools.isNotEmpty(loginUser.getStudentRelationship())) {
				shipText.setText(loginUser.getRealName().substring(
						loginUser.getRealName().lastIndexOf("的") + 1));
				callName.setText(loginUser.getRealName().substring(0,
						loginUser.getRealName().lastIndexOf("的")));
			} else {
				shipText.setText("");
				callName.setText(loginUser.getRealName());
			}
		}

		headimagedoadlown();
	}

	/**
	 * Loads the full-size avatar into the static headUrl cache. When the cache is empty, it first
	 * rewrites the stored icon to its bare file name and persists that. It then decodes the local
	 * file and falls back to the bundled default avatar.
	 */
	private void headimagedoadlown() {
		if (CommonTools.isNotEmpty(loginUser.getUserIcon())) {
			if (headUrl != null) {
				headImageId.setImageBitmap(bitmap123);
			} else {
				String relativeUrl = loginUser.getUserIcon();
				String imageName = relativeUrl
						.substring(relativeUrl.lastIndexOf("/") + 1);

				String localLogoUrl = this.getResources().getString(
						R.string.localFile)
						+ File.separator + imageName;
				CustomDatabaseHelper dbHelper1 = new CustomDatabaseHelper(this);
				IDbOperateManager<LoginUserToken> loginUserTokenManager1 = LoginUserTokenManager
						.getInstance();
				// After this, the stored icon is a bare name, so later lastIndexOf("/") calls
				// return it unchanged.
				loginUser.setUserIcon(imageName);
				loginUserTokenManager1.setModel(loginUser);
				loginUserTokenManager1.setDb(dbHelper1.getWritableDatabase());
				loginUserTokenManager1.updateHeadPhoto();

				headUrl = BitmapFactory.decodeFile(Environment
						.getExternalStorageDirectory().toString()
						+ localLogoUrl);
				if (headUrl != null) {
					headImageId.setImageBitmap(headUrl);
				} else {
					// The default drawable is only cached in headUrl here; the view is not updated
					// in this branch.
					headUrl = BitmapFactory.decodeResource(getResources(),
							R.drawable.mini_avatar);
				}
			}
		} else {
			headUrl = BitmapFactory.decodeResource(getResources(),
					R.drawable.mini_avatar);
		}
	}

	/**
	 * Fetches the remote thumbnail named picList + "@!64" into the local folder under that same
	 * name. On failure nothing happens and the view keeps its previous image.
	 */
	private void download1(String picList) {
		HttpUtils http = new HttpUtils();
		final String imagepath = Environment.getExternalStorageDirectory()
				.toString()
				+ this.getResources().getString(R.string.localFile)
				+ File.separator + picList+"@!64";
		http.download(this.getResources()
				.getString(R.string.imageDownLoadAddress)
				+ picList+"@!64", imagepath, true, true,
				new RequestCallBack<File>() {

					@Override
					public void onStart() {

					}

					@Override
					public void onFailure(HttpException error, String msg) {

					}

					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						// Decodes from the local path rather than from the response, because the
						// file has just been written there.
						bitmap123 = BitmapFactory.decodeFile(imagepath);
						headImageId.setImageBitmap(bitmap123);
					}

				});

	}

	protected void onResume() {
		super.onResume();
		loginUser = LoginUserToken.getInstance();
		greenNum.setText(loginUser.getLoginName());
		phoneNumText.setText(loginUser.getPhone());
		String userType = loginUser.getUserType();
		if ("5".equals(userType)) {
			studentNameTextId.setText("教师姓名:");
			ship.setVisibility(View.GONE);
			callName.setText(loginUser.getRealName());
		} else if ("6".equals(userType)) {
			callName.setText(loginUser.getRealName());
		} else if ("7".equals(userType)) {
			if (CommonTools.isNotEmpty(loginUser.getStudentRelationship())) {
				shipText.setText(loginUser.getRealName().substring(
						loginUser.getRealName().lastIndexOf("的") + 1));
				callName.setText(loginUser.getRealName().substring(0,
						loginUser.getRealName().lastIndexOf("的")));
			} else {
				shipText.setText("");
				callName.setText(loginUser.getRealName());
			}
		}

		// A freshly cropped avatar takes priority over the thumbnail set in onCreate.
		if (bitmap != null) {
			headImageId.setImageBitmap(bitmap);
		}
	}

	/**
	 * Wires every click handler on the screen. The relationship text set here can be replaced for
	 * user type "7" by onStart and onResume.
	 */
	public void bindingOperation() {
		shipText.setText(LoginUserToken.getInstance()
				.getStudentRelationship());

		schoolNoticeDetialReturn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		passwordLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(UserSettingActivity.this,
						ModifyPasswordActivity.class);
				startActivity(intent);
			}
		});
		headButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog();
			}
		});

		// Each click starts a new thumbnail download but opens the viewer only if the file already
		// existed at click time. The first click on a missing thumbnail only fetches it.
		headImageId.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				loginUser = LoginUserToken.getInstance();
				String relativeUrl = loginUser.getUserIcon();
				String imageName = relativeUrl
						.substring(relativeUrl.lastIndexOf("/") + 1);
				String imagepath = Environment.getExternalStorageDirectory()
						.toString()
						+ UserSettingActivity.this.getResources().getString(R.string.localFile)
						+ File.separator + imageName+"@!64";
				String imageUrl1 = imageName+"@!64";
				download1(imageName);
				File file = new File(imagepath);
				if (file.exists()) {
					Intent intent = new Intent(UserSettingActivity.this,
							WatchSingleHDPhotoHead.class);
					intent.putExtra("imageUrl", imagepath);
					intent.putExtra("imageUrl1", imageUrl1);
					intent.putExtra("imageName", imageName);
					startActivity(intent);
				}
			}
		});

		ship.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(UserSettingActivity.this,
						EditStudentParentsRelationshipActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the relationship editor
				// on the back stack instead of stacking another one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		phoneLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(UserSettingActivity.this,
						EditTelPhoneNumber.class);
				startActivity(intent);
			}
		});

	}

	/**
	 * Offers gallery or camera. Both branches create a fresh zoomImageName and a matching imageUri
	 * in the local folder, which the crop step and uploadFileNew later depend on.
	 */
	private void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);// 设置按钮是否可以按返回键取消,false则不可以取消
		builder.setTitle("设置头像").setItems(items,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							// A UUID with dashes removed is 32 hex characters, so names look like
							// 32 hex characters followed by ".jpg".
							zoomImageName = UUID.randomUUID().toString()
									.replaceAll("-", "")
									+ ".jpg";
							File tempFile = new File(Environment
									.getExternalStorageDirectory().toString()
									+ UserSettingActivity.this.getResources()
											.getString(R.string.localFile)
									+ "/" + zoomImageName);
							File temp = new File(Environment
									.getExternalStorageDirectory().toString()
									+ UserSettingActivity.this.getResources()
											.getString(R.string.localFile));
							// The target folder must exist before the picker or crop activity
							// tries to write the output file.
							if (!temp.exists()) {// 判断文件夹是否存在
								temp.mkdirs();// 如果不存在则创建文件夹
							}

							try {
								imageUri = Uri.fromFile(tempFile);
								Intent intentFromGallery = new Intent(
										Intent.ACTION_PICK);
								intentFromGallery.setType("image/*");
								// The picker is asked to crop directly to a 320×320 JPEG written
								// to imageUri. Because return-data is false, the result must be
								// read from that file, not from the returned intent.
								intentFromGallery.putExtra("crop", "true");// 设置裁剪
								intentFromGallery.putExtra("aspectX", 1);
								intentFromGallery.putExtra("aspectY", 1);
								intentFromGallery.putExtra("outputX", 320);
								intentFromGallery.putExtra("outputY", 320)
										.putExtra("scale", true)
										.putExtra("scaleUpIfNeeded", true)
										.putExtra("return-data", false)
										.putExtra("outputFormat",
												Bitmap.CompressFormat.JPEG
														.toString())
										.putExtra("noFaceDetection", true);
								intentFromGallery.putExtra(
										MediaStore.EXTRA_OUTPUT, imageUri);
								startActivityForResult(intentFromGallery,
										RESULT_REQUEST_CODE);
							} catch (Exception e) {
								e.printStackTrace();

							}
							break;
						case 1:
							// The camera branch requires mounted external storage, since the photo
							// is written to a file there.
							if (Environment.getExternalStorageState().equals(
									Environment.MEDIA_MOUNTED)) {
								File dir = new File(
										Environment
												.getExternalStorageDirectory()
												+ UserSettingActivity.this
														.getResources()
														.getString(
																R.string.localFile));
								if (!dir.exists()) {
									dir.mkdirs();
								}
								// 下面这句指定调用相机拍照后的照片存储的路径
								Intent intentFromCapture = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								zoomImageName = UUID.randomUUID().toString()
										.replaceAll("-", "")
										+ ".jpg";
								File f = new File(dir, zoomImageName);
								imageUri = Uri.fromFile(f);
								intentFromCapture
										.putExtra(MediaStore.EXTRA_OUTPUT,
												imageUri);
								startActivityForResult(intentFromCapture,
										CAMERA_REQUEST_CODE);
							} else {
								Toast.makeText(
										UserSettingActivity.this,
										getResources().getString(
												R.string.sdCardError),
										Toast.LENGTH_LONG).show();
							}
							break;
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * Any result code other than 0 (cancelled) is handled; the success code is -1.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { // 结果码
		// 不等于0,则拍照成功
		if (resultCode != 0) {
			switch (requestCode) {
			case IMAGE_REQUEST_CODE:
				startPhotoZoom(data.getData());
				break;
			case CAMERA_REQUEST_CODE:
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// The crop reads from imageUri and writes back to it (see startPhotoZoom), so
					// the cropped image overwrites the camera photo.
					startPhotoZoom(imageUri);
				} else {
					Toast.makeText(UserSettingActivity.this, "未找到存储卡，无法存储照片！",
							Toast.LENGTH_LONG).show();
				}
				break;
			case RESULT_REQUEST_CODE:
				// Reads the cropped file from imageUri, since the crop request set return-data to
				// false.
				bitmap = decodeUriAsBitmap(imageUri);
				if (bitmap != null) {
					getImageToView(bitmap);
				} else {
					Toast.makeText(UserSettingActivity.this, "上传头像失败！",
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
		// Reached on every path, including cancelled results.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns null when the URI cannot be opened or the stream cannot be decoded into an image.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(getContentResolver()
					.openInputStream(uri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Launches the system crop activity on uri, producing a 320×320 square JPEG written to
	 * imageUri. The literal request code 2 equals RESULT_REQUEST_CODE.
	 */
	public void startPhotoZoom(Uri uri) {
		// 调用系统中自带的图片剪辑功能
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置可裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY是宽高的比例,这里设置的是正方形
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX,outputY 是剪切的图片的宽高
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320).putExtra("scale", true)
				.putExtra("scaleUpIfNeeded", true).putExtra("return-data", false)
				.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
				.putExtra("noFaceDetection", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, 2);
	}

	/**
	 * Writes the bitmap to the same path the crop used, compressing at JPEG quality 100, but only
	 * if the crop has not already created the file. It then uploads that file on a worker thread
	 * and hands the result back through the handler.
	 */
	private void getImageToView(Bitmap photo) {
		// 将处理过后的图片保存到本地，并上传。
		final File headPhotoFile = new File(Environment
				.getExternalStorageDirectory().toString()
				+ this.getResources().getString(R.string.localFile)
				+ "/" + zoomImageName);
		
		if (!headPhotoFile.exists()) {
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(headPhotoFile);
				photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			} catch (FileNotFoundException fe) {
				fe.printStackTrace();
			} catch (IOException ie) {
				ie.printStackTrace();
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// The upload is network I/O, so it runs off the main thread; the UI work happens in the
		// posted Runnable.
		new Thread(new Runnable() {

			@Override
			public void run() {
				final String msg = UserSettingActivity.this
						.uploadFileNew(headPhotoFile);
				handler.post(new Runnable() {

					@Override
					public void run() {
						// A non-empty result is the uploaded object key; it is sent to the server
						// with the login name as the new avatar path.
						if (CommonTools.isNotEmpty(msg)) {
							serverImageUrl = msg;

							Map<String, String> params = new HashMap<String, String>();
							params.put("loginName", LoginUserToken
									.getInstance().getLoginName());
							params.put("avatarPath", serverImageUrl);

							new UploadHeadPhotoTask(UserSettingActivity.this)
									.execute(params);
						} else {
							Toast.makeText(
									UserSettingActivity.this,
									UserSettingActivity.this.getResources()
											.getString(
													R.string.headPhotoError),
									Toast.LENGTH_SHORT).show();
						}
					}

				});

			}
		}).start();

	}

	/**
	 * Uses zoomImageName as the object key and rebuilds the local path from the folder and the
	 * same name, so it must match the file written in getImageToView. It returns the key on
	 * success, or null on a missing file or an OSS error.
	 */
	private String uploadFileNew(File file) {
		String urlStr = null;
		String DirectoryName = Environment.getExternalStorageDirectory()
				+ UserSettingActivity.this.getResources().getString(
						R.string.localFile);

		File localDirectoryFile = new File(DirectoryName);
		// The folder is created if absent so the path handed to the uploader resolves.
		if (!localDirectoryFile.exists()) {
			localDirectoryFile.mkdirs();
		}

		final OSSFile ossFileCA = new OSSFile(this.headBucket, zoomImageName);
		ossFileCA.setUploadFilePath(DirectoryName + "/" + zoomImageName,
				"image/jpg");
		try {
			ossFileCA.upload();
			urlStr = zoomImageName;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (OSSException e) {
			e.printStackTrace();
		}
		
		return urlStr;
	}

	@Override
	public void initComponent() {
		schoolNoticeDetialReturn = (Button) this
				.findViewById(R.id.schoolNoticeDetialReturn);

		headButton = (Button) this.findViewById(R.id.headButton);

		headImageId = (ImageView) this.findViewById(R.id.headImageId);

		callName = (TextView) this.findViewById(R.id.callName);
		greenNum = (TextView) this.findViewById(R.id.greenNum);
		phoneLayout = (RelativeLayout) this.findViewById(R.id.phoneLayout);
		passwordLayout = (RelativeLayout) this.findViewById(R.id.passwordLayout);
		ship = (RelativeLayout) this.findViewById(R.id.studentRelationshipLayout);
		phoneNumText = (TextView) this.findViewById(R.id.phoneNum);
		shipText = (TextView) this.findViewById(R.id.studentRelationship);
		studentNameTextId = (TextView) this.findViewById(R.id.studentNameTextId);
		studentRelationshipTextId = (TextView) this
				.findViewById(R.id.studentRelationshipTextId);
		relationshipButton = (TextView) this.findViewById(R.id.relationshipButton);
		greenNumTips = (TextView) this.findViewById(R.id.greenNumTips);
		phoneTextId = (TextView) this.findViewById(R.id.phoneTextId);
		phoneButton = (TextView) this.findViewById(R.id.phoneButton);
		passwordTextId = (TextView) this.findViewById(R.id.passwordTextId);
		changePasswordButton = (TextView) this
				.findViewById(R.id.changePasswordButton);
		headButton.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		studentNameTextId.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		callName.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		studentRelationshipTextId.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		shipText.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		relationshipButton.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		greenNumTips.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		greenNum.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		phoneTextId.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		phoneNumText.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		phoneButton.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		passwordTextId.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		changePasswordButton.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
	}

	/**
	 * popupwindow实现1
	 */
	private void initPopWindow() {

		// Shows headUrl in a full-screen black popup, scaled to the display width and to the
		// height minus 260. For example, a 1080×1920 display gives a 1080×1660 image. headUrl must
		// be non-null when this runs.
		Display display = getWindowManager().getDefaultDisplay();
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		View view = inflater.inflate(R.layout.popup, null);
		view.setBackgroundColor(Color.BLACK);
		final PopupWindow popupWindow = new PopupWindow(view,
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		popupWindow.setFocusable(true);
		popupWindow.showAtLocation(headImageId, Gravity.CENTER_VERTICAL, 0, 0);
		ImageView logo_b = (ImageView) view.findViewById(R.id.logo_b);
		// 自适应屏幕
		int width = display.getWidth();
		int height = display.getHeight() - 260;
		Bitmap resize = Bitmap.createScaledBitmap(headUrl, width, height, true);
		Matrix m = new Matrix();
		// A rotation of 0 is an identity matrix, so createBitmap returns an image of the same size
		// as resize.
		m.setRotate(0); // 旋转角度
		Bitmap b = Bitmap.createBitmap(resize, 0, 0, width, height, m, true);
		logo_b.setImageBitmap(b);
		logo_b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the image is the way to close the popup.
				popupWindow.dismiss();
			}
		});
	}

	/**
	 * 监听返回键
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and still passes the event to the superclass, returning its
		// result.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: // 返回键
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reports an uploaded avatar name to the server and, on success, records it locally and
	 * notifies other screens. The WeakAsyncTask base hands the target activity into each callback.
	 */
	private class UploadHeadPhotoTask extends
			WeakAsyncTask<Map<String, String>, Integer, String, UserSettingActivity> {

		private CustomProgressDialog progressTipsDialog = null;

		public UploadHeadPhotoTask(UserSettingActivity target) {
			super(target);
		}

		@Override
		protected void onPreExecute(UserSettingActivity target) {
			// 初始化进度dialog
			progressTipsDialog = CustomProgressDialog.createDialog(target)
					.setMessage(
							target.getResources().getString(
									R.string.progressMsg));
			progressTipsDialog.show();
		}

		@Override
		protected void onPostExecute(UserSettingActivity target, String param) {
			// Empty responses and "error_timeOut" both show the timeout message. A response
			// containing "upload_error" anywhere shows the failure message, and anything else
			// counts as success.
			if (CommonTools.isNotEmpty(param)) {
				if (!"error_timeOut".equals(param)) {
					if (param.indexOf("upload_error") >= 0) {
						Toast.makeText(target,
								target.getResources()
										.getString(R.string.headPhotoError),
								Toast.LENGTH_SHORT).show();
					} else {// uploadpic success
						LoginUserToken loginUserToken = LoginUserToken
								.getInstance();
						CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(
								target);
						IDbOperateManager<LoginUserToken> loginUserTokenManager = LoginUserTokenManager
								.getInstance();
						// Stores the new bare object name as the user's icon, which the thumbnail
						// path below then reuses.
						loginUserToken.setUserIcon(zoomImageName);
						loginUserTokenManager.setModel(loginUserToken);
						loginUserTokenManager.setDb(dbHelper
								.getWritableDatabase());
						loginUserTokenManager.updateHeadPhoto();

						headUrl = BitmapFactory.decodeFile(Environment
								.getExternalStorageDirectory().toString()
								+ loginUserToken.getUserIcon());

						// Broadcast so other screens that display the avatar can refresh.
						Intent intent = new Intent(
								"com.gardera.android.broadcast.changeuserhead");
						target.sendBroadcast(intent);

						Toast.makeText(target,
								target.getResources()
										.getString(R.string.headPhotoSuccess),
								Toast.LENGTH_SHORT).show();
						
						//获取imagepath路径
						String relativeUrl2 = loginUser.getUserIcon();
						String imageName2 = relativeUrl2
								.substring(relativeUrl2.lastIndexOf("/") + 1);
						String imagepath2 = Environment.getExternalStorageDirectory().toString()
								+ UserSettingActivity.this.getResources().getString(R.string.localFile)
								+ File.separator + imageName2+"@!64";

						// This looks only for an already cached "@!64" thumbnail of the new name;
						// no download is started, so the view changes only if the file exists.
						bitmap123 = BitmapFactory.decodeFile(imagepath2);
						if (bitmap123!=null) {
							headImageId.setImageBitmap(bitmap123);
						} 

					}
				} else {
					Toast.makeText(
							target,
							target.getResources().getString(
									R.string.requestTimeOut),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(
						target,
						target.getResources().getString(
								R.string.requestTimeOut), Toast.LENGTH_SHORT)
						.show();
			}

			progressTipsDialog.dismiss();
			progressTipsDialog = null;

		}

		@Override
		protected String doInBackground(UserSettingActivity target,
				Map<String, String>... params) {
			// The request URL is the remote address followed by the upload action, with the
			// loginName and avatarPath map as parameters.
			String remoteAddress = target.getResources().getString(
					R.string.remoteAddress);
			String appAction = target.getResources().getString(
					R.string.getUploadHeadPhotoAddress);

			String responseStr = RemoteServerTools.remoteServerVisited(target,
					(remoteAddress + appAction), params[0]);
			// Net effect: an empty response becomes "error_timeOut", and any other response passes
			// through unchanged.
			if (!CommonTools.isNotEmpty(responseStr)) {
				responseStr = "error_timeOut";
			} else {
				// 判断超时
				if ("error_timeOut".equals(responseStr)) {
					responseStr = "error_timeOut";
				}
			}
			return responseStr;
		}
	}

	/**
	 * Refreshes the school logo and the message-kind list. Network calls, downloads and database
	 * writes happen in doInBackground; onPostExecute pushes the results into
	 * TeacherLoginMainActivity1's static views and list.
	 */
	private class AgainFunctionTask
			extends
			WeakAsyncTask<Map<String, String>, Integer, String, UserSettingActivity> {

		private CustomProgressDialog progressTipsDialog = null;

		public AgainFunctionTask(UserSettingActivity target) {
			super(target);
		}

		@Override
		protected void onPreExecute(UserSettingActivity target) {
			// 初始化进度dialog
			progressTipsDialog = CustomProgressDialog.createDialog(target)
					.setMessage(
							target.getResources().getString(
									R.string.progressMsg));
			progressTipsDialog.show();
		}

		@Override
		protected void onPostExecute(UserSettingActivity target, String param) {
			// "success" is returned only when both responses were handled without a JSONException.
			if (CommonTools.isNotEmpty(param) && "success".equals(param)) {
				Bitmap pictureUrl = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()
						.toString() + newLocalLogoUrl);
				if (pictureUrl != null) {
					TeacherLoginMainActivity1.schoolLogo.setImageBitmap(pictureUrl);
				}

				// Type "6" users get only kinds with level 10002 or 10003, or the kind named
				// "系统通知"; every other user type gets all kinds.
				if ("6".equals(LoginUserToken.getInstance().getUserType())) {
					for (int i = 0; i < msgTypeList.size(); i++) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("kindName", msgTypeList.get(i).getKindName());
						map.put("kindLevel", msgTypeList.get(i).getKindLevel());
						map.put("picUrl", msgTypeList.get(i).getPicUrl());
						map.put("orderNo", msgTypeList.get(i).getOrderNo());
						map.put("msgKind", msgTypeList.get(i).getMsgKind());
						map.put("newMsgCount", msgTypeList.get(i)
								.getNewMsgCount());
						if ("10002".equals(msgTypeList.get(i).getKindLevel())
								|| "10003".equals(msgTypeList.get(i)
										.getKindLevel())
								|| "系统通知".equals(msgTypeList.get(i)
										.getKindName())) {
							TeacherLoginMainActivity1.list.add(map);
						}
					}
				} else {
					for (int i = 0; i < msgTypeList.size(); i++) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("kindName", msgTypeList.get(i).getKindName());
						map.put("kindLevel", msgTypeList.get(i).getKindLevel());
						map.put("picUrl", msgTypeList.get(i).getPicUrl());
						map.put("orderNo", msgTypeList.get(i).getOrderNo());
						map.put("msgKind", msgTypeList.get(i).getMsgKind());
						map.put("newMsgCount", msgTypeList.get(i)
								.getNewMsgCount());
						TeacherLoginMainActivity1.list.add(map);
					}
				}

				// The adapter is told to redraw after the static list it is bound to has been
				// filled.
				TeacherLoginMainActivity1.appAdapter.notifyDataSetChanged();
				Toast.makeText(
						target,
						target.getResources().getString(
								R.string.againFunctionSuccessMsg),
						Toast.LENGTH_SHORT).show();

			} else {
				Toast.makeText(target,
						target.getResources().getString(R.string.errorMessage),
						Toast.LENGTH_SHORT).show();
			}

			progressTipsDialog.dismiss();
			progressTipsDialog = null;

		}

		@Override
		protected String doInBackground(UserSettingActivity target,
				Map<String, String>... params) {
			String responseStr = RemoteServerTools.remoteServerVisited(target,
					(target.getResources().getString(R.string.remoteAddress) + target
							.getResources().getString(
									R.string.getLogoResourceAddress)),
					params[0]);

			// An empty logo response skips all work and yields null, which shows the error
			// message.
			if (CommonTools.isNotEmpty(responseStr)) {
				try {
					CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(
							target);
					JSONObject logoUrl = new JSONObject(responseStr);
					if (logoUrl != null) {
						// Only the last path segment names the local file; e.g. "x/y/logo.png"
						// gives "logo.png".
						String relativeUrl = logoUrl.getString("relativeUrl");
						String imageName = relativeUrl
								.substring(relativeUrl.lastIndexOf("/") + 1);

						String localLogoAbsoluteUrl = Environment
								.getExternalStorageDirectory().toString()
								+ target.getResources().getString(
										R.string.mainImage) + "/" + imageName;
						// The logo is downloaded and its database row updated only when the file
						// is not already cached locally.
						File file = new File(localLogoAbsoluteUrl);
						if (!file.exists()) {
							// Drops everything up to and including the first "/" of the mainImage
							// resource, e.g. "/a/b" becomes "a/b", because the download helper
							// takes a path relative to storage.
							String mainImagePath = target.getResources()
									.getString(R.string.mainImage)
									.substring(
											target.getResources()
													.getString(
															R.string.mainImage)
													.indexOf("/") + 1);
							new DownloadUtil().downLoadImage(mainImagePath,
									imageName, target.getResources()
											.getString(R.string.remotePicAddress)
											+ relativeUrl);

							String localLogoUrl = target
									.getResources()
									.getString(R.string.mainImage)
									+ File.separator + imageName;

							LogoData selectLogo = LogoData.getInstance();
							selectLogo.setLoginName(LoginUserToken
									.getInstance().getLoginName());
							IDbOperateManager<LogoData> logoDataManager = LogoDataManager
									.getInstance();
							logoDataManager.setDb(dbHelper
									.getReadableDatabase());
							logoDataManager.setModel(selectLogo);
							List<LogoData> retData = logoDataManager.findAll();
							// Upsert: if this login already has a logo row, the first one's id is
							// kept and updated; otherwise a new row is inserted.
							if (retData != null && retData.size() > 0) {
								LogoData logoData = LogoData.getInstance();
								logoData.setId(retData.get(0).getId());
								logoData.setLogoUrl(localLogoUrl);
								logoData.setLoginName(LoginUserToken
										.getInstance().getLoginName());
								logoDataManager.setModel(logoData);
								logoDataManager.setDb(dbHelper
										.getWritableDatabase());
								logoDataManager.updateStatus();
							} else {
								LogoData logoData = LogoData.getInstance();
								logoData.setLogoUrl(localLogoUrl);
								logoData.setLoginName(LoginUserToken
										.getInstance().getLoginName());
								logoDataManager.setModel(logoData);
								logoDataManager.setDb(dbHelper
										.getWritableDatabase());
								logoDataManager.insert();
							}
							// onPostExecute decodes the logo from the external storage root plus
							// this path.
							newLocalLogoUrl = localLogoUrl;
						}
					}

					String responseMsgStr = RemoteServerTools
							.remoteServerVisited(target,
									(target.getResources().getString(
											R.string.remoteAddress) + target
											.getResources().getString(
													R.string.getMsgKindResourceAddress)),
									params[0]);

					// The message-kind response is parsed without an emptiness check, so malformed
					// JSON raises JSONException and the task returns null.
					JSONObject msgKindResult = new JSONObject(responseMsgStr);
					MsgTypeData msgTypeData = new MsgTypeData();
					msgTypeData.setLoginName(LoginUserToken.getInstance()
							.getLoginName());
					IDbOperateManager<MsgTypeData> msgTypeDataManager = MsgTypeDataManager
							.getInstance();
					// Rows matching a model that carries only the login name are deleted, and the
					// push cache is cleared before the list is rebuilt from the response.
					msgTypeDataManager.setModel(msgTypeData);
					msgTypeDataManager.setDb(dbHelper.getWritableDatabase());
					msgTypeDataManager.delete();
					LoginUserToken.clearTypePushCache();
					if (msgKindResult != null) {
						JSONArray jsonArray = msgKindResult
								.getJSONArray("result");
						if (jsonArray != null && jsonArray.length() > 0) {
							// The main screen's list is emptied only when the server returned at
							// least one kind; onPostExecute then appends the filtered entries.
							TeacherLoginMainActivity1.list.clear();

							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject msgDto = (JSONObject) jsonArray
										.get(i);
								MsgTypeData msgType = new MsgTypeData();
								msgType.setKindName(msgDto
										.getString("kindName"));
								msgType.setOrderNo(msgDto.getString("orderNo"));
								msgType.setMsgKind(msgDto.getString("msgKind"));
								msgType.setKindLevel(msgDto
										.getString("kindLevel"));
								// New-message counts start at "0" for every rebuilt kind.
								msgType.setNewMsgCount("0");
								msgType.setLoginName(LoginUserToken
										.getInstance().getLoginName());
								msgType.setIsPush(msgDto.getString("isPush"));
								
								// The push flag is cached per msgKind alongside the database row.
								LoginUserToken.putTypePush(
										msgDto.getString("msgKind"),
										msgDto.getString("isPush"));


								String msgRelativeUrl = msgDto
										.getString("relativeUrl");
								String imageName = msgRelativeUrl
										.substring(msgRelativeUrl
												.lastIndexOf("/") + 1);
								String mainImagePath = target.getResources()
										.getString(R.string.mainImage)
										.substring(
												target.getResources()
														.getString(
																R.string.mainImage)
														.indexOf("/") + 1);
								// Each kind's icon is downloaded into the same storage-relative
								// folder as the logo, and the row stores the local path.
								new DownloadUtil().downLoadImage(mainImagePath,
										imageName, target.getResources()
												.getString(R.string.remotePicAddress)
												+ msgRelativeUrl);

								String localMsgTypeUrl = target
										.getResources()
										.getString(R.string.mainImage)
										+ File.separator + imageName;
								msgType.setPicUrl(localMsgTypeUrl);
								msgTypeDataManager.setModel(msgType);
								msgTypeDataManager.setDb(dbHelper
										.getWritableDatabase());
								msgTypeDataManager.insert();
								// Appended to the static list that onPostExecute copies into the
								// main screen.
								msgTypeList.add(msgType);
							}
						}
					}
					return "success";
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}
}
