/*
 * Supplies grid cells for a list of remote relative image paths, each showing a cached thumbnail
 * or a placeholder drawable. When currentClassId is "-2", cells are inflated with a selection icon
 * whose clicks toggle entries in the static selection lists, and the adapter becomes the grid's
 * scroll listener so it fetches thumbnails for visible cells while scrolling and when scrolling
 * stops. Otherwise cells are plain ImageViews and this adapter starts no fetching. Fetched images
 * reach their cells through findViewWithTag, so the tag set in getView must equal the path looked
 * up in downloadImage.
 */
package com.dalletra.roseapp.ui.classphoto.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.ui.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 班级相册图片适配器
 */
public class ClassPhotoBaseAdapter extends BaseAdapter implements
		AbsListView.OnScrollListener {
	private Context context = null;
	private ImageOperationHelper operationHelper = null;
	private GridView mGridView = null;
	private ArrayList<String> remoteRelativePaths = null;
	private boolean isFirstLoaded = true;
	private int mFirstVisibleItem;
	private int mVisibleItemCount;
	private String currentClassId;
	/**
	 * Both static lists are replaced by the constructor's arguments, so every instance and any
	 * outside reader share the lists of the most recently built adapter.
	 */
	public static List<String> photoSelectedurl = new ArrayList<String>();
	public static List<Boolean> photoSelectedStatus = new ArrayList<Boolean>();
	private int width;
	private String picNumber = "";
	private ViewHolder viewHolder = null;
	private LayoutInflater mInflater;

	public ClassPhotoBaseAdapter(Context context, GridView gridView,
			ArrayList<String> remoteRelativePaths, int screenWidth,
			String currentClassId, List<String> photoSelectedurl,
			List<Boolean> photoSelectedStatus) {
		super();
		this.context = context;
		this.mGridView = gridView;
		this.width = screenWidth;
		this.remoteRelativePaths = remoteRelativePaths;
		this.currentClassId = currentClassId;
		ClassPhotoBaseAdapter.photoSelectedurl = photoSelectedurl;
		ClassPhotoBaseAdapter.photoSelectedStatus = photoSelectedStatus;
		operationHelper = new ImageOperationHelper(context);
		mInflater = LayoutInflater.from(this.context);
		// Only "-2" grids get scroll-driven fetching; other grids show only what is already
		// cached.
		if ("-2".equals(currentClassId)) {
			gridView.setOnScrollListener(this);
		}
		// Appends one false per path, so list indexes line up with positions in
		// remoteRelativePaths only when the list passed in starts empty.
		for (int i = 0; i < remoteRelativePaths.size(); i++) {
			photoSelectedStatus.add(false);
		}
	}

	@Override
	public int getCount() {
		return remoteRelativePaths.size();
	}

	@Override
	public Object getItem(int position) {
		return remoteRelativePaths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * After this, the next "-2" getView call appends one false per path before reading its
	 * position, so every cell is drawn unselected.
	 */
	public void clearChoose() {
		photoSelectedStatus.clear();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		String relativePath = remoteRelativePaths.get(position);
		// Each call appends a false for every path, which guarantees an entry at position even
		// after clearChoose; entries already present keep their values, so earlier toggles are
		// still read.
		if ("-2".equals(currentClassId)) {
			for (int i = 0; i < remoteRelativePaths.size(); i++) {
				photoSelectedStatus.add(false);
			}
			// A fresh holder is made on every call and is then swapped for the recycled view's
			// tagged holder when convertView is reused.
			viewHolder = new ViewHolder();
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.photo_delete_item,
						null);
				viewHolder.photoDetailImage = (ImageView) convertView
						.findViewById(R.id.photoDetailImage);
				viewHolder.photoSelectStatus = (ImageView) convertView
						.findViewById(R.id.photoSelectStatus);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Side length is 11/36 of the screen width, multiplied before the integer division:
			// for width 720, 11 * 720 = 7920, and 7920 / 36 = 220 pixels.
			viewHolder.photoDetailImage
					.setLayoutParams(new RelativeLayout.LayoutParams(11 * width / 36,
							 11 * width / 36));
			viewHolder.photoDetailImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			viewHolder.photoDetailImage.setTag(relativePath);
			// The cache key is the path with "@!96" appended, the same suffix downloadImage passes
			// to phototHumbnail, so a fetched thumbnail is found here on the next redraw.
			Bitmap bitmap = ImageOperationHelper.getCacheImage(relativePath
					+ "@!96");
			if (bitmap != null) {
				viewHolder.photoDetailImage.setImageBitmap(bitmap);
			} else {
				viewHolder.photoDetailImage
						.setImageDrawable(context
								.getResources()
								.getDrawable(
										R.drawable.teacher_image_notice_background_focus));
			}
			if (photoSelectedStatus.get(position)) {
				viewHolder.photoSelectStatus.setImageDrawable(context
						.getResources().getDrawable(R.drawable.selected));

			} else {
				viewHolder.photoSelectStatus.setImageDrawable(context
						.getResources().getDrawable(R.drawable.unselect));
			}

			viewHolder.photoSelectStatus.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Removing and re-inserting at the same index flips the value while keeping
					// the list length and every other index unchanged.
					Boolean flag = photoSelectedStatus.remove(position);
					flag = !flag;
					photoSelectedStatus.add(position, flag);
					picNumber = "";
					// The selected URLs are rebuilt from scratch in path order: with statuses
					// [false, true, false], tapping position 0 gives [true, true, false] and urls
					// [p0, p1].
					photoSelectedurl.clear();
					for (int i = 0; i < remoteRelativePaths.size(); i++) {
						if (photoSelectedStatus.get(i)) {
							photoSelectedurl.add(remoteRelativePaths.get(i));
						}
					}
					// Redraws all cells so the icon of the toggled cell reflects its new status.
					notifyDataSetChanged();
				}
			});
		} else {
			ImageView imageView = null;
			if (convertView == null) {
				imageView = new ImageView(context);
			} else {
				// Reuse assumes the recycled view is an ImageView, which holds because this branch
				// only ever returns ImageViews.
				imageView = (ImageView) convertView;
			}
			imageView.setLayoutParams(new AbsListView.LayoutParams(11 * width / 36,
					 11 * width / 36));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setTag(relativePath);
			Bitmap bitmap = ImageOperationHelper.getCacheImage(relativePath
					+ "@!96");
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				imageView
						.setImageDrawable(context
								.getResources()
								.getDrawable(
										R.drawable.teacher_image_notice_background_focus));
			}

			return imageView;
		}

		return convertView;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Unlike the category adapters, this one fetches on every scroll callback, not just the
		// first one that has visible items.
		mFirstVisibleItem = firstVisibleItem;
		mVisibleItemCount = visibleItemCount;
		downloadImage(mFirstVisibleItem, mVisibleItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fetching resumes for the visible range when scrolling stops; any other state cancels
		// pending helper work.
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
		// No bounds check on the range; an out-of-range index or a cell that is not found throws
		// inside the try, and that position is skipped while the loop goes on to the next.
		for (int i = mFirstVisibleItem; i < mFirstVisibleItem
				+ mVisibleItemCount; i++) {
			try {
				String relativePath = remoteRelativePaths.get(i);
				final ImageView mImageView = (ImageView) mGridView
						.findViewWithTag(relativePath);
				String path = relativePath + "@!96";
				phototHumbnail(path, mImageView);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 下载单张图片
	 * 
	 * @param relativePath
	 * @param mImageView
	 */
	private void phototHumbnail(String relativePath, final ImageView mImageView) {

		// The local copy lives at external storage root + the localFile string + "/" + the path,
		// which for callers here already includes "@!96".
		String SDCardRoot = Environment.getExternalStorageDirectory()
				.toString();
		File file = new File(SDCardRoot
				+ context.getResources().getString(R.string.localFile) + "/"
				+ relativePath);
		if (file.exists()) {

			String relaPath = SDCardRoot
					+ context.getResources().getString(R.string.localFile)
					+ "/" + relativePath;
			// A local file is decoded on the calling thread and set directly; only a missing file
			// goes through the helper's asynchronous download.
			mImageView.setImageBitmap(BitmapFactory.decodeFile(relaPath));
		} else {

			operationHelper.downloadImageNew(relativePath,
					new ImageOperationHelper.OnDownloadImageListener() {

						@Override
						public void downloadImage(String relativePath,
								Bitmap bitmap) {
							// The view can be null if no cell carried the tag when the search ran,
							// and the bitmap can be null if the download produced nothing.
							if (mImageView != null && bitmap != null) {
								mImageView.setImageBitmap(bitmap);
							}
						}
					}, true);
		}
	}

	/**
	 * 停止下载
	 */
	public void stopTask() {
		operationHelper.stopTask();
	}

	public void resetFirstLoadedStatus() {
		isFirstLoaded = true;
	}

	/**
	 * Holds the thumbnail and selection icon of a "-2" cell so recycled views skip the
	 * findViewById lookups.
	 */
	static class ViewHolder {
		ImageView photoDetailImage = null;
		ImageView photoSelectStatus = null;
	}
}
