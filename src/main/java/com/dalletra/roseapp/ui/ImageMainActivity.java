/*
 * Local album picker that scans device photos grouped by folder and shows each folder with its
 * cover, name and count. initComponent reads any already chosen paths, registers a receiver, and
 * then starts the folder scan. The scan result arrives as a broadcast that refills the folders
 * list behind the adapter. Tapping a folder sends its paths and a copy of picList to
 * ShowImageActivity, and the returned list replaces picList, so the selection carries across
 * folders. onDestroy unregisters the receiver and stops the adapter's thumbnail work.
 */
package com.dalletra.roseapp.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.dto.PhotoCategoryDto;
import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.task.impl.ClassPhotoService;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;

import java.util.ArrayList;

/**
 * 本地相册：按文件夹显示手机图片，点击进入选择照片页面（ShowImageActivity）
 * 参数：picList 已选择的照片路径（可无）
 */
public class ImageMainActivity extends AbstractCommonActivity {

	private GridView mainGrid;
	private View goBackBtn;
	private FolderAdapter adapter;
	/** 相册文件夹 */
	private ArrayList<PhotoCategoryDto> folders = new ArrayList<PhotoCategoryDto>();
	/** 已选择的照片 */
	private ArrayList<String> picList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, R.layout.image_activity_main);
	}

	@Override
	public void initComponent() {
		mainGrid = (GridView) findViewById(R.id.main_grid);
		goBackBtn = findViewById(R.id.goBackBtn);
		Bundle bundle = getIntent().getExtras();
		// Missing extras and a missing key both give null, which becomes an empty list below.
		picList = bundle == null ? null : bundle.getStringArrayList("picList");
		if (picList == null) {
			picList = new ArrayList<String>();
		}
		adapter = new FolderAdapter(this);
		mainGrid.setAdapter(adapter);

		IntentFilter filter = new IntentFilter();
		filter.addAction("queryPhotoCategorySuccessNotice");
		filter.addAction("queryPhotoCategoryFailureNotice");
		// From API 33 on the receiver is registered as not exported, so other apps cannot deliver
		// these actions to it; older versions use the two-argument call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		// 扫描手机图片并按文件夹分组，结果由广播返回
		new ClassPhotoService().queryPhotoCategoryInfo(this);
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
		mainGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ImageMainActivity.this, ShowImageActivity.class);
				Bundle bundle = new Bundle();
				// The position indexes folders directly because the grid has no header; the
				// folder's path list is passed under "data".
				bundle.putStringArrayList("data", folders.get(position).photoPaths);
				// A copy is sent, so the selection screen cannot change this list; changes come
				// back only through onActivityResult.
				bundle.putStringArrayList("picList", new ArrayList<String>(picList));
				intent.putExtras(bundle);
				// Request code 1 is the one matched in onActivityResult.
				startActivityForResult(intent, 1);
			}
		});
	}

	/** 选择照片页面返回时带回已选择的照片 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or empty return keeps the previous selection.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
			ArrayList<String> list = data.getStringArrayListExtra("picList");
			if (list != null) {
				picList = list;
			}
		}
	}

	/**
	 * 广播接收器
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("queryPhotoCategorySuccessNotice".equals(intent.getAction())) {
				// A null result clears the grid rather than keeping the old folders.
				ArrayList<PhotoCategoryDto> result = (ArrayList<PhotoCategoryDto>) intent.getSerializableExtra("result");
				folders.clear();
				if (result != null) {
					folders.addAll(result);
				}
				adapter.notifyDataSetChanged();
			} else if ("queryPhotoCategoryFailureNotice".equals(intent.getAction())) {
				Toast.makeText(ImageMainActivity.this, "读取手机图片失败", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// for example if initComponent never ran; the error is logged and teardown continues.
		try {
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		adapter.stopTask();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this screen directly and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 相册文件夹适配器：封面、文件夹名、照片数
	 */
	private class FolderAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ImageOperationHelper operationHelper;

		FolderAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			operationHelper = new ImageOperationHelper(context);
		}

		@Override
		public int getCount() {
			return folders.size();
		}

		@Override
		public Object getItem(int position) {
			return folders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.grid_group_item, null);
				holder = new ViewHolder();
				holder.groupImage = (ImageView) convertView.findViewById(R.id.group_image);
				holder.groupTitle = (TextView) convertView.findViewById(R.id.group_title);
				holder.groupCount = (TextView) convertView.findViewById(R.id.group_count);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			PhotoCategoryDto folder = folders.get(position);
			holder.groupTitle.setText(folder.photoFolderName);
			holder.groupCount.setText(Integer.toString(folder.photoCount));
			// 封面：先取缓存，没有则异步生成缩略图，回调时按tag确认控件未被复用
			final ImageView imageView = holder.groupImage;
			final String path = folder.firstPhotoPath;
			// The cell's image view is tagged with the path it should show; the callback checks
			// this tag, so a recycled cell that now shows another folder ignores a late thumbnail.
			imageView.setTag(path);
			Bitmap bitmap = ImageOperationHelper.getCacheImage(path);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				// The placeholder is set first, so a recycled cell does not keep showing the
				// previous folder's cover while loading.
				imageView.setImageResource(R.drawable.friends_sends_pictures_no);
				operationHelper.downloadLocalPhotoImage(path, new ImageOperationHelper.OnDownloadImageListener() {
					@Override
					public void downloadImage(String relativePath, Bitmap bmp) {
						// A null bitmap leaves the placeholder in place.
						if (bmp != null && path.equals(imageView.getTag())) {
							imageView.setImageBitmap(bmp);
						}
					}
				});
			}
			return convertView;
		}

		void stopTask() {
			operationHelper.stopTask();
		}
	}

	/**
	 * Holds a grid cell's three child views and is stored as the cell's tag, so findViewById runs
	 * only when a cell is inflated.
	 */
	static class ViewHolder {
		ImageView groupImage;
		TextView groupTitle;
		TextView groupCount;
	}
}
