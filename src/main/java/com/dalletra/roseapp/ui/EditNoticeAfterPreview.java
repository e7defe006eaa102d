/*
 * Lets the user revise a notice after previewing it. It refills the title, the body and any
 * pictures passed in by the previous screen. Pictures can be added from the camera or from a photo
 * category picker, opened full size by tap, or removed by long press, and then everything goes
 * back to the preview screen. picList is the shared state: the grid adapter shows it, camera and
 * picker results add to its front, the long-press popup removes from it, and the preview button
 * joins it into the content string. Camera and picker results come back through onActivityResult
 * with request codes 2 and 3.
 */
package com.dalletra.roseapp.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.adapter.EditNoticeGridBaseAdapter;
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
import java.util.List;
import java.util.UUID;

/**
 * Serves as the listener for its own buttons and for the grid's tap and long-press events;
 * bindingOperation wires them all to this instance.
 */
public class EditNoticeAfterPreview extends AbstractCommonActivity implements OnClickListener, OnItemLongClickListener, OnItemClickListener {

	private GridView photoGrid;
	private TextView schoolNoticeReturn;
	private TextView previewNoticeBtn;
	private ImageView cameraBtn;
	private ImageView imageBtn;

	// 通知标题编辑框
	private EditText cameraNoticeTitle;
	// 通知内容编辑框
	private EditText cameraNoticeContent;
	// 通知内容数据
	private String contentValue;
	// 通知标题数据
	private String tipsValue;
	// 通知接收者数据
	private ArrayList<ClassData> classDatas = new ArrayList<ClassData>();
	/**
	 * Group receivers; the preview button does nothing unless this list or classDatas has at least
	 * one entry.
	 */
	private ArrayList<ClassData> groupDatas = new ArrayList<ClassData>();
	/**
	 * New pictures are inserted at index 0 so the newest shows first, and adding is refused once
	 * four are held.
	 */
	private ArrayList<String> picList = new ArrayList<String>();// 发送通知的多张图片
	/**
	 * Reused for two things: the '#'-joined picList when previewing, and the relative path of the
	 * last resized copy after a picture is added.
	 */
	private String imageLocadUrlStr = "";// 图片的本地路径

	private String imageName = "";// 临时文件的名字
	private String buttonName = "";// 要跳转接口的名字
	private EditNoticeGridBaseAdapter adapter;// 编辑班级 通知GridView适配器

	/**
	 * Together with buttonName and msgType, sent to the category picker and replaced by the values
	 * it returns in its "bundle" extra.
	 */
	private String msgKindId = "";// 跳转相应 的kindid号
	private String msgType = "";// 跳转相应 的msgType号

	/**
	 * Entries start with the localFile resource string, not the storage root, so they are relative
	 * to external storage.
	 */
	private List<String> imageLocalUrls;// 压缩后图片的本地路径

