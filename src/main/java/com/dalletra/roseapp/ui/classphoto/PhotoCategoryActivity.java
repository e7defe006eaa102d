/*
 * Shows the photo categories returned by ClassPhotoService and opens a category's photos when one
 * is tapped. initComponent registers a receiver for the success and failure actions before it asks
 * the service to query, so the reply is not missed. The receiver then builds the list adapter from
 * the serialized result. The adapter field stays null until a successful reply carries a non-null
 * list, and both onDestroy and the item click depend on that.
 */
package com.dalletra.roseapp.ui.classphoto;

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
import com.dalletra.roseapp.ui.R;
import com.dalletra.roseapp.ui.classphoto.adapter.PhotoCategoryBaseAdapter;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;

import java.util.ArrayList;

/**
 * 图片分类Activity
 *
 */
public class PhotoCategoryActivity extends AbstractCommonActivity {

	private Button goBackBtn = null;
	private ListView mainListView = null;
	private PhotoCategoryBaseAdapter mAdapter;
	private IClassPhotoService service = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.initActivity(savedInstanceState, R.layout.photo_category);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the receiver registered in initComponent. Each registration needs exactly one
		// matching unregister, or the framework throws IllegalArgumentException.
		this.unregisterReceiver(receiver);
		// 查询失败时适配器尚未创建
		if (mAdapter != null) {
			mAdapter.stopTask();
		}
	}

	@Override
	public void initComponent() {
		goBackBtn = (Button) this.findViewById(R.id.goBackBtn);
		mainListView = (ListView) this.findViewById(R.id.mainListView);
		service = new ClassPhotoService();
		IntentFilter filter = new IntentFilter();
		// 注册相关的Action
		filter.addAction("queryPhotoCategorySuccessNotice");
		filter.addAction("queryPhotoCategoryFailureNotice");
		// From API 33 the receiver is registered as not exported, so broadcasts from other apps
		// cannot reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		// The query starts only after the receiver is in place, so the success or failure
		// broadcast has a listener.
		service.queryPhotoCategoryInfo(PhotoCategoryActivity.this);
	}

	@Override
	public void bindingOperation() {
		goBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reached only once the list has an adapter, which exists only after a non-null
				// success result.
				PhotoCategoryDto dto = (PhotoCategoryDto) mAdapter
						.getItem(position);
				Intent mIntent = new Intent(PhotoCategoryActivity.this,
						PhotoCategoryDetailActivity.class);
				// The detail screen reads this path list back under the same "data" key.
				mIntent.putStringArrayListExtra("data", dto.photoPaths);
				startActivity(mIntent);
			}

		});

	}

	/**
	 * 广播接收器
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("queryPhotoCategorySuccessNotice".equals(intent
					.getAction())) {
				@SuppressWarnings("unchecked")
				ArrayList<PhotoCategoryDto> result = (ArrayList<PhotoCategoryDto>) intent
						.getSerializableExtra("result");
				// A null result leaves the list empty and mAdapter unset, which is why onDestroy
				// checks it.
				if (result != null) {
					mAdapter = new PhotoCategoryBaseAdapter(
							PhotoCategoryActivity.this, mainListView, result);
					mainListView.setAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();
				}
			} else if ("queryPhotoCategoryFailureNotice"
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
		// Back finishes the activity and still passes the key to the base handler; other keys pass
		// straight through.
		return super.onKeyDown(keyCode, event);
	}

}
