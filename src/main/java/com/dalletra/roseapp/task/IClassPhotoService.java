/*
 * Declares the photo operations of a class: querying categories, class details and photos, and
 * upload and download lists in two variants each. It also updates the status of photos whose ids
 * are passed as one string. Every method returns void.
 */
package com.dalletra.roseapp.task;

import android.content.Context;

public interface IClassPhotoService {

	public void queryPhotoCategoryInfo(Context context);

	public void queryClassInfo(Context context, String principalId, String classId);

	public void queryClassPhoto(Context context, String principalId, String photoCategoryId);

	public void queryUploadClassInfo(Context context, String principalId, String classId);

	public void queryUploadClassPhoto(Context context, String classId);

	public void queryUploadClassPhotoNew(Context context, String classId);

	public void queryDownloadClassPhoto(Context context, String classId);

	public void queryDownloadClassPhotoNew(Context context, String classId);

	public void updatePhotoStatus(Context context, String principalId, String photoIds);

}
