/*
 * Builds a notice's picture list from two sources: photos taken with the camera, and paths passed
 * in the launching intent's extras under "picList". picList holds the plain paths, while items
 * holds one map per picture with a decoded Bitmap under "pic" and the path under "picPath". The
 * code changes both lists together, and displayListView rebuilds the adapter from items after each
 * change. Tapping a row shows that picture in the picWatcher panel and remembers it, so the delete
 * button can remove it from both lists.
 */
package com.dalletra.roseapp.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dalletra.roseapp.ui.common.AbstractCommonActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 这是一个编辑通告的Activity，用于图片的选择，图片列表的显示，编辑通告里面的图片<br/>
 * 所属包：com.dalletra.roseapp.ui<br/>
 * 所属项目：RoseApp<br/>
 */
@SuppressLint("SdCardPath")
public class TeacherClassNoticeActivity extends AbstractCommonActivity {

	/**
	 * The temp file location; imageUri is built from it and is handed to the camera intent below
	 * as the output location.
	 */
	private static final String IMAGE_FILE_LOCATION = "file:///sdcard/temp.jpg";// 临时图片文件位置

	private ImageButton cameralButton;
	private ImageButton pictureButton;
	private ListView listView;
	private ImageView watcherImageView;
	private Button delButton;
	private LinearLayout picWatcher;
	private Button sendNoticeButton;

