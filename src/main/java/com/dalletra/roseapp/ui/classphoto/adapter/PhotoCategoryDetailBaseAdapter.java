/*
 * Shows a grid of photo paths, each with a cached thumbnail or a placeholder and a selection
 * marker. Whether the marker shows comes from the static photoSelectedStatus list. This class
 * never adds to that list, so callers must fill it with one entry per path before the grid draws.
 * Scroll handling matches the category list: load visible images on the first callback with
 * visible items, reload on idle, and cancel while scrolling. Loaded bitmaps reach their cells
 * through findViewWithTag on the photo path.
 */
package com.dalletra.roseapp.ui.classphoto.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 内容：选择目录下图片列表适配器
 */
public class PhotoCategoryDetailBaseAdapter extends BaseAdapter implements
		AbsListView.OnScrollListener {
	private Context context = null;
	private ImageOperationHelper operationHelper = null;
	private ArrayList<String> datas = null;
	/**
	 * Read by index in getView, so it must hold at least as many entries as datas or getView
	 * throws for the missing positions.
	 */
	public static List<Boolean> photoSelectedStatus = new ArrayList<Boolean>();
	private GridView mGridView = null;
	private int mFirstVisibleItem;
	private int mVisibleItemCount;
	/**
	 * Cleared after the first load so later onScroll calls only record the range.
	 */
	private boolean isFirstLoaded = true;
	private LayoutInflater mInflater;

	public PhotoCategoryDetailBaseAdapter(Context context, GridView gridView,
			ArrayList<String> datas) {
		super();
		this.context = context;
		this.mGridView = gridView;
		this.datas = datas;
		operationHelper = new ImageOperationHelper(context);
		mInflater = LayoutInflater.from(this.context);
		gridView.setOnScrollListener(this);
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		String photoPath = datas.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.photo_category_detail_item, null);
			viewHolder = new ViewHolder();
			viewHolder.photoDetailImage = (ImageView) convertView
					.findViewById(R.id.photoDetailImage);
			viewHolder.photoSelectStatus = (ImageView) convertView
					.findViewById(R.id.photoSelectStatus);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// INVISIBLE rather than GONE keeps the marker's space in the layout, so the cell does not
		// shift when the status changes.
		if (photoSelectedStatus.get(position)) {
			viewHolder.photoSelectStatus.setVisibility(View.VISIBLE);
		} else {
			viewHolder.photoSelectStatus.setVisibility(View.INVISIBLE);
		}
		// Set on every bind, including recycled views, so findViewWithTag finds the cell now
		// showing this path.
		viewHolder.photoDetailImage.setTag(photoPath);
		Bitmap bitmap = ImageOperationHelper.getCacheImage(photoPath);
		if (bitmap != null) {
			viewHolder.photoDetailImage.setImageBitmap(bitmap);
		} else {
			viewHolder.photoDetailImage.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.friends_sends_pictures_no));
		}
		return convertView;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mFirstVisibleItem = firstVisibleItem;
		mVisibleItemCount = visibleItemCount;
		// The first callback that reports visible cells loads them, so cells shown before any
		// scroll still receive images.
		if (isFirstLoaded && visibleItemCount > 0) {
			downloadImage(mFirstVisibleItem, mVisibleItemCount);
			isFirstLoaded = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Idle reloads the last recorded range; any other scroll state cancels pending loads.
		if (scrollState == SCROLL_STATE_IDLE) {
			downloadImage(mFirstVisibleItem, mVisibleItemCount);
		} else {
			stopTask();
		}
	}

	/**
	 * 加载图片
	 * 
	 * @param mFirstVisibleItem
	 * @param mVisibleItemCount
	 */
	private void downloadImage(int mFirstVisibleItem, int mVisibleItemCount) {
		// Relies on first + count staying within datas; an index beyond the end throws.
		for (int i = mFirstVisibleItem; i < mFirstVisibleItem
				+ mVisibleItemCount; i++) {
			final String relativePath = datas.get(i);
			final ImageView mImageView = (ImageView) mGridView
					.findViewWithTag(relativePath);
			operationHelper.downloadLocalPhotoImage(relativePath,
					new ImageOperationHelper.OnDownloadImageListener() {

						@Override
						public void downloadImage(String relativePath,
								Bitmap bitmap) {
							// The view is null when no cell carried the tag at search time; the
							// bitmap is null when the load produced nothing.
							if (mImageView != null && bitmap != null) {
								mImageView.setImageBitmap(bitmap);
							}
						}
					});
		}
	}

	/**
	 * 停止下载
	 */
	public void stopTask() {
		operationHelper.stopTask();
	}

	/**
	 * 图片及选中状态控件
	 * 
	 */
	static class ViewHolder {
		ImageView photoDetailImage = null;
		ImageView photoSelectStatus = null;
	}
}
