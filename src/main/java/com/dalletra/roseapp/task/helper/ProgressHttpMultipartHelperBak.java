/*
 * Uploads one photo in the background as a multipart POST that carries the string parameters and
 * the file itself. It reports progress and the result to a listener, identified by a tag. The
 * multipart entity calls back as it writes, and doInBackground turns that into a percentage of the
 * entity's length and publishes it. onProgressUpdate and onPostExecute forward the values on the
 * UI thread. Success is decided by parsing the JSON reply.
 */
package com.dalletra.roseapp.task.helper;

import android.content.Context;
import android.os.AsyncTask;

import com.dalletra.roseapp.ui.R;
import com.dalletra.roseapp.util.CommonTools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 照片上传处理
 * 
 */
public class ProgressHttpMultipartHelperBak extends AsyncTask<String, Integer, Boolean> {

	private Context context;
	private Map<String, String> requestParams;
	private String uploadFileKey;
	private File uploadFile;
	private String progressBarTag;
	private ProgessUpdateListener listener;
	/**
	 * Set from the entity's content length before execute, because the progress callback divides
	 * by it once writing starts.
	 */
	private long totalSize;

	public ProgressHttpMultipartHelperBak(Context context, Map<String, String> requestParams, String uploadFileKey,
			File uploadFile, String progressBarTag, ProgessUpdateListener listener) {

		this.context = context;
		this.requestParams = requestParams;
		this.uploadFileKey = uploadFileKey;
		this.uploadFile = uploadFile;
		this.progressBarTag = progressBarTag;
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... params) {

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost request = new HttpPost(context.getResources().getString(R.string.remoteAddress)
				+ context.getResources().getString(R.string.uploadPhoto));

		try {

			ProgressMultipartEntity requestParams = new ProgressMultipartEntity(
					new ProgressMultipartEntity.ProgressListener() {
						@Override
						public void progress(long num) {
							// For example, 3000 of 12000 bytes gives 25.0, which is published as
							// 25.
							float progress = (float) num / (float) totalSize * 100;
							publishProgress((int) progress);
						}
					});

			if (null != this.requestParams) {
				for (String strKey : this.requestParams.keySet()) {
					StringBody stringBody = new StringBody(this.requestParams.get(strKey));
					requestParams.addPart(strKey, stringBody);
				}
			}

			// The file part is optional; without a file, only the string fields are sent.
			if (null != uploadFile) {
				FileBody fileBody = new FileBody(uploadFile);
				requestParams.addPart(uploadFileKey, fileBody);
			}
			request.setEntity(requestParams);

			totalSize = requestParams.getContentLength();

			HttpResponse httpResponse = httpClient.execute(request);

			String returnStr = CommonTools.trimBothSpace(EntityUtils.toString(httpResponse.getEntity()));

			if (CommonTools.isNotEmpty(returnStr)) {
				List<Map<String, String>> photoList = new ArrayList<Map<String, String>>();
				try {
					// The reply must be an object whose "result" array holds objects with
					// "fileRelativePath" and "fileStyle". A missing key throws into the inner
					// catch, which keeps the entries already added. So a good first element
					// followed by a bad second one still returns true.
					JSONObject processResult = new JSONObject(returnStr);
					JSONArray jsonArray = processResult.getJSONArray("result");
					if (null != jsonArray && jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject classData = (JSONObject) jsonArray.get(i);

							Map<String, String> photoInfo = new HashMap<String, String>();
							photoInfo.put("fileRelativePath", classData.getString("fileRelativePath"));
							photoInfo.put("fileStyle", classData.getString("fileStyle"));
							photoList.add(photoInfo);
						}
					}
				} catch (Exception e) {
					// 返回内容无法解析时按上传失败处理
				}

				// True only when at least one element was read. An empty array, an unparsable
				// reply or an empty body all give false.
				if (photoList.size() > 0) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * 进度信息
	 */
	@Override
	protected void onProgressUpdate(Integer... progress) {
		listener.updateProgress(progressBarTag, progress);
	}

	/**
	 * 照片同步完成
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		listener.updateFinished(progressBarTag, result);
	}

	/**
	 * 照片同步进度接口
	 * 
	 */
	public interface ProgessUpdateListener {
		public void updateProgress(String progressBarTag, Integer... progress);

		public void updateFinished(String progressBarTag, Boolean result);
	}
}
