/*
 * Runs class-circle work off the UI thread and reports each outcome to the rest of the app as a
 * broadcast Intent. Each public method packs its arguments into a map or a ClassCircleData and
 * starts a WeakAsyncTask. Its doInBackground calls either the remote server through
 * RemoteServerTools, the ClassCircleDao, or the OSS bucket. Its onPostExecute then sends a success
 * or failure action, usually with the payload under the extra key "result". The static block
 * configures OSSClient when the class loads, and the constructor prepares the shared bucket that
 * uploadFile reaches through uploadFileNew.
 */
package com.dalletra.roseapp.task.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.aliyun.mbaas.oss.OSSClient;
import com.aliyun.mbaas.oss.model.AccessControlList;
import com.aliyun.mbaas.oss.model.OSSException;
import com.aliyun.mbaas.oss.model.TokenGenerator;
import com.aliyun.mbaas.oss.storage.OSSBucket;
import com.aliyun.mbaas.oss.storage.OSSFile;
import com.aliyun.mbaas.oss.util.OSSLog;
import com.aliyun.mbaas.oss.util.OSSToolKit;
import com.dalletra.roseapp.db.IClassCircleDao;
import com.dalletra.roseapp.db.impl.ClassCircleDao;
import com.dalletra.roseapp.dto.ClassCircleData;
import com.dalletra.roseapp.dto.ClassInfoDto;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.task.IClassCircleService;
import com.dalletra.roseapp.ui.R;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.WeakAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassCircleService implements IClassCircleService {

	private static final String TAG = "ClassCircleService";
	// 班级圈dao层
	private IClassCircleDao classCircleDao;
	/**
	 * Shared by every upload from this instance; the constructor sets its ACL, host and token
	 * generator, so it is ready before uploadFileNew can run.
	 */
	public OSSBucket classCircleBucket;

	// Global OSS signing and default ACL, set once for the class
	static {
		// A static block runs once at class load, so these global defaults exist before any
		// constructor builds a bucket; the bucket below still installs its own generator and ACL.
		OSSClient.setGlobalDefaultTokenGenerator(new TokenGenerator() {
			@Override
			public String generateToken(String httpMethod, String md5,
					String type, String date, String ossHeaders,
					String resource) {
				// Joins method, MD5, content type and date, each followed by a newline, then
				// appends the OSS headers and the resource with no separator between them, e.g.
				// "PUT\n" + md5 + "\nimage/png\n" + date + "\n" + headers + resource.
				String content = httpMethod + "\n" + md5 + "\n" + type + "\n"
						+ date + "\n" + ossHeaders + resource;
				return OSSToolKit.generateToken("YOUR_ACCESS_KEY_ID",
						"YOUR_ACCESS_KEY_SECRET", content);
			}
		});
		// Default ACL for every Object
		OSSClient.setGlobalDefaultACL(AccessControlList.PUBLIC_READ);
	}
	
	/**
	 * Creates the DAO and a bucket set to public read on a fixed host, so every object uploaded
	 * through it gets that access level.
	 */
	public ClassCircleService() {
		classCircleDao = new ClassCircleDao();
		// The call is static, so logging is switched on for every OSS user in the process, not
		// only this bucket.
		OSSLog.enableLog(true);
		classCircleBucket = new OSSBucket("rose-test");
		classCircleBucket.setBucketACL(AccessControlList.PUBLIC_READ);
		classCircleBucket.setBucketHostId("oss-cn-beijing.aliyuncs.com");
		classCircleBucket.setBucketTokenGen(new TokenGenerator() {

			@Override
			public String generateToken(String httpMethod, String md5,
					String type, String date, String ossHeaders, String resource) {
				// Builds the same content string as the static generator, so requests through this
				// bucket are signed the same way as the global default.
				String content = httpMethod + "\n" + md5 + "\n" + type + "\n"
						+ date + "\n" + ossHeaders + resource;
				return OSSToolKit.generateToken("YOUR_ACCESS_KEY_ID",
						"YOUR_ACCESS_KEY_SECRET", content);
			}
		});
		
	}
	
	/**
	 * 切换班级
	 */
	public void changeClass(Context context, String userType, String loginName) {
		// Sends the same request, with funcType "90003", and broadcasts the same queryClassInfo
		// actions as queryClassInfo, so a receiver cannot tell which method started it.
		Map<String, String> params = new HashMap<String, String>();
		params.put("userType", userType);
		params.put("loginName", loginName);
		params.put("funcType", "90003");
		
		new WeakAsyncTask<Map<String, String>, Integer, List<ClassInfoDto>, Context>(
				context) {

			@Override
			protected List<ClassInfoDto> doInBackground(Context weakContext, Map<String, String>... params) {
				// The endpoint URL is the remoteAddress string resource followed by the
				// getClassInfo resource.
				StringBuffer urlAddress = new StringBuffer(weakContext.getResources().getString(R.string.remoteAddress));
				urlAddress.append(weakContext.getResources().getString(R.string.getClassInfo));
				String classInfoJson = RemoteServerTools.remoteServerVisited(weakContext, urlAddress.toString(), params[0]);
				List<ClassInfoDto> classInfoList = new ArrayList<ClassInfoDto>();
				ClassInfoDto classInfoDto;
				// An empty response skips parsing and returns null, which onPostExecute turns into
				// the failure broadcast.
				if(CommonTools.isNotEmpty(classInfoJson)){
					try {
						JSONArray jsonArray = new JSONObject(classInfoJson).getJSONArray("jsondata");
						if(jsonArray != null && jsonArray.length() > 0){
							for(int i = 0; i < jsonArray.length(); i++){
								JSONObject item = jsonArray.getJSONObject(i);
								classInfoDto = new ClassInfoDto();
								classInfoDto.classId = item.getString("classId");
								classInfoDto.className = item.getString("className");
								classInfoDto.classUser = item.getString("classUser");
								// Only classes whose isClosed field is the string "1" are kept;
								// for example three items with isClosed "1", "0", "1" give a list
								// of two.
								if(item.getString("isClosed").equals("1")){
									classInfoList.add(classInfoDto);
								}
								
							}
							return classInfoList;
						}
						// An empty jsondata array still returns an empty list, which is reported
						// as success, not failure.
						return classInfoList;
					} catch (JSONException e) {
						// A malformed response or a missing key falls through to return null, so
						// it is reported as failure.
						Log.e(TAG, "获取班级信息方法返回结果转化异常....."
								+ e.getMessage());
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Context weakContext,
					List<ClassInfoDto> result) {
				try {
					if (result != null) {
						Intent intent = new Intent(
								"queryClassInfoSuccessNotice");
						Bundle bundle = new Bundle();
						// The cast holds because doInBackground builds an ArrayList, which is
						// Serializable.
						bundle.putSerializable("result", (Serializable) result);
						intent.putExtras(bundle);
						weakContext.sendBroadcast(intent);
					} else {
						Intent intent = new Intent(
								"queryClassInfoFailureNotice");
						weakContext.sendBroadcast(intent);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.execute(params);
	}

	@Override
	public void queryClassCircleMsg(Context context,String classId, String msgOwner,
			int currentPage, int pageSize, int newCount) {

		// Packs the query and paging values into one ClassCircleData so they pass through execute
		// as the single task parameter.
		final ClassCircleData model = new ClassCircleData();
		model.classId = classId;
		model.msgOwner = msgOwner;
		model.currentPage = currentPage;
		model.pageSize = pageSize;
		model.newCount = newCount;

		new WeakAsyncTask<ClassCircleData, Integer, List<ClassCircleData>,Context>(context) {
			@Override
			protected List<ClassCircleData> doInBackground(
					Context weakContext, ClassCircleData... params) {
				// Only a null return from the DAO gives the failure broadcast; an empty list
				// counts as success.
				return classCircleDao.queryClassCircleMsg(weakContext, params[0]);

			}

			@Override
			protected void onPostExecute(Context weakContext,
					List<ClassCircleData> result) {
				try {
					if (result != null) {
						Intent intent = new Intent(
								"queryClassCircleSuccessNotice");
						Bundle bundle = new Bundle();
						// The cast relies on the DAO returning a List implementation that is also
						// Serializable, such as ArrayList.
						bundle.putSerializable("result", (Serializable) result);
						intent.putExtras(bundle);
						weakContext.sendBroadcast(intent);
					} else {
						Intent intent = new Intent(
								"queryClassCircleFailureNotice");
						weakContext.sendBroadcast(intent);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.execute(model);
	}

	@Override
	public void queryClassInfo(Context context, String userType, String loginName) {
		// Parameters and parsing match changeClass, including how empty and malformed responses
		// map to success and failure.
		Map<String, String> params = new HashMap<String, String>();
		params.put("userType", userType);
		params.put("loginName", loginName);
		params.put("funcType", "90003");
		
		new WeakAsyncTask<Map<String, String>, Integer, List<ClassInfoDto>, Context>(
				context) {

			@Override
			protected List<ClassInfoDto> doInBackground(Context weakContext, Map<String, String>... params) {
				StringBuffer urlAddress = new StringBuffer(weakContext.getResources().getString(R.string.remoteAddress));
				urlAddress.append(weakContext.getResources().getString(R.string.getClassInfo));
				String classInfoJson = RemoteServerTools.remoteServerVisited(weakContext, urlAddress.toString(), params[0]);
				List<ClassInfoDto> classInfoList = new ArrayList<ClassInfoDto>();
				ClassInfoDto classInfoDto;
				if(CommonTools.isNotEmpty(classInfoJson)){
					try {
						JSONArray jsonArray = new JSONObject(classInfoJson).getJSONArray("jsondata");
						if(jsonArray != null && jsonArray.length() > 0){
							for(int i = 0; i < jsonArray.length(); i++){
								JSONObject item = jsonArray.getJSONObject(i);
								classInfoDto = new ClassInfoDto();
								classInfoDto.classId = item.getString("classId");
								classInfoDto.className = item.getString("className");
								classInfoDto.classUser = item.getString("classUser");
								if(item.getString("isClosed").equals("1")){
									classInfoList.add(classInfoDto);
								}
								
							}
							return classInfoList;
						}
						return classInfoList;
					} catch (JSONException e) {
						Log.e(TAG, "获取班级信息方法返回结果转化异常....."
								+ e.getMessage());
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Context weakContext,
					List<ClassInfoDto> result) {
				try {
					if (result != null) {
						Intent intent = new Intent(
								"queryClassInfoSuccessNotice");
						Bundle bundle = new Bundle();
						bundle.putSerializable("result", (Serializable) result);
						intent.putExtras(bundle);
						weakContext.sendBroadcast(intent);
					} else {
						Intent intent = new Intent(
								"queryClassInfoFailureNotice");
						weakContext.sendBroadcast(intent);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.execute(params);
	}

	@Override
	public void addChartMessage(Context context, final ClassCircleData model) {
		// The caller's model goes to ClassCircleDao.addChartMessage, and the record it returns, or
		// null, drives the broadcast.
		new WeakAsyncTask<ClassCircleData, Integer, ClassCircleData, Context>(
				context) {

			@Override
			protected ClassCircleData doInBackground(Context weakContext,
					ClassCircleData... params) {

				return classCircleDao.addChartMessage(weakContext, params[0]);
			}

			@Override
			protected void onPostExecute(Context weakContext, ClassCircleData result) {
				try {
					if (result != null) {
						// 只通知当前登录用户自己发送的消息
						if (LoginUserToken.getInstance().getLoginName()
								.equals(result.sendOrReceive)) {

							// When the record's sendOrReceive holds another user's login name,
							// nothing is broadcast at all, neither success nor failure.
							Intent intent = new Intent(
									"addChartMessageSuccessNotice");
							Bundle bundle = new Bundle();
							// putSerializable accepts the record because ClassCircleData is
							// Serializable, so the whole record travels in the Intent.
							bundle.putSerializable("result", result);
							intent.putExtras(bundle);
							weakContext.sendBroadcast(intent);
						}
					} else {
						Intent intent = new Intent(
								"addChartMessageFailureNotice");
						weakContext.sendBroadcast(intent);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.execute(model);
	}

	@Override
	public void updateChartMessage(Context context, int id, String content) {
		// Only the id and the new content are filled in; every other field keeps its
		// ClassCircleData default.
		final ClassCircleData model = new ClassCircleData();
		model.id = id;
		model.msgContent = content;

		new WeakAsyncTask<ClassCircleData, Integer, Boolean, Context>(context) {
			@Override
			protected Boolean doInBackground(Context weakContext,
					ClassCircleData... params) {
				return classCircleDao.updateChartMessage(weakContext, params[0]);
			}

			@Override
			protected void onPostExecute(Context weakContext, Boolean result) {
				try {
					if (result) {
						Intent intent = new Intent(
								"updateChartMessageSuccessNotice");
						// Success and failure also differ in the "result" string extra, "1" versus
						// "0", so a receiver can read the outcome from either.
						intent.putExtra("result", "1");
						weakContext.sendBroadcast(intent);
					} else {
						Intent intent = new Intent(
								"updateChartMessageFailureNotice");
						intent.putExtra("result", "0");
						weakContext.sendBroadcast(intent);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.execute(model);
	}

	@Override
	public void uploadChartMessage(Context context,
			String classId, String msgType, String msgContent, String sender,
			String receiver) {

		// These keys become the request parameters sent to the sendClassCircleMsgAction endpoint
		// built below.
		Map<String, String> params = new HashMap<String, String>();
		params.put("classId", classId);
		params.put("msgType", msgType);
		params.put("msgContent", msgContent);
		params.put("sender", sender);
		params.put("receiver", receiver);

		new WeakAsyncTask<Map<String, String>, Integer, Boolean, Context>(
				context) {

			@Override
			protected Boolean doInBackground(Context weakContext,
					Map<String, String>... params) {
				StringBuffer urlAddress = new StringBuffer(weakContext.getResources()
						.getString(R.string.remoteAddress));
				urlAddress.append(weakContext.getResources().getString(
						R.string.sendClassCircleMsgAction));
				String classCircleJson = RemoteServerTools
						.remoteServerVisited(weakContext, urlAddress.toString(),
								params[0]);
				// The task yields true for "send_success" and false for "send_error". It yields
				// null for an empty response, a parse error or any other success value.
				// onPostExecute treats false and null alike as failure.
				if (CommonTools.isNotEmpty(classCircleJson)) {
					try {
						// 只要不包含出错的关键字才有可能正确，否则必定错误
						if (classCircleJson.indexOf("send_error") < 0) {
							JSONArray jsonArray = new JSONObject(
									classCircleJson).getJSONArray("jsondata");
							String success = null;
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject item = jsonArray.getJSONObject(0);
								success = item.getString("success");
							}
							// Comparing against the literal first means a null success, left by an
							// empty jsondata array, does not throw and instead falls through to
							// null.
							if ("send_success".equals(success)) {
								return true;
							} else if ("send_error".equals(success)) {
								return false;
							}
						} else {
							return false;
						}
					} catch (JSONException e) {
						Log.e(TAG, "获取班级信息方法返回结果转化异常....."
								+ e.getMessage());
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Context weakContext, Boolean result) {
				try {
					if (result != null && result) {
						Intent intent = new Intent(
								"uploadChartMessageSuccessNotice");
						Bundle bundle = new Bundle();
						// The extra is always Boolean true, since only a true result reaches this
						// branch.
						bundle.putSerializable("result", result);
						intent.putExtras(bundle);
						weakContext.sendBroadcast(intent);
					} else {
						Intent intent = new Intent(
								"uploadChartMessageFailureNotice");
						weakContext.sendBroadcast(intent);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.execute(params);
	}

	@Override
	public void uploadFile(Context context, String uploadFileKey,
			final File uploadFile, final String contentType) {
		// The map stays empty and only satisfies execute; the file and content type reach the task
		// through the final parameters.
		Map<String, String> params = new HashMap<String, String>();
		
		new WeakAsyncTask<Map<String, String>, Integer, String, Context>(
				context) {

			@Override
			protected String doInBackground(Context weakContext,
					Map<String, String>... params) {
				
				// Runs the blocking OSS upload on the background thread; the returned object name,
				// or null on failure, decides the broadcast.
				String filePath = uploadFileNew(uploadFile,contentType);
				
				return filePath;
			}

			@Override
			protected void onPostExecute(Context weakContext, String result) {
				try {
					if(CommonTools.isNotEmpty(result)){
						Intent intent = new Intent(
								"uploadFileSuccessNotice");
						// Success carries the uploaded object's name, which is the file's bare
						// name, under the "result" extra.
						intent.putExtra("result", result);
						weakContext.sendBroadcast(intent);
					}else {
						Intent intent = new Intent(
								"uploadFileFailureNotice");
						weakContext.sendBroadcast(intent);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		}.execute(params);
	}

	/**
	 * 阿里云存储上传方法，返回上传后的文件名
	 * @param uploadFile
	 * @param contentType
	 */
	private String uploadFileNew(File uploadFile, String contentType) {
		
		// The object key is everything after the last "/", e.g. "/sdcard/voice/a1.amr" gives
		// "a1.amr". A path without "/" gives lastIndexOf -1, so the whole string is used. Files
		// with the same name share one key in the bucket.
		String fileName = uploadFile.toString().substring(uploadFile.toString().lastIndexOf("/") + 1);
		OSSFile ossFile = new OSSFile(classCircleBucket,fileName);
		
		// The local path and content type are set on the OSSFile before upload, which then sends
		// the file found at that path.
		ossFile.setUploadFilePath(uploadFile.toString(),contentType);
		try {
			// Blocking network call, so it runs only inside uploadFile's background task.
			ossFile.upload();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// A missing local file or an OSS error both return null, which uploadFile reports as
			// failure.
			return null;
		} catch (OSSException e) {
			e.printStackTrace();
			return null;
		}
		
		return fileName;
	}
	

}