	/**
	 * Set by the row click listener and stays null until a row is tapped; delete removes this
	 * string from picList.
	 */
	private String picItemPath;// 被点击的图片路径
	private List<String> picList = new ArrayList<String>();// 存放所有图片路径
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();// 需要传给listview
																					// adapter的适配器
	private String qingdouPath = Environment.getExternalStorageDirectory().getPath() + "/qingdou/";// 图片保存路径
	/**
	 * Holds the map of the row tapped last, and delete removes it from items by map equality.
	 * Before any tap it is an empty map, which equals no row built here, so delete then removes
	 * nothing from items.
	 */
	private Map<String, Object> mapItemMap = new HashMap<String, Object>();
	/**
	 * The camera is told to write to this URI, and onActivityResult reads the same URI back, so
	 * both steps use one temporary file.
	 */
	private Uri imageUri = Uri.parse(IMAGE_FILE_LOCATION);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, R.layout.edit_school_notice_camera1);
		// 接收相册返回的数据
		Bundle bundle = getIntent().getExtras();
		// Extras exist only when the launching intent carries them; otherwise the list starts
		// empty.
		if (bundle != null) {
			// 显示已经选择相册图片的列表
			displayChoicedPictureList(bundle);
		}
	}

	@Override
	public void initComponent() {
		cameralButton = (ImageButton) findViewById(R.id.cameral);
		pictureButton = (ImageButton) findViewById(R.id.picture);
		listView = (ListView) findViewById(R.id.itmes);
		watcherImageView = (ImageView) findViewById(R.id.imageViewPicture);
		delButton = (Button) findViewById(R.id.delete);
		picWatcher = (LinearLayout) findViewById(R.id.picWatcher);
		sendNoticeButton = (Button) findViewById(R.id.addSchoolNotice);
	}

	@Override
	public void bindingOperation() {
		sendNoticeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				for (String s : picList) {
					System.out.println(s + "上传服务器");
				}
			}
		});
		cameralButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getImageFromCamera();// 拍照弹出相机功能
			}
		});
		// listview绑定监听事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

				// arg2 is the row position, and it indexes items directly because the adapter is
				// built over that same list.
				picItemPath = (String) items.get(arg2).get("picPath");// 获取选中图片路径
				mapItemMap = items.get(arg2);// 获取选中图片的map的引用对象
				// 设置选中图片可见
				picWatcher.setVisibility(View.VISIBLE);
				Uri uri = Uri.parse(picItemPath);
				// 显示选中的那张图片
				watcherImageView.setImageURI(uri);
			}
		});
		pictureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TeacherClassNoticeActivity.this, ImageMainActivity.class);
				Bundle bundle = new Bundle();
				// The cast holds because picList is created as an ArrayList. The key matches the
				// one displayChoicedPictureList reads.
				bundle.putStringArrayList("picList", (ArrayList<String>) picList);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		delButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removes the tapped row from both lists, hides the preview, then rebuilds the
				// adapter so the row disappears.
				items.remove(mapItemMap);
				picList.remove(picItemPath);
				picWatcher.setVisibility(View.INVISIBLE);
				displayListView(items);// 重新显示
			}
		});
		watcherImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				picWatcher.setVisibility(View.INVISIBLE);
			}
		});

	}

	/**
	 * 设置当前界面跳转至相机的操作
	 */
	protected void getImageFromCamera() {
		String state = Environment.getExternalStorageState();
		// The camera starts only when external storage is mounted, since the output URI points at
		// a file there; otherwise a toast asks for the SD card.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
			getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			// Request code 2 is the value onActivityResult checks to handle the captured photo.
			startActivityForResult(getImageByCamera, 2);
		} else {
			Toast.makeText(getApplicationContext(), "请确认已经插入SD卡", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 相机返回这个activity触发的回调方法<br/>
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled captures and other request codes are ignored.
		if (requestCode == 2 && resultCode == RESULT_OK) {

			Uri uri = imageUri;
			// A random UUID with its dashes stripped gives 32 hex characters, so each capture is
			// saved as qingdou/<32 hex>.jpg and successive photos get distinct files.
			String picName = UUID.randomUUID().toString().replaceAll("-", "");
			File file = new File(qingdouPath);
			if (!file.exists()) {
				// Creates the folder on first use; mkdir makes only this last level under the
				// external storage root.
				file.mkdir();
			}
			String picPathString = qingdouPath + picName + ".jpg";// 图片路径

			// 拍摄的照片保存到sd卡
			saveImage(uri, picPathString);

			// The saved copy, not the temporary file, is what picList and the new row refer to.
			picList.add(picPathString);
			// 更新listview
			Map<String, Object> map = new HashMap<String, Object>();
			// 转成bitmap对象才可以放到ListView适配器中
			Bitmap picBitmap = BitmapFactory.decodeFile(picPathString);
			map.put("pic", picBitmap);
			map.put("picPath", picPathString);
			items.add(map);
			displayListView(items);
		}
	}

	/**
	 * Writes a bitmap as JPEG at quality 100 and replaces any existing file, since append is
	 * false. Any exception is caught and its stack trace printed.
	 */
	public static void saveImage(Bitmap photo, String spath) {
		try {
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(spath, false));
			photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the URI through the content resolver, decodes it, and re-encodes it as JPEG at quality
	 * 10 into savePic, overwriting that file. Any exception is caught and printed, and the caller
	 * carries on.
	 */
	public void saveImage(Uri spath, String savePic) {
		try {
			Bitmap bmp = BitmapFactory.decodeStream(getContentResolver().openInputStream(spath));
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(savePic, false));
			bmp.compress(Bitmap.CompressFormat.JPEG, 10, bos);
			bos.flush();
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 添加图片之后刷新listview
	 * 
	 * @param items
	 */
	protected void displayListView(List<Map<String, Object>> items) {
		// Builds and sets a new adapter over the list on every call instead of notifying an
		// existing one.
		SimpleAdapter adapter = new SimpleAdapter(this, items, R.layout.teacher_class_photo_sub6,
				new String[] { "pic" }, new int[] { R.id.imageView1 });
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				// SimpleAdapter has no default binding for Bitmap values, so this binder sets them
				// directly; returning false for anything else leaves the default binding in place.
				if ((view instanceof ImageView) && (data instanceof Bitmap)) {
					ImageView iv = (ImageView) view;
					iv.setImageBitmap((Bitmap) data);
					return true;
				}
				return false;
			}
		});
		listView.setAdapter(adapter);
	}

	/**
	 * 显示被选中相册的列表
	 * 
	 * @param bundle
	 */
	@SuppressWarnings("unchecked")
	protected void displayChoicedPictureList(Bundle bundle) {
		// getStringArrayList returns null when the key is absent, and addAll then throws a
		// NullPointerException. Paths are appended, so any already in picList stay.
		List<String> selectedPath = bundle.getStringArrayList("picList");
		picList.addAll(selectedPath);
		for (String string : picList) {
			System.out.println(string);
		}
		// Builds a row for every path now in picList and appends it to items, decoding each file
		// into a Bitmap for the "pic" column.
		for (int i = 0; i < picList.size(); i++) {
			Map<String, Object> map2 = new HashMap<String, Object>();
			Bitmap picBitmap = BitmapFactory.decodeFile(picList.get(i));
			map2.put("pic", picBitmap);
			map2.put("picPath", picList.get(i));
			items.add(map2);
		}
		displayListView(items);
	}
}
