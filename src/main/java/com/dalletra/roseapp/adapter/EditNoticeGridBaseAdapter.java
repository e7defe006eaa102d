/*
 * Shows the images waiting to be sent with a notice, drawing each cell from three position-matched
 * lists set by the caller: local paths, upload flags and server thumbnails. The path list decides
 * the count; a server thumbnail is used when present, otherwise the local file is decoded at a
 * reduced size and cached by path. A progress view shows while the cell's flag is TRUE.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalletra.roseapp.ui.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 编辑通知/风采的待发图片网格适配器：上传中显示进度，上传后显示服务器缩略图
 */
public class EditNoticeGridBaseAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/** 格子边长 */
	private int itemSize;
	/** 本地图片路径 */
	private List<String> data;
	/** 各图是否仍在上传 */
	private List<Boolean> data2;
	/** 服务器缩略图，未下载时为null */
	private List<Bitmap> data3;
	/** 本地图片解码缓存 */
	private Map<String, Bitmap> localThumbs = new HashMap<String, Bitmap>();

	public EditNoticeGridBaseAdapter(Context context, int screenWidth) {
		mInflater = LayoutInflater.from(context);
		// 与通知详情图片网格一致：屏宽的2/9
		itemSize = 2 * screenWidth / 9;
	}

	/** 设置本地图片路径列表（保留引用） */
	public void setData(List<String> data) {
		// All three setters keep references, so the caller must call notifyDataSetChanged after
		// changing any of them.
		this.data = data;
	}

	/** 设置上传状态列表：true为上传中 */
	public void setData2(List<Boolean> data2) {
		this.data2 = data2;
	}

	/** 设置服务器缩略图列表 */
	public void setData3(List<Bitmap> data3) {
		this.data3 = data3;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.pre_notice_gridview_item, null);
			holder = new ViewHolder();
			holder.photo = (ImageView) convertView.findViewById(R.id.gridPhotoItem);
			holder.progress = convertView.findViewById(R.id.progress);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The size is applied only when the photo already has layout params; otherwise the
		// layout's own size stays.
		if (holder.photo.getLayoutParams() != null) {
			holder.photo.getLayoutParams().width = itemSize;
			holder.photo.getLayoutParams().height = itemSize;
		}
		Bitmap bitmap = null;
		// The thumbnail and flag lists may be shorter than the path list or null; missing entries
		// fall back to the local image and to no progress.
		if (data3 != null && position < data3.size()) {
			bitmap = data3.get(position);
		}
		if (bitmap == null) {
			bitmap = localThumb(data.get(position));
		}
		holder.photo.setImageBitmap(bitmap);
		// Only an explicit TRUE counts; null or FALSE hides the progress view.
		boolean uploading = data2 != null && position < data2.size()
				&& Boolean.TRUE.equals(data2.get(position));
		if (holder.progress != null) {
			holder.progress.setVisibility(uploading ? View.VISIBLE : View.GONE);
		}
		return convertView;
	}

	/**
	 * 按格子大小缩小解码本地图片
	 */
	private Bitmap localThumb(String path) {
		if (path == null) {
			return null;
		}
		Bitmap cached = localThumbs.get(path);
		if (cached != null) {
			return cached;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions, so choosing the sample size allocates no
		// pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// At least 1, since a zero cell size would keep the loop condition true for every sample.
		int target = Math.max(itemSize, 1);
		// Doubles the sample while both halved sides stay at or above the cell size: a 3000x2000
		// image with a 160 px cell stops at 8 and decodes to 375x250.
		while (options.outWidth / (sample * 2) >= target && options.outHeight / (sample * 2) >= target) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// A failed decode is not cached, so the file is tried again on the next bind; cached
		// bitmaps are never removed here.
		if (bitmap != null) {
			localThumbs.put(path, bitmap);
		}
		return bitmap;
	}

	static class ViewHolder {
		ImageView photo;
		View progress;
	}
}
