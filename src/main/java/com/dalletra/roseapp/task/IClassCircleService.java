/*
 * Declares the operations of a class chat feed: loading class details and paged messages, sending
 * and updating messages, uploading a file and adding a ClassCircleData message. Every method takes
 * a Context and returns void.
 */
package com.dalletra.roseapp.task;

import android.content.Context;

import com.dalletra.roseapp.dto.ClassCircleData;

import java.io.File;

public interface IClassCircleService {

	public void queryClassInfo(Context context, String principalId, String classId);

	public void queryClassCircleMsg(Context context, String principalId, String classId, int idxPage, int nextPageFlg,
			int lessonId);

	public void uploadChartMessage(Context context, String formatFlg, String attachmentFlg, String schoolId,
			String classId, String fileId);

	public void updateChartMessage(Context context, int priseCount, String messageIdIn);

	public void uploadFile(Context context, String formatFlg, File voiceFile, String fileId);

	public void addChartMessage(Context context, ClassCircleData classCircleData);

}
