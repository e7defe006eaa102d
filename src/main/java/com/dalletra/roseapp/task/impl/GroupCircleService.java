/*
 * Runs class-circle operations off the main thread and reports each outcome to the rest of the app
 * as a broadcast limited to this package. Each public method packs its input into a map or a
 * GroupCircleDto and starts a WeakAsyncTask. Its doInBackground calls the remote server through
 * RemoteServerTools, the local GroupCircleDao or the OSS SDK, and its onPostExecute picks a
 * success or failure action. Results travel back in the intent as a Serializable list or object or
 * a string extra; failure intents carry no extra. The static block sets process-wide OSS signing
 * and the default ACL when the class loads, and the constructor prepares the one bucket that file
 * uploads use. Methods return before the work finishes, so only receivers registered for these
 * action names learn the outcome.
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
import com.dalletra.roseapp.db.IGroupCircleDao;
import com.dalletra.roseapp.db.impl.GroupCircleDao;
import com.dalletra.roseapp.dto.GroupCircleDto;
import com.dalletra.roseapp.dto.GroupInfoDto;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.task.IGroupCircleService;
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

/**
 * 班级圈服务接口实现类
 * 
 */
public class GroupCircleService implements IGroupCircleService {

	/**
	 * Log tag for the JSON parse failures logged in the background tasks.
	 */
	private static final String TAG = "GroupCircleService";