	private AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_notice);
		initComponent();
		bindingOperation();
		imageLocalUrls = new ArrayList<String>();
		// getExtras() must be non-null: this screen expects to be started with the receiver lists,
		// title, content and optional pictures.
		classDatas = this.getIntent().getExtras().getParcelableArrayList("accepterList");
		groupDatas = this.getIntent().getExtras().getParcelableArrayList("accepterGroupList");
		String msgTitle = this.getIntent().getExtras().getString("noticeTips");
		String msgContent = this.getIntent().getExtras().getString("msgContent");
		// 获取上一个页面传输的多张图片
		ArrayList<String> picUrls = this.getIntent().getExtras().getStringArrayList("picList");
		if (picUrls != null && picUrls.size() > 0) {
			for (int i = 0; i < picUrls.size(); i++) {
				// Incoming paths are relative, so the external storage root is prefixed, e.g.
				// "/x/a.jpg" becomes "<root>/x/a.jpg", matching the absolute paths the camera
				// branch adds.
				picList.add(android.os.Environment.getExternalStorageDirectory() + picUrls.get(i));
			}
			adapter.setData(picList);
			adapter.notifyDataSetChanged();
		}
		cameraNoticeTitle.setText(msgTitle);
		cameraNoticeContent.setText(msgContent);
	}

	/**
	 * 初始化界面组件
	 */
	@Override
	public void initComponent() {
		DisplayMetrics outMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		// The screen width in pixels is handed to the grid adapter.
		int width = outMetrics.widthPixels;
		previewNoticeBtn = (TextView) this.findViewById(R.id.pre_notice);
		photoGrid = (GridView) this.findViewById(R.id.photoGrid);
		cameraNoticeTitle = (EditText) this.findViewById(R.id.noticeTipsset);
		cameraNoticeContent = (EditText) this.findViewById(R.id.notice_content);
		schoolNoticeReturn = (TextView) this.findViewById(R.id.editCancle);
		cameraBtn = (ImageView) findViewById(R.id.pic_camere);
		imageBtn = (ImageView) this.findViewById(R.id.pic_storge);
		adapter = new EditNoticeGridBaseAdapter(this, width);
		adapter.setData(picList);
	}

	/**
	 * 动作处理
	 */
	@Override
	public void bindingOperation() {
		schoolNoticeReturn.setOnClickListener(this);
		previewNoticeBtn.setOnClickListener(this);
		imageBtn.setOnClickListener(this);
		cameraBtn.setOnClickListener(this);
		photoGrid.setOnItemClickListener(this);
		photoGrid.setOnItemLongClickListener(this);
		// The adapter must already exist, so initComponent has to run before this method; onCreate
		// keeps that order.
		photoGrid.setAdapter(adapter);
	}

	/**
	 * 动作处理
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.editCancle:
			// Cancel asks for confirmation first; the dialog is not cancelable, so only its two
			// buttons close it.
			dialog = new AlertDialog.Builder(this).create();// 创建AlertDialog对象
			dialog.getWindow().setGravity(Gravity.BOTTOM);
			dialog.setCancelable(false);
			dialog.show();
			// Set after show(), once the dialog has built its own layout, so this custom layout
			// replaces it; the button lookups below depend on it.
			dialog.getWindow().setContentView(R.layout.dialog_layout);
			TextView message = (TextView) dialog.getWindow().findViewById(R.id.dialog_text);
			message.setText("您的通知未发送，如果退出本内容将丢失，是否退出");
			dialog.getWindow().findViewById(R.id.positive_btn).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Leaving discards the unsent title, content and pictures.
					EditNoticeAfterPreview.this.finish();
				}
			});
			dialog.getWindow().findViewById(R.id.negetive_btn).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			break;
		case R.id.pre_notice:
			if (classDatas.size() > 0 || groupDatas.size() > 0) {
				tipsValue = cameraNoticeTitle.getText().toString().trim();
				contentValue = cameraNoticeContent.getText().toString().trim();
				// Checks run in order: a title longer than 30 by CommonTools.length, then content
				// longer than 600, then a notice with neither pictures nor text; only when all
				// pass is the preview opened.
				if (CommonTools.length(tipsValue) > 30) {
					Toast.makeText(EditNoticeAfterPreview.this, getResources().getString(R.string.textTitle), Toast.LENGTH_SHORT).show();
				} else if (CommonTools.isNotEmpty(contentValue) && CommonTools.length(contentValue) > 600) {
					Toast.makeText(EditNoticeAfterPreview.this, getResources().getString(R.string.textContent), Toast.LENGTH_SHORT).show();
				} else if (picList.size() <= 0 && !CommonTools.isNotEmpty(contentValue)) {
					Toast.makeText(EditNoticeAfterPreview.this, "通知内容为空,请编辑内容", Toast.LENGTH_SHORT).show();
				} else {
					// An empty title becomes the current date in yyyyMMdd form followed by 通知.
					if (CommonTools.isEmpty(tipsValue)) {
						Date nowTime = new Date();
						DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
						tipsValue = dateFormat.format(nowTime) + "通知";
					}
					Intent intent = new Intent(EditNoticeAfterPreview.this, PreviewNoticeActivity.class);
					Bundle bundle = new Bundle();
					StringBuffer buffer = new StringBuffer();
					// Joins paths with '#' and no trailing separator: [a, b, c] gives "a#b#c", and
					// an empty list gives "".
					for (int i = 0; i < picList.size(); i++) {
						if (i != picList.size() - 1) {
							buffer.append(picList.get(i));
							buffer.append("#");
						} else {
							buffer.append(picList.get(i));
						}
					}
					imageLocadUrlStr = buffer.toString();
					bundle.putParcelableArrayList("accepterList", classDatas);
					bundle.putParcelableArrayList("accepterGroupList", groupDatas);
					bundle.putString("noticeTips", tipsValue);
					// Text and pictures travel as one string split by '$', e.g. "hi$a#b"; with no
					// pictures it ends in '$', and with no text it starts with it.
					bundle.putString("noticeContent", contentValue + "$" + imageLocadUrlStr);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
			break;
		case R.id.pic_storge: 
			if (picList.size()==4) {
				Toast.makeText(EditNoticeAfterPreview.this, "最多只能加入4张图片", Toast.LENGTH_SHORT).show();
			}else{
			Intent mIntent = new Intent(EditNoticeAfterPreview.this, EditNoticePhotoCategoryActivity.class);
			Bundle bundlePic = new Bundle();
			bundlePic.putString("kindName", buttonName);
			bundlePic.putString("msgKindId", msgKindId);
			bundlePic.putString("msgType", msgType);
			mIntent.putExtras(bundlePic);
			// Request code 3; the chosen photos come back through onActivityResult.
			startActivityForResult(mIntent, 3);
			}
			break;
		case R.id.pic_camere:
			if (picList.size()==4) {
				Toast.makeText(EditNoticeAfterPreview.this, "最多只能加入4张图片", Toast.LENGTH_SHORT).show();
			}else{
			// The camera writes into a temp directory on external storage, so storage must be
			// mounted.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File dir = new File(Environment.getExternalStorageDirectory() + getResources().getString(R.string.qingdoutemp));
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// 调用系统的拍照功能
				Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
				// A random 32-hex-character name, kept in imageName because onActivityResult
				// rebuilds this same path to find the photo.
				imageName = UUID.randomUUID().toString().replaceAll("-", "") + ".jpg";
				File f = new File(dir, imageName);  
				Uri u = Uri.fromFile(f);  
				// EXTRA_OUTPUT makes the camera save the full image to this file rather than
				// return a thumbnail.
				getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, u);
				startActivityForResult(getImageByCamera, 2);
			} else {
				Toast.makeText(EditNoticeAfterPreview.this, getResources().getString(R.string.sdCardError), Toast.LENGTH_LONG).show();
			}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Writes a resized, rotated JPEG copy of picPath into the localFile directory under a random
	 * name and records its relative path in imageLocalUrls; adding to picList is left to the
	 * caller.
	 */
	public void displayPicture(String picPath) {
    	// The extension is taken from the file name, and is empty when the file name has no ".".
    	String imageType = ImageOperationHelper.getFileExtName(picPath);
		String newName = UUID.randomUUID().toString().replaceAll("-", "") + imageType;   	
    	String filePath = Environment.getExternalStorageDirectory().toString() + getResources().getString(R.string.localFile);  	
    	if(!new File(filePath).exists()){
    		new File(filePath).mkdirs();
    	}   		
    	String newFilePath = filePath + "/" + newName;
    	
		//--- 读入原图片文件并压缩返回Bitmap，最大尺寸1280x720 ---
		Bitmap bm = null;
		FileOutputStream fOut = null;
		try {		
			// Any failure here, including a null bitmap, is caught and only printed, and the
			// relative path is still recorded below.
			bm = ImageOperationHelper.getCompressBitmapFromFilePathNew(picPath, 1280, 720);
			bm = LocalPhotoUtil.photoSpinMethod(picPath, bm);
			File file = new File(newFilePath);   	    	
	    	fOut = new FileOutputStream(file);    	    	
	    	// Stored as JPEG at quality 95 whatever the source format.
	    	bm.compress(Bitmap.CompressFormat.JPEG, 95, fOut);	   	    	
	    	fOut.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closed in finally so the stream is released even when resizing or writing fails.
			if (fOut != null) {
				try {
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}			
		imageLocadUrlStr = getResources().getString(R.string.localFile) + "/" + newName;
		this.imageLocalUrls.add(imageLocadUrlStr);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 2:	//拍照后展示并保存图片
				 // Only a successful capture is handled; a cancelled capture leaves picList
				 // unchanged.
				 if (resultCode == RESULT_OK) {  
					 // Rebuilds the path the camera was told to write, using imageName set in the
					 // pic_camere click.
					 File f = new File(Environment.getExternalStorageDirectory().toString()
			         + getResources().getString(R.string.qingdoutemp) + "/" + imageName);
					 LocalPhotoUtil.scanPhotos(f.getAbsolutePath(), this);
		    	     
			         // The stored copy gets its own random name with ".jpg", separate from the
			         // temp capture.
			         String picName = UUID.randomUUID().toString().replaceAll("-", "");
			         String filePath = Environment.getExternalStorageDirectory().toString() + getResources().getString(R.string.localFile);  	
			         if(!new File(filePath).exists()){
			      	    new File(filePath).mkdirs();
			         }   		
			         String picPath = filePath + File.separator + picName + ".jpg";
			         Bitmap bm = null;
			         FileOutputStream fOut = null;
				     try {		        	 
				    	bm = ImageOperationHelper.getCompressBitmapFromFilePathNew(f.getAbsolutePath(), 1280, 720);
				    	bm = LocalPhotoUtil.photoSpinMethod(f.getAbsolutePath(), bm);
				    	File file = new File(picPath);    	
				    	fOut = new FileOutputStream(file);    		        	 
				    	bm.compress(Bitmap.CompressFormat.JPEG, 95, fOut);	    	    	
				    	fOut.flush(); 
				     } catch (Exception e) {
				    	 e.printStackTrace();
					} finally {
						if (fOut != null) {
							try {
								fOut.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} 
				  // Inserted at the front only while the total stays at four or fewer, e.g. 3 held
				  // plus this one is allowed, 4 held is not.
				  if (picList.size() + 1 <= 4) {
					  picList.add(0, picPath);
				  }else{
					  Toast.makeText(EditNoticeAfterPreview.this, "图片过多，最多只能发送4张图片", Toast.LENGTH_SHORT).show();
				  }
				  adapter.notifyDataSetChanged();	
				  // The relative path is recorded whether or not the picture was inserted.
				  imageLocadUrlStr = getResources().getString(R.string.localFile) + "/" + picName + ".jpg";
				  this.imageLocalUrls.add(imageLocadUrlStr);
		        }
				break;
			case 3:	//拉取相册中的图片并展示
				// data is null when the picker is left without a result.
				if (data != null) {
					if (data.getBooleanExtra("addImageFlag", false)) {
						ArrayList<String> photoPaths = data.getStringArrayListExtra("returnData");
						// A null or empty selection, or one that pushes the total above four (3
						// held + 2 chosen = 5), adds nothing and shows the limit toast.
						if(photoPaths == null || photoPaths.isEmpty() || photoPaths.size() + picList.size() > 4){
							Toast.makeText(EditNoticeAfterPreview.this, "图片过多，最多只能发送4张图片", Toast.LENGTH_SHORT).show();
						}else{
							for(int i = 0; i < photoPaths.size(); i++){
								// Each chosen path gets a resized copy recorded in imageLocalUrls,
								// while picList receives the original path at the front, so [a, b]
								// ends up as [b, a, ...].
								this.displayPicture(photoPaths.get(i));	
								picList.add(0, photoPaths.get(i));
							}
						}
						
						adapter.notifyDataSetChanged();
						// The "bundle" extra must be present whenever addImageFlag is true; its
						// values are kept for the next time the picker opens.
						Bundle meacsBundle = data.getBundleExtra("bundle");
						buttonName = meacsBundle.getString("kindName");
						msgKindId = meacsBundle.getString("msgKindId");
						msgType = meacsBundle.getString("msgType");			
					}
				}
				break;
			default:
				break;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Opens the full-size viewer at the tapped index over the whole picList.
		Intent intent = new Intent(EditNoticeAfterPreview.this, WatchHDPhotosActivity.class);
        Bundle bundle = new Bundle();       
        bundle.putInt("currentItem", position);
        bundle.putStringArrayList("imageList", picList);
        bundle.putString("flag", "editNotice");
        intent.putExtras(bundle);
        startActivity(intent);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		showPopupWindow(view, position);
		// Returning true consumes the long press, so onItemClick does not also fire.
		return true;
	}

	/**
	 * position is captured when the popup opens, and the delete button removes that index from
	 * picList.
	 */
	private void showPopupWindow(View view, final int position) {

		// 一个自定义的布局，作为显示的内容 
		View contentView = LayoutInflater.from(this).inflate(R.layout.popitem, null);
		TextView delete=(TextView)contentView.findViewById(R.id.deleteBtn);
		// 设置按钮的点击事件
		final PopupWindow popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
		delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Only picList changes; the path already stored in imageLocalUrls stays.
				picList.remove(position);
				adapter.notifyDataSetChanged();
				if (popupWindow.isShowing()) {
					popupWindow.dismiss(); 
				}
			}
		});
		popupWindow.setTouchable(true);
		popupWindow.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			return false;
				// 这里如果返回true的话，touch事件将被拦截
				// 拦截后 PopupWinodw的onTouchEvent不被调用，这样点击外部区域无法dismiss
			}
		});
		// Anchored below the long-pressed grid cell.
		popupWindow.showAsDropDown(view);
	}		
}
