/*
 * Downloads a URL into a folder under external storage on the calling thread. Success is returned
 * as a boolean, and any exception is printed and turned into false.
 */
package com.dalletra.roseapp.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 同步下载文件到SD卡
 */
public class DownloadUtil {

	/**
	 * @param dir 相对于SD卡根目录的文件夹
	 * @param fileName 保存的文件名
	 * @param url 下载地址
	 * @return 下载成功返回true
	 */
	public boolean downLoadImage(String dir, String fileName, String url) {
		try {
			// The mkdirs result is ignored; if the folder cannot be made, the FileOutputStream
			// below throws and the method returns false.
			File folder = new File(Environment.getExternalStorageDirectory(), dir);
			folder.mkdirs();
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			// Any status other than 200 returns false before a file is created.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(new File(folder, fileName));
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			fos.close();
			is.close();
			conn.disconnect();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
