/*
 * Pages through a list of image names at full screen. Each page inflates
 * notice_detail_photo_pager_item, passes the image URI to MyImageLoader and adds the view to the
 * pager, using the view itself as the page key. imageUri prefers a copy under the SD card's
 * localFile directory, the same directory ImageOperationHelper.localFile saves into, and falls
 * back to the image server address. Tapping any page finishes the hosting Activity.
 */
package com.dalletra.roseapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalletra.roseapp.ui.R;
import com.dalletra.roseapp.util.MyImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 通知图片大图分页适配器：有本地缓存用本地文件，否则从图片服务器加载，点击关闭
 */
public class NoticeDetailPagerAdapter extends PagerAdapter {
	protected Context context;
	protected List<String> data;
	private LayoutInflater mInflater;

	public NoticeDetailPagerAdapter(Context context, ArrayList<String> data) {
		this.context = context;
		this.data = data == null ? new ArrayList<String>() : data;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view as its key, so an identity comparison is enough.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// attachToRoot is false so the layout params come from the container, while the explicit
		// addView below does the attaching.
		View view = mInflater.inflate(R.layout.notice_detail_photo_pager_item, container, false);
		ImageView image = (ImageView) view.findViewById(R.id.pager_img);
		MyImageLoader.loadImage(imageUri(data.get(position)), image);
		// 点击图片关闭查看页面
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (context instanceof Activity) {
					((Activity) context).finish();
				}
			}
		});
		container.addView(view);
		return view;
	}

	/**
	 * 图片地址：本地已下载的用文件，否则用服务器地址
	 */
	protected String imageUri(String imageName) {
		String path = Environment.getExternalStorageDirectory().toString()
				+ context.getResources().getString(R.string.localFile) + File.separator + imageName;
		if (new File(path).exists()) {
			return "file://" + path;
		}
		return context.getResources().getString(R.string.imageDownLoadAddress) + imageName;
	}
}
