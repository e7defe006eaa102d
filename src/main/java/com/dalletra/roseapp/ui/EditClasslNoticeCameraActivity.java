/*
 * Lets a teacher compose a class notice with a title, text and up to four pictures, choose the
 * receiving classes and groups, and open a preview to send it. Button taps start other pages with
 * request codes 1 (receivers), 2 (camera), 3 (album) and 4 (preview), and onActivityResult folds
 * each result back into classDatas, groupDatas or picList. When the receiver or preview page
 * returns listFlag, this page passes listFlag on to its own caller and finishes.
 */
package com.dalletra.roseapp.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.LocalPhotoUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 新建班级通知：标题、内容、拍照或相册图片（最多4张），选择接收的班级和群后预览发送；发送成功后带回listFlag
 */
public class EditClasslNoticeCameraActivity extends AbstractCommonActivity implements OnClickListener,
		OnItemClickListener, OnItemLongClickListener {

	/** 最多添加的图片数 */
	private static final int MAX_PIC = 4;

	private View schoolNoticeReturn;
	private View previewNoticeBtn;
	private View selectSendClassBtn;
	private View cameraBtn;
	private View imageBtn;
	private EditText cameraNoticeTitle;
	private EditText cameraNoticeContent;
	private TextView selectSendClassText;
	private GridView items;
	private EditNoticeGridBaseAdapter adapter;

	// 图片的本地绝对路径
	private ArrayList<String> picList = new ArrayList<String>();
	// 接收通知的班级和群（由ClassSelectNoticeActivity返回）
	private ArrayList<ClassData> classDatas;
	/**
	 * Both lists stay null until the receiver page returns both, and they are only replaced
	 * together, so they are either both null or both set.
	 */
	private ArrayList<ClassData> groupDatas;
	private String kindName = "";
	private String msgKindId = "";
	private String msgType = "";
	// 拍照时的临时文件名
	private String imageName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, R.layout.edit_class_notice_camera);
		Bundle bundle = getIntent().getExtras();
		// These three values are only forwarded to the album page; they stay empty strings when
		// the intent has no extras.
		if (bundle != null) {
			kindName = bundle.getString("kindName", "");
			msgKindId = bundle.getString("msgKindId", "");
			msgType = bundle.getString("msgType", "");
		}
	}

	@Override
	public void initComponent() {
		schoolNoticeReturn = findViewById(R.id.schoolNoticeReturn);
		previewNoticeBtn = findViewById(R.id.previewNoticeBtn);
		selectSendClassBtn = findViewById(R.id.selectSendClassBtn);
		cameraBtn = findViewById(R.id.cameraBtn);
		imageBtn = findViewById(R.id.imageBtn);
		cameraNoticeTitle = (EditText) findViewById(R.id.cameraNoticeTitle);
		cameraNoticeContent = (EditText) findViewById(R.id.cameraNoticeContent);
		selectSendClassText = (TextView) findViewById(R.id.selectSendClassText);
		items = (GridView) findViewById(R.id.items);
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		adapter = new EditNoticeGridBaseAdapter(this, outMetrics.widthPixels);
		// picList is handed over once here and never reassigned afterwards; later code changes it
		// in place and then calls notifyDataSetChanged.
		adapter.setData(picList);
	}

	@Override
	public void bindingOperation() {
		schoolNoticeReturn.setOnClickListener(this);
		previewNoticeBtn.setOnClickListener(this);
		selectSendClassBtn.setOnClickListener(this);
		cameraBtn.setOnClickListener(this);
		imageBtn.setOnClickListener(this);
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
		case R.id.selectSendClassBtn:
			// 选择接收人，已选过时带上上次的选择
			Intent selectIntent = new Intent(this, ClassSelectNoticeActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("str1", "classNotice");
			// The earlier choice is sent back only when both lists are set; before the first
			// choice no lists are sent.
			if (classDatas != null && groupDatas != null) {
				bundle.putParcelableArrayList("accepterList", classDatas);
				bundle.putParcelableArrayList("accepterGroupList", groupDatas);
			}
			selectIntent.putExtras(bundle);
			startActivityForResult(selectIntent, 1);
			break;
		case R.id.cameraBtn:
			// The cap is checked before the camera starts, and addPictures checks it again for
			// what comes back.
			if (picList.size() >= MAX_PIC) {
				Toast.makeText(this, "最多只能加入" + MAX_PIC + "张图片", Toast.LENGTH_SHORT).show();
			} else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				Toast.makeText(this, getString(R.string.sdCardError), Toast.LENGTH_SHORT).show();
			} else {
				// The photo goes to a fixed folder on external storage under a random
				// 32-hex-character name; imageName is kept so onActivityResult can rebuild the
				// same file from the folder and this name.
				File dir = new File(Environment.getExternalStorageDirectory() + getString(R.string.qingdoutemp));
				dir.mkdirs();
				imageName = UUID.randomUUID().toString().replaceAll("-", "") + ".jpg";
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(dir, imageName)));
				startActivityForResult(cameraIntent, 2);
			}
			break;
		case R.id.imageBtn:
			if (picList.size() >= MAX_PIC) {
				Toast.makeText(this, "最多只能加入" + MAX_PIC + "张图片", Toast.LENGTH_SHORT).show();
			} else {
				// The album page gets the three message fields, and its picks come back under
				// request code 3.
				Intent albumIntent = new Intent(this, EditNoticePhotoCategoryActivity.class);
				Bundle albumBundle = new Bundle();
				albumBundle.putString("kindName", kindName);
				albumBundle.putString("msgKindId", msgKindId);
				albumBundle.putString("msgType", msgType);
				albumIntent.putExtras(albumBundle);
				startActivityForResult(albumIntent, 3);
			}
			break;
		case R.id.previewNoticeBtn:
			preview();
			break;
		default:
			break;
		}
	}

	/**
	 * 检查内容后打开预览页，内容格式：文字$图片1#图片2
	 */
	private void preview() {
		String title = cameraNoticeTitle.getText().toString().trim();
		String content = cameraNoticeContent.getText().toString().trim();
		// Checks run in this order: receivers chosen, title at most 30 characters, content at most
		// 600, then some text or at least one picture; only the first failure is shown, and a
		// title with no text and no picture is rejected.
		if (CommonTools.isEmpty(PreviewNoticeActivity.accepterNames(classDatas, groupDatas))) {
			Toast.makeText(this, "请选择通知接收人", Toast.LENGTH_SHORT).show();
		} else if (title.length() > 30) {
			Toast.makeText(this, "标题不能超过30个字", Toast.LENGTH_SHORT).show();
		} else if (content.length() > 600) {
			Toast.makeText(this, "内容不能超过600个字", Toast.LENGTH_SHORT).show();
		} else if (picList.isEmpty() && CommonTools.isEmpty(content)) {
			Toast.makeText(this, "通知内容为空,请编辑内容", Toast.LENGTH_SHORT).show();
		} else {
			if (CommonTools.isEmpty(title)) {
				// An empty title becomes today's date as yyyyMMdd followed by 通知.
				title = new SimpleDateFormat("yyyyMMdd").format(new Date()) + "通知";
			}
			StringBuilder paths = new StringBuilder();
			for (String path : picList) {
				// Joins paths with #, so text hi with two pictures becomes hi$p1#p2, and with no
				// pictures just hi$.
				paths.append(paths.length() > 0 ? "#" : "").append(path);
			}
			Intent intent = new Intent(this, PreviewNoticeActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("accepterList", classDatas);
			bundle.putParcelableArrayList("accepterGroupList", groupDatas);
			bundle.putString("noticeTips", title);
			bundle.putString("noticeContent", content + "$" + paths);
			intent.putExtras(bundle);
			// Started for result so the preview's listFlag or edited receiver lists come back
			// under request code 4.
			startActivityForResult(intent, 4);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// The receiver page and the preview page are handled alike: either can return listFlag or
		// a new pair of lists.
		case 1: // 选择接收人
		case 4: // 预览页：发送成功或返回修改
			// listFlag is passed on to this page's caller and the page closes, whatever resultCode
			// says.
			if (data != null && data.getBooleanExtra("listFlag", false)) {
				setResult(RESULT_OK, new Intent().putExtra("listFlag", true));
				finish();
			} else if (resultCode == RESULT_OK && data != null) {
				ArrayList<ClassData> classes = data.getParcelableArrayListExtra("accepterList");
				ArrayList<ClassData> groups = data.getParcelableArrayListExtra("accepterGroupList");
				// Both lists must come back; otherwise the previous choice and its label are kept.
				if (classes != null && groups != null) {
					classDatas = classes;
					groupDatas = groups;
					selectSendClassText.setText(PreviewNoticeActivity.accepterNames(classDatas, groupDatas));
				}
			}
			break;
		case 2: // 拍照
			if (resultCode == RESULT_OK) {
				// If the camera app saved no file, nothing is added.
				File file = new File(Environment.getExternalStorageDirectory() + getString(R.string.qingdoutemp), imageName);
				if (file.exists()) {
					LocalPhotoUtil.scanPhotos(file.getAbsolutePath(), this);
					List<String> photo = new ArrayList<String>();
					photo.add(file.getAbsolutePath());
					addPictures(photo);
				}
			}
			break;
		case 3: // 相册
			if (data != null && data.getBooleanExtra("addImageFlag", false)) {
				// The album page marks a pick with addImageFlag and puts the paths in returnData.
				addPictures(data.getStringArrayListExtra("returnData"));
			}
			break;
		default:
			break;
		}
	}

	private void addPictures(List<String> paths) {
		if (paths == null || paths.isEmpty()) {
			return;
		}
		// All or nothing: with three pictures and two more returned, 5 > 4, so a toast is shown
		// and neither is added.
		if (picList.size() + paths.size() > MAX_PIC) {
			Toast.makeText(this, "图片过多，最多只能发送" + MAX_PIC + "张图片", Toast.LENGTH_SHORT).show();
			return;
		}
		picList.addAll(paths);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, WatchHDPhotosActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("currentItem", position);
		// The viewer gets the tapped index and the picture list, flagged as coming from the notice
		// editor.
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
						}
					}
				}).setNegativeButton("取消", null).show();
		// Returning true consumes the long press, so the item click does not also open the viewer.
		return true;
	}

	/**
	 * 已编辑过内容时先确认再退出
	 */
	private void leave() {
		// Leaves at once when title, text and pictures are all empty; a receiver choice alone does
		// not ask for confirmation.
		if (picList.isEmpty() && CommonTools.isEmpty(cameraNoticeTitle.getText().toString().trim())
				&& CommonTools.isEmpty(cameraNoticeContent.getText().toString().trim())) {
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
			// Back goes through the same confirmation as the return button and is consumed here.
			leave();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
