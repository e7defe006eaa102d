/*
 * Shows a grid of class photos whose remote relative paths arrive in the "datas" extra, and lets
 * the user open one full size or send a delete request. Selection state lives in the static list
 * PhotoDeleteBaseAdapter.photoSelectedStatus. It gets one false per photo at start and is cleared
 * when the user leaves by the return button or the Back key. A delete joins selectedPhotoPath into
 * one comma-separated "photoPath" value and sends it on a worker thread. The result comes back
 * through handler on the main thread, which either shows a failure toast or removes entries from
 * remoteRelativePaths and refreshes the grid.
 */
package com.dalletra.roseapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.classphoto.ClassPhotoWatchHDPhoto;
import com.dalletra.roseapp.ui.classphoto.adapter.PhotoDeleteBaseAdapter;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 该类用于删除班级相册的某一照片
 */
public class DeletClassPhotoActivity extends AbstractCommonActivity {
	private Button goBackBtn = null;
	private Button deletePhoto = null;

	/**
	 * Static, so one value is shared by every instance of this screen.
	 */
	public static String className = "";// 班级名称

	private GridView mGridView = null;

	/**
	 * Replaced by the intent's list in initComponent; the same list is given to the grid adapter
	 * and to the full-size viewer.
	 */
	private ArrayList<String> remoteRelativePaths = new ArrayList<String>();

	private PhotoDeleteBaseAdapter mAdapter = null;

	/**
	 * Paths joined into the delete request's "photoPath" parameter.
	 */
	private ArrayList<String> selectedPhotoPath = new ArrayList<String>();

	/**
	 * Created on the main thread, so runnables posted from the worker run there.
	 */
	private Handler handler = new Handler();

	/**
	 * Rebuilt on each delete click as string indexes "0", "1", ...; the success runnable reads it
	 * afterwards.
	 */
	private ArrayList<String> selectedPhotoPathNumber;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, R.layout.class_photo_delet);
	}

	@Override
	public void initComponent() {
		goBackBtn = (Button) findViewById(R.id.goBackBtn);
		deletePhoto = (Button) findViewById(R.id.deletePhoto);

		mGridView = (GridView) findViewById(R.id.photoGridView);

		// 获取照片路径
		remoteRelativePaths = getIntent().getStringArrayListExtra("datas");

		// Without the extra, no selection entries are added.
		if (remoteRelativePaths != null) {
			// One false per photo keeps status index equal to photo index. Because the list is
			// static, this only lines up if it starts empty, which the clears on leaving keep
			// true.
			for (int i = 0; i < remoteRelativePaths.size(); i++) {
				// 初始化状态 全部不选中
				PhotoDeleteBaseAdapter.photoSelectedStatus.add(false);
			}
		}

		mAdapter = new PhotoDeleteBaseAdapter(this, mGridView, remoteRelativePaths);
		mGridView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mAdapter is set in initComponent, so the adapter's task is stopped when the screen is
		// torn down.
		mAdapter.stopTask();
	}

	@Override
	public void bindingOperation() {
		// 返回监听器
		goBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 去除选中残留的效果且撤销标记的状态
				PhotoDeleteBaseAdapter.photoSelectedStatus.clear();
				// The static status list is cleared first, so the next visit starts with nothing
				// selected.
				finish();
			}
		});

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Passes the whole path list and the tapped position, so the viewer opens at that
				// photo.
				Intent intent = new Intent(DeletClassPhotoActivity.this, ClassPhotoWatchHDPhoto.class);
				intent.putStringArrayListExtra("picUrls", remoteRelativePaths);
				intent.putExtra("position", position);
				startActivity(intent);
			}

		});

		deletePhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 发送删除的照片 网络操作 远程调用
				// 存储key value参数的容器
				final Map<String, String> requestParams = new HashMap<String, String>();
				String photoPath = "";
				// 定义选中要删除的图片的索引
				selectedPhotoPathNumber = new ArrayList<String>();
				// Two selected paths "a.jpg" and "b.jpg" give photoPath "a.jpg,b.jpg" and indexes
				// ["0","1"]. An empty selection still sends an empty photoPath.
				for (int i = 0; i < selectedPhotoPath.size(); i++) {
					if (i == 0) {
						// 用于mAdapter删除对应的列表值
						selectedPhotoPathNumber.add((i) + "");
						photoPath += selectedPhotoPath.get(i);
					} else {
						// 用于mAdapter删除对应的列表值
						selectedPhotoPathNumber.add((i) + "");
						photoPath += "," + selectedPhotoPath.get(i);
					}

				}
				requestParams.put("photoPath", photoPath);

				// The request runs on its own thread; the result is handled through the handler
				// created on the main thread.
				new Thread(new Runnable() {

					@Override
					public void run() {
						// 返回远程回调
						String deleteRemote = RemoteServerTools.remoteServerVisited(DeletClassPhotoActivity.this,
								getResources().getString(R.string.remoteAddress)
										+ getResources().getString(R.string.deleteClassPhotoByPath), requestParams);

						// An empty response, or one containing "delete_error", counts as failure.
						// The toast is posted through handler because this code runs on the worker
						// thread.
						if (!CommonTools.isNotEmpty(deleteRemote) || deleteRemote.indexOf("delete_error") >= 0) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									// 删除远程仓库失败 -
									Toast.makeText(DeletClassPhotoActivity.this, "删除图片失败", Toast.LENGTH_SHORT).show();
								}
							});
							// Stops here so the success update below never runs after a failure.
							return;

						}
						// List edits and notifyDataSetChanged run on the main thread, the thread
						// the grid adapter is used from.
						handler.post(new Runnable() {

							@Override
							public void run() {
								// 从List当中删除改为已经删除的Item
								for (int i = 0; i < selectedPhotoPathNumber.size(); i++) {
									Integer.parseInt(selectedPhotoPathNumber.get(i));
									// 从数组当中删除
									remoteRelativePaths.remove(i);
								}
								// 远程照片仓库删除完成后 在更改视图
								mAdapter.notifyDataSetChanged();
							}
						});
					}
				}).start();
			}
		});
	}

	// 用户按下返回键回退之前的页面
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back also clears the static selection state, then the key goes on to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			// 去除选中残留的效果且撤销标记的状态
			PhotoDeleteBaseAdapter.photoSelectedStatus.clear();
		}
		return super.onKeyDown(keyCode, event);
	}

}
