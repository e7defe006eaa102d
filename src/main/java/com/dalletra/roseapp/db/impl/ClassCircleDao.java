/*
 * Stores and reads class-circle chat messages in the classcircle_msg SQLite table. Each method
 * builds its own CustomDatabaseHelper from the given Context and opens the database. Each method
 * closes the database and any cursor in its finally block, so no connection stays open between
 * calls. queryClassCircleMsg returns one page of one class's messages for one owner, newest first.
 * addChartMessage inserts a message and reads the stored row back by its new rowid, and
 * updateChartMessage rewrites the content of one row by id. Database exceptions are logged and
 * returned as null or false instead of being thrown.
 */
package com.dalletra.roseapp.db.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dalletra.roseapp.db.IClassCircleDao;
import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.dto.ClassCircleData;
import com.dalletra.roseapp.dto.LoginUserToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 班级圈消息的dao实现类
 */
public class ClassCircleDao implements IClassCircleDao{
	private static final String TAG = "ClassCircleDao";
	@Override
	public List<ClassCircleData> queryClassCircleMsg(Context context, ClassCircleData model) {
		CustomDatabaseHelper customDatabaseHelper = new CustomDatabaseHelper(context);
		SQLiteDatabase db = customDatabaseHelper.getReadableDatabase();
		// send_time is ordered as text, so newest-first holds only while the stored values share a
		// sortable format, such as the yyyy-MM-dd HH:mm:ss string written for outgoing messages.
		String sql = "select id, class_id, msg_type, msg_content, send_time, send_realname, send_or_receive, send_headphoto from classcircle_msg where class_id = ? and msg_owner = ? order by send_time desc limit ?,?";
		// The LIMIT offset skips all earlier pages plus newCount more rows. For example,
		// currentPage 2, pageSize 20 and newCount 3 give offset (2-1)*20+3 = 23 and at most 20
		// rows.
		String[] args = {model.classId, model.msgOwner, String.valueOf((model.currentPage - 1) * model.pageSize + model.newCount), String.valueOf(model.pageSize)};
		Cursor cursor = null;
		List<ClassCircleData> list = new ArrayList<ClassCircleData>();
		try {
			cursor = db.rawQuery(sql, args);
			if(cursor == null){
				return null;
			}else{
				// With no matching rows the cursor is already after last, so the loop is skipped
				// and an empty list, not null, is returned.
				cursor.moveToFirst();
				while(!cursor.isAfterLast()){
					ClassCircleData classCircleData = new ClassCircleData();
					// Indexes 0 to 7 follow the order of the select list, so the query and these
					// reads must change together.
					classCircleData.id = cursor.getInt(0);
					classCircleData.classId = cursor.getString(1);
					classCircleData.msgType = cursor.getString(2);
					classCircleData.msgContent = cursor.getString(3);
					classCircleData.sendTime = cursor.getString(4);
					classCircleData.sendRealName = cursor.getString(5);
					classCircleData.sendOrReceive = cursor.getString(6);
					classCircleData.sendHeadPhoto = cursor.getString(7);
					list.add(classCircleData);
					cursor.moveToNext();
				}
				return list;
			}
		} catch (Exception e) {
			// After an exception the method returns null, so callers must handle both null and an
			// empty list.
			Log.e(TAG,"根据班级标号查询班级圈消息数据异常.....");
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
	public synchronized ClassCircleData addChartMessage(Context context, ClassCircleData model) {
		CustomDatabaseHelper customDatabaseHelper = new CustomDatabaseHelper(context);
		SQLiteDatabase db = customDatabaseHelper.getWritableDatabase();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
		Cursor cursor = null;
		ContentValues cValues = new ContentValues();
		cValues.put("class_id", model.classId);
		cValues.put("msg_type", model.msgType);
		cValues.put("msg_content", model.msgContent);
		cValues.put("code", model.code);
		
		try{
			// A sender equal to the logged-in user marks an outgoing message, which is stamped
			// with the device's current time and gets no send_headphoto. Any other sender marks an
			// incoming message, which keeps the server's time and photo. An exception from this
			// check is ignored and leaves send_time unset.
			if(LoginUserToken.getInstance().getLoginName().equals(model.sendOrReceive)){
				cValues.put("send_time", format.format(new Date()));
			}else if(!LoginUserToken.getInstance().getLoginName().equals(model.sendOrReceive)){
				cValues.put("send_time", model.sendTime);//接收消息以服务器发送过来的时间为准
				cValues.put("send_headphoto", model.sendHeadPhoto);//接收消息以服务器发送过来的头像为准
			}
		}catch (Exception e){
		}
		cValues.put("send_realname", model.sendRealName);
		cValues.put("send_or_receive", model.sendOrReceive);
		cValues.put("msg_owner", model.msgOwner);
		
		String sql = "select id, class_id, msg_type, msg_content, send_time, send_realname, send_or_receive, send_headphoto from classcircle_msg where id = ?";
		int insertId = 0;
		try {
			db.insert("classcircle_msg", null, cValues);
			// Selecting last_insert_rowid() from the table yields the value once per table row, so
			// only the first row is read. If no row comes back, null is returned although the
			// insert has already run.
			cursor = db.rawQuery("select last_insert_rowid() from classcircle_msg", null);
			if(cursor != null && cursor.moveToFirst()){
				insertId = cursor.getInt(0);
			}else{
				return null;
			}
			// The first cursor is closed here because the variable is reused, and the finally
			// block closes only the cursor it holds last.
			cursor.close();
			String[] args = {new StringBuilder(String.valueOf(insertId)).toString()};
			cursor = db.rawQuery(sql, args);
			if(cursor == null){
				return null;
			}else{
				cursor.moveToFirst();
				// Null here means no row was found with the new id, even though the insert itself
				// did not throw.
				if(cursor.isAfterLast()){
					return null;
				}else{
					ClassCircleData classCircleData = new ClassCircleData();
					classCircleData.id = cursor.getInt(0);
					classCircleData.classId = cursor.getString(1);
					classCircleData.msgType = cursor.getString(2);
					classCircleData.msgContent = cursor.getString(3);
					classCircleData.sendTime = cursor.getString(4);
					classCircleData.sendRealName = cursor.getString(5);
					classCircleData.sendOrReceive = cursor.getString(6);
					classCircleData.sendHeadPhoto = cursor.getString(7);
					return classCircleData;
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
	public boolean updateChartMessage(Context context, ClassCircleData model) {
		CustomDatabaseHelper customDatabaseHelper = new CustomDatabaseHelper(context);
		SQLiteDatabase db = customDatabaseHelper.getWritableDatabase();
		ContentValues cValues = new ContentValues();
		cValues.put("msg_content", model.msgContent);
		String whereClause = "id = ?";
		String[] whereArgs = {String.valueOf(model.id)};
		boolean flag = false;
		try {
			db.update("classcircle_msg", cValues, whereClause, whereArgs);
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
