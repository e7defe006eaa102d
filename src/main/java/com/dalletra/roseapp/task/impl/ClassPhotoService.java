/*
 * Runs class-photo lookups, local folder scans, a photo download and a device-gallery scan on
 * background tasks, and reports every outcome to the app only through broadcasts. Each public
 * method builds its request (a parameter map, a login name or nothing) and starts a WeakAsyncTask.
 * The task's doInBackground calls the server through RemoteServerTools, lists a folder on external
 * storage, or queries MediaStore. Its onPostExecute wraps the result in an Intent with a fixed
 * action string. Callers get no return value, so their screens must listen for those actions. No
 * state is kept between calls.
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
import android.provider.MediaStore.Images;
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

/**
 * Holds no per-call fields, so methods can be called repeatedly and concurrently; each call starts
 * its own independent task.
 */
public class ClassPhotoService implements IClassPhotoService {

	private static final String TAG = "ClassPhotoService";

	// 获取用户关联的班级信息
	public void queryClassInfo(final Context context, String userType,
			String loginName) {
		// Sends funcType as an empty string; queryUploadClassInfo hits the same getClassInfo
		// endpoint but leaves this key out entirely, which is the only difference between their
		// requests.
		Map<String, String> param = new HashMap<String, String>();
		param.put("userType", userType);
		param.put("loginName", loginName);
		param.put("funcType", "");
		// The context given to the constructor comes back as weakObj in both doInBackground and
		// onPostExecute, and every resource lookup and broadcast below goes through it.
		new WeakAsyncTask<Map<String, String>, Integer, List<ClassInfoDto>, Context>(
				context) {

			@Override
			protected List<ClassInfoDto> doInBackground(Context weakObj,
					Map<String, String>... params) {

				// The endpoint is remoteAddress and getClassInfo joined with no separator added,
				// so the two resource strings must fit together on their own.
				StringBuffer url = new StringBuffer(weakObj.getResources().getString(
						R.string.remoteAddress));
				url.append(weakObj.getResources().getString(R.string.getClassInfo));
				String result = RemoteServerTools.remoteServerVisited(
						weakObj, url.toString(), params[0]);
				List<ClassInfoDto> resultList = new ArrayList<ClassInfoDto>();
				// Three outcomes: an empty response or bad JSON returns null and ends in the
				// failure broadcast, an empty jsondata array returns an empty list, and a filled
				// array returns one ClassInfoDto per element.
				if (CommonTools.isNotEmpty(result)) {
					try {
						JSONObject jObject = new JSONObject(result);
						// A missing or non-array "jsondata" key throws JSONException and so yields
						// null.
						JSONArray jArray = jObject.getJSONArray("jsondata");
						if ((jArray != null) && (jArray.length() > 0)) {
							JSONObject jObjectTemp = null;
							ClassInfoDto bean = null;
							for (int i = 0; i < jArray.length(); i++) {
								jObjectTemp = jArray.getJSONObject(i);
								bean = new ClassInfoDto();
								// Each element must carry classId, className and classUser; one
								// missing key throws and discards the whole list, not just that
								// entry.
								bean.classId = jObjectTemp.getString("classId");
								bean.className = jObjectTemp
										.getString("className");
								bean.classUser = jObjectTemp
										.getString("classUser");
								resultList.add(bean);
							}
						}else{
							// With an empty array the caller still gets the success broadcast,
							// just with no classes in it.
							return resultList;
						}
					} catch (JSONException e) {
						Log.e(TAG, "获取班级信息方法返回结果转化异常....." + e.getMessage());
						return null;
					}
					
				} else {
					return null;
				}
				return resultList;
			}

			@Override
			protected void onPostExecute(Context weakObj,
					List<ClassInfoDto> result) {
				// Success carries the list as a Serializable under "result"; failure carries no
				// extras at all.
				if (result != null) {
					Intent intent = new Intent(
							"queryClassInfoPhotoSuccessNotice");
					Bundle bundle = new Bundle();
					bundle.putSerializable("result", (Serializable) result);
					intent.putExtras(bundle);
					// Restricting the Intent to this app's package means only receivers inside the
					// app see the result.
					intent.setPackage(weakObj.getPackageName());
					weakObj.sendBroadcast(intent);
				} else {
					Intent intent = new Intent(
							"queryClassInfoPhotoFailureNotice");
					intent.setPackage(weakObj.getPackageName());
					weakObj.sendBroadcast(intent);
				}
			}

		}.execute(param);
	}

