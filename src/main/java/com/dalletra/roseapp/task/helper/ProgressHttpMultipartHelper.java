/*
 * Uploads one photo in the background and reports progress and the outcome to a listener,
 * identified by a tag. doInBackground first sends the image bytes to an OSS bucket under the
 * file's name. It then posts the string parameters plus that file name to the app's upload
 * address, and counts success only if the reply contains "upload_success". The multipart entity's
 * callback turns bytes written into a percentage, which onProgressUpdate passes to the listener on
 * the UI thread; onPostExecute passes the final boolean.
 */
package com.dalletra.roseapp.task.helper;

import android.content.Context;
import android.os.AsyncTask;

import com.aliyun.mbaas.oss.storage.OSSBucket;
import com.aliyun.mbaas.oss.storage.OSSFile;
import com.dalletra.roseapp.ui.R;
import com.dalletra.roseapp.util.CommonTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 照片上传处理
 * 
 */
public class ProgressHttpMultipartHelper extends AsyncTask<String, Integer, Boolean> {

	private Context context;
	private Map<String, String> requestParams;
	private String uploadFileKey;
	private File uploadFile;
	private String progressBarTag;
	private ProgessUpdateListener listener;
	/**
	 * Content length of the form entity. It is set before execute, so the progress callback has
	 * its divisor by the time it runs.
	 */
	private long totalSize;

	private OSSBucket classPhotoBucket;

	public ProgressHttpMultipartHelper(Context context, Map<String, String> requestParams, String uploadFileKey,
			File uploadFile, String progressBarTag, ProgessUpdateListener listener, OSSBucket classPhotoBucket) {

		this.context = context;
		this.requestParams = requestParams;
		this.uploadFileKey = uploadFileKey;
		this.uploadFile = uploadFile;
		this.progressBarTag = progressBarTag;
		this.listener = listener;
		this.classPhotoBucket = classPhotoBucket;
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
							// Bytes written so far as a share of totalSize. For example, 5000 of
							// 20000 gives 25.0, which is published as 25.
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

			if (null != uploadFile) {
				// Only the file name travels in the form; the file's content goes to OSS below.
				StringBody stringBody = new StringBody(uploadFile.getName());
				requestParams.addPart(uploadFileKey, stringBody);
			}
			request.setEntity(requestParams);

			totalSize = requestParams.getContentLength();

			String fileName = uploadFile.getName();
			// 上传文件到阿里云OSS
			OSSFile ossFile = new OSSFile(classPhotoBucket, fileName);
			ossFile.setUploadFilePath(uploadFile.getPath(), "image/jpg");
			// The OSS upload runs before the form post, so progress events cover only the form. If
			// upload throws, the catch returns false and the server is never told about the file.
			ossFile.upload();
			// 调用接口保存阿里云OSS存储路径
			HttpResponse httpResponse = httpClient.execute(request);
			String returnStr = CommonTools.trimBothSpace(EntityUtils.toString(httpResponse.getEntity()));

			if (CommonTools.isNotEmpty(returnStr)) {
				List<String> photoList = new ArrayList<String>();
				// Any occurrence of "upload_success" in the trimmed reply counts as success.
				// Otherwise, or when the reply is empty, the method falls through to false.
				if (returnStr.lastIndexOf("upload_success") >= 0) {
					photoList.add(fileName);
				}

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
