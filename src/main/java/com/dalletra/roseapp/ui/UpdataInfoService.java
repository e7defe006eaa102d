/*
 * Fetches the update information over HTTP and turns it into an UpdataInfo. The address comes from
 * a string resource, the whole response body is read into memory, decoded as UTF-8 and parsed as
 * one JSON object.
 */
package com.dalletra.roseapp.ui;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 获取服务器端的升级信息
 */
public class UpdataInfoService {

	private final Context context;

	public UpdataInfoService(Context context) {
		this.context = context;
	}

	/**
	 * @param urlId 升级信息地址的字符串资源ID
	 */
	public UpdataInfo getUpdataInfo(int urlId) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(context.getResources().getString(urlId)).openConnection();
		// Both timeouts are 5000 ms, so an unreachable or stalled server fails with an exception
		// after about 5 seconds per phase.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		try {
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			JSONObject json = new JSONObject(bos.toString("UTF-8"));
			UpdataInfo info = new UpdataInfo();
			// getString throws JSONException when a key is missing, so version, forceupdate and
			// apkurl must all be present; finally still disconnects.
			info.setVersion(json.getString("version"));
			info.setForceupdate(json.getString("forceupdate"));
			info.setApkurl(json.getString("apkurl"));
			return info;
		} finally {
			conn.disconnect();
		}
	}
}
