/*
 * Shows photo categories and relays a picture selection back to the notice editor. onCreate stores
 * kindName, msgKindId, msgType and picnumber from the launching intent in static fields.
 * initComponent registers a receiver for the query's success and failure broadcasts and starts the
 * category query, and a success broadcast installs a list adapter over the result. Tapping a
 * category opens the detail screen with those values and the category's photo paths. When it
 * returns with addImageFlag set, its result is passed back unchanged and this screen finishes.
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
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.dalletra.roseapp.dto.PhotoCategoryDto;
import com.dalletra.roseapp.task.IClassPhotoService;
import com.dalletra.roseapp.task.impl.ClassPhotoService;
import com.dalletra.roseapp.ui.classphoto.adapter.PhotoCategoryBaseAdapter;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;

import java.util.ArrayList;

/**
 * 照片分类
 */
public class EditNoticePhotoCategoryActivity extends AbstractCommonActivity {

	private Button goBackBtn = null;

	private ListView mainListView = null;

	private PhotoCategoryBaseAdapter mAdapter;

	private IClassPhotoService service = null;

	/**
	 * Each success installs a fresh adapter; a null result or a failure broadcast leaves the list
	 * as it was.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("queryPhotoCategorySuccessNotice".equals(intent.getAction())) {
				@SuppressWarnings("unchecked")
				ArrayList<PhotoCategoryDto> result = (ArrayList<PhotoCategoryDto>) intent.getSerializableExtra("result");
				if (result != null) {
					mAdapter = new PhotoCategoryBaseAdapter(EditNoticePhotoCategoryActivity.this, mainListView, result);
					mainListView.setAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();
				}
			} else if ("queryPhotoCategoryFailureNotice".equals(intent.getAction())) {
			}
		}
	};
	/**
	 * Static, so these values outlive the instance until the next onCreate overwrites them.
	 */
	public static String buttonName="";
	private static String msgKindId = "";
	private static String msgType = "";
	private static String picnumber="";//选择图片的张数
	@Override
	public void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, R.layout.photo_category);
		// Extras must be present; EditNoticeAfterPreview sends no picnumber, so it is null when
		// opened from there.
		Bundle meacsBundle = this.getIntent().getExtras();
		buttonName = meacsBundle.getString("kindName");
		msgKindId = meacsBundle.getString("msgKindId");
		msgType = meacsBundle.getString("msgType");		
		picnumber=meacsBundle.getString("picnumber");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(receiver);
		if (mAdapter != null) {
			// The adapter exists only if a success broadcast arrived.
			mAdapter.stopTask();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result flagged addImageFlag is forwarded, and the detail screen's data intent
		// goes back as is, so its returnData and bundle reach the editor.
		if (data != null && data.getBooleanExtra("addImageFlag", false)) {
			getIntent().putExtra("addImageFlag", true);
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
	/**
	 * 初始化界面组件
	 */
	public void initComponent() {
		goBackBtn = (Button) findViewById(R.id.goBackBtn);
		mainListView = (ListView) findViewById(R.id.mainListView);
		service = new ClassPhotoService();
		IntentFilter filter = new IntentFilter();
		filter.addAction("queryPhotoCategorySuccessNotice");
		filter.addAction("queryPhotoCategoryFailureNotice");
		// On TIRAMISU and later the receiver is registered as not exported, so only broadcasts
		// from this app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, filter);
		}
		// Results arrive asynchronously through the success or failure broadcast handled by
		// receiver.
		service.queryPhotoCategoryInfo(this);
	}

	/**
	 * 动作处理
	 */
	public void bindingOperation() {
		goBackBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		mainListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				PhotoCategoryDto dto = (PhotoCategoryDto) mAdapter.getItem(index);
			
				Intent mIntent = new Intent(EditNoticePhotoCategoryActivity.this, EditNoticePhotoCategoryDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("kindName", buttonName);
					bundle.putString("msgKindId", msgKindId);
					bundle.putString("msgType", msgType);	
					bundle.putString("picnumber", picnumber);	
					mIntent.putExtras(bundle);
					mIntent.putStringArrayListExtra("data", dto.photoPaths);
					// Request code 4; onActivityResult here ignores the code and checks only
					// addImageFlag.
					startActivityForResult(mIntent, 4);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes without setting a result, so the editor receives a null data intent.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
