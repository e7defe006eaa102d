/*
 * Static helpers that pass folder creation, UUID file names, extension parsing and photo
 * compression straight to ImageOperationHelper. getPhotoFile only wraps the path in a File without
 * checking that it exists.
 */
package com.dalletra.roseapp.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.dalletra.roseapp.task.helper.ImageOperationHelper;

import java.io.File;

/**
 * 班级圈、组互动的照片和文件工具：建文件夹、UUID文件名、扩展名、压缩照片
 */
public class CommonPhotoUtil {

	private final Context context;

	public CommonPhotoUtil(Context context) {
		this.context = context;
	}

	/** 在SD卡根目录下创建文件夹（如"/roseapp"），已存在或创建成功返回true */
	public static boolean createFolder(String folder) {
		return ImageOperationHelper.createFolder(folder);
	}

	/** 去掉"-"的UUID，用作文件名 */
	public static String getUUID() {
		return ImageOperationHelper.getUUID();
	}

	/** 文件扩展名（含"."，如".jpg"），没有扩展名时返回空串 */
	public static String getFileExtName(File file) {
		// Only the file name is passed on, so dots in parent folder names are never part of the
		// parsed string.
		return ImageOperationHelper.getFileExtName(file.getName());
	}

	/** 取得要上传的文件 */
	public static File getPhotoFile(String path) {
		return new File(path);
	}

	/** 把照片压缩到宽高上限以内（像素） */
	public static Bitmap compressPhoto(String path, float maxWidth, float maxHeight) {
		// The float limits are truncated to int, so 799.9 becomes 799.
		return ImageOperationHelper.getCompressBitmapFromFilePath1(path, (int) maxWidth, (int) maxHeight);
	}
}
