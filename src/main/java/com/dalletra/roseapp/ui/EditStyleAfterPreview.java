/*
 * Lets the user re-edit a class-style post (title, body text and one picture) that came back from
 * preview, then preview it again or discard it. onCreate fills the form from the extras it was
 * started with. onClick handles the return, preview, camera, gallery and picture taps.
 * onActivityResult handles the camera (request 2) and the photo category picker (request 3). Both
 * picture paths compress the image into the localFile folder and set localPicPath and localPath,
 * which the preview button then checks and forwards. classId and classList pass through unchanged,
 * while msgType can be replaced by the picker's answer.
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

public class EditStyleAfterPreview extends AbstractCommonActivity implements
		View.OnClickListener {
	private Button returnBtn;
	private Button preBtn;
	private EditText noticeTitle;
	private EditText noticeContent;
	private ImageView stylePic;
	private Button cameraBtn;
	/**
	 * Random 32-hex-character name plus ".jpg" for the camera output; kept in a field because
	 * onActivityResult must rebuild the same file path.
	 */
	private String imageName;
	private Bitmap picBitmap;
	/**
	 * Absolute path of the picture being shown, sent to the preview and to the full-screen viewer.
	 * After a camera shot it is the compressed copy; after a pick it is the picked file's own
	 * path.
	 */
	private String localPicPath;
	private String titleValue;
	private String noticeValue;
	private ArrayList<ClassData> classList;//持有班级数据实体数组
	private Button imageBtn; // 图片选择按钮
	private String msgType; // 记录消息的类型
	private AlertDialog dialog;
	private String localPath; // 本地压缩图片的相对路径
	/**
	 * msgKindId and buttonName are only filled from the picker's result and are sent back to the
	 * picker the next time it opens.
	 */
	private String msgKindId;
	private String buttonName;
	private String classId;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The widget fields are used just below, so they must already be assigned once
		// initActivity returns.
		super.initActivity(savedInstanceState, R.layout.add_class_style_data);
		
		Bundle bundle = getIntent().getExtras();
		classList = bundle.getParcelableArrayList("classList");
		msgType = bundle.getString("msgType");	
		classId = bundle.getString("classId");
		noticeTitle.setText(bundle.getString("titleValue"));
		noticeContent.setText(bundle.getString("noticeValue"));
		// When an image path comes back from the preview, the full file is decoded and shown
		// without the 150x150 scaling that the other picture paths apply.
		localPicPath = bundle.getString("imageUrl");
		if(CommonTools.isNotEmpty(localPicPath)){
			Bitmap b = BitmapFactory.decodeFile(localPicPath);
			stylePic.setImageBitmap(b);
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
		cameraBtn = (Button) this.findViewById(R.id.cameraBtn);
		imageBtn = (Button) this.findViewById(R.id.imageBtn);
	}

	@Override
	public void bindingOperation() {
		returnBtn.setOnClickListener(this);
		preBtn.setOnClickListener(this);
		cameraBtn.setOnClickListener(this);
		imageBtn.setOnClickListener(this);
		stylePic.setOnClickListener(this);

	}

	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.schoolNoticeReturn:
			//添加标题内容之后的数据废弃，返回之前页面，确定退出前显示重编辑的数据
						
			// 提示用户确认是否放弃编辑
			dialog = new AlertDialog.Builder(this).create();
			dialog.getWindow().setGravity(Gravity.BOTTOM);
			dialog.setCancelable(false);
			dialog.show();
			// The layout is set after show() because an AlertDialog installs its own content when
			// shown, which would replace a layout set earlier.
			dialog.getWindow().setContentView(R.layout.dialog_layout);

			dialog.getWindow().findViewById(R.id.positive_btn)
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
														
							// Hands the original extras back with result code 2, so the caller
							// gets the data it started this screen with and edits made here are
							// dropped.
							Bundle bundle = getIntent().getExtras();					
							Intent intent = new Intent();
							intent.putExtras(bundle);					
							setResult(2, intent);
							finish();
						}
					});
			dialog.getWindow().findViewById(R.id.negetive_btn)
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dialog.cancel();
						}
					});

			break;

		case R.id.previewNoticeBtn:
			titleValue = noticeTitle.getText().toString().trim();// 标题
			noticeValue = noticeContent.getText().toString().trim();// 通知内容
			//判断字数是否超出范围
			if(CommonTools.length(titleValue) > 30){
				Toast.makeText(EditStyleAfterPreview.this, getResources().getString(R.string.textTitle), Toast.LENGTH_SHORT).show(); 
				return;
			}
			if(CommonTools.length(noticeValue) > 400){
				Toast.makeText(EditStyleAfterPreview.this, getResources().getString(R.string.textContent), Toast.LENGTH_SHORT).show(); 
				return;
			}
			
			// Preview needs a picture made here (localPath), a carried-in picture (localPicPath)
			// or body text; with none of them the tap does nothing. An empty title then becomes
			// the current date as an eight-digit yyyyMMdd stamp followed by the fixed suffix.
			if(CommonTools.isNotEmpty(localPath) || CommonTools.isNotEmpty(localPicPath) || CommonTools.isNotEmpty(noticeValue)){
				if(CommonTools.isEmpty(titleValue)){
					Date nowTime = new Date();
					DateFormat d1 = new SimpleDateFormat("yyyyMMdd");
					titleValue = d1.format(nowTime)+"班级动态";
				}
			}else{
				return;
			}
			
			// Started without a request code, so no result from the preview comes back to
			// onActivityResult.
			Intent intent = new Intent(this,PreviewStyleActivityNew.class);		
			Bundle bundle = new Bundle();
			bundle.putString("titleValue", titleValue);
			bundle.putString("noticeValue", noticeValue);
			bundle.putParcelableArrayList("classList", classList);
			bundle.putString("imageUrl", localPicPath);
			bundle.putString("msgType", msgType);
			bundle.putString("classId", classId);
			
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.stylePic:
			Intent multiintent = new Intent(EditStyleAfterPreview.this,
					WatchSingleHDPhoto.class);
			multiintent.putExtra("imageUrl", localPicPath);
			startActivity(multiintent);
			break;

       case R.id.cameraBtn:
			
			// The camera writes straight to external storage, so without mounted storage only a
			// toast is shown.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {

				File file = new File(
						new StringBuilder(Environment
								.getExternalStorageDirectory().toString())
								.append(
										getResources().getString(
												R.string.qingdoutemp))
								.toString());
				if (!file.exists()) {
					file.mkdirs();
				}
				Intent getImageByCamera = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);

				imageName = UUID.randomUUID().toString().replaceAll("-", "")
						+ ".jpg";
				File f = new File(file, imageName);

				Uri u = Uri.fromFile(f);
				// EXTRA_OUTPUT makes the camera save the full-size image to this file instead of
				// returning a thumbnail in the result Intent.
				getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, u);

				startActivityForResult(getImageByCamera, 2);

			} else {
				Toast.makeText(this,
						getResources().getString(R.string.sdCardError), Toast.LENGTH_LONG)
						.show();
			}
			break;
		case R.id.imageBtn:
			Intent mIntent = new Intent(this, StylePhotoCategoryActivity.class);
			Bundle mbundle = new Bundle();
			mbundle.putString("kindName", buttonName);
			mbundle.putString("msgKindId", msgKindId);
			mbundle.putString("msgType", msgType);
			mIntent.putExtras(mbundle);
			// Request code 3; the picker answers with a returnData path list, an addImageFlag and
			// a bundle with the chosen kind.
			startActivityForResult(mIntent, 3);

			break;

		default:
			break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 2:
			if (resultCode == RESULT_OK) {
				// Rebuilds the path the camera was told to write from the saved imageName; the
				// explicit "/" matches the File(parent, child) join used when the shot was
				// requested.
				File f = new File(
						new StringBuilder(Environment
								.getExternalStorageDirectory().toString())
								.append(
										getResources().getString(
												R.string.qingdoutemp)).append(
										"/").append(imageName).toString());

				// 刷新相册
				LocalPhotoUtil.scanPhotos(f.getAbsolutePath(), this);

				// camera压缩在本地文件在手机本地文件夹下
				String picName = UUID.randomUUID().toString().replaceAll("-",
						"");
				// A second copy with a new random name is written under localFile, and the camera
				// original stays in the temp folder.
				String filePath = Environment.getExternalStorageDirectory()
						.toString()
						+ getResources().getString(R.string.localFile);
				File file = new File(filePath);
				if (!file.exists()) {
					file.mkdirs();
				}
				localPicPath = new StringBuilder(filePath).append(File.separator)
						.append(picName).append(".jpg").toString();
				FileOutputStream out = null;
				try {
					// The helper is given 1280 and 720 as target size, then photoSpinMethod gets
					// the original path plus the decoded bitmap, and its result replaces the
					// bitmap.
					Bitmap photo = ImageOperationHelper.getCompressBitmapFromFilePathNew(f
							.getAbsolutePath(), 1280,
							720);
					photo = LocalPhotoUtil.photoSpinMethod(f.getAbsolutePath(),
							photo);
					out = new FileOutputStream(new File(localPicPath));
					// JPEG at quality 95. Failures are only printed, and the lines below still
					// decode whatever is at localPicPath.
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
				picBitmap = BitmapFactory.decodeFile(localPicPath);
				stylePic.setImageBitmap(ImageOperationHelper.zoomImg(picBitmap, 150, 150));
				stylePic.setVisibility(View.VISIBLE);
				// localPath holds the path relative to external storage (localFile + "/" + name +
				// ".jpg"); within this class it only feeds the preview check.
				localPath = new StringBuilder(getResources().getString(
						R.string.localFile)).append("/").append(picName)
				.append(".jpg").toString();

			}
			break;
		case 3:
			// The result code is not checked; nothing changes unless the picker returns data with
			// addImageFlag set to true.
			if(data==null||data.getBooleanExtra("addImageFlag", false)==false){
				return;
			}
			ArrayList<String> arr = data.getStringArrayListExtra("returnData");
			// Only the first entry of returnData is used: a compressed copy is made and shown,
			// while localPicPath takes the picked path itself.
			if(arr != null && !arr.isEmpty()) {
	            for(int j = 0; j < arr.size(); j++){
	            	displayPicture(arr.get(0));
	            	localPicPath = arr.get(0);
	            }
			}
			// The picker's bundle replaces kind name, kind id and msgType, so a later preview
			// sends the msgType chosen in the picker.
			Bundle bundle = data.getBundleExtra("bundle");
			buttonName = bundle.getString("kindName");
			msgKindId = bundle.getString("msgKindId");
			msgType = bundle.getString("msgType");
			break;
		}
	}

	/**
	 * Copies the picked image into the localFile folder as a new compressed JPEG and shows a
	 * 150x150 thumbnail. The extension is taken from the last '.' in the file name, and is empty
	 * when the file name has no '.'.
	 */
	public void displayPicture(String path) {
		// picName keeps the extension returned by getFileExtName for the picked path, while the
		// bytes are always written as JPEG.
		String imageType = ImageOperationHelper.getFileExtName(path);
		String picName = UUID.randomUUID().toString().replaceAll("-", "")
				+ imageType;
		String filePath = Environment.getExternalStorageDirectory().toString()
				+ getResources().getString(R.string.localFile);
		File file = new File(filePath);
		if (!file.exists()) {
			file.mkdirs();
		}

		filePath = new StringBuilder(filePath).append("/").append(picName)
				.toString();

		FileOutputStream out = null;
		try {
			Bitmap photo = ImageOperationHelper.getCompressBitmapFromFilePathNew(path,
					1280, 720);
			photo = LocalPhotoUtil.photoSpinMethod(path, photo);
			out = new FileOutputStream(new File(filePath));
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
		// Decodes the copy just written and shows a 150x150 version; localPath is then set
		// relative to external storage, as after a camera shot.
		picBitmap = BitmapFactory.decodeFile(filePath);
		stylePic.setImageBitmap(ImageOperationHelper.zoomImg(picBitmap, 150, 150));
		stylePic.setVisibility(View.VISIBLE);
		localPath = new StringBuilder(getResources().getString(
				R.string.localFile)).append("/").append(picName).toString();

	}
}
