/*
 * Declares the operations of a group chat feed, keyed by user and group id: loading group details
 * and paged messages, sending and updating messages, uploading a file and adding a GroupCircleDto
 * message. Every method returns void.
 */
package com.dalletra.roseapp.task;

import android.content.Context;

import com.dalletra.roseapp.dto.GroupCircleDto;

import java.io.File;

public interface IGroupCircleService {

	public void queryGroupInfo(Context context, String userId, String groupId);

	public void queryGroupCircleMsg(Context context, String userId, String groupId, int idxPage, int nextPageFlg,
			int lessonId);

	public void uploadChartMessage(Context context, String msgContent, String attachmentFlg, String userId,
			String groupId, String typeFlg);

	public void updateChartMessage(Context context, int priseCount, String messageIdIn);

	public void uploadFile(Context context, String fileSuffix, File voiceFile, String groupId);

	public void addChartMessage(Context context, GroupCircleDto groupCircleDto);

}
