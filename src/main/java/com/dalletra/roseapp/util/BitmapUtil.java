/*
 * Decodes an image file at a reduced power-of-two resolution, reading the size first in a
 * bounds-only pass.
 */
package com.dalletra.roseapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 按屏幕大小解码本地图片
 */
public class BitmapUtil {

	/**
	 * @param path 图片文件的完整路径
	 * @param maxWidth 最大宽度（像素）
	 * @param maxHeight 最大高度（像素）
	 */
	public static Bitmap ReadBitmapWithUrl(Context context, String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Doubles while half the sampled width or height still reaches its limit, so each decoded
		// side stays below twice its limit. Example: a 4000×3000 file with limits 1080×1920 gets 2
		// (4000/2 ≥ 1080, then 1000 and 750 are both below), giving 2000×1500. Non-positive limits
		// give full size.
		while (maxWidth > 0 && maxHeight > 0
				&& (options.outWidth / (sampleSize * 2) >= maxWidth || options.outHeight / (sampleSize * 2) >= maxHeight)) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