	/** 班级圈增删改查处理服务类 **/
	private IGroupCircleDao groupCircleDao = new GroupCircleDao();
	/**********************************************************
	 * OSS相关属性定义
	 *********************************************************/
	static {
		// 指定一个全局的鉴权Delegate
		OSSClient.setGlobalDefaultTokenGenerator(new TokenGenerator() {
			// Global signer installed once when the class loads, for OSS requests that have no
			// bucket-level generator of their own.
			@Override
			public String generateToken(String httpMethod, String md5,
					String type, String date, String ossHeaders,
					String resource) {
				// Method, MD5, content type and date are each followed by a newline, but
				// ossHeaders is joined straight to resource with no separator between them.
				String content = httpMethod + "\n" + md5 + "\n" + type + "\n"
						+ date + "\n" + ossHeaders + resource;
				// The joined string is signed with the key id and secret by OSSToolKit, and the
				// returned string becomes the request's authorization value.
				return OSSToolKit.generateToken("YOUR_ACCESS_KEY_ID",
						"YOUR_ACCESS_KEY_SECRET", content);
			}
		});

		// 设置Bucket默认访问权限
		OSSClient.setGlobalDefaultACL(AccessControlList.PUBLIC_READ);

	}
	/**
	 * Set once in the constructor and read by uploadFileNew, so every upload from this instance
	 * goes to this bucket.
	 */
	public OSSBucket groupCircleBucket;
	/**
	 * Each instance turns on SDK logging and builds its own bucket with its own ACL, host and
	 * token generator; the generator below builds and signs the same string as the global one.
	 */
	public GroupCircleService(){
		// 打开SDK调试模式
		OSSLog.enableLog(true);
		// 初始化OSSBucket
		this.groupCircleBucket = new OSSBucket("rose-test");
		// 为Bucket设置访问权限
		this.groupCircleBucket.setBucketACL(AccessControlList.PUBLIC_READ);
		// 为Bucket指定地址
		this.groupCircleBucket.setBucketHostId("oss-cn-beijing.aliyuncs.com");

		// 指定Bucket的鉴权Delegate
		this.groupCircleBucket.setBucketTokenGen(new TokenGenerator() {
			// Bucket-level signer; it uses the same content layout and credentials as the static
			// global signer.
			@Override
			public String generateToken(String httpMethod, String md5,
					String type, String date, String ossHeaders,
					String resource) {
				String content = httpMethod + "\n" + md5 + "\n" + type + "\n"
						+ date + "\n" + ossHeaders + resource;
				return OSSToolKit.generateToken("YOUR_ACCESS_KEY_ID",
						"YOUR_ACCESS_KEY_SECRET", content);
			}
		});
	}
	/**
	 * 切换班级（群）信息
	 * 
	 * @param loginName
	 */
	public void changeClass(final Context context, String loginName) {
		// 定义远程服务器请求访问参数实体
		Map<String, String> requestParams = new HashMap<String, String>();
		// 请求数据参数设置
		requestParams.put("loginName", loginName);
		// Both values are fixed for every call; only loginName comes from the caller.
		requestParams.put("funcType", "90003");
		requestParams.put("userType", "1");

		// The context goes to WeakAsyncTask, which hands it back as weakTarget to both callbacks,
		// where it is used for resources and broadcasting.
		new WeakAsyncTask<Map<String, String>, Integer, List<GroupInfoDto>, Context>(context) {

			@Override
			protected List<GroupInfoDto> doInBackground(Context weakTarget, Map<String, String>... params) {
				// 获取当前服务器访问地址
				StringBuffer remoteAddress = new StringBuffer(weakTarget.getResources().getString(R.string.remoteAddress));
				// 获取消息处理服务器方法
				remoteAddress.append(weakTarget.getResources().getString(R.string.getUserGroupList));
				// 调用远程服务获取群组信息
				String responseContext = RemoteServerTools.remoteServerVisited(weakTarget, remoteAddress.toString(), params[0]);
				// A null result means failure and an empty list means success. For example, an
				// empty response or a body without "jsondata" gives null, while {"jsondata":[]}
				// gives an empty list that is still broadcast as success.
				List<GroupInfoDto> result = new ArrayList<GroupInfoDto>();
				if (CommonTools.isNotEmpty(responseContext)) {
					try {
						JSONObject jsonObject = new JSONObject(responseContext);
						JSONArray jsonArray = jsonObject.getJSONArray("jsondata");
						if (jsonArray != null && jsonArray.length() > 0) {
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject_ = jsonArray.getJSONObject(i);
								// 构造群组信息实体
								GroupInfoDto groupInfoDto = new GroupInfoDto();
								// getString throws JSONException if a key is missing, so one
								// incomplete item discards the whole list through the catch below.
								groupInfoDto.setGroupId(jsonObject_.getString("groupId"));
								groupInfoDto.setGroupName(jsonObject_.getString("groupName"));
								groupInfoDto.setGroupUser(jsonObject_.getString("groupUser"));
								result.add(groupInfoDto);
							}
						}
					} catch (JSONException e) {
						Log.e(TAG,
								"获取组信息方法返回结果转化异常....." + e.getMessage());
						result = null;
					}
				} else {
					result = null;
				}
				return result;
			}

			@Override
			protected void onPostExecute(Context weakTarget, List<GroupInfoDto> result) {
				// ArrayList is Serializable, so the cast holds. Because of setPackage, only this
				// app's receivers get the intent.
				if (result != null) {
					Intent intent = new Intent("queryGroupInfoSuccessNotice");
					Bundle bundle = new Bundle();
					bundle.putSerializable("result", (Serializable) result);
					intent.putExtras(bundle);
					intent.setPackage(weakTarget.getPackageName());
					weakTarget.sendBroadcast(intent);
				} else {
					// Failure carries no extra; receivers only learn that the query did not
					// produce a list.
					Intent intent = new Intent("queryGroupInfoFailureNotice");
					intent.setPackage(weakTarget.getPackageName());
					weakTarget.sendBroadcast(intent);
				}
			}

		}.execute(requestParams);
	}

	/**
	 * 查询班级信息聊天记录信息
	 * 
	 * @param msgOwner
	 */
	@Override
	public void queryGroupCircleMsg(final Context context, String groupId,
			String msgOwner, int currentPage, int pageSize, int newCount) {
		// 构造消息对象
		final GroupCircleDto model = new GroupCircleDto();
		// The caller's paging and filter values are copied into a fresh DTO, which doInBackground
		// reads as params[0].
		model.groupId = groupId;
		model.msgOwner = msgOwner;
		model.currentPage = currentPage;
		model.pageSize = pageSize;
		model.newCount = newCount;
		new WeakAsyncTask<GroupCircleDto, Integer, List<GroupCircleDto>, Context>(context) {

			@Override
			protected List<GroupCircleDto> doInBackground(Context weakTarget, GroupCircleDto... params) {
				// The DAO query runs on the worker thread; a null return from it is reported as a
				// failure.
				return groupCircleDao.queryGroupCircleMsg(weakTarget, params[0]);
			}

			@Override
			protected void onPostExecute(Context weakTarget, List<GroupCircleDto> result) {
				if (result != null) {
					Intent intent = new Intent("queryGroupCircleSuccessNotice");
					Bundle bundle = new Bundle();
					bundle.putSerializable("result", (Serializable) result);
					intent.putExtras(bundle);
					intent.setPackage(weakTarget.getPackageName());
					weakTarget.sendBroadcast(intent);
				} else {
					Intent intent = new Intent("queryGroupCircleFailureNotice");
					intent.setPackage(weakTarget.getPackageName());
					weakTarget.sendBroadcast(intent);
				}
			}

		}.execute(model);

	}
	
	/**
	 * 查询班级（群）信息
	 * 
	 * @param userType、loginName
	 * 
	 */
	@Override
	public void queryGroupInfo(final Context context, String userType, String loginName) {
		// 定义远程服务器请求访问参数实体
		Map<String, String> requestParams = new HashMap<String, String>();
		// 请求数据参数设置
		requestParams.put("loginName", loginName);
		requestParams.put("funcType", "90003");
		requestParams.put("userType", "1");

		// Same request, parsing and broadcasts as changeClass, so receivers of these two actions
		// cannot tell which method produced a result.
		new WeakAsyncTask<Map<String, String>, Integer, List<GroupInfoDto>, Context>(context) {

			@Override
			protected List<GroupInfoDto> doInBackground(Context weakTarget, Map<String, String>... params) {
				// 获取当前服务器访问地址
				StringBuffer remoteAddress = new StringBuffer(weakTarget.getResources().getString(R.string.remoteAddress));
				// 获取消息处理服务器方法
				remoteAddress.append(weakTarget.getResources().getString(R.string.getUserGroupList));
				// 调用远程服务获取群组信息
				String responseContext = RemoteServerTools.remoteServerVisited(weakTarget, remoteAddress.toString(), params[0]);
				// Same null-versus-empty rule as in changeClass: no response or a parse error
				// gives null, and an empty jsondata array gives an empty successful list.
				List<GroupInfoDto> result = new ArrayList<GroupInfoDto>();
				if (CommonTools.isNotEmpty(responseContext)) {
					try {
						JSONObject jsonObject = new JSONObject(responseContext);
						JSONArray jsonArray = jsonObject.getJSONArray("jsondata");
						if (jsonArray != null && jsonArray.length() > 0) {
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject_ = jsonArray.getJSONObject(i);
								// 构造群组信息实体
								GroupInfoDto groupInfoDto = new GroupInfoDto();
								groupInfoDto.setGroupId(jsonObject_.getString("groupId"));
								groupInfoDto.setGroupName(jsonObject_.getString("groupName"));
								groupInfoDto.setGroupUser(jsonObject_.getString("groupUser"));
								result.add(groupInfoDto);
							}
						}
					} catch (JSONException e) {
						Log.e(TAG,
								"获取班级信息方法返回结果转化异常....." + e.getMessage());
						result = null;
					}
				} else {
					result = null;
				}
				return result;
			}

			@Override
			protected void onPostExecute(Context weakTarget, List<GroupInfoDto> result) {
				if (result != null) {
					Intent intent = new Intent("queryGroupInfoSuccessNotice");
					Bundle bundle = new Bundle();
					bundle.putSerializable("result", (Serializable) result);
					intent.putExtras(bundle);
					intent.setPackage(weakTarget.getPackageName());
					weakTarget.sendBroadcast(intent);
				} else {
					Intent intent = new Intent("queryGroupInfoFailureNotice");
					intent.setPackage(weakTarget.getPackageName());
					weakTarget.sendBroadcast(intent);
				}
			}

		}.execute(requestParams);
	}

	/**
	 * 添加群聊聊天记录信息
	 * 
	 * @param model
	 */
	@Override
	public void addChartMessage(final Context context, GroupCircleDto model) {
		// The caller's DTO is passed through unchanged to the DAO insert on the worker thread.
		new WeakAsyncTask<GroupCircleDto, Integer, GroupCircleDto, Context>(context) {

			@Override
			protected GroupCircleDto doInBackground(Context weakTarget, GroupCircleDto... params) {
				return groupCircleDao.addChartMessage(weakTarget, params[0]);
			}

			@Override
			protected void onPostExecute(Context weakTarget, GroupCircleDto result) {
				if (result != null) {
					// 发送通知处理聊天记录
					if (LoginUserToken.getInstance().getLoginName().equals(result.sendOrReceive)) {
						Intent intent = new Intent(
								"addGroupChartMessagerSuccessNotice");
						Bundle bundle = new Bundle();
						bundle.putSerializable("result", result);
						intent.putExtras(bundle);
						intent.setPackage(weakTarget.getPackageName());
						weakTarget.sendBroadcast(intent);
					}
				} else {
					// This failure action uses upper-case naming, unlike the success action above,
					// so receivers must register both spellings exactly as written.
					Intent intent = new Intent("ADD_GROUP_CHART_MESSAGE_FAILURE_NOTICE");
					intent.setPackage(weakTarget.getPackageName());
					weakTarget.sendBroadcast(intent);
				}
			}

		}.execute(model);
	}

	
	
	/**
	 * 更新群聊聊天记录信息
	 */
	@Override
	public void updateChartMessage(final Context context, int id, String content) {

		// Only id and content are set, so the DAO update sees just these two fields of the DTO.
		final GroupCircleDto model = new GroupCircleDto();
		model.id = id;
		model.msgContent = content;

		new WeakAsyncTask<GroupCircleDto, Integer, Boolean, Context>(context) {

			@Override
			protected Boolean doInBackground(Context weakTarget, GroupCircleDto... params) {
				return groupCircleDao.updateChartMessage(weakTarget, params[0]);
			}

			@Override
			protected void onPostExecute(Context weakTarget, Boolean result) {
				try {
					if (result) {
						Intent intent = new Intent(
								"UPDATE_GROUP_CHART_MESSAGE_SUCCESS_NOTICE");
						// Success and failure are told apart both by action name and by the string
						// extra, "1" or "0".
						intent.putExtra("result", "1");
						intent.setPackage(weakTarget.getPackageName());
						weakTarget.sendBroadcast(intent);
					} else {
						Intent intent = new Intent(
								"UPDATE_GROUP_CHART_MESSAGE_FAILED_NOTICE");
						intent.putExtra("result", "0");
						intent.setPackage(weakTarget.getPackageName());
						weakTarget.sendBroadcast(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.execute(model);
	}
	
	
	
	@Override
	public void uploadChartMessage(final Context context, String groupId,
								   String msgType, String msgContent, String sender, String receiver) {
		
		// 定义远程服务器请求访问参数实体
		final Map<String, String> requestParams = new HashMap<String, String>();
		// 发送聊天数据
		requestParams.put("groupId", groupId);// 组编号
		requestParams.put("msgType", msgType);// 消息类型
		requestParams.put("msgContent", msgContent);// 消息内容
		requestParams.put("sender", sender);// 消息发送方
		// Every argument is sent as given; a null value is put into the map as null.
		requestParams.put("receiver", receiver);

		new WeakAsyncTask<Map<String, String>, Integer, Boolean, Context>(context) {

			@Override
			protected Boolean doInBackground(Context weakTarget, Map<String, String>... params) {
				// 获取当前服务器访问地址
				StringBuffer remoteAddress = new StringBuffer(weakTarget.getResources().getString(R.string.remoteAddress));
				// 获取消息处理服务器方法
				remoteAddress.append(weakTarget.getResources().getString(R.string.sendGroupInterActionMsgAction));
				// 调用远程服务
				String responseContext = RemoteServerTools.remoteServerVisited(weakTarget, remoteAddress.toString(), params[0]);
				// The task has three outcomes: true for "send_success", false for "send_error",
				// and null for an empty response, a parse error or any other code.
				if (CommonTools.isNotEmpty(responseContext)) {
					try {
						JSONObject jsonObject = new JSONObject(responseContext);
						JSONArray jsonArray = jsonObject.getJSONArray("jsondata");
						// If jsondata is empty the loop never runs, successCode stays null, and
						// the task returns null.
						String successCode = null;
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject_ = jsonArray.getJSONObject(0);
							successCode = jsonObject_.getString("success");
						}
						// For example, {"jsondata":[{"success":"send_success"}]} yields true,
						// while a success value of "busy" matches neither branch and falls through
						// to null.
						if ("send_success".equals(successCode)) {
							return true;
						} else if ("send_error".equals(successCode)) {
							return false;
						}
					} catch (JSONException e) {
						Log.e(TAG,
								"获取班级信息方法返回结果转化异常....." + e.getMessage());
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Context weakTarget, Boolean result) {
				// Boolean.TRUE.equals treats false and null alike, so a refused send and an
				// unreadable response both produce the failed broadcast.
				if (Boolean.TRUE.equals(result)) {
					Intent intent = new Intent("UPLOAD_GROUP_CHART_MESSAGE_SUCCESS_NOTICE");
					Bundle bundle = new Bundle();
					bundle.putSerializable("result", result);
					intent.putExtras(bundle);
					intent.setPackage(weakTarget.getPackageName());
					weakTarget.sendBroadcast(intent);
				} else {
					Intent intent = new Intent("UPLOAD_GROUP_CHART_MESSAGE_FAILED_NOTICE");
					intent.setPackage(weakTarget.getPackageName());
					weakTarget.sendBroadcast(intent);
				}
				
			}

		}.execute(requestParams);
	}
	
	@Override
	public void uploadFile(final Context context, String uploadFileKey,
						   final File uploadFile, final String contentType) {

		// 定义远程服务器请求访问参数实体
		final Map<String, String> requestParams = new HashMap<String, String>();

		new WeakAsyncTask<Map<String, String>, Integer, String, Context>(context) {

			@Override
			protected String doInBackground(Context weakTarget, Map<String, String>... params) {
				// 本地进行OSS文件上传
				String fileName = uploadFileNew(uploadFile, contentType);
				return fileName;
			}

			@Override
			protected void onPostExecute(Context weakTarget, String result) {
				// The success intent carries the object key as a string extra, which receivers can
				// use to refer to the uploaded file.
				if (CommonTools.isNotEmpty(result)) {
					Intent intent = new Intent("uploadFileSuccessNotice");
					intent.putExtra("result", result);
					intent.setPackage(weakTarget.getPackageName());
					weakTarget.sendBroadcast(intent);
				} else {
					Intent intent = new Intent("uploadFileFailureNotice");
					intent.setPackage(weakTarget.getPackageName());
					weakTarget.sendBroadcast(intent);
				}
			}

		}.execute(requestParams);
	}

	/**
	 * 新版文件上传
	 */
	private String uploadFileNew(File file, String contentType) {
		// The key is the text after the last "/": "/sdcard/pics/a.jpg" gives "a.jpg", and a path
		// with no "/" gives lastIndexOf -1 plus 1, which is 0, so the whole string is kept. Files
		// with the same name in different folders therefore get the same key.
		String uuName = file.toString().substring(
				file.toString().lastIndexOf("/") + 1);

		// The file is bound to groupCircleBucket, so the upload uses that bucket's ACL, host and
		// signer.
		OSSFile ossFile = new OSSFile(groupCircleBucket, uuName);
		ossFile.setUploadFilePath(file.toString(), contentType);
		// upload is called directly on the current thread; a missing local file or an OSS error
		// makes this method return null instead of the key.
		try {
			ossFile.upload();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (OSSException e) {
			e.printStackTrace();
			return null;
		}
		// The returned key is what uploadFile broadcasts as its result.
		return uuName;

	}

}
