/*
 * Lets the user edit a group notice again after previewing it, covering the title, the content and
 * one picture, and then send it back to the preview screen. onCreate restores the group data, text
 * and picture path from the intent extras, and onClick routes every button tap. Camera shots come
 * back to onActivityResult under request code 2 and album picks under code 3. Each image is copied
 * into the local-file directory as a compressed JPEG. localPath decides whether preview may open
 * without content, while localPicPath is the path handed on to later screens.
 */
package com.dalletra.roseapp.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.LocalPhotoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * description ：编辑预览后活动页面<br/>
 */
public class EditGroupNoticeAfterPreview extends AbstractCommonActivity implements View.OnClickListener{
	private Button returnBtn;//返回按钮
	private Button preBtn;//预览按钮
	private EditText noticeTitle;//标题
	private EditText noticeContent;//内容
	private ImageView stylePic;//图片 
	private Button cameraBtn;//拍照按钮
	private Button imageBtn;//相册按钮
	private String localPath;
	private String imageName;
	private Bitmap picBitmap;
	private String titleValue;//标题信息
	private String noticeValue;//内容信息
	private String groupId;//接收消息的群ID
	private String localPicPath;//图片本地文件保存路径
	private ArrayList<ClassData> groupList;//群信息
	private ArrayList<ClassData> accepters;//群成员
	private String buttonName;
	private String msgKindId ;
	private String msgType ;
	private AlertDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// noticeTitle, noticeContent and stylePic are used right below, so they must already be
		// set by the time initActivity returns.
		initActivity(savedInstanceState, R.layout.add_class_style_data);
		// The activity expects to be started with extras, because every restored field is read
		// from this bundle.
		Bundle bundle = getIntent().getExtras();
		groupList = bundle.getParcelableArrayList("groupList");
		accepters = bundle.getParcelableArrayList("accepters");
		msgType = bundle.getString("msgType");
		groupId = bundle.getString("groupId");
		noticeTitle.setText(bundle.getString("titleValue"));
		noticeContent.setText(bundle.getString("noticeValue"));
		// An image passed back from the preview screen is shown again, and its path also
		// enables preview.
		localPicPath = bundle.getString("imageUrl");
		if (CommonTools.isNotEmpty(localPicPath)) {
			localPath = localPicPath;
			Bitmap bitmap = BitmapFactory.decodeFile(localPicPath);
			stylePic.setImageBitmap(bitmap);
			stylePic.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void initComponent() {
		returnBtn = (Button) findViewById(R.id.schoolNoticeReturn);
		preBtn = (Button) findViewById(R.id.previewNoticeBtn);
		noticeTitle = (EditText) findViewById(R.id.cameraNoticeTitle);
		noticeContent = (EditText) findViewById(R.id.cameraNoticeContent);
		stylePic = (ImageView) findViewById(R.id.stylePic);
		cameraBtn = (Button) findViewById(R.id.cameraBtn);
		imageBtn = (Button) findViewById(R.id.imageBtn);
	}

	@Override
	public void bindingOperation() {
		returnBtn.setOnClickListener(this);
		preBtn.setOnClickListener(this);
		stylePic.setOnClickListener(this);
		cameraBtn.setOnClickListener(this);
		imageBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.schoolNoticeReturn:
			// Shows a confirmation dialog at the bottom of the screen. It is not cancelable, so
			// only its two buttons close it.
			dialog = new AlertDialog.Builder(EditGroupNoticeAfterPreview.this).create();
			dialog.getWindow().setGravity(Gravity.BOTTOM);
			dialog.setCancelable(false);
			dialog.show();
			// The custom layout is set after show(), because the dialog's window content is only
			// built once it is shown.
			dialog.getWindow().setContentView(R.layout.dialog_layout);
			dialog.getWindow().findViewById(R.id.positive_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Confirming closes the screen and drops any unsaved edits.
					EditGroupNoticeAfterPreview.this.finish();
				}
			});
			
