/*
 * Returns a bitmap for an image URL synchronously. It looks first in ImageOperationHelper's memory
 * cache, then for a file named after the URL's last path segment in the localFile folder under
 * external storage, and downloads only when that file is missing. The download runs on a new
 * thread while the caller waits up to 30 seconds. The bytes are written to the file and decoded
 * from it scaled to the screen width, and the result is cached under the URL.
 */
package com.dalletra.roseapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.ui.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * 同步取得网络图片：先查内存缓存，再查SD卡localFile目录，最后下载（下载在子线程进行，调用方等待结果）
 */
public class ImageLoader {

	/** 下载等待的最长时间（秒） */
	private static final int TIMEOUT_SECONDS = 30;

	/**
	 * @param url 图片的完整地址
	 * @return 按屏幕宽度压缩后的图片，取不到时返回null
	 */
	public static Bitmap getBitmap(final String url, Context context) throws Exception {
		Bitmap bitmap = ImageOperationHelper.getBitmapFromImageCache(url);
		if (bitmap != null) {
			return bitmap;
		}
		int side = context.getResources().getDisplayMetrics().widthPixels;
		// The name is the part after the last "/", so a URL ending in /a/b.jpg maps to b.jpg; URLs
		// ending in the same name share one file.
		File file = new File(Environment.getExternalStorageDirectory().toString()
				+ context.getResources().getString(R.string.localFile), url.substring(url.lastIndexOf("/") + 1));
		if (!file.exists()) {
			FutureTask<byte[]> task = new FutureTask<byte[]>(new Callable<byte[]>() {
				@Override
				public byte[] call() throws Exception {
					return download(url);
				}
			});
			new Thread(task).start();
			// get throws TimeoutException after 30 seconds and ExecutionException when download
			// fails, and both leave this method. After a timeout the download thread keeps
			// running.
			byte[] data = task.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
			// null means a non-200 response, so nothing is written or cached.
			if (data == null) {
				return null;
			}
			try {
				file.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(data);
				fos.close();
			} catch (Exception e) {
				// SD卡不可写时直接解码下载的数据
				file.delete();
				// Decoding the bytes directly skips the side limit, so this bitmap keeps full
				// resolution.
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		}
		if (bitmap == null) {
			// side is the screen width in pixels and is used for both limits.
			bitmap = ImageOperationHelper.getCompressBitmapFromFilePath(file.getPath(), side, side);
		}
		// The key is the full URL, the same key checked at the start.
		ImageOperationHelper.addBitmapToImageCache(url, bitmap);
		return bitmap;
	}

	/** 下载地址内容，非200时返回null */
	private static byte[] download(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		try {
			// A non-200 status returns null before the body is read; finally disconnects in every
			// case.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			is.close();
			return bos.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}
