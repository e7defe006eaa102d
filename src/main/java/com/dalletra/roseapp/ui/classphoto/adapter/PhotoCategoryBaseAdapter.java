/*
 * Lists photo categories, each row showing the folder name with its photo count and a thumbnail of
 * its first photo. Rows show a cached thumbnail or a placeholder. The adapter always registers as
 * the list's scroll listener. It loads visible thumbnails through downloadLocalPhotoImage once, on
 * the first scroll callback that reports visible rows, then again each time scrolling goes idle,
 * and cancels pending loads when scrolling starts. Loaded bitmaps reach their rows by looking up
 * the ImageView tagged with the row's firstPhotoPath.
 */
package com.dalletra.roseapp.ui.classphoto.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalletra.roseapp.dto.PhotoCategoryDto;
import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.ui.R;

import java.util.ArrayList;

/**
 * 班级相册目录适配器
 */
public class PhotoCategoryBaseAdapter extends BaseAdapter implements
		AbsListView.OnScrollListener {
	private Context context = null;
	private ImageOperationHelper operationHelper = null;
	private ArrayList<PhotoCategoryDto> photoCategories = null;
	private ListView mListView = null;
	private int mFirstVisibleItem;
	private int mVisibleItemCount;
	/**
	 * Cleared after the first load so later onScroll callbacks only record the visible range.
	 */
	private boolean isFirstLoaded = true;
	private LayoutInflater mInflater;

	public PhotoCategoryBaseAdapter(Context context, ListView listView,
			ArrayList<PhotoCategoryDto> photoCategories) {
		super();
		this.context = context;
		this.mListView = listView;
		this.photoCategories = photoCategories;
		operationHelper = new ImageOperationHelper(context);
		mInflater = LayoutInflater.from(this.context);
		listView.setOnScrollListener(this);
	}

	@Override
	public int getCount() {
		return photoCategories.size();
	}

	@Override
	public Object getItem(int position) {
		return photoCategories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		PhotoCategoryDto photoCategory = photoCategories.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.photo_category_item, null);
			viewHolder = new ViewHolder();
			viewHolder.categoryFirstPhoto = (ImageView) convertView
					.findViewById(R.id.categoryFirstPhoto);
			viewHolder.categoryName = (TextView) convertView
					.findViewById(R.id.categoryName);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// A category named "Trip" with 12 photos shows "Trip(12)".
		viewHolder.categoryName.setText(photoCategory.photoFolderName + "("
				+ photoCategory.photoCount + ")");
		// The tag must equal the path that downloadImage later passes to findViewWithTag, or the
		// loaded bitmap never reaches this row.
		viewHolder.categoryFirstPhoto.setTag(photoCategory.firstPhotoPath);
		Bitmap bitmap = ImageOperationHelper
				.getCacheImage(photoCategory.firstPhotoPath);
		if (bitmap != null) {
			viewHolder.categoryFirstPhoto.setImageBitmap(bitmap);
		} else {
			viewHolder.categoryFirstPhoto.setImageDrawable(context
					.getResources().getDrawable(
							R.drawable.friends_sends_pictures_no));
		}
		return convertView;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mFirstVisibleItem = firstVisibleItem;
		mVisibleItemCount = visibleItemCount;
		// The first callback with visible rows loads them, so rows visible before any user scroll
		// still get thumbnails; a zero count waits for a later callback.
		if (isFirstLoaded && visibleItemCount > 0) {
			downloadImage(mFirstVisibleItem, mVisibleItemCount);
			isFirstLoaded = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Idle reloads the last recorded range; dragging or flinging cancels pending helper work.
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
		// Assumes first + count does not pass the list size; get throws for an index beyond the
		// categories.
		for (int i = mFirstVisibleItem; i < mFirstVisibleItem
				+ mVisibleItemCount; i++) {
			final String relativePath = photoCategories.get(i).firstPhotoPath;
			// Returns null when no visible row carries the tag, such as when the row was recycled
			// for another category.
			final ImageView mImageView = (ImageView) mListView
					.findViewWithTag(relativePath);
			operationHelper.downloadLocalPhotoImage(relativePath,
					new ImageOperationHelper.OnDownloadImageListener() {

						@Override
						public void downloadImage(String relativePath,
								Bitmap bitmap) {
							// Skips views that were not found and loads that produced no bitmap.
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

	static class ViewHolder {
		ImageView categoryFirstPhoto = null;
		TextView categoryName = null;
	}
}
