/*
 * Sends HTTP POST requests to a server and returns the trimmed response body as a string. Each
 * public method builds its own HttpPost and hands it to a private helper. One helper attaches a
 * UTF-8 form-encoded body; the other attaches a multipart body with an optional file. The request
 * then runs on a new DefaultHttpClient, so calls share nothing but the two timeout constants.
 * Failures come back through the return value instead of being thrown.
 */
package com.dalletra.roseapp.server;

import android.content.Context;
import android.widget.Toast;

import com.dalletra.roseapp.util.CommonTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 远程服务器访问
 *
 */
public class RemoteServerTools {

	/**
	 * Connection timeout in milliseconds: 10 * 1000 = 10000. Only the form-encoded request sets it
	 * on its client.
	 */
	private static final int REQUEST_TIMEOUT = 10 * 1000;// 设置请求超时10秒钟
	/**
	 * Socket read timeout, also 10000 ms. If the server stops sending for longer, execute throws
	 * and the form-encoded call returns "error_timeOut".
	 */
	private static final int SO_TIMEOUT = 10 * 1000; // 设置等待数据超时时间10秒钟

	/**
	 * 普通请求远程服务器方法
	 * 
	 * @param url
	 *            请求路径
	 * @param requestParam
	 *            请求参数
	 * @return 返回结果
	 */
	public static String remoteServerVisited(Context context, String url, Map<String, String> requestParam) {

		// Every path below overwrites this value. The caller gets the trimmed body, or
		// "error_timeOut" for both a non-200 status and any exception. For example, a 404 shows a
		// toast and returns "error_timeOut".
		String returnString = "";

		HttpPost httppost = new HttpPost(url);
		HttpPost request = null; // http POST请求
		// The helper returns the same object it was given, so request and httppost are one request
		// that now carries the form body.
		request = requestParamSetting(httppost, requestParam);// 请求参数设置

		HttpClient httpclient = new DefaultHttpClient();// 建立一个新的客户端连接
		httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, REQUEST_TIMEOUT);
		httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, SO_TIMEOUT);
		HttpResponse httpResponse = null;
		try {
			httpResponse = httpclient.execute(request);// 执行请求

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 拿到返回的String
				returnString = EntityUtils.toString(httpResponse.getEntity());
				returnString = CommonTools.trimBothSpace(returnString);
			} else {

				Toast toast = Toast.makeText(context, "当前网络状态不畅通，请稍后重试！", Toast.LENGTH_SHORT);
				toast.show();
				returnString = "error_timeOut";

			}
		} catch (Exception e) {
			e.printStackTrace();
			returnString = "error_timeOut";
		}
		return returnString;
	}

	/**
	 * 带上传文件的访问远程服务器方法
	 * 
	 * @param url
	 *            请求路径
	 * @param requestParam
	 *            请求参数
	 * @param uploadFileKey
	 *            待上传的文件Key
	 * @param uploadFile
	 *            待上传的文件
	 * @return 返回结果
	 */
	public static String remoteServerVisited(String url, Map<String, String> requestParam, String uploadFileKey,
			File uploadFile) {

		// Stays null unless the server answers 200, so null covers both a non-200 status and any
		// exception; callers must check for it.
		String returnString = null;

		try {
			HttpPost request = null; // http POST请求
			// 构造http请求
			HttpPost httppost = new HttpPost(url);
			request = multipartRequestParamSetting(httppost, uploadFileKey, uploadFile, requestParam);

			// This client gets no timeout parameters, unlike the one in the form-encoded method.
			HttpClient httpclient = new DefaultHttpClient();// 建立一个新的客户端连接
			HttpResponse httpResponse = httpclient.execute(request);// 执行请求

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // 提取反馈信息
				returnString = EntityUtils.toString(httpResponse.getEntity());
				returnString = CommonTools.trimBothSpace(returnString);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnString;
	}

	/**
	 * 普通访问远程请求参数设置
	 * 
	 * @param request
	 *            请求
	 * @param requestParam
	 *            请求参数
	 * @return 设定后的Post请求
	 */
	private static HttpPost requestParamSetting(HttpPost request, Map<String, String> requestParam) {

		try {
			// 添加入参
			List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
			// A null map still sets an empty form body. For example, {a=1, b=x y} is sent as
			// a=1&b=x+y, in the map's key order.
			if (null != requestParam) {
				for (String strKey : requestParam.keySet()) {
					requestParams.add(new BasicNameValuePair(strKey, requestParam.get(strKey)));
				}
			}
			// If building the entity throws, the exception is printed and the request is returned
			// without a body.
			request.setEntity(new UrlEncodedFormEntity(requestParams, HTTP.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return request;
	}

	/**
	 * 带上传文件访问远程请求参数设置
	 * 
	 * @param request
	 *            请求
	 * @param uploadFileKey
	 *            待上传的文件Key
	 * @param uploadFile
	 *            待上传的文件
	 * @param requestParam
	 *            请求参数
	 * @return 设定后的Post请求
	 */
	private static HttpPost multipartRequestParamSetting(HttpPost request, String uploadFileKey, File uploadFile,
			Map<String, String> requestParam) {

		try {
			// 添加入参
			MultipartEntity requestParams = new MultipartEntity();
			if (null != requestParam) {
				for (String strKey : requestParam.keySet()) {
					StringBody stringBody = new StringBody(requestParam.get(strKey));
					requestParams.addPart(strKey, stringBody);
				}
			}

			// The file part is added under uploadFileKey only when a file is given. With a null
			// file, only the string fields are sent as multipart parts.
			if (null != uploadFile) {
				FileBody fileBody = new FileBody(uploadFile);
				requestParams.addPart(uploadFileKey, fileBody);
			}
			request.setEntity(requestParams);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return request;
	}
}
