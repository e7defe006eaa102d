/*
 * Shows the upload progress of a batch of class photos and keeps that batch alive across
 * re-entries. A new batch arrives as classId and selectedPhotoPaths extras. The paths, the adapter
 * and the class ID are kept in static fields, and the adapter's static status lists are reset with
 * one false entry per photo. Entering again without extras while
 * UploadClassPhotoActivity.isUploading is set reuses the same adapter. An UPLOAD_FINISHED_NOTICE
 * broadcast drops the batch and closes the page.
 */
package com.dalletra.roseapp.ui.classphoto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;

import com.aliyun.mbaas.oss.OSSClient;
import com.aliyun.mbaas.oss.model.AccessControlList;
import com.aliyun.mbaas.oss.model.TokenGenerator;
import com.aliyun.mbaas.oss.storage.OSSBucket;
import com.aliyun.mbaas.oss.util.OSSToolKit;
import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.ui.R;
import com.dalletra.roseapp.ui.classphoto.adapter.UploadClassPhotoStatusBaseAdapter;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;

import java.util.ArrayList;

/**
 * 班级相片上传进度Activity
 * 参数：classId、selectedPhotoPaths；上传中再次进入时不带参数，沿用正在上传的批次
 */
public class UploadClassPhotoStatusActivity extends AbstractCommonActivity {

	/** 正在上传的班级ID，上传适配器读取，全部完成后由适配器清空 */
	public static String currentClassId;
	/** 正在上传的照片路径 */
	private static ArrayList<String> uploadPaths = new ArrayList<String>();
	/** 正在上传的适配器：再次进入时沿用，避免同一批照片重复上传 */
	private static UploadClassPhotoStatusBaseAdapter uploadAdapter;

	private View goBackBtn;
	private GridView previewPhotoGridView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.initActivity(savedInstanceState, R.layout.upload_class_photo_status);
	}

	@Override
	public void initComponent() {
		goBackBtn = findViewById(R.id.goBackBtn);
		previewPhotoGridView = (GridView) findViewById(R.id.previewPhotoGridView);
		// Registering before the branch below means the finish() paths still leave a registration
		// for onDestroy to remove.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.UPLOAD_FINISHED_NOTICE);
		registerReceiver(receiver, filter);

		Bundle bundle = getIntent().getExtras();
		ArrayList<String> paths = bundle == null ? null : bundle.getStringArrayList("selectedPhotoPaths");
		if (paths != null && !paths.isEmpty()) {
			// 新的上传批次：每张照片一个未完成状态，适配器显示时开始上传
			currentClassId = bundle.getString("classId");
			// Copying keeps the static batch independent of the list taken from the extras.
			uploadPaths = new ArrayList<String>(paths);
			// Both lists are static and shared with the adapter, so they are emptied first.
			// photoSelectedStatus must end up with exactly uploadPaths.size() entries, which the
			// re-entry branch checks.
			UploadClassPhotoStatusBaseAdapter.photoSelectedStatus.clear();
			UploadClassPhotoStatusBaseAdapter.successUploadCount.clear();
			for (int i = 0; i < uploadPaths.size(); i++) {
				UploadClassPhotoStatusBaseAdapter.photoSelectedStatus.add(false);
			}
			uploadAdapter = new UploadClassPhotoStatusBaseAdapter(this, previewPhotoGridView, uploadPaths,
					createBucket());
			previewPhotoGridView.setAdapter(uploadAdapter);
		} else if (UploadClassPhotoActivity.isUploading && uploadAdapter != null
				&& UploadClassPhotoStatusBaseAdapter.photoSelectedStatus.size() == uploadPaths.size()) {
			// 上传进行中再次进入：只显示进度，不重新上传
			previewPhotoGridView.setAdapter(uploadAdapter);
		} else {
			// 没有进行中的上传
			UploadClassPhotoActivity.isUploading = false;
			// With the adapter null, any later entry without extras also lands in this branch
			// until a new batch starts.
			uploadAdapter = null;
			finish();
		}
	}

	@Override
	public void bindingOperation() {
		if (goBackBtn != null) {
			goBackBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	/** 班级相册的OSS存储空间 */
	private OSSBucket createBucket() {
		// OSSClient gets the application context before the bucket is built and configured.
		OSSClient.setApplicationContext(getApplicationContext());
		OSSBucket classPhotoBucket = new OSSBucket("rose-test");
		// Objects in this bucket are publicly readable, so uploaded photos can be fetched by URL
		// without a signature.
		classPhotoBucket.setBucketACL(AccessControlList.PUBLIC_READ);
		classPhotoBucket.setBucketHostId("oss-cn-beijing.aliyuncs.com");
		// The SDK asks for a token per request. The string to sign joins method, MD5, content type
		// and date with newlines, then appends the OSS headers and the resource with no separator,
		// and OSSToolKit signs it with the key pair.
		classPhotoBucket.setBucketTokenGen(new TokenGenerator() {
			@Override
			public String generateToken(String httpMethod, String md5, String type, String date,
					String ossHeaders, String resource) {
				String content = httpMethod + "\n" + md5 + "\n" + type + "\n" + date + "\n" + ossHeaders + resource;
				return OSSToolKit.generateToken("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET", content);
			}
		});
		return classPhotoBucket;
	}

	/**
	 * 上传完成广播接收器：适配器已清空状态，关闭本页
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Constant.UPLOAD_FINISHED_NOTICE.equals(intent.getAction())) {
				// Clearing the static batch means a later entry without extras finds uploadAdapter
				// null and closes instead of showing a finished batch.
				uploadAdapter = null;
				uploadPaths = new ArrayList<String>();
				Toast.makeText(UploadClassPhotoStatusActivity.this, "照片上传完成", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; the exception is only printed.
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back only finishes the page: the static batch and adapter stay, so the upload can still
		// be shown on the next entry.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
