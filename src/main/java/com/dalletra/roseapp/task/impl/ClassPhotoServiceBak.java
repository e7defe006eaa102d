/*
 * Runs each class-photo operation on a background task, then reports the outcome only as a
 * broadcast Intent, since every public method returns void. Each public method builds its inputs
 * on the calling thread and hands them to a WeakAsyncTask. That task's doInBackground receives the
 * context as weakTarget and does one of three things: calls a remote endpoint with a parameter
 * map, lists files in an external-storage folder, or queries the device image store. Its
 * onPostExecute then picks an action name and may attach a "result" extra. No state is shared
 * between calls except the log tag, so callers must register receivers for the action names used
 * here to see any result.
 */
package com.dalletra.roseapp.task.impl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.dalletra.roseapp.dto.ClassInfoDto;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.dto.PhotoCategoryDto;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.task.IClassPhotoService;
import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.ui.R;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.WeakAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassPhotoServiceBak implements IClassPhotoService{
	private static final String TAG = "ClassPhotoService";
	
	@Override
	public void queryClassInfo(Context context, String userType, String loginName) {
		// These keys and values are the request parameters that RemoteServerTools sends to the
		// class-info endpoint.
		Map<String,String> param = new HashMap<String, String>();
		param.put("userType",userType);
		param.put("loginName",loginName);
		
		new WeakAsyncTask<Map<String,String>, Integer, List<ClassInfoDto>, Context>(context){

			@Override
			protected List<ClassInfoDto> doInBackground(Context weakTarget,
					Map<String, String>... params) {
				// The endpoint address is two string resources joined together: the server base
				// address followed by the action path.
				StringBuffer remoteAddress = new StringBuffer(weakTarget.getResources().getString(R.string.remoteAddress));
				remoteAddress.append(weakTarget.getResources().getString(R.string.getClassInfo));
				String jsonStr = RemoteServerTools.remoteServerVisited(weakTarget,remoteAddress.toString(), params[0]);
				List<ClassInfoDto> result = new ArrayList<ClassInfoDto>();
				// A null or empty response skips parsing and falls through to return null, which
				// onPostExecute reports as the failure notice.
				if(CommonTools.isNotEmpty(jsonStr)){
					try {
						JSONObject jsonObj = new JSONObject(jsonStr);
						// getJSONArray throws JSONException when "result" is missing or is not an
						// array; the catch below turns that into a null result.
						JSONArray jarr = jsonObj.getJSONArray("result");
						if(jarr != null && jarr.length() > 0){
							for(int i = 0; i < jarr.length(); i++){
								JSONObject tmpObj = jarr.getJSONObject(i);
								ClassInfoDto temp = new ClassInfoDto();
								// All three keys are required. One missing key in any element
								// throws, and the whole list is discarded, not just that entry.
								temp.classId = tmpObj.getString("classId");
								temp.className = tmpObj.getString("className");
								temp.classUser = tmpObj.getString("classUser");
								result.add(temp);
							}
							return result;
						}
						// An empty "result" array still returns the empty, non-null list, so the
						// caller receives the success notice with no classes.
						return result;
					} catch (JSONException e) {
						Log.e(TAG, "获取班级信息方法返回结果转化异常....."+e.getMessage());
					}
				}	
				return null;
			}

			@Override
			protected void onPostExecute(Context weakTarget,
					List<ClassInfoDto> result) {
				if (result != null) {
					Intent sendIntent = new Intent("queryClassInfoPhotoSuccessNotice");
					Bundle sendBundle = new Bundle();
					// The cast is needed because putSerializable takes a Serializable. The
					// ArrayList built above is one, and its ClassInfoDto elements must also be
					// serializable for the bundle to be written.
					sendBundle.putSerializable("result", (Serializable)result);
					sendIntent.putExtras(sendBundle);
					weakTarget.sendBroadcast(sendIntent);
				} else {
					Intent sendIntent = new Intent("queryClassInfoPhotoFailureNotice");
					weakTarget.sendBroadcast(sendIntent);
				}
			}
			
		}.execute(param);
	}

	@Override
	public void queryUploadClassInfo(Context context, String userType, String loginName) {
		Map<String,String> param = new HashMap<String, String>();
		param.put("userType",userType);
		param.put("loginName",loginName);
		
		new WeakAsyncTask<Map<String,String>, Integer, List<ClassInfoDto>, Context>(context){

			@Override
			protected List<ClassInfoDto> doInBackground(Context weakTarget,
					Map<String, String>... params) {
				StringBuffer remoteAddress = new StringBuffer(weakTarget.getResources().getString(R.string.remoteAddress));
				remoteAddress.append(weakTarget.getResources().getString(R.string.getClassInfo));
				String jsonStr = RemoteServerTools.remoteServerVisited(weakTarget,remoteAddress.toString(), params[0]);
				List<ClassInfoDto> result = new ArrayList<ClassInfoDto>();
				if(CommonTools.isNotEmpty(jsonStr)){
					try {
						JSONObject jsonObj = new JSONObject(jsonStr);
						JSONArray jarr = jsonObj.getJSONArray("result");
						if(jarr != null && jarr.length() > 0){
							for(int i = 0; i < jarr.length(); i++){
								JSONObject tmpObj = jarr.getJSONObject(i);
								ClassInfoDto temp = new ClassInfoDto();
								temp.classId = tmpObj.getString("classId");
								temp.className = tmpObj.getString("className");
								temp.classUser = tmpObj.getString("classUser");
								result.add(temp);
							}
							return result;
						}
						return result;
					} catch (JSONException e) {
						Log.e(TAG, "获取班级信息方法返回结果转化异常....."+e.getMessage());
					}
				}	
				return null;
			}

			@Override
			protected void onPostExecute(Context weakTarget,
					List<ClassInfoDto> result) {
				if (result != null) {
					Intent sendIntent = new Intent("queryUploadClassPhotoSuccessNotice");
					Bundle sendBundle = new Bundle();
					sendBundle.putSerializable("result", (Serializable)result);
					sendIntent.putExtras(sendBundle);
					weakTarget.sendBroadcast(sendIntent);
				} else {
					Intent sendIntent = new Intent("queryUploadClassPhotoFailureNotice");
					weakTarget.sendBroadcast(sendIntent);
				}
			}
			
		}.execute(param);
	}

	@Override
	public void queryClassPhoto(Context context, String classId, String fileStyle) {
		Map<String,String> param = new HashMap<String, String>();
		param.put("classId", classId);
		param.put("fileStyle", fileStyle);
		
		// The background result is the list of "fileRelativePath" strings taken from the server
		// response.
		new WeakAsyncTask<Map<String,String>, Integer, ArrayList<String>, Context>(context){

			@Override
			protected ArrayList<String> doInBackground(Context weakTarget,
					Map<String, String>... params) {
				StringBuffer remoteAddress = new StringBuffer(weakTarget.getResources().getString(R.string.remoteAddress));
				remoteAddress.append(weakTarget.getResources().getString(R.string.getClassPhoto));
				String jsonStr = RemoteServerTools.remoteServerVisited(weakTarget,remoteAddress.toString(), params[0]);
				if(CommonTools.isNotEmpty(jsonStr)){
					ArrayList<String> photoPaths = new ArrayList<String>();
					try {
						JSONObject jsonObj = new JSONObject(jsonStr);
						JSONArray jarr = jsonObj.getJSONArray("result");
						// There is no emptiness check here: an empty array returns an empty list,
						// and a missing "fileRelativePath" in any element discards the whole list
						// through the JSONException catch.
						for(int i = 0; i < jarr.length(); i++){
							JSONObject tmpObj = jarr.getJSONObject(i);
							photoPaths.add(tmpObj.getString("fileRelativePath"));
						}
						return photoPaths;
					} catch (JSONException e) {
						Log.e(TAG, "查询班级相册方法返回结果转化异常....."+e.getMessage());
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Context weakTarget,
					ArrayList<String> result) {
				// The success action is sent even when result is null, after an empty response or
				// a parse error. A receiver of queryClassPhotoSuccessNotice must therefore treat a
				// missing list as a failure.
				Intent sendIntent = new Intent("queryClassPhotoSuccessNotice");
				sendIntent.putStringArrayListExtra("result", result);
				weakTarget.sendBroadcast(sendIntent);
			}
			
		}.execute(param);
	}
	
	@Override
	public void queryDownloadClassPhoto(Context context, String loginUser){
		new WeakAsyncTask<String, Integer, ArrayList<String>, Context>(context){
			@Override
			protected ArrayList<String> doInBackground(
					Context weakTarget, String... params) {
		    	// The folder path is relative to the external-storage root: the folder resource,
		    	// then a separator, then the login name. For example, a resource "/pics" and user
		    	// "amy" give "/pics/amy".
		    	String filePath = weakTarget.getResources().getString(R.string.qingdoudownloadpicfolder)+File.separator+params[0];
		    	File targetFile = new File(Environment.getExternalStorageDirectory().toString()+filePath);
		    	// If the folder is missing, the result is null, which is still broadcast under the
		    	// success action below.
		    	if(targetFile.exists()){
		    		ArrayList<String> photoPathList = new ArrayList<String>();
		    		// listFiles returns entries in no guaranteed order and includes subdirectories
		    		// as well as files. Each returned path keeps the relative form without the
		    		// storage root, for example "/pics/amy/a.jpg".
		    		for(File photo : targetFile.listFiles()){
		    			photoPathList.add(filePath+File.separator+photo.getName());
		    		}
		    		return photoPathList;
		    	}else{
		    		return null;
		    	}
			}

			@Override
			protected void onPostExecute(
					Context weakTarget, ArrayList<String> result) {
				// This is the same action used by queryClassPhoto, so a single receiver gets both
				// server-provided and local path lists.
				Intent sendIntent = new Intent("queryClassPhotoSuccessNotice");
				sendIntent.putStringArrayListExtra("result", result);
				weakTarget.sendBroadcast(sendIntent);
			}
			
		}.execute(loginUser);
	}
	
	@Override
	public void queryDownloadClassPhotoNew(Context context, String loginUser){
		Map<String,String> param = new HashMap<String, String>();
		param.put("loginName", loginUser);
		param.put("operationType","1");
		param.put("fileStyle", "1");
		
		new WeakAsyncTask<Map<String,String>, Integer, ArrayList<String>, Context>(context){

			@Override
			protected ArrayList<String> doInBackground(Context weakTarget,
					Map<String, String>... params) {
				StringBuffer remoteAddress = new StringBuffer(weakTarget.getResources().getString(R.string.remoteAddress));
				remoteAddress.append(weakTarget.getResources().getString(R.string.getUploadOrDownloadPhotoAction));
				String jsonStr = RemoteServerTools.remoteServerVisited(weakTarget,remoteAddress.toString(), params[0]);
				if(CommonTools.isNotEmpty(jsonStr)){
					ArrayList<String> resFilePathList = new ArrayList<String>();
					try {
						JSONObject jsonObj = new JSONObject(jsonStr);
						JSONArray jarr = jsonObj.getJSONArray("result");
						for(int i = 0; i < jarr.length(); i++){
							JSONObject item = jarr.getJSONObject(i);
							resFilePathList.add(item.getString("fileRelativePath"));
						}
						// An empty array returns an empty list. A null result comes only from an
						// empty response or a parse failure, and it is still broadcast as success.
						return resFilePathList;
					} catch (JSONException e) {
						Log.e(TAG, "下载照片返回结果转化异常....."+e.getMessage());
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Context weakTarget,
					ArrayList<String> result) {
				Intent sendIntent = new Intent("queryClassPhotoSuccessNotice");
				sendIntent.putStringArrayListExtra("result", result);
				weakTarget.sendBroadcast(sendIntent);
			}
			
		}.execute(param);
	}
	
	@Override
	public void queryUploadClassPhoto(Context context, String loginUser){
		new WeakAsyncTask<String, Integer, ArrayList<String>, Context>(context){

			@Override
			protected ArrayList<String> doInBackground(Context weakTarget,
					String... params) {
		    	String filePath = weakTarget.getResources().getString(R.string.qingdouuploadpicfolder)+File.separator+params[0];
		    	File targetFile = new File(Environment.getExternalStorageDirectory().toString()+filePath);
		    	if(targetFile.exists()){
		    		ArrayList<String> photoPathList = new ArrayList<String>();
		    		for(File photo : targetFile.listFiles()){
		    			photoPathList.add(filePath+File.separator+photo.getName());
		    		}
		    		return photoPathList;
		    	}else{
		    		return null;
		    	}
			}

			@Override
			protected void onPostExecute(
					Context weakTarget, ArrayList<String> result) {
				Intent sendIntent = new Intent("queryClassPhotoSuccessNotice");
				sendIntent.putStringArrayListExtra("result", result);
				weakTarget.sendBroadcast(sendIntent);
			}
			
		}.execute(loginUser);
	}
	
	@Override
	public void queryUploadClassPhotoNew(Context context, String loginUser){
		Map<String,String> param = new HashMap<String, String>();
		param.put("loginName", loginUser);
		param.put("operationType","0");
		param.put("fileStyle", "1");
		
		new WeakAsyncTask<Map<String,String>, Integer, ArrayList<String>, Context>(context){

			@Override
			protected ArrayList<String> doInBackground(Context weakTarget,
					Map<String, String>... params) {
				StringBuffer remoteAddress = new StringBuffer(weakTarget.getResources().getString(R.string.remoteAddress));
				remoteAddress.append(weakTarget.getResources().getString(R.string.getUploadOrDownloadPhotoAction));
				String jsonStr = RemoteServerTools.remoteServerVisited(weakTarget,remoteAddress.toString(), params[0]);
				if(CommonTools.isNotEmpty(jsonStr)){
					ArrayList<String> resFilePathList = new ArrayList<String>();
					try {
						JSONObject jsonObj = new JSONObject(jsonStr);
						JSONArray jarr = jsonObj.getJSONArray("result");
						for(int i = 0; i < jarr.length(); i++){
							JSONObject item = jarr.getJSONObject(i);
							resFilePathList.add(item.getString("fileRelativePath"));
						}
						return resFilePathList;
					} catch (JSONException e) {
						Log.e(TAG, "上传照片返回结果转化异常....."+e.getMessage());
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Context weakTarget,
					ArrayList<String> result) {
				Intent sendIntent = new Intent("queryClassPhotoSuccessNotice");
				sendIntent.putStringArrayListExtra("result", result);
				weakTarget.sendBroadcast(sendIntent);
			}
			
		}.execute(param);
	}
	
	@Override
	public void queryPhotoCategoryInfo(Context context){
		new WeakAsyncTask<Void, Integer, ArrayList<PhotoCategoryDto>, Context>(context){

			@Override
			protected ArrayList<PhotoCategoryDto> doInBackground(
					Context weakTarget, Void... params) {
				Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				ContentResolver mResolver = context.getContentResolver();
				// The selection matches either MIME type. Ordering by DATE_MODIFIED with no
				// direction sorts ascending, so the images are read from least to most recently
				// modified.
				Cursor mPhotoCursor = mResolver.query(mImageUri, null, MediaStore.Images.Media.MIME_TYPE+"=? or "+MediaStore.Images.Media.MIME_TYPE+"=?",
						new String[] { "image/jpeg", "image/png" }, MediaStore.Images.Media.DATE_MODIFIED);
				// 文件夹和照片的对照关系
				Map<String, ArrayList<String>> folderPhotoMap = new HashMap<String, ArrayList<String>>();
				if(mPhotoCursor != null){
					try {
						// On an empty cursor, moveToFirst fails and isAfterLast is true, so the
						// loop is skipped and an empty, non-null list is returned, which produces
						// the success notice.
						mPhotoCursor.moveToFirst();
						while(!mPhotoCursor.isAfterLast()){
							String photoPath = mPhotoCursor.getString(mPhotoCursor.getColumnIndex(MediaStore.Images.Media.DATA));
							File folderFile = new File(photoPath).getParentFile();
							// The grouping key is only the folder's simple name. Two folders with
							// the same name in different locations, such as two directories called
							// "Camera", merge into one category.
							String folderName = folderFile.getName();
							if(!folderPhotoMap.containsKey(folderName)){
								ArrayList<String> photoPathList = new ArrayList<String>();
								photoPathList.add(photoPath);
								folderPhotoMap.put(folderName, photoPathList);
							}else{
								folderPhotoMap.get(folderName).add(photoPath);
							}
							mPhotoCursor.moveToNext();
						}
						ArrayList<PhotoCategoryDto> result = new ArrayList<PhotoCategoryDto>();
						// HashMap iteration order is unspecified, so the order of categories can
						// vary between calls.
						for(String folderName : folderPhotoMap.keySet()){
							PhotoCategoryDto photoCategory = new PhotoCategoryDto();
							// Because of the cursor's ascending sort, the first path in each
							// folder's list is that folder's least recently modified image.
							photoCategory.firstPhotoPath = folderPhotoMap.get(folderName).get(0);
							photoCategory.photoFolderName = folderName;
							photoCategory.photoCount = folderPhotoMap.get(folderName).size();
							photoCategory.photoPaths = folderPhotoMap.get(folderName);
							result.add(photoCategory);
						}
						return result;
					} catch (Exception e) {
						e.printStackTrace();
					}finally{
						if(mPhotoCursor != null){
							mPhotoCursor.close();
						}
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Context weakTarget,
					ArrayList<PhotoCategoryDto> result) {
				if(result != null){
					Intent sendIntent = new Intent("queryPhotoCategorySuccessNotice");
					Bundle sendBundle = new Bundle();
					sendBundle.putSerializable("result", result);
					sendIntent.putExtras(sendBundle);
					weakTarget.sendBroadcast(sendIntent);
				}else{
					Intent sendIntent = new Intent("queryPhotoCategoryFailureNotice");
					weakTarget.sendBroadcast(sendIntent);
				}
			}
			
		}.execute();
	}
	
	@Override
	public void updatePhotoStatus(Context context, String loginUser, String photoPath){
		Map<String,String> param = new HashMap<String, String>();
		param.put("loginName", loginUser);
		param.put("photoPath",photoPath);
		
		new WeakAsyncTask<Map<String,String>,Integer,String,Context>(context){

			@Override
			protected String doInBackground(Context weakTarget,
					Map<String, String>... params) {
				StringBuffer remoteAddress = new StringBuffer(weakTarget.getResources().getString(R.string.remoteAddress));
				remoteAddress.append(weakTarget.getResources().getString(R.string.updateDownloadPhotoAction));
				String jsonStr = RemoteServerTools.remoteServerVisited(weakTarget,remoteAddress.toString(), params[0]);
				if(CommonTools.isNotEmpty(jsonStr)){
					try {
						JSONObject jsonObj = new JSONObject(jsonStr);
						// The path stays empty unless the download below completes, which
						// onPostExecute relies on to choose failure.
						String resFilePath = "";
						// Only a status of "1" triggers the download; any other status is returned
						// unchanged with an empty path.
						if("1".equals(jsonObj.getString("result"))){
	                    	// The download runs only if external storage is mounted and the target
	                    	// folder can be created. The folder is named from the login name held
	                    	// by LoginUserToken, not from the loginUser parameter.
	                    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && 
	                    			ImageOperationHelper.createFolder(weakTarget.getResources().getString(R.string.qingdoudownloadpicfolder)+File.separator+LoginUserToken.getInstance().getLoginName())) {
								ByteArrayOutputStream outputStream = null;
								FileOutputStream fileOutputStream = null;
								try {
									// photoPath is the enclosing method's parameter, appended to
									// the remotePicAddress resource; the task's params map is used
									// only for the status request.
									URL url = new URL(weakTarget.getResources().getString(R.string.remotePicAddress)+photoPath);
									outputStream = new ByteArrayOutputStream();
									//同过URL取得HttpURLConnection
									HttpURLConnection conn = (HttpURLConnection) url.openConnection();
									InputStream inputStream = conn.getInputStream();
									byte[] buffer = new byte[1024]; // 用数组存储下载的内容
									int len = -1;
									// The whole response body is buffered in memory in 1024-byte
									// reads before any of it is written to disk.
									while ((len = inputStream.read(buffer)) != -1) { // 循环读取流
										outputStream.write(buffer, 0, len);
									}
									byte[] data = outputStream.toByteArray();// 保存到byte数组
									// The file name is a fresh UUID plus the extension taken from
									// photoPath. Repeated downloads of the same photo therefore
									// create separate files rather than overwrite one.
									resFilePath = Environment.getExternalStorageDirectory().toString()
											+weakTarget.getResources().getString(R.string.qingdoudownloadpicfolder)+"/"
											+LoginUserToken.getInstance().getLoginName()+"/"+ImageOperationHelper.getUUID()+ImageOperationHelper.getFileExtName(photoPath);
									fileOutputStream = new FileOutputStream(resFilePath);
									fileOutputStream.write(data);// 保存文件
									fileOutputStream.flush();
									ContentValues values = new ContentValues();
						            values.put(MediaStore.Images.Media.DATA, resFilePath);
						            values.put(MediaStore.Images.Media.DESCRIPTION,"photo");
						            // The MediaStore entry records "image/png" whatever the
						            // downloaded file's extension is.
						            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
						            weakTarget.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
								} catch (Exception e) {
									Log.e(TAG, "下载远程文件异常");
									resFilePath = "";
								}finally{
									if(outputStream != null){
										try {
											outputStream.close();
										} catch (IOException e) {}
									}
									if(fileOutputStream != null){
										try {
											fileOutputStream.close();
										} catch (IOException e) {}
									}
								}
						    }
						}
						// The result is the status and the local path joined by "@@". For example,
						// a completed download gives "1@@" followed by the absolute file path, and
						// a refused or failed one gives a string like "0@@" or "1@@".
						return jsonObj.getString("result")+"@@"+resFilePath;
					} catch (JSONException e) {
						Log.e(TAG, "下载照片返回结果转化异常....."+e.getMessage());
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Context weakTarget, String result) {
				// A null result becomes a one-element array whose first entry is empty, so it
				// takes the failure branch. A trailing empty path is dropped by split, leaving
				// only one entry, so a status of "1" without a local path also takes the
				// failure branch.
				String[] resArr = result != null ? result.split("@@") : new String[]{""};
				if("1".equals(resArr[0]) && resArr.length > 1){
					Intent successIntent = new Intent("photoDownloadSuccessNotice");
					// This path is absolute and includes the external-storage directory, unlike
					// the relative paths listed by queryDownloadClassPhoto.
					successIntent.putExtra("fileLocalPath", resArr[1]);
					weakTarget.sendBroadcast(successIntent);
				} else{
					Intent failureIntent = new Intent("photoDownloadFailureNotice");
					weakTarget.sendBroadcast(failureIntent);
				}
			}
			
		}.execute(param);
	}
}