			dialog.getWindow().findViewById(R.id.negetive_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			break;
		case R.id.previewNoticeBtn:
			titleValue = noticeTitle.getText().toString().trim();
			noticeValue = noticeContent.getText().toString().trim();
			// The checks run in order, so only the first failing limit shows a toast: more than 30
			// for the title, then more than 400 for the content, as measured by
			// CommonTools.length.
			if (CommonTools.length(titleValue)>30) {
				Toast.makeText(this, getResources().getString(R.string.textTitle), Toast.LENGTH_SHORT).show();
			}else if (CommonTools.length(noticeValue)>400) {
				Toast.makeText(this, getResources().getString(R.string.textContent), Toast.LENGTH_SHORT).show();
			}else if(CommonTools.isNotEmpty(noticeValue) || CommonTools.isNotEmpty(localPath)) {
				// 未填写标题时使用日期加默认标题
				if(CommonTools.isEmpty(titleValue)){
					Date nowTime = new Date();
					DateFormat mmdd = new SimpleDateFormat("yyyyMMdd");
					// The pattern gives an eight-digit year, month and day prefix, followed by the
					// default title text.
					titleValue = mmdd.format(nowTime) + "学生组动态";
				}
				Intent intent = new Intent(EditGroupNoticeAfterPreview.this, PreviewGroupNoticeActvity.class);
				Bundle bundle = new Bundle();
				// These keys mirror the ones onCreate reads, so the preview screen can hand the
				// same data back.
				bundle.putString("msgType", msgType);
				bundle.putString("groupId", groupId);
				bundle.putParcelableArrayList("groupList", groupList);
				bundle.putParcelableArrayList("accepters", accepters);
				bundle.putString("imageUrl", localPicPath);
    			bundle.putString("titleValue", titleValue);
    			bundle.putString("noticeValue", noticeValue);
    			intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		case R.id.stylePic:
			// The picture view is only visible once a picture is set, so this opens the current
			// local picture full screen.
			Intent intent = new Intent(this, WatchSingleHDPhoto.class);
			intent.putExtra("imageUrl", localPicPath);
			startActivity(intent);
			break;
		case R.id.cameraBtn:
			// The camera is offered only when external storage is mounted; otherwise a long toast
			// is shown.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File imgDir = new File(Environment
						.getExternalStorageDirectory()
						+ getResources().getString(
								R.string.qingdoutemp));
				if (!imgDir.exists()) {
					imgDir.mkdirs();
				}
				// 调用系统相机拍照，照片保存到临时目录
				Intent getImageByCamera = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// A random UUID without dashes gives 32 hex characters plus ".jpg". It is kept in
				// a field because onActivityResult rebuilds the file path from it.
				imageName = UUID.randomUUID()
						.toString()
						.replaceAll("-", "")
						+ ".jpg";
				File imageFile = new File(imgDir,
						imageName);
				Uri uri = Uri.fromFile(imageFile);
				// With EXTRA_OUTPUT, the camera writes the full image to this file instead of
				// returning a thumbnail.
				getImageByCamera.putExtra(
						MediaStore.EXTRA_OUTPUT,
						uri);
				startActivityForResult(
						getImageByCamera, 2);
			} else {
				Toast.makeText(this,
						getResources().getString(R.string.sdCardError),
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.imageBtn:
			Intent mIntent = new Intent(EditGroupNoticeAfterPreview.this, StylePhotoCategoryActivity.class);
			Bundle bundle = new Bundle();
			// Sends the kind data saved from the last album result; these fields are null before
			// the first album pick.
			bundle.putString("kindName", buttonName);
			bundle.putString("msgKindId", msgKindId);
			bundle.putString("msgType", msgType);
			mIntent.putExtras(bundle);
			startActivityForResult(mIntent,3);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 2:
			if (resultCode == RESULT_OK) {
				
				// Rebuilds the camera's output file from the same temp directory and the stored
				// imageName.
				File imageFile = new File(
						Environment.getExternalStorageDirectory().toString()
								+ getResources().getString(R.string.qingdoutemp)
								+ "/" + imageName);
				
				LocalPhotoUtil.scanPhotos(imageFile.getAbsolutePath(), EditGroupNoticeAfterPreview.this);
				String picName = UUID.randomUUID().toString().replaceAll("-", "");
				String filePath = Environment.getExternalStorageDirectory().toString() + getResources().getString(R.string.localFile);
				if(!new File(filePath).exists()){
					new File(filePath).mkdirs();
				}
				// The compressed copy gets its own random name in the local-file directory, so the
				// camera's temp file is left as it is.
				localPicPath = filePath + File.separator + picName + ".jpg";
				
				FileOutputStream fos = null;
				try {
					// The image is decoded with the 1280 and 720 bounds, passed with its source
					// path to photoSpinMethod, and then written as JPEG at quality 95.
					Bitmap photo = ImageOperationHelper.getCompressBitmapFromFilePathNew(
							imageFile.getAbsolutePath(), 1280, 720);
					photo = LocalPhotoUtil.photoSpinMethod(
							imageFile.getAbsolutePath(), photo);
					fos = new FileOutputStream(new File(localPicPath));
					photo.compress(Bitmap.CompressFormat.JPEG, 95, fos);
					fos.flush();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// The saved copy is read back from disk for display.
				picBitmap = BitmapFactory.decodeFile(localPicPath);
				stylePic.setImageBitmap(picBitmap);
				stylePic.setVisibility(View.VISIBLE);
				// Unlike localPicPath, which is absolute, this path starts at the local-file
				// resource under external storage.
				localPath = getResources().getString(R.string.localFile)+"/"+picName+".jpg";
			}
			break;
		case 3:
			// Album results are used only when data comes back with addImageFlag set; resultCode
			// is not checked.
			if (data != null) {
				if (data.getBooleanExtra("addImageFlag", false)) {
					ArrayList<String> pictures = data
							.getStringArrayListExtra("returnData");
					if (pictures != null && !pictures.isEmpty()) {
						for (int i = 0; i < pictures.size(); i++) {
							// Only the first returned path is displayed and stored.
							displayPicture(pictures.get(0));
							localPicPath = pictures.get(0);
						}
					}
					// The kind data returned here is kept in fields and sent again on the next
					// album launch.
					Bundle bundle = data.getBundleExtra("bundle");
					
					 buttonName = bundle.getString("kindName");
					 msgKindId = bundle.getString("msgKindId");
					 msgType = bundle.getString("msgType");
					
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Copies a picked image into the local-file directory in the same way as the camera result,
	 * then shows a 150 by 150 scaled version. localPath is set relative to external storage, but
	 * localPicPath is left to the caller.
	 */
	public void displayPicture(String picPath) {
		// The new name takes the extension of the file name, if any, although the data
		// written is always JPEG.
		String imageType = ImageOperationHelper.getFileExtName(picPath);
		String picName = UUID.randomUUID().toString().replaceAll("-", "") + imageType;
		String filePath = Environment.getExternalStorageDirectory().toString() + getResources().getString(R.string.localFile);
		if(!new File(filePath).exists()){
			new File(filePath).mkdirs();
		}
		filePath = filePath + "/"+ picName;
		
		FileOutputStream fos = null;
		try {
			Bitmap photo = ImageOperationHelper.getCompressBitmapFromFilePathNew(
					picPath, 1280, 720);
			photo = LocalPhotoUtil.photoSpinMethod(
					picPath, photo);
			fos = new FileOutputStream(new File(filePath));
			photo.compress(Bitmap.CompressFormat.JPEG, 95, fos);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The bitmap is decoded from the newly written copy, not from the source path.
		picBitmap = BitmapFactory.decodeFile(filePath);
		
		stylePic.setImageBitmap(ImageOperationHelper.zoomImg(picBitmap, 150, 150));
		stylePic.setVisibility(View.VISIBLE);
		localPath = getResources().getString(R.string.localFile)+"/"+picName;
	}
}
