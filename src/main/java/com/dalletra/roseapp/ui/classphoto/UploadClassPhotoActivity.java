/*
 * Collects up to ten photos and a target class, then hands both to UploadClassPhotoStatusActivity.
 * selectedPhotoPaths backs the preview grid and always ends with a "@@" placeholder that acts as
 * the add button, so its size is the photo count plus one. Tapping the placeholder opens
 * PhotoCategoryActivity, and the chosen paths come back through onNewIntent under "returnData".
 * The class spinner is filled from the broadcast reply to queryUploadClassInfo. classInfos (names)
 * and classInfoResult (DTOs) are kept in the same order, so a spinner position maps straight to a
 * class id.
 */
package com.dalletra.roseapp.ui.classphoto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.Toast;

import com.dalletra.roseapp.dto.ClassInfoDto;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.task.IClassPhotoService;
import com.dalletra.roseapp.task.impl.ClassPhotoService;
import com.dalletra.roseapp.ui.R;
import com.dalletra.roseapp.ui.classphoto.adapter.UploadClassPhotoBaseAdapter;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 上传班级圈相片Activity
 * 
 * 
 */
public class UploadClassPhotoActivity extends AbstractCommonActivity {

	private Button goBackBtn = null;
	private Button doUploadBtn = null;
	private Spinner selectSendClassText = null; //选择班级
	private UploadClassPhotoBaseAdapter mGridViewAdapter = null;
	private ArrayAdapter<String> mClassAdapter;
	private GridView previewPhotoGridView = null; //预览图片列表
	// 选择要发送到的班级列表
	private List<String> classInfos = new ArrayList<>();
	// 得到选择预览列表
	private ArrayList<String> selectedPhotoPaths = new ArrayList<>();
	/**
	 * Public static flag, set to true just before the upload screen opens; nothing in this class
	 * resets it.
	 */
	public static boolean isUploading = false;
	/**
	 * Id of the chosen class. It is null until the first successful reply or a spinner selection,
	 * and upload is refused while it is null or empty.
	 */
	private String currentClassId;

	private List<ClassInfoDto> classInfoResult = new ArrayList<>();

