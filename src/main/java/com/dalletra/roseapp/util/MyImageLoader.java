/*
 * Lets callers show an image from just an address and a view. Each display call first makes sure
 * the shared loader singleton is set up with a default configuration built from the application
 * context. It then displays with one of two fixed option sets: head images fall back to the
 * default avatar, and other images clear the reused view before loading.
 */
package com.dalletra.roseapp.util;

import android.widget.ImageView;

import com.dalletra.roseapp.ui.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Universal-Image-Loader的简单封装：显示头像和图片（支持http://和file://地址）
 */
public class MyImageLoader {

	/** 头像：加载中、地址为空或失败时显示默认头像 */
	private static final DisplayImageOptions HEAD_OPTIONS = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.mini_avatar).showImageForEmptyUri(R.drawable.mini_avatar)
			.showImageOnFail(R.drawable.mini_avatar).cacheInMemory(true).cacheOnDisk(true)
			.considerExifParams(true).build();

	/** 普通图片：复用的控件先清空，避免显示上一张图片 */
	private static final DisplayImageOptions IMAGE_OPTIONS = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();

	/** 显示头像 */
	public static void loadHeadImg(String uri, ImageView imageView) {
		// Loading, an empty address and a failure all show the same default avatar, so a head view
		// is never left blank.
		getLoader(imageView).displayImage(uri, imageView, HEAD_OPTIONS);
	}

	/** 显示图片 */
	public static void loadImage(String uri, ImageView imageView) {
		getLoader(imageView).displayImage(uri, imageView, IMAGE_OPTIONS);
	}

	/** 图片加载器未初始化时按默认配置初始化 */
	private static ImageLoader getLoader(ImageView imageView) {
		ImageLoader loader = ImageLoader.getInstance();
		// The lock lets only one caller run init while the loader is not yet set up.
		synchronized (MyImageLoader.class) {
			if (!loader.isInited()) {
				// The configuration is built once, from whichever view's context arrives first.
				loader.init(ImageLoaderConfiguration.createDefault(imageView.getContext().getApplicationContext()));
			}
		}
		return loader;
	}
}
