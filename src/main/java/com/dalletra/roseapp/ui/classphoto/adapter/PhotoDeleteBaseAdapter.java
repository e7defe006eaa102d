/*
 * Feeds a grid of photo thumbnails in which each cell can show a selection mark, loading the
 * thumbnails lazily from scroll events. getView only shows a cached bitmap or a placeholder, and
 * it tags each image with its path. When scrolling stops, or on the first onScroll with visible
 * items, downloadImage walks the visible positions, finds each image by that tag and loads its
 * thumbnail from a local file or through the helper's download. Any other scroll state stops the
 * helper's tasks.
 */
package com.dalletra.roseapp.ui.classphoto.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.ui.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoDeleteBaseAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
	private Context context;// 运行上下文
	private ArrayList<String> datas;// 图片数据
	/**
	 * Static, so it is shared by every instance and outlives the adapter; getView reads it by
	 * position, so it must hold at least getCount() entries.
	 */
	public static List<Boolean> photoSelectedStatus = new ArrayList<Boolean>();// 图片选择状态
	private ImageOperationHelper operationHelper;
	/**
	 * Cleared after the first onScroll that reports visible items, so the first page loads once
	 * without waiting for a scroll to end; resetFirstLoadedStatus sets it again.
	 */
	private boolean isFirstLoaded = true;// 是否为第一次加载
	private GridView mGridView;
	private LayoutInflater mInflater;// 视图容器
	/**
	 * Last visible range reported by onScroll, kept because onScrollStateChanged receives no range
	 * of its own.
	 */
	private int mFirstVisibleItem;
	private int mVisibleItemCount;

	static class ViewHolder {
		ImageView photoDetailImage = null;
		ImageView photoSelectStatus = null;
	}

	/**
	 * <li>构造函数，接收不同的数据
	 */
	public PhotoDeleteBaseAdapter(Context context, GridView gridView, ArrayList<String> datas) {
		this.context = context;
		this.mGridView = gridView;
		this.datas = datas;
		operationHelper = new ImageOperationHelper(context);
		this.mInflater = LayoutInflater.from(this.context);
		// The adapter makes itself the grid's only scroll listener, so thumbnails load only for
		// the grid passed here.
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
		// 图片名称
		final String photoPath = datas.get(position);
		// 创建一个ViewHolder引用变量
		ViewHolder holder = null;
		if (convertView == null) {
			// 初始化convertView
			convertView = mInflater.inflate(R.layout.photo_category_detail_item, null);
			holder = new ViewHolder();
			holder.photoDetailImage = (ImageView) convertView.findViewById(R.id.photoDetailImage);
			holder.photoSelectStatus = (ImageView) convertView.findViewById(R.id.photoSelectStatus);
			// 装载数据
			convertView.setTag(holder);
		} else {
			// 取得ViewHolder对象
			holder = (ViewHolder) convertView.getTag();
		}
		// A true entry shows the mark; INVISIBLE rather than GONE keeps the cell layout unchanged.
		if (photoSelectedStatus.get(position)) {
			holder.photoSelectStatus.setVisibility(View.VISIBLE);
		} else {
			holder.photoSelectStatus.setVisibility(View.INVISIBLE);
		}
		// The path tag lets downloadImage find this cell later with findViewWithTag; a recycled
		// view takes the new path, so it is no longer found under the old one.
		holder.photoDetailImage.setTag(photoPath);
		// The key is the path plus "@!96", the same string downloadImage hands to phototHumbnail;
		// on a miss the placeholder stays until a load sets the bitmap.
		Bitmap bmp = ImageOperationHelper.getCacheImage(photoPath + "@!96");
		if (bmp != null) {
			holder.photoDetailImage.setImageBitmap(bmp);
		} else {
			holder.photoDetailImage.setImageDrawable(context.getResources().getDrawable(R.drawable.friends_sends_pictures_no));
		}
		// 返回convertView
		return convertView;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		mFirstVisibleItem = firstVisibleItem;
		mVisibleItemCount = visibleItemCount;
		// 如果当前是第一次加载，下载当前页面的图片
		if (isFirstLoaded && visibleItemCount > 0) {
			// Without this, the first page would load only after the user scrolls and stops.
			downloadImage(mFirstVisibleItem, mVisibleItemCount);
			isFirstLoaded = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			downloadImage(mFirstVisibleItem, mVisibleItemCount);
		} else {
			stopTask();
		}
	}

	/**
	 * 下载图片
	 * 
	 * @param firstVisibleItem
	 * @param visibleItemCount
	 */
	private void downloadImage(int firstVisibleItem, int visibleItemCount) {
		// Covers firstVisibleItem up to but excluding firstVisibleItem + visibleItemCount, e.g. 8
		// and 12 give positions 8 to 19.
		for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
			// Each position is handled alone: an exception is printed and the loop goes on to the
			// next one.
			try {
				final String path = datas.get(i);
				ImageView mImageView = null;
				// Null when no cell holds this path; the load still runs and its callback then
				// sets nothing.
				mImageView = (ImageView) mGridView.findViewWithTag(path);
				// 下载
				String thumbnailRsie = "@!96";
				phototHumbnail(path + thumbnailRsie, mImageView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 照片缩略图
	 * 
	 * @param relativePath
	 *            图片路径
	 * @param mImageView
	 *            图片视图
	 */
	private void phototHumbnail(final String relativePath, final ImageView mImageView) {
		// The file is looked for under the external storage root plus the localFile resource
		// folder; if present, the helper loads it by the path relative to that root, otherwise
		// downloadImageNew fetches it by the relative path.
		File file = new File(Environment.getExternalStorageDirectory() + context.getResources().getString(R.string.localFile) + "/" + relativePath);
		if (file.exists()) {
			operationHelper.downloadLocalImage(context.getResources().getString(R.string.localFile) + "/" + relativePath, new ImageOperationHelper.OnDownloadImageListener() {

				@Override
				public void downloadImage(String path, Bitmap bmp) {
					if (mImageView != null && bmp != null) {
						mImageView.setImageBitmap(bmp);
					}
				}
			}, true);
		} else {
			operationHelper.downloadImageNew(relativePath, new ImageOperationHelper.OnDownloadImageListener() {

				@Override
				public void downloadImage(String path, Bitmap bmp) {
					if (mImageView != null && bmp != null) {
						mImageView.setImageBitmap(bmp);
					}
				}
			}, true);
		}
	}

	/**
	 * 停止任务
	 */
	public void stopTask() {
		operationHelper.stopTask();
	}

	/**
	 * 重置第一次加载状态
	 */
	public void resetFirstLoadedStatus() {
		// Makes the next onScroll with visible items load the visible range again.
		isFirstLoaded = true;
	}
}