	private IClassPhotoService service = null;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(receiver);
		mGridViewAdapter.stopTask();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.initActivity(savedInstanceState, R.layout.upload_class_photo);
	}

	// 当Activity已经打开，当再次接收到Intent时执行onNewIntent
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.setIntent(intent);
		ArrayList<String> photoPaths = this.getIntent().getStringArrayListExtra("returnData");
		// 11 is the ten-photo limit plus the placeholder, so a full list ignores any returned
		// paths.
		if (selectedPhotoPaths.size() < 11 && photoPaths != null && !photoPaths.isEmpty()) {
			// 获取总数据长度
			int start = selectedPhotoPaths.size();
			// Example: with the placeholder and 2 photos (size 3) and 12 incoming paths, i runs
			// from 3 to 10, so 8 paths are added and the size reaches 11. Each insert goes to
			// index 0, so the placeholder stays last, and within one batch the incoming order is
			// reversed.
			for (int i = start, j = 0; i < 11 && j < photoPaths.size(); i++, j++) {
				// 加入图片排第一个
				selectedPhotoPaths.add(0, photoPaths.get(j));
			}
			mGridViewAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void initComponent() {
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		int width = outMetrics.widthPixels;
		goBackBtn = (Button) this.findViewById(R.id.goBackBtn);
		doUploadBtn = (Button) this.findViewById(R.id.doUploadBtn);
		selectSendClassText = (Spinner) this.findViewById(R.id.selectSendClassText);
		previewPhotoGridView = (GridView) this.findViewById(R.id.previewPhotoGridView);
		// 末尾的占位项作为添加按钮
		selectedPhotoPaths.add("@@");
		mGridViewAdapter = new UploadClassPhotoBaseAdapter(UploadClassPhotoActivity.this,
				previewPhotoGridView, selectedPhotoPaths, width);
		previewPhotoGridView.setAdapter(mGridViewAdapter);
		mGridViewAdapter.notifyDataSetChanged();

		// 将可选内容与ArrayAdapter连接起来
		mClassAdapter = new ArrayAdapter<>(UploadClassPhotoActivity.this,
				android.R.layout.simple_spinner_item, classInfos);

		// 设置下拉列表的风格
		mClassAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// 将adapter 添加到spinner中
		selectSendClassText.setAdapter(mClassAdapter);

		service = new ClassPhotoService();
		IntentFilter filter = new IntentFilter();
		// 注册相关的Action
		filter.addAction("queryUploadClassPhotoSuccessNotice");
		filter.addAction("queryUploadClassPhotoFailureNotice");
		registerReceiver(receiver, filter);
		service.queryUploadClassInfo(UploadClassPhotoActivity.this, LoginUserToken
				.getInstance().getUserType(), LoginUserToken.getInstance()
				.getLoginName());
	}

	@Override
	public void bindingOperation() {
		goBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		doUploadBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A size of 1 means only the placeholder is present, so there are no photos to
				// send.
				if (selectedPhotoPaths.size() == 1) {
					Toast.makeText(UploadClassPhotoActivity.this, "请添加图片!",
							Toast.LENGTH_SHORT).show();
				} else {
					if (currentClassId != null && !"".equals(currentClassId)) {
						isUploading = true;
						Intent intent = new Intent(UploadClassPhotoActivity.this,
								UploadClassPhotoStatusActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("classId", currentClassId);
						// 去掉末尾的占位项
						selectedPhotoPaths.remove(selectedPhotoPaths.size() - 1);
						bundle.putStringArrayList("selectedPhotoPaths", selectedPhotoPaths);
						intent.putExtras(bundle);
						startActivity(intent);
						finish();
					} else {
						Toast.makeText(UploadClassPhotoActivity.this, "请选择班级!",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// 为选择班级的下拉框增加事件
		selectSendClassText.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes classInfoResult, which the receiver fills in the same order
				// as the spinner's names.
				currentClassId = classInfoResult.get(position).classId;
				parent.setVisibility(View.VISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				parent.setVisibility(View.VISIBLE);
			}
		});

		previewPhotoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 如果点击的是添加按钮，添加相应处理
				if (position == selectedPhotoPaths.size() - 1) {
					// Eleven entries means ten photos plus the placeholder.
					if (selectedPhotoPaths.size() == 11) {
						Toast.makeText(UploadClassPhotoActivity.this, "最多上传10张照片!",
								Toast.LENGTH_SHORT).show();
					} else {
						Intent mIntent = new Intent(UploadClassPhotoActivity.this,
								PhotoCategoryActivity.class);
						startActivity(mIntent);
					}
				}
			}
		});
	}

	/**
	 * 广播接收器
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("queryUploadClassPhotoSuccessNotice".equals(intent
					.getAction())) {
				@SuppressWarnings("unchecked")
				List<ClassInfoDto> result = (List<ClassInfoDto>) intent
						.getSerializableExtra("result");
				// A null or empty reply keeps the previous class list and currentClassId.
				if (result != null && !result.isEmpty()) {
					classInfoResult.clear();
					classInfos.clear();
					classInfoResult.addAll(result);
					for (int i = 0; i < result.size(); i++) {
						classInfos.add(result.get(i).className);
					}
					mClassAdapter.notifyDataSetChanged();
					// 默认选择第一个班级
					currentClassId = result.get(0).classId;
				}
			} else if ("queryUploadClassPhotoFailureNotice"
					.equals(intent.getAction())) {
				// 当查询失败的时候

			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			break;
		default:
			break;
		}
		// Back finishes the activity and the key still reaches the base handler.
		return super.onKeyDown(keyCode, event);
	}

}
