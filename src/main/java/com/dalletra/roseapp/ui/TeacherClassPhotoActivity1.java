/*
 * Shows a class photo album: a sliding side menu lists the user's classes, and a grid shows the
 * selected class's photos, one of which can be enlarged and saved to external storage. onCreate
 * starts GetClassInfoTask, which fills the class lists and then starts GetPhotoTask for the first
 * entry. Later class choices travel as a CLASSID_CHANGE_NOTICE_PHOTO broadcast to the receiver,
 * which starts a new GetPhotoTask. GetPhotoTask refills the static photoList and rebinds the grid
 * through doPicture. Tapping a grid cell downloads a larger image into saveBmp, and savePic writes
 * that bitmap out and registers it in the MediaStore.
 */
package com.dalletra.roseapp.ui;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.adapter.ClassPhotoInfoAdapter;
import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.CustomProgressDialog;
import com.dalletra.roseapp.util.ImageLoader;
import com.dalletra.roseapp.util.MyApp;
import com.dalletra.roseapp.util.WeakAsyncTask;
import com.gardera.android.common.sliding.layout.SlidingMenuLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeacherClassPhotoActivity1 extends AbstractCommonActivity implements
		TextWatcher {

	/**
	 * The adapter and the lists below are static, so they are shared by every instance of this
	 * activity and outlive it; the task callbacks clear them before refilling.
	 */
	private static ClassPhotoInfoAdapter mClassInfoBaseAdapter = null;
	private ListView classInfoListView = null;
	private Button schoolNoticeDetialReturn = null;
	private Button slidingShowBtn = null;
	public static List<Map<String, String>> classlist = new ArrayList<Map<String, String>>();
	public static List<Map<String, String>> classNameList = new ArrayList<Map<String, String>>();
	/**
	 * Each entry holds a decoded Bitmap under "pic" and its URL under "picPath". Entries whose
	 * bitmap failed to load are never added, so list positions match grid positions.
	 */
	private static List<Map<String, Object>> photoList = new ArrayList<Map<String, Object>>();
	private GridView classSwingCardDataList = null;
	private List<String> picList = new ArrayList<String>();
	private ImageView gotoMyPhoto = null;
	private ImageView savePic = null;
	private ImageView imageViewPicture = null;
	private LinearLayout picWatcher;
	/**
	 * Holds the last bitmap downloaded for the enlarged view and stays null until a download
	 * succeeds; savePic writes this bitmap.
	 */
	private Bitmap saveBmp;
	private SlidingMenuLayout mSlidingMenuLayout;

	public static final String CLASSID_CHANGE_NOTICE_PHOTO = "classIdChangeNoticePhoto";

	/**
	 * Grid path of the last tapped photo, not the enlarged "_2" path. savePic takes the saved
	 * file's suffix from it.
	 */
	private String browsePath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, R.layout.class_photo_album_menu);
		// 家长不可以上传照片
		LoginUserToken loginUser = LoginUserToken.getInstance();
		// For user type "7" the upload button is hidden, but it still takes up its space because
		// it is INVISIBLE rather than GONE.
		if ("7".equals(loginUser.getUserType())) {
			gotoMyPhoto.setVisibility(View.INVISIBLE);
		}
		// 请求参数
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("userType", loginUser.getUserType());
		requestParams.put("loginName", loginUser.getLoginName());
		// 异步方式调用远程服务
		new GetClassInfoTask(this).execute(requestParams);
	}

	@Override
	public void initComponent() {
		// 内容显示
		mSlidingMenuLayout = (SlidingMenuLayout) findViewById(R.id.slidingMenuLayout);
		// 侧边栏内容显示
		View menuView = getLayoutInflater().inflate(R.layout.class_photo_class_name, null);
		classInfoListView = (ListView) menuView.findViewById(R.id.classDataList);
		mSlidingMenuLayout.setMenuView(menuView);

		// 主页面内容显示
		View contentView = getLayoutInflater().inflate(R.layout.class_photo_album_setting, null);
		schoolNoticeDetialReturn = (Button) contentView.findViewById(R.id.schoolNoticeDetialReturn);
		slidingShowBtn = (Button) contentView.findViewById(R.id.slidingShowBtn);
		mSlidingMenuLayout.setContentView(contentView);

		gotoMyPhoto = (ImageView) findViewById(R.id.gotoMyPhoto);
		classSwingCardDataList = (GridView) findViewById(R.id.classSwingCardDataList);
		savePic = (ImageView) findViewById(R.id.savePic);
		imageViewPicture = (ImageView) findViewById(R.id.imageViewPicture);
		picWatcher = (LinearLayout) findViewById(R.id.picWatcher);
		// The side-menu adapter wraps classNameList directly, so later edits to that list become
		// visible through notifyDataSetChanged.
		mClassInfoBaseAdapter = new ClassPhotoInfoAdapter(this, classNameList,
				R.layout.teacher_class_photo_sub5, new String[] { "className" },
				new int[] { R.id.classname });

		classInfoListView.setAdapter(mClassInfoBaseAdapter);
    	// 注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction(CLASSID_CHANGE_NOTICE_PHOTO);
		// The receiver is registered here and unregistered in onDestroy; the two calls must stay
		// paired, or onDestroy throws for an unregistered receiver.
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		// 注销广播
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void bindingOperation() {
		schoolNoticeDetialReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		slidingShowBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSlidingMenuLayout.showMenuView();
			}
		});

		classInfoListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Positions index classNameList, which includes the synthetic "download"/"upload"
				// rows; the receiver ignores those ids.
				Map<String, String> map = classNameList
						.get(arg2);
				// A class is selected by broadcasting instead of calling GetPhotoTask directly, so
				// the receiver is the single place that starts photo loading for a chosen class.
				Intent intent = new Intent(CLASSID_CHANGE_NOTICE_PHOTO);
				intent.putExtra("classId", map.get("classId"));
				// 发送广播
				sendBroadcast(intent);
			}
		});

		gotoMyPhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(TeacherClassPhotoActivity1.this,
						TeacherClassPhotoUploadActivity.class);
				startActivity(intent);
			}
		});

		classSwingCardDataList.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						picWatcher.setVisibility(View.VISIBLE);
						List<String> menuList = new ArrayList<String>();
						// The field keeps the original path for savePic, while the final local of
						// the same name below holds the enlarged path the thread uses.
						browsePath = (String) photoList.get(arg2).get("picPath");
						String str = (String) photoList.get(arg2).get("picPath");
						// 替换为"_2"的大图路径
						final String browsePath = str.substring(0,str.indexOf("_") + 1) + "2" + str.substring(str.indexOf("_")+2);
						// The download runs on its own thread; the picture is shown on the UI
						// thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									URL url;
									url = new URL(browsePath);
									InputStream input;
									input = url.openStream();
									// decodeStream returns null for undecodable data; the null is
									// still posted, which clears the picture and makes savePic
									// skip saving.
									final Bitmap bmp = BitmapFactory.decodeStream(input);
									input.close();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											saveBmp = bmp;
											imageViewPicture.setImageBitmap(saveBmp);
										}
									});
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
					}

				});

		picWatcher.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Hides the overlay; saveBmp is kept, so a later save still writes the
						// last downloaded picture.
						arg0.setVisibility(View.INVISIBLE);
					}
				});
		savePic.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						String uuid = UUID.randomUUID().toString();
						// 去掉uuid中的“-”
						String id = uuid.replaceAll("-", "");
						String file = Environment.getExternalStorageDirectory()
								.toString()
								+ getResources().getString(R.string.localFile);
						File fileCatalog = new File(file);
						if (!fileCatalog.exists()) {
							fileCatalog.mkdirs();
						}
						// The suffix is everything two characters past the first "_" in the grid
						// path, so ".../abc_1.jpg" yields ".jpg" and the file is named like "<32
						// hex>.jpg". If no photo was ever tapped, browsePath is null and the
						// NullPointerException escapes this handler because it happens before the
						// try.
						String destFile = file+ File.separator+ id
								+browsePath.substring(browsePath.indexOf("_")+2);
						try {
							// Guards against saving before any download completed or after a
							// failed decode; in that case nothing is written and no toast appears.
							if ((saveBmp != null) && (saveBmp.getHeight() != 0)) {
								BufferedOutputStream bos = new BufferedOutputStream(
										new FileOutputStream(destFile, false));
								// The bitmap is always re-encoded as JPEG at quality 100, whatever
								// the source format or suffix.
								saveBmp.compress(CompressFormat.JPEG, 100, bos);
								bos.flush();
								bos.close();
								Toast toast = new Toast(
										getApplicationContext());
								toast.setDuration(Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								LinearLayout ll = new LinearLayout(
										getApplicationContext());
								TextView tv = new TextView(
										getApplicationContext());
								tv.setPadding(20, 15, 20, 15);
								tv.setBackgroundColor(Color.rgb(0, 0, 0));
								tv.setTextColor(Color.rgb(255, 255, 255));
								tv.setText("保存路径：" + destFile);
								ll.addView(tv);
								toast.setView(ll);
								toast.show();

								// 登记到系统图库
								ContentValues localContentValues = new ContentValues();
								// The gallery row points at the written file through the DATA
								// column.
								localContentValues.put(MediaStore.Images.ImageColumns.DATA, destFile);
								localContentValues.put(MediaStore.Images.ImageColumns.DESCRIPTION, "photo");
								localContentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
								ContentResolver localContentResolver = getContentResolver();
								Uri localUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
								localContentResolver.insert(
										localUri, localContentValues);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Builds a new adapter on every load instead of updating an old one; the grid reflects the
	 * list as passed at this moment.
	 */
	protected void doPicture(List<Map<String, Object>> photoList) {
		SimpleAdapter imageAdapter = new SimpleAdapter(this, photoList, R.layout.teacher_class_photo_sub8,
				new String[] { "pic" }, new int[] { R.id.imageView1 });
		imageAdapter.setViewBinder(new ViewBinder() {

			@Override
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				// Bitmaps go straight into the ImageView; returning false for anything else lets
				// SimpleAdapter apply its default binding.
				if ((view instanceof ImageView) && (data instanceof Bitmap)) {
					ImageView iv = (ImageView) view;
					Bitmap bm = (Bitmap) data;
					iv.setImageBitmap(bm);
					return true;
				}
				return false;
			}
		});
		classSwingCardDataList.setAdapter(imageAdapter);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					CLASSID_CHANGE_NOTICE_PHOTO)) {
				String classId = intent.getStringExtra("classId");
				// The synthetic side-menu rows carry these ids; selecting them starts no request
				// here.
				if("download".equals(classId) || "upload".equals(classId)){
					return;
				}
				// 请求参数
				Map<String, String> requestParams = new HashMap<String, String>();
				requestParams.put("classId", classId);
				// Every photo request sends fileStyle "1" together with the class id.
				requestParams.put("fileStyle", "1");
				// 异步方式调用远程服务
				new GetPhotoTask(TeacherClassPhotoActivity1.this)
						.execute(requestParams);
			}
		}
	};

	/**
	 * 异步执行 班级获取
	 */
	private class GetClassInfoTask extends
			WeakAsyncTask<Map<String, String>, Integer, Map<String, Object>, TeacherClassPhotoActivity1> {

		private CustomProgressDialog progressTipsDialog = null;

		public GetClassInfoTask(TeacherClassPhotoActivity1 target) {
			super(target);
		}

		@Override
		protected void onPreExecute(TeacherClassPhotoActivity1 context) {
			progressTipsDialog = CustomProgressDialog.createDialog(context)
					.setMessage(context.getResources().getString(R.string.saveProgressMsg));
			progressTipsDialog.show();
		}

		@Override
		protected void onPostExecute(TeacherClassPhotoActivity1 context, Map<String, Object> result) {
			// Both lists are cleared before the result check, so a failed or empty response leaves
			// an empty side menu.
			classlist.clear();
			classNameList.clear();
			// 对异步调用服务后的返回值进行判断
			if (result != null && !result.isEmpty()) {
				// The unchecked cast relies on doInBackground storing a List<ClassData> under
				// "dataRecords", and it is an ArrayList there.
				ArrayList<ClassData> classListData = (ArrayList<ClassData>) result.get("dataRecords");
				if (classListData != null) {
					for (ClassData dto : classListData) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("classId", dto.getClassId());
						map.put("className", dto.getClassName());
						classlist.add(map);
					}
					// classNameList starts as a copy of the real classes; user types "7" and "5"
					// then get extra synthetic rows appended after them.
					MyApp.setClassList(classlist);
					classNameList.addAll(classlist);
					// 家长添加"下载的照片"列表
					if("7".equals(LoginUserToken.getInstance().getUserType())){
						Map<String, String> map = new HashMap<String, String>();
						map.put("classId", "download");
						map.put("className", "下载的照片");
						classNameList.add(map);
					}
					if("5".equals(LoginUserToken.getInstance().getUserType())){
						Map<String, String> map = new HashMap<String, String>();
						map.put("classId", "download");
						map.put("className", "下载的照片");
						classNameList.add(map);
						map = new HashMap<String, String>();
						map.put("classId", "upload");
						map.put("className", "上传的照片");
						classNameList.add(map);
						
					}
					mClassInfoBaseAdapter.notifyDataSetChanged();
					
				}
				// 取第一个班级
				if(classNameList != null && classNameList.size() > 0){
					Map<String, String> map = classNameList.get(0);
					// 请求参数
					Map<String, String> requestParams = map;
					requestParams.put("classId", map.get("classId"));
					requestParams.put("fileStyle", "1");
					// 异步方式调用远程服务
					new GetPhotoTask(context).execute(requestParams);
				}
			}
			// 关闭费时操作提示对话框
			progressTipsDialog.dismiss();
			progressTipsDialog = null;
		}

		@Override
		protected Map<String, Object> doInBackground(TeacherClassPhotoActivity1 context,
				Map<String, String>... params) {
			// 访问远程服务
			String responseStr = RemoteServerTools.remoteServerVisited(context,
					context.getResources().getString(R.string.remoteAddress)
							+ context.getResources().getString(R.string.getClassInfo),
					params[0]);
			Map<String, Object> retMap = new HashMap<String, Object>();
			// An empty response or a JSON error leaves retMap empty, which onPostExecute treats as
			// no data. A parse error partway through the array drops every class, because
			// "dataRecords" is only stored after the loop.
			if (CommonTools.isNotEmpty(responseStr)) { // 返回值不为空
				try {
					JSONObject jresult = new JSONObject(responseStr);
					JSONArray jArray = jresult.getJSONArray("result");
					List<ClassData> classList = new ArrayList<ClassData>();
					// A missing "result" key throws inside getJSONArray and lands in the empty
					// catch.
					if(jArray != null && jArray.length() > 0){
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject classData = (JSONObject) jArray.get(i);
							ClassData dto = new ClassData();
							dto.setClassId(classData.getString("classId"));
							dto.setClassName(classData.getString("className"));
							dto.setClassUsers(classData.getString("classUser"));
							classList.add(dto);
						}
					}
					retMap.put("dataRecords", classList);
				} catch (Exception e) {
				}
				return retMap;
			}
			return retMap;
		}

	}

	/**
	 * 异步执行 照片获取
	 */
	private class GetPhotoTask extends
			WeakAsyncTask<Map<String, String>, Integer, Map<String, Object>, TeacherClassPhotoActivity1> {

		private CustomProgressDialog progressTipsDialog = null;

		public GetPhotoTask(TeacherClassPhotoActivity1 target) {
			super(target);
		}

		@Override
		protected void onPreExecute(TeacherClassPhotoActivity1 target) {
			progressTipsDialog = CustomProgressDialog.createDialog(target)
					.setMessage(target.getResources().getString(R.string.saveProgressMsg));
			progressTipsDialog.show();
		}

		@Override
		protected Map<String, Object> doInBackground(TeacherClassPhotoActivity1 target,
				Map<String, String>... params) {
			// 访问远程服务
			String responseStr = RemoteServerTools.remoteServerVisited(target,
					target.getResources().getString(R.string.remoteAddress)
							+ target.getResources().getString(R.string.getClassPhoto),
					params[0]);
			Map<String, Object> retMap = new HashMap<String, Object>();
			// Each returned path is relative; prefixing the configured picture address turns it
			// into the full URL used by the grid and by the enlarged view.
			String address = target.getResources().getString(R.string.remotePicAddress);
			if (CommonTools.isNotEmpty(responseStr)) { // 返回值不为空
				try {
					JSONObject jresult = new JSONObject(responseStr);
					JSONArray jArray = jresult.getJSONArray("result");
					List<String> classList = new ArrayList<String>();
					if(jArray != null && jArray.length() > 0){
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject classData = (JSONObject) jArray.get(i);
							classList.add(address+classData.getString("fileRelativePath"));
						}
					}
					retMap.put("dataRecords", classList);
				} catch (Exception e) {
				}
			}
			return retMap;
		}

		@Override
		protected void onPostExecute(TeacherClassPhotoActivity1 target,
				Map<String, Object> result) {
			photoList.clear();
			// 对异步调用服务后的返回值进行判断
			if (result != null && result.size() > 0) {
				ArrayList<String> path = (ArrayList<String>) result.get("dataRecords");
				for (int i = 0; i < path.size() ; i++) {
					Bitmap bmp;
					try {
						// A photo whose bitmap throws or comes back null is skipped, so it gets no
						// grid cell.
						bmp = ImageLoader.getBitmap(path.get(i),TeacherClassPhotoActivity1.this);
						if (bmp != null) {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("pic", bmp);
							map.put("picPath", path.get(i));
							photoList.add(map);
							picList.add(path.get(i));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The grid is rebound only on a non-empty result; otherwise it keeps its old
				// adapter while photoList is already empty.
				doPicture(photoList);
			}

			// 关闭费时操作提示对话框
			progressTipsDialog.dismiss();
			progressTipsDialog = null;
		}
	}

	/**
	 * Nothing in this class registers the activity as a text watcher, and these three callbacks
	 * are empty.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

}
