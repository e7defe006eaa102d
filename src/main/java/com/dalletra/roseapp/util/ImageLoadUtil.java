/*
 * Application subclass that, at startup, sets up Universal Image Loader with its default
 * configuration and initialises the push SDK's PushManager. It also carries the upgrade download
 * URL and a downloading flag.
 */
package com.dalletra.roseapp.util;

import android.app.Application;

import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 应用的Application：初始化图片加载器和个推SDK，保存升级下载的全局状态
 */
public class ImageLoadUtil extends Application {

	/** 升级安装包的下载地址 */
	public String downloadApkUrl;

	/** 是否正在下载升级包 */
	private boolean download;

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// 应用启动时初始化个推SDK
		PushManager.getInstance().initialize(this);
	}

	public void setDownload(boolean download) {
		this.download = download;
	}
}
