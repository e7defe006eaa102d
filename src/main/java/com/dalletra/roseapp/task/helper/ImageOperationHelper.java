package com.dalletra.roseapp.task.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.dalletra.roseapp.ui.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片操作辅助类：从图片服务器下载图片并缓存到SD卡，回调在主线程执行
 */
public class ImageOperationHelper {

	/** 图片下载完成的回调，下载失败时bitmap为null */
	public static interface OnDownloadImageListener {
		void downloadImage(String relativePath, Bitmap bitmap);
	}

	private static final ExecutorService taskThreadPool = Executors.newFixedThreadPool(3);

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageOperationHelper(Context context) {
		this.context = context;
	}

	/**
	 * 下载图片服务器上的图片
	 *
	 * @param relativePath 相对于图片服务器地址的路径（可带样式后缀，如"@!64"）
	 * @param saveToSdCard 是否保存到SD卡的本地目录（localFile/relativePath）
	 */
	public void downloadImageNew(final String relativePath, final OnDownloadImageListener listener,
			final boolean saveToSdCard) {
		final String url = context.getResources().getString(R.string.imageDownLoadAddress) + relativePath;
		final File target = new File(Environment.getExternalStorageDirectory().toString()
				+ context.getResources().getString(R.string.localFile), relativePath);
		taskThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream is = conn.getInputStream();
						byte[] data = readAll(is);
						is.close();
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
						if (bitmap != null && saveToSdCard) {
							target.getParentFile().mkdirs();
							FileOutputStream fos = new FileOutputStream(target);
							fos.write(data);
							fos.close();
						}
					}
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.downloadImage(relativePath, result);
					}
				});
			}
		});
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = is.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		return bos.toByteArray();
	}

	/** 将图片缩放到指定宽高 */
	public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
		return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
	}
}
