/*
 * Stores and reads group chat messages in the groupcircle_msg SQLite table, using the same pattern
 * as the class-circle messages. Each call opens its own database through a new
 * CustomDatabaseHelper and closes it, together with any cursor, in a finally block.
 * queryGroupCircleMsg pages one group's messages for one owner, newest first. addChartMessage
 * inserts a row and reads it back by the rowid SQLite assigned, and updateChartMessage rewrites
 * only a row's content. Exceptions from the database calls are logged and turned into null or
 * false return values.
 */
package com.dalletra.roseapp.db.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dalletra.roseapp.db.IGroupCircleDao;
import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.dto.GroupCircleDto;
import com.dalletra.roseapp.dto.LoginUserToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 群组互动消息的dao实现类
 */
public class GroupCircleDao implements IGroupCircleDao{
	
	private static final String TAG = "GroupCircleDao";

	@Override
	public List<GroupCircleDto> queryGroupCircleMsg(Context context, GroupCircleDto model) {
		CustomDatabaseHelper customDatabaseHelper = new CustomDatabaseHelper(context);
		SQLiteDatabase db = customDatabaseHelper.getReadableDatabase();
		// Ordering is by the send_time text, so rows sort by time only while every stored time
		// uses the same sortable layout.
		String sql = "select id, group_id, msg_type, msg_content, send_time, send_realname, send_or_receive, send_headphoto from groupcircle_msg where group_id = ? and msg_owner = ? order by send_time desc limit ?,?";
		// The offset is (currentPage - 1) * pageSize + newCount. For example, page 3 with pageSize
		// 10 and newCount 2 skips 22 rows and returns at most 10.
		String[] args = {model.groupId, model.msgOwner, String.valueOf((model.currentPage - 1) * model.pageSize + model.newCount), String.valueOf(model.pageSize)};
		Cursor cursor = null;
		List<GroupCircleDto> list = new ArrayList<GroupCircleDto>();
		try {
			cursor = db.rawQuery(sql, args);
			if(cursor == null){
				return null;
			}else{
				cursor.moveToFirst();
				// An empty result skips the loop and returns an empty list, whereas a query
				// failure returns null from the catch path.
				while(!cursor.isAfterLast()){
					GroupCircleDto groupCircleDto = new GroupCircleDto();
					// The positions 0 to 7 match the select list, so adding or reordering columns
					// in the query means updating these reads.
					groupCircleDto.id = cursor.getInt(0);
					groupCircleDto.groupId = cursor.getString(1);
					groupCircleDto.msgType = cursor.getString(2);
					groupCircleDto.msgContent= cursor.getString(3);
					groupCircleDto.sendTime = cursor.getString(4);
					groupCircleDto.sendRealName = cursor.getString(5);
					groupCircleDto.sendOrReceive = cursor.getString(6);
					groupCircleDto.sendHeadPhoto = cursor.getString(7);
					list.add(groupCircleDto);
					cursor.moveToNext();
				}
				return list;
			}
		} catch (Exception e) {
			Log.e(TAG,"根据组标号查询组互动消息数据异常.....");
		} finally{
			if(cursor != null){
				cursor.close();
			}
			if(db != null){
				db.close();
			}
			
		}
		return null;
	}
	
	@Override
	public synchronized GroupCircleDto addChartMessage(Context context, GroupCircleDto model) {
		
		CustomDatabaseHelper customDatabaseHelper = new CustomDatabaseHelper(context);
		SQLiteDatabase db = customDatabaseHelper.getWritableDatabase();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
		Cursor cursor = null;
		ContentValues cValues = new ContentValues();
		cValues.put("group_id", model.groupId);
		cValues.put("msg_type", model.msgType);
		cValues.put("msg_content", model.msgContent);
		cValues.put("code", model.code);
		
		// The logged-in user as sender means an outgoing message stamped with the local current
		// time. Any other sender keeps the server's time and head photo. This check sits outside
		// any try block, so an exception from it leaves the method before the insert.
		if(LoginUserToken.getInstance().getLoginName().equals(model.sendOrReceive)){
			cValues.put("send_time", format.format(new Date()));
		}else if(!LoginUserToken.getInstance().getLoginName().equals(model.sendOrReceive)){
			cValues.put("send_time", model.sendTime);//接收消息以服务器发送过来的时间为准
			cValues.put("send_headphoto", model.sendHeadPhoto);//接收消息以服务器发送过来的头像为准
		}
		cValues.put("send_realname", model.sendRealName);
		cValues.put("send_or_receive", model.sendOrReceive);
		cValues.put("msg_owner", model.msgOwner);
		
		String sql = "select id, group_id, msg_type, msg_content, send_time, send_realname, send_or_receive, send_headphoto from groupcircle_msg where id = ?";
		int insertId = 0;
		try {
			db.insert("groupcircle_msg", null, cValues);
			// The rowid query returns one row per table row, all holding the last inserted rowid,
			// so only the first is read. A missing row returns null after the insert has already
			// been made.
			cursor = db.rawQuery("select last_insert_rowid() from groupcircle_msg", null);
			if(cursor != null && cursor.moveToFirst()){
				insertId = cursor.getInt(0);
			}else{
				return null;
			}
			// The first cursor is closed before the variable is reassigned, leaving the finally
			// block to close only the second one.
			cursor.close();
			String[] args = {new StringBuilder(String.valueOf(insertId)).toString()};
			cursor = db.rawQuery(sql, args);
			if(cursor == null){
				return null;
			}else{
				cursor.moveToFirst();
				// If the freshly inserted id cannot be read back, the caller gets null even though
				// the row may exist.
				if(cursor.isAfterLast()){
					return null;
				}else{
					GroupCircleDto groupCircleDto = new GroupCircleDto();
					groupCircleDto.id = cursor.getInt(0);
					groupCircleDto.groupId = cursor.getString(1);
				    groupCircleDto.msgType = cursor.getString(2);
					groupCircleDto.msgContent = cursor.getString(3);
					groupCircleDto.sendTime = cursor.getString(4);
					groupCircleDto.sendRealName = cursor.getString(5);
					groupCircleDto.sendOrReceive = cursor.getString(6);
					groupCircleDto.sendHeadPhoto = cursor.getString(7);
					return groupCircleDto;
				}
			}
		} catch (Exception e) {
			Log.e(TAG,"保存发送者的聊天记录数据异常.....");
		} finally{
			if(cursor != null){
				cursor.close();
			}
			if(db != null){
				db.close();
			}
		}
		return null;
	}
	
	@Override
	public boolean updateChartMessage(Context context, GroupCircleDto model) {
		CustomDatabaseHelper customDatabaseHelper = new CustomDatabaseHelper(context);
		SQLiteDatabase db = customDatabaseHelper.getWritableDatabase();
		ContentValues cValues = new ContentValues();
		cValues.put("msg_content", model.msgContent);
		String whereClause = "id = ?";
		String[] whereArgs = {String.valueOf(model.id)};
		boolean flag = false;
		try {
			db.update("groupcircle_msg", cValues, whereClause, whereArgs);
			flag = true;
		} catch (Exception e) {
			Log.e(TAG,"更新发送者的聊天记录数据异常.....");
		} finally{
			if(db != null){
				db.close();
			}
		}
		return flag;
	}
}
