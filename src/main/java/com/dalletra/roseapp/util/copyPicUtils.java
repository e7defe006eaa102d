/*
 * Saves a bitmap as a JPEG in a folder under external storage and reports the outcome through
 * ShowPopupWindow. It then registers the file with MediaStore and asks LocalPhotoUtil to scan it.
 */
package com.dalletra.roseapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 保存图片到相册的工具类
 */
public class copyPicUtils {
	/**
	 * 把图片保存到sdcard，并且通知系统扫描更新相册
	 */
	public static void saveImageToGallery(Context context, Bitmap bmp) {
		// 首先保存图片
		File appDir = new File(Environment.getExternalStorageDirectory(),
				"青豆收藏");
		// mkdirs also creates any missing parent folders. Its result is not checked, so a failure
		// only surfaces later as a FileNotFoundException.
		if (!appDir.exists()) {
			appDir.mkdirs();
		}
		// 获取系统时间
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_hhmmss");
		String date = sdf.format(new Date());
		String fileName = "QD_" + date + ".jpg";
		File file = new File(appDir, fileName);
		// Quality 100 keeps the most JPEG detail. Both exception branches show the same failure
		// popup, and the method still goes on to the gallery steps below.
		try {
			FileOutputStream fos = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
			ShowPopupWindow.showPopupWindow(context, "(图片:" + fileName
					+ ")\n图片已复制到“相册/青豆收藏”");
		} catch (FileNotFoundException e) {
			ShowPopupWindow.showPopupWindow(context, "复制图片失败，请稍后重试");
			e.printStackTrace();
		} catch (IOException e) {
			ShowPopupWindow.showPopupWindow(context, "复制图片失败，请稍后重试");
			e.printStackTrace();
		}
		// 其次把文件插入到系统图库
		try {
			MediaStore.Images.Media.insertImage(context.getContentResolver(),
					file.getAbsolutePath(), fileName, null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// 最后通知图库更新
		LocalPhotoUtil.scanPhotos(file.getAbsolutePath(), context);
	}
}
