/*
 * Lists the photo categories for one kind of photo and opens a category's photos for picking.
 * onCreate stores the caller's kindName, msgKindId and msgType extras in static fields.
 * initComponent registers a receiver for the success and failure notices, then asks
 * ClassPhotoService for the categories. A success notice turns the delivered list into the list
 * adapter. Tapping a row starts StylePhotoCategoryDetailActivity with that category's photo paths,
 * and when that screen returns with addImageFlag set, this screen passes the result on to its own
 * caller and closes.
 */
package com.dalletra.roseapp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.dalletra.roseapp.dto.PhotoCategoryDto;
import com.dalletra.roseapp.task.IClassPhotoService;
import com.dalletra.roseapp.task.impl.ClassPhotoService;
import com.dalletra.roseapp.ui.classphoto.adapter.PhotoCategoryBaseAdapter;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;

import java.util.ArrayList;

/**
 * 写真风格模板分类画面
 *
 */
public class StylePhotoCategoryActivity extends AbstractCommonActivity {

	// 返回按钮
	private Button goBackBtn = null;

	// 显示照片分类信息组件
	private ListView mainListView = null;

	// "个人写真 or 班级风采"
	public static String buttonName = "";

	// 班级风采类型
	private static String msgKindId = "";
	
	private static String msgType = "";

	/** 写真Service */
	private IClassPhotoService service = null;

	/** 适配器 */
	private PhotoCategoryBaseAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, R.layout.photo_category);
		Bundle meacsBundle = getIntent().getExtras();
		// The three values are static, so a later instance overwrites them for all instances. They
		// are forwarded unchanged to the detail screen when a row is tapped.
		buttonName = meacsBundle.getString("kindName");
		msgKindId = meacsBundle.getString("msgKindId");
		msgType = meacsBundle.getString("msgType");
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Pairs with the registration in initComponent. The adapter exists only after a success
		// notice, hence the null check before stopping its task.
		unregisterReceiver(receiver);
		if (mAdapter != null) {
			mAdapter.stopTask();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data is null when the detail screen closes without setting a result, as with its back
		// button or the back key. Only its done button, which sets addImageFlag, makes this screen
		// forward the same Intent with RESULT_OK and close as well.
		if (data != null && data.getBooleanExtra("addImageFlag", false)) {
			getIntent().putExtra("addImageFlag", true);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void initComponent() {
		goBackBtn = (Button) findViewById(R.id.goBackBtn);
		mainListView = (ListView) findViewById(R.id.mainListView);
		// 写真服务类实例化
		service = new ClassPhotoService();
		// 注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("queryPhotoCategorySuccessNotice");
		filter.addAction("queryPhotoCategoryFailureNotice");
		// RECEIVER_NOT_EXPORTED exists only from API 33, so older versions use the two-argument
		// overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}

		// 获取班级风采分类信息
		service.queryPhotoCategoryInfo(this);
	}

	@Override
	public void bindingOperation() {
		// 返回按钮监听
		goBackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// 对每个班级风采按钮进行监听
		mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// mAdapter is only set after a success notice; before that the list has no items
				// to click.
				PhotoCategoryDto dto = (PhotoCategoryDto) mAdapter.getItem(position);
				Intent mIntent = new Intent(StylePhotoCategoryActivity.this, StylePhotoCategoryDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("kindName", buttonName);
				bundle.putString("msgKindId", msgKindId);
				bundle.putString("msgType", msgType);
				mIntent.putExtras(bundle);
				mIntent.putStringArrayListExtra("data", dto.photoPaths);
				// Request code 4 is not checked in onActivityResult; any result carrying
				// addImageFlag is forwarded.
				startActivityForResult(mIntent, 4);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 如果点击的是返回键，则退出当前画面
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 广播接收处理
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 获取照片显示照片分类信息成功通知处理
			if ("queryPhotoCategorySuccessNotice".equals(intent.getAction())) {
				// The success notice carries the categories as a serialized ArrayList under
				// "result". A missing list leaves the view empty, and a repeated notice replaces
				// the adapter with a new one.
				ArrayList<PhotoCategoryDto> result = (ArrayList<PhotoCategoryDto>) intent.getSerializableExtra("result");
				if (result != null) {
					// 设定适配器
					mAdapter = new PhotoCategoryBaseAdapter(StylePhotoCategoryActivity.this, mainListView, result);
					mainListView.setAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();
				}
			} else if ("queryPhotoCategoryFailureNotice".equals(intent.getAction())) {

			}
		}
	};

}