	/**
	 * Same flow as queryClassInfo without the funcType key, but it answers with the
	 * queryUploadClassPhoto actions so a screen listening for one query is not triggered by the
	 * other.
	 */
	public void queryUploadClassInfo(final Context context, String userType,
			String loginName) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("userType", userType);
		param.put("loginName", loginName);
		new WeakAsyncTask<Map<String, String>, Integer, List<ClassInfoDto>, Context>(
				context) {

			@Override
			protected List<ClassInfoDto> doInBackground(Context weakObj,
					Map<String, String>... params) {

				StringBuffer url = new StringBuffer(weakObj.getResources().getString(
						R.string.remoteAddress));
				url.append(weakObj.getResources().getString(R.string.getClassInfo));
				String result = RemoteServerTools.remoteServerVisited(
						weakObj, url.toString(), params[0]);
				List<ClassInfoDto> resultList = new ArrayList<ClassInfoDto>();
				// Same null-versus-empty rule as queryClassInfo: null means failure, an empty list
				// means success with no classes.
				if (CommonTools.isNotEmpty(result)) {
					try {
						JSONObject jObject = new JSONObject(result);
						JSONArray jArray = jObject.getJSONArray("jsondata");
						if ((jArray != null) && (jArray.length() > 0)) {
							JSONObject jObjectTemp = null;
							ClassInfoDto bean = null;
							for (int i = 0; i < jArray.length(); i++) {
								jObjectTemp = jArray.getJSONObject(i);
								bean = new ClassInfoDto();
								bean.classId = jObjectTemp.getString("classId");
								bean.className = jObjectTemp
										.getString("className");
								bean.classUser = jObjectTemp
										.getString("classUser");
								resultList.add(bean);
							}
						}else{
							return resultList;
						}
					} catch (JSONException e) {
						Log.e(TAG, "获取班级信息方法返回结果转化异常....." + e.getMessage());
						return null;
					}
					
				} else {
					return null;
				}
				return resultList;
			}

			@Override
			protected void onPostExecute(Context weakObj,
					List<ClassInfoDto> result) {
				if (result != null) {
					Intent intent = new Intent(
							"queryUploadClassPhotoSuccessNotice");
					Bundle bundle = new Bundle();
					bundle.putSerializable("result", (Serializable) result);
					intent.putExtras(bundle);
					intent.setPackage(weakObj.getPackageName());
					weakObj.sendBroadcast(intent);
				} else {
					Intent intent = new Intent(
							"queryUploadClassPhotoFailureNotice");
					intent.setPackage(weakObj.getPackageName());
					weakObj.sendBroadcast(intent);
				}
			}

		}.execute(param);
	}

	// 查询班级相册
	public void queryClassPhoto(final Context context, String classId,
			String fileStyle) {

		// Asks the server for the photos of one class, filtered by fileStyle, and returns their
		// relative paths.
		Map<String, String> param = new HashMap<String, String>();
		param.put("classId", classId);
		param.put("fileStyle", fileStyle);
		new WeakAsyncTask<Map<String, String>, Integer, ArrayList<String>, Context>(
				context) {

			@Override
			protected ArrayList<String> doInBackground(Context weakObj,
					Map<String, String>... params) {
				StringBuffer url = new StringBuffer(weakObj.getResources().getString(
						R.string.remoteAddress));
				url.append(weakObj.getResources().getString(R.string.getClassPhoto));
				String result = RemoteServerTools.remoteServerVisited(
						weakObj, url.toString(), params[0]);
				// An empty response or a JSON error falls through to return null, while an empty
				// jsondata array returns an empty list.
				if (CommonTools.isNotEmpty(result)) {
					ArrayList<String> resultList = new ArrayList<String>();
					try {
						JSONObject jObject = new JSONObject(result);
						JSONArray jArray = jObject.getJSONArray("jsondata");
						JSONObject jObjectTemp = null;
						for (int i = 0; i < jArray.length(); i++) {
							jObjectTemp = jArray.getJSONObject(i);
							// Only fileRelativePath is kept from each entry; a missing key aborts
							// the whole list through the JSONException path.
							resultList.add(jObjectTemp
									.getString("fileRelativePath"));
						}
						return resultList;
					} catch (JSONException e) {
						Log.e(TAG, "查询班级相册方法返回结果转化异常....." + e.getMessage());
					}

				}
				return null;
			}

			@Override
			protected void onPostExecute(Context weakObj,
					ArrayList<String> result) {
				// Always uses the success action, even when result is null, so receivers must
				// check the "result" extra for null to detect failure.
				Intent intent = new Intent("queryClassPhotoSuccessNotice");
				intent.putStringArrayListExtra("result", result);
				intent.setPackage(weakObj.getPackageName());
				weakObj.sendBroadcast(intent);
			}

		}.execute(param);
	}

	// 查询已下载的班级相册
	public void queryDownloadClassPhoto(final Context context, String loginUser) {

		// Lists photos already saved on the device for a user rather than asking the server; the
		// login name is the only task argument.
		new WeakAsyncTask<String, Integer, ArrayList<String>, Context>(context) {

			@Override
			protected ArrayList<String> doInBackground(Context weakObj,
					String... params) {
				// Builds a path relative to the external storage root: the download folder
				// resource, a separator, then the login name. With a folder string "/x" and user
				// "amy" this gives "/x/amy".
				String downloadPhotoPath = weakObj.getResources().getString(R.string.qingdoudownloadpicfolder) + File.separator + params[0];
				// The relative path is appended straight to the storage root with no separator, so
				// the folder resource string must begin with one.
				File downloadPhotoFolder = new File(Environment.getExternalStorageDirectory().toString() + downloadPhotoPath);
				// A missing folder returns null; an existing but empty folder returns an empty
				// list.
				if(downloadPhotoFolder.exists()){
					ArrayList<String> resultList = new ArrayList<String>();
					// Entries are relative paths, for example "/x/amy/a.jpg" for file a.jpg, and
					// their order follows File.listFiles, which is unspecified.
					for(File tempFile : downloadPhotoFolder.listFiles()){
						resultList.add(downloadPhotoPath + File.separator + tempFile.getName());
					}
					return resultList;
				}else{
					return null;
				}
			}

			@Override
			protected void onPostExecute(Context weakObj,
					ArrayList<String> result) {
				// Reuses the queryClassPhotoSuccessNotice action, so the same receiver can show
				// server results and local folder results alike.
				Intent intent = new Intent("queryClassPhotoSuccessNotice");
				intent.putStringArrayListExtra("result", result);
				intent.setPackage(weakObj.getPackageName());
				weakObj.sendBroadcast(intent);
			}

		}.execute(loginUser);
	}

	// 查询已下载的班级相册
	public void queryDownloadClassPhotoNew(final Context context, String loginUser) {
		// Same endpoint as queryUploadClassPhotoNew; operationType "1" here versus "0" there is
		// the only difference in the request.
		Map<String, String> param = new HashMap<String, String>();
		param.put("loginName", loginUser);
		param.put("operationType", "1");
		param.put("fileStyle", "1");
		new WeakAsyncTask<Map<String, String>, Integer, ArrayList<String>, Context>(context) {

			@Override
			protected ArrayList<String> doInBackground(Context weakObj,
					Map<String, String>... params) {
				StringBuffer url = new StringBuffer(weakObj.getResources().getString(
						R.string.remoteAddress));
				url.append(weakObj.getResources().getString(R.string.getUploadOrDownloadPhotoAction));
				String result = RemoteServerTools.remoteServerVisited(
						weakObj, url.toString(), params[0]);
				if (CommonTools.isNotEmpty(result)) {
					ArrayList<String> resultList = new ArrayList<String>();
					try {
						JSONObject jObject = new JSONObject(result);
						JSONArray jArray = jObject.getJSONArray("jsondata");
						JSONObject jObjectTemp = null;
						for (int i = 0; i < jArray.length(); i++) {
							jObjectTemp = jArray.getJSONObject(i);
							resultList.add(jObjectTemp
									.getString("fileRelativePath"));
						}
						return resultList;
					} catch (JSONException e) {
						Log.e(TAG, "下载照片返回结果转化异常....." + e.getMessage());
					}

				}
				return null;
			}

			@Override
			protected void onPostExecute(Context weakObj,
					ArrayList<String> result) {
				Intent intent = new Intent("queryClassPhotoSuccessNotice");
				intent.putStringArrayListExtra("result", result);
				intent.setPackage(weakObj.getPackageName());
				weakObj.sendBroadcast(intent);
			}

		}.execute(param);
	}

	/**
	 * Reports a photo to the server and, when the reply allows, downloads it into the current
	 * user's local download folder, registers it with MediaStore and broadcasts its local path.
	 */
	public void updatePhotoStatus(final Context context, String loginUser, String photoPath) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("loginName", loginUser);
		param.put("photoPath", photoPath);
		new WeakAsyncTask<Map<String, String>, Integer, String, Context>(context) {

			@Override
			protected String doInBackground(Context weakObj,
					Map<String, String>... params) {
				StringBuffer url = new StringBuffer(weakObj.getResources().getString(
						R.string.remoteAddress));
				// Stays empty unless the download reaches the line that builds the file name, so
				// the success broadcast can carry an empty fileLocalPath.
				String photoAbsPath = "";
				url.append(weakObj.getResources().getString(R.string.updateDownloadPhotoAction));
				String result = RemoteServerTools.remoteServerVisited(
						weakObj, url.toString(), params[0]);
				if (CommonTools.isNotEmpty(result)) {
					try {
						// 校验返回结果是否为JSON
						new JSONObject(result);
						// A plain substring test on the raw reply, so "success" appearing
						// anywhere, in any key or value, lets the download go ahead.
						if(result.indexOf("success") >= 0){
							if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
								// The folder is named after the login held by LoginUserToken, not
								// the loginUser argument sent to the server.
								String localPhotoPath = weakObj.getResources().getString(R.string.qingdoudownloadpicfolder) + File.separator
										+ LoginUserToken.getInstance().getLoginName();
								if(ImageOperationHelper.createFolder(localPhotoPath)){
									ByteArrayOutputStream baos = null;
									FileOutputStream fos = null;
									try {
										// The source URL is remotePicAddress followed directly by
										// photoPath, which is the same path sent to the server in
										// the request.
										URL sourceUrl = new URL(weakObj.getResources().getString(R.string.remotePicAddress) + photoPath);    
										baos = new ByteArrayOutputStream();
										byte[] data = new byte[1024];
										int len = 0;
										HttpURLConnection conn = (HttpURLConnection) sourceUrl.openConnection();
										InputStream is = conn.getInputStream();
										// Reads the whole image into memory in 1024-byte chunks
										// before anything is written to disk.
										while ((len = is.read(data)) != -1) {
											baos.write(data, 0, len);
										}
										byte[] fileByte = baos.toByteArray();
										// The file name is ImageOperationHelper.getUUID() plus the
										// extension taken from photoPath, placed under storage
										// root, download folder and login name.
										photoAbsPath = Environment.getExternalStorageDirectory().toString() + weakObj.getResources().getString(R.string.qingdoudownloadpicfolder) +
												"/" + LoginUserToken.getInstance().getLoginName() + "/" + ImageOperationHelper.getUUID() + ImageOperationHelper.getFileExtName(photoPath);
										fos = new FileOutputStream(photoAbsPath);
										fos.write(fileByte);
										fos.flush();
										 // Registering the file with MediaStore makes it visible
										 // to gallery queries. Because its MIME type is set to
										 // image/png whatever the extension,
										 // queryPhotoCategoryInfo's jpeg/png filter will match it.
										 ContentValues values = new ContentValues();
										 values.put(Images.Media.DATA, photoAbsPath);
										 values.put(Images.Media.DESCRIPTION, "photo");
										 values.put(Images.Media.MIME_TYPE,
										 "image/png");
										 weakObj.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
									  } catch (Exception e) {
										  Log.e(TAG, "下载远程文件异常");  
									  } finally {
										  // Each close error is ignored on its own, so a failing
										  // close of one stream still lets the other close.
										  if (baos != null) {
											  try {
												  baos.close();
											  } catch (IOException e2) {
											  }
										  }
										  if (fos != null) {
											  try {
												  fos.close();
											  } catch (IOException e3) {
											  }
										  }
									  }
									
								}
							}
						}
						// Encodes the outcome as "1@@" plus the local path. This line is reached
						// for every reply that parses as JSON, whether or not a download happened.
						return "1" + "@@" + photoAbsPath;
					} catch (JSONException e) {
						Log.e(TAG, "下载照片返回结果转化异常....." + e.getMessage());
					}

				}
				return null;
			}

			@Override
			protected void onPostExecute(Context weakObj,
					String result) {
				// The -1 limit keeps trailing empty parts, so "1@@" splits into ["1", ""] (length
				// 2) and counts as success with an empty path; null becomes an empty array and
				// goes to failure.
				String[] results = result != null ? result.split("@@", -1) : new String[0];
				if(results.length > 1 && "1".equals(results[0])){
					Intent intent = new Intent("photoDownloadSuccessNotice");
					intent.putExtra("fileLocalPath", results[1]);
					intent.setPackage(weakObj.getPackageName());
					weakObj.sendBroadcast(intent);
				}else{
					Intent intent = new Intent("photoDownloadFailureNotice");
					intent.setPackage(weakObj.getPackageName());
					weakObj.sendBroadcast(intent);
				}
			}

		}.execute(param);
	}
	
	
	// 查询待上传的班级相册
	public void queryUploadClassPhoto(final Context context, String loginUser) {

		// Same folder scan as queryDownloadClassPhoto, but over the upload folder, with the same
		// null-versus-empty rule and relative-path results.
		new WeakAsyncTask<String, Integer, ArrayList<String>, Context>(context) {

			@Override
			protected ArrayList<String> doInBackground(Context weakObj,
					String... params) {
				// For the upload folder "/u" and user "amy", the scanned path is storage root +
				// "/u/amy", and returned entries look like "/u/amy/b.png".
				String uploadPhotoPath = weakObj.getResources().getString(R.string.qingdouuploadpicfolder) + File.separator + params[0];
				File uploadPhotoFolder = new File(Environment.getExternalStorageDirectory().toString() + uploadPhotoPath);
				if(uploadPhotoFolder.exists()){
					ArrayList<String> resultList = new ArrayList<String>();
					for(File tempFile : uploadPhotoFolder.listFiles()){
						resultList.add(uploadPhotoPath + File.separator + tempFile.getName());
					}
					return resultList;
				}else{
					return null;
				}
			}

			@Override
			protected void onPostExecute(Context weakObj,
					ArrayList<String> result) {
				Intent intent = new Intent("queryClassPhotoSuccessNotice");
				intent.putStringArrayListExtra("result", result);
				intent.setPackage(weakObj.getPackageName());
				weakObj.sendBroadcast(intent);
			}

		}.execute(loginUser);
	}
	
	// 查询待上传的班级相册-new
	public void queryUploadClassPhotoNew(final Context context, String loginUser) {
		// operationType "0" sets this request apart from queryDownloadClassPhotoNew, which sends
		// "1" to the same endpoint.
		Map<String, String> param = new HashMap<String, String>();
		param.put("loginName", loginUser);
		param.put("operationType", "0");
		param.put("fileStyle", "1");
		new WeakAsyncTask<Map<String, String>, Integer, ArrayList<String>, Context>(context) {

			@Override
			protected ArrayList<String> doInBackground(Context weakObj,
					Map<String, String>... params) {
				StringBuffer url = new StringBuffer(weakObj.getResources().getString(
						R.string.remoteAddress));
				url.append(weakObj.getResources().getString(R.string.getUploadOrDownloadPhotoAction));
				String result = RemoteServerTools.remoteServerVisited(
						weakObj, url.toString(), params[0]);
				if (CommonTools.isNotEmpty(result)) {
					ArrayList<String> resultList = new ArrayList<String>();
					try {
						JSONObject jObject = new JSONObject(result);
						JSONArray jArray = jObject.getJSONArray("jsondata");
						JSONObject jObjectTemp = null;
						for (int i = 0; i < jArray.length(); i++) {
							jObjectTemp = jArray.getJSONObject(i);
							resultList.add(jObjectTemp
									.getString("fileRelativePath"));
						}
						return resultList;
					} catch (JSONException e) {
						Log.e(TAG, "上传照片返回结果转化异常....." + e.getMessage());
					}

				}
				return null;
			}

			@Override
			protected void onPostExecute(Context weakObj,
					ArrayList<String> result) {
				Intent intent = new Intent("queryClassPhotoSuccessNotice");
				intent.putStringArrayListExtra("result", result);
				intent.setPackage(weakObj.getPackageName());
				weakObj.sendBroadcast(intent);
			}

		}.execute(param);
	}
	
	// 查询手机里面的照片信息
	public void queryPhotoCategoryInfo(final Context context) {
		
		// Groups every jpeg and png image known to MediaStore into albums keyed by parent folder
		// name.
		new WeakAsyncTask<Void, Integer, ArrayList<PhotoCategoryDto>, Context>(context) {

			@Override
			protected ArrayList<PhotoCategoryDto> doInBackground(Context weakObj, Void... params) {

				// 扫描图片
	            Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	            ContentResolver mContentResolver = context.getContentResolver();
	            // The selection matches either MIME type, and sorting by DATE_MODIFIED (ascending
	            // by default) makes each album's first path its oldest-modified image.
	            Cursor mCursor = mContentResolver.query(mImageUri, null, 
	                    MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?", 
	                    new String[] { "image/jpeg", "image/png" }, MediaStore.Images.Media.DATE_MODIFIED);
	            // A null cursor returns null, which onPostExecute turns into the failure
	            // broadcast.
	            if(mCursor == null){
	            	if(mCursor != null){
	            		mCursor.close();
            		}
	            	return null;
	            }
	            // Keys are bare folder names, so "/a/Camera" and "/b/Camera" merge into one
	            // "Camera" album.
	            Map<String, ArrayList<String>> mapTemp = new HashMap<String, ArrayList<String>>();
	            try {   
	            	// On an empty cursor moveToFirst leaves isAfterLast true, so the loop is
	            	// skipped and an empty list is returned as success.
	            	mCursor.moveToFirst();
	            	//遍历所有的图片信息，按照文件夹分类，作为相册
		            while (!mCursor.isAfterLast()) {   
		                // 获取图片的路径   
		            	String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));   
		
		                // 获取该图片的父路径名   
		            	String parentName = new File(path).getParentFile().getName();  
		
		                //根据父路径名将图片放入到mapTemp中   
		                if(!mapTemp.containsKey(parentName)) 
		                { 
		                	// A new album list starts with its first path, so every list in the
		                	// map holds at least one entry.
		                	ArrayList<String> listTemp = new ArrayList<String>();   
		                	listTemp.add(path); 
		                	mapTemp.put(parentName, listTemp); 
		                }  
		                else 
		                { 
		                	mapTemp.get(parentName).add(path);   
		                } 
		                mCursor.moveToNext();
		            }   
		            
		            ArrayList<PhotoCategoryDto> resultList = new ArrayList<PhotoCategoryDto>();
		            PhotoCategoryDto bean = null;
		            // HashMap key order is unspecified, so albums may come out in any order
		            // between runs.
		            for(String photoFolderName : mapTemp.keySet()){
		            	bean = new PhotoCategoryDto();
		            	// get(0) is always valid because each list was created holding one path,
		            	// and that path is the oldest by the sort order.
		            	bean.firstPhotoPath = mapTemp.get(photoFolderName).get(0);
		            	bean.photoFolderName = photoFolderName;
		            	bean.photoCount = mapTemp.get(photoFolderName).size();
		            	// photoPaths is the same list object held in the map, not a copy.
		            	bean.photoPaths = mapTemp.get(photoFolderName);
		            	resultList.add(bean);
		            }
		            return resultList;
	            } catch (Exception e) {
	            	e.printStackTrace();
				}finally{
					// Runs on every exit, including the successful return above, so the cursor is
					// always closed once the query has produced one.
					if(mCursor != null){
						mCursor.close();
					}
				}
	            return null;
	        }

			@Override
			protected void onPostExecute(Context weakObj, ArrayList<PhotoCategoryDto> result) {
				// Any non-null list, even an empty one, goes out as success under "result"; only
				// null sends the failure action.
				if (result != null) {
					Intent intent = new Intent(
							"queryPhotoCategorySuccessNotice");
					Bundle bundle = new Bundle();
					bundle.putSerializable("result", result);
					intent.putExtras(bundle);
					intent.setPackage(weakObj.getPackageName());
					weakObj.sendBroadcast(intent);
				} else {
					Intent intent = new Intent(
							"queryPhotoCategoryFailureNotice");
					intent.setPackage(weakObj.getPackageName());
					weakObj.sendBroadcast(intent);
				}
			}

		}.execute();
	}
}
