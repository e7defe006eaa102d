/*
 * Reads a photo file's EXIF orientation tag to turn its decoded bitmap upright, and asks the media
 * scanner to add a file to the gallery. The two static methods are independent and share no state.
 */
package com.dalletra.roseapp.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * 本地照片工具：按拍摄方向旋转照片，通知图库扫描
 */
public class LocalPhotoUtil {

	/** 按照片文件EXIF中的方向旋转图片，返回旋转后的图片 */
	public static Bitmap photoSpinMethod(String path, Bitmap bitmap) {
		int degree = 0;
		try {
			// A missing tag reads as ORIENTATION_NORMAL, and flipped or transposed orientations
			// also leave degree at 0, so only the three plain rotations are applied.
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				degree = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				degree = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				degree = 270;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// An unreadable file ends up here with degree 0, so the input bitmap, or null, comes back
		// unchanged.
		if (degree == 0 || bitmap == null) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// A 90 or 270 degree turn swaps the sides, e.g. 4000x3000 becomes 3000x4000; true turns on
		// filtering.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** 通知媒体扫描器把文件加入图库 */
	public static void scanPhotos(String path, Context context) {
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
	}
}
