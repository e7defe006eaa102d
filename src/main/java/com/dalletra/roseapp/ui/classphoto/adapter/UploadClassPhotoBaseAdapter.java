/*
 * Backs the grid of photos picked for a class upload, where an item equal to "@@" shows the add
 * button instead of a photo. Thumbnails come from ImageOperationHelper's cache. Missing ones are
 * loaded asynchronously by path and drawn into whichever ImageView carries that path as its tag.
 * Loading pauses while the grid scrolls and resumes for the visible cells when it stops. A set of
 * in-flight paths prevents loading the same photo twice at once.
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
import java.util.HashSet;
import java.util.Set;

/**
 * 
 * 内容：上传班级相片的预览图片列表适配器，末项"@@"为添加按钮
 */
public class UploadClassPhotoBaseAdapter extends BaseAdapter implements
		AbsListView.OnScrollListener {
	/** 添加按钮占位路径 */
	private static final String ADD_ITEM = "@@";

	private Context context = null;
	private ImageOperationHelper operationHelper = null;
	private ArrayList<String> datas = null;
	private GridView mGridView = null;
	private LayoutInflater mInflater;
	/** 格子边长：屏宽的1/4 */
	private int itemSize;
	/** 是否正在滑动，滑动时不加载 */
	private boolean isScrolling = false;
	/** 正在加载的路径，避免重复加载 */
	private Set<String> loading = new HashSet<String>();

	public UploadClassPhotoBaseAdapter(Context context, GridView gridView,
			ArrayList<String> datas, int screenWidth) {
		super();
		this.context = context;
		this.mGridView = gridView;
		this.datas = datas;
		// Four square cells per row: a 1080-pixel screen gives 270-pixel cells, and integer
		// division drops any remainder.
		this.itemSize = screenWidth / 4;
		operationHelper = new ImageOperationHelper(context);
		mInflater = LayoutInflater.from(this.context);
		// The adapter makes itself the grid's scroll listener, replacing any listener set before.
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
			// The shared item layout has a selection marker that this grid does not use, so it is
			// hidden once when the cell is created.
			View selectStatus = convertView.findViewById(R.id.photoSelectStatus);
			if (selectStatus != null) {
				selectStatus.setVisibility(View.GONE);
			}
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Each cell is forced to itemSize square; when the image has no layout parameters the
		// inflated size is kept.
		if (viewHolder.photoDetailImage.getLayoutParams() != null) {
			viewHolder.photoDetailImage.getLayoutParams().width = itemSize;
			viewHolder.photoDetailImage.getLayoutParams().height = itemSize;
		}
		// The tag is set before the early return, so a recycled cell retagged with a new path no
		// longer matches an older load's findViewWithTag lookup.
		viewHolder.photoDetailImage.setTag(photoPath);
		if (ADD_ITEM.equals(photoPath)) {
			viewHolder.photoDetailImage.setImageResource(R.drawable.bk_add);
			return convertView;
		}
		// A cached bitmap is shown at once. Otherwise a placeholder is shown, and while scrolling
		// the load is left to onScrollStateChanged.
		Bitmap bitmap = ImageOperationHelper.getCacheImage(photoPath);
		if (bitmap != null) {
			viewHolder.photoDetailImage.setImageBitmap(bitmap);
		} else {
			viewHolder.photoDetailImage.setImageResource(R.drawable.friends_sends_pictures_no);
			// 新加入的图片不经过滑动也要加载
			if (!isScrolling) {
				loadImage(photoPath);
			}
		}
		return convertView;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 停止滑动时加载可见格子，滑动中取消待加载任务
		isScrolling = scrollState != SCROLL_STATE_IDLE;
		if (isScrolling) {
			stopTask();
		} else {
			// Clamping last to the list size and first to 0 keeps the loop inside datas whatever
			// positions the grid reports.
			int first = view.getFirstVisiblePosition();
			int last = Math.min(view.getLastVisiblePosition(), datas.size() - 1);
			for (int i = Math.max(first, 0); i <= last; i++) {
				String path = datas.get(i);
				if (!ADD_ITEM.equals(path) && ImageOperationHelper.getCacheImage(path) == null) {
					loadImage(path);
				}
			}
		}
	}

	/**
	 * 加载本地图片缩略图，完成后按路径找到对应格子显示
	 */
	private void loadImage(final String photoPath) {
		// Set.add returns false for a path already loading, so repeat requests are dropped until
		// the callback removes it or stopTask clears the set.
		if (!loading.add(photoPath)) {
			return;
		}
		operationHelper.downloadLocalPhotoImage(photoPath,
				new ImageOperationHelper.OnDownloadImageListener() {

					@Override
					public void downloadImage(String relativePath, Bitmap bitmap) {
						loading.remove(photoPath);
						// The view is looked up by tag when loading ends, so a cell recycled for
						// another path is left alone; a null bitmap leaves the placeholder.
						ImageView mImageView = (ImageView) mGridView.findViewWithTag(photoPath);
						if (mImageView != null && bitmap != null) {
							mImageView.setImageBitmap(bitmap);
						}
					}
				});
	}

	/**
	 * 停止加载
	 */
	public void stopTask() {
		// Clearing the set lets the cancelled paths be requested again when scrolling stops.
		loading.clear();
		operationHelper.stopTask();
	}

	/**
	 * 图片控件
	 * 
	 */
	static class ViewHolder {
		ImageView photoDetailImage = null;
	}
}
