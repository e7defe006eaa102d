/*
 * Stores and reads rows of the SQLite "message" table as MessageDto objects. A caller supplies an
 * open SQLiteDatabase through the constructor or setDb, and a MessageDto through setModel; queries
 * and writes take their filter or column values from that model. Nearly every method closes the
 * database in its finally block, so one handle serves one operation and setDb must be called again
 * before the next. Failures are caught: list queries return what was read so far, count queries
 * return -1, and most writes just return.
 */
package com.dalletra.roseapp.db.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalletra.roseapp.db.IDbOperateManager;
import com.dalletra.roseapp.dto.MessageDto;

import java.util.ArrayList;
import java.util.List;

public class MessageDataManager implements IDbOperateManager<MessageDto> {

	private static final String TABLENAME = "message";
	/**
	 * Shared instance built with the private constructor, so db stays null until setDb is called;
	 * until then, database methods skip the database and return their defaults.
	 */
	private static MessageDataManager instance = new MessageDataManager();
	private SQLiteDatabase db = null;
	/**
	 * Model set through setModel; findAll, getCount and findAllInfo filter by its owner, the
	 * insert methods copy its fields, and the update and delete methods match rows by its ids, so
	 * it must be set before those calls.
	 */
	private MessageDto messageDto = null;

	public MessageDataManager(SQLiteDatabase db) {
		this.db = db;
	}

	private MessageDataManager() {

	}

	public static MessageDataManager getInstance() {
		return instance;
	}

	@Override
	public void setDb(SQLiteDatabase db) {
		this.db = db;
	}

	@Override
	public void setModel(MessageDto model) {
		this.messageDto = model;
	}

	@Override
	public void update() {

	}

	@Override
	public void updateStatus() {

	}

	/**
	 * Selecting last_insert_rowid() from the table yields one row per stored message, all with the
	 * same value, so only the first is read; an empty table yields no row and 0. The value is per
	 * connection, and this method closes the handle and clears db, so setDb is needed before any
	 * later call.
	 */
	@Override
	public int getLastInsertedRowId() {

		Cursor cursor = null;
		int lastInsertRowId = 0;
		try {
			cursor = db.rawQuery("select last_insert_rowid() from message", null);
			if (cursor != null && cursor.moveToFirst()) {
				lastInsertRowId = cursor.getInt(0);
			}
		} catch (Exception e) {
			return lastInsertRowId;
		} finally {
			if (cursor != null){
				cursor.close();
			}
			if (db != null) {				
				db.close();
				db=null;
			}
		}
		return lastInsertRowId;
	}

	/**
	 * Inserts the model and reads the new rowid on the same open handle before closing it; a
	 * separate getLastInsertedRowId call would come after the close. Returns 0 when db is null or
	 * a call throws.
	 */
	@Override
	public int getInsertId() {
		// Column names must stay in step with insert and with the positions read back in findAll
		// and findAllInfo.
		ContentValues cv = new ContentValues();
		cv.put("msg_title", messageDto.getMsgTitle());
		cv.put("msg_content", messageDto.getMsgContent());
		cv.put("sor_time", messageDto.getSorTime());
		cv.put("kind_level", messageDto.getKindLevel());
		cv.put("msg_owner", messageDto.getMsgOwner());
		cv.put("msg_sender_realname", messageDto.getMsgSenderRealname());
		cv.put("sender_headpath",messageDto.getMsgSenderHeadImage());
		cv.put("msg_id", messageDto.getMessageId());
		cv.put("send_status", messageDto.getSendStatus());
		cv.put("read_status", messageDto.getReadStatus());
		cv.put("sender_id", messageDto.getSenderId());
		Cursor cursor = null;
		int lastInsertRowId = 0;
		try {
			if (db != null) {
				db.insert(TABLENAME, null, cv);
				cursor = db.rawQuery("select last_insert_rowid() from message", null);
				if (cursor != null && cursor.moveToFirst()) {
					lastInsertRowId = cursor.getInt(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}

		return lastInsertRowId;
	}

	/**
	 * Same column mapping as getInsertId, without reading back the rowid.
	 */
	@Override
	public void insert() {
		ContentValues cv = new ContentValues();
		cv.put("msg_title", messageDto.getMsgTitle());
		cv.put("msg_content", messageDto.getMsgContent());
		cv.put("sor_time", messageDto.getSorTime());
		cv.put("kind_level", messageDto.getKindLevel());
		cv.put("msg_owner", messageDto.getMsgOwner());
		cv.put("msg_sender_realname", messageDto.getMsgSenderRealname());
		cv.put("sender_headpath",messageDto.getMsgSenderHeadImage());
		cv.put("msg_id", messageDto.getMessageId());
		cv.put("send_status", messageDto.getSendStatus());
		cv.put("read_status", messageDto.getReadStatus());
		cv.put("sender_id", messageDto.getSenderId());

		try {
			if (null != db) {
				db.insert(TABLENAME, null, cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != db) {
				db.close();
			}
		}
	}

	/**
	 * A null where clause removes every row, for every owner.
	 */
	@Override
	public void delete() {
		try {
			if (null != db) {
				db.delete(TABLENAME, null, null);
			}
		} catch (Exception e) {
			 
		} finally {
			if (null != db) {
				db.close();
			}
		}
	}

	/**
	 * Lists the model owner's messages newest first. Column 0, the table's id, goes into msgId and
	 * column 8, msg_id, into messageId; updateMessage later matches id against msgId. msg_kind is
	 * selected at position 4 but not copied, so the indexes jump from 3 to 5.
	 */
	@Override
	public List<MessageDto> findAll() {
		List<MessageDto> ret = new ArrayList<MessageDto>();
		String sql = "select id,msg_title,msg_content,sor_time,msg_kind,"
				+ "kind_level,msg_owner,msg_sender_realname,msg_id,"
				+ "send_status,read_status,sender_headpath,sender_id from message "
				+ "where msg_owner = ? order by sor_time desc";
		Cursor result = null;
		String[] whereArgs = { messageDto.getMsgOwner() };

		try {
			if (null != db) {
				result = db.rawQuery(sql, whereArgs);
				// On an empty result moveToFirst leaves the cursor after the last row, so the loop
				// never runs and an empty list is returned.
				result.moveToFirst();
				while (!result.isAfterLast()) {
					MessageDto msgData = new MessageDto();
					msgData.setMsgId(result.getString(0));
					msgData.setMsgTitle(result.getString(1));
					msgData.setMsgContent(result.getString(2));
					msgData.setSorTime(result.getString(3));
					msgData.setKindLevel(result.getString(5));
					msgData.setMsgOwner(result.getString(6));
					msgData.setMsgSenderRealname(result.getString(7));
					msgData.setMessageId(result.getString(8));
					msgData.setSendStatus(result.getString(9));
					msgData.setReadStatus(result.getString(10));
					msgData.setMsgSenderHeadImage(result.getString(11));
					msgData.setSenderId(result.getString(12));
					ret.add(msgData);
					result.moveToNext();
				}
			}
		} catch (Exception e) {
			 
		} finally {
			if (null != result) {
				result.close();
			}
			if (null != db) {
				db.close();
			}
		}
		return ret;
	}
	
	/**
	 * Lists rows whose sender realname is the literal 'admin', for every owner, newest first. Only
	 * eleven columns are selected, so head image and sender id stay unset on the returned objects.
	 */
	public List<MessageDto> findSysMsg() {
		List<MessageDto> ret = new ArrayList<MessageDto>();
		String sql = "select id,msg_title,msg_content,sor_time,msg_kind,"
				+ "kind_level,msg_owner,msg_sender_realname,msg_id,"
				+ "send_status,read_status from message "
				+ "where msg_sender_realname = 'admin' order by sor_time desc";
		Cursor result = null;

		try {
			if (null != db) {
				result = db.rawQuery(sql, null);
				result.moveToFirst();
				while (!result.isAfterLast()) {
					MessageDto msgData = new MessageDto();
					msgData.setMsgId(result.getString(0));
					msgData.setMsgTitle(result.getString(1));
					msgData.setMsgContent(result.getString(2));
					msgData.setSorTime(result.getString(3));
					msgData.setKindLevel(result.getString(5));
					msgData.setMsgOwner(result.getString(6));
					msgData.setMsgSenderRealname(result.getString(7));
					msgData.setMessageId(result.getString(8));
					msgData.setSendStatus(result.getString(9));
					msgData.setReadStatus(result.getString(10));
					ret.add(msgData);
					result.moveToNext();
				}
			}
		} catch (Exception e) {
			 
		} finally {
			if (null != result) {
				result.close();
			}
			if (null != db) {
				db.close();
			}
		}
		return ret;
	}

	/**
	 * Returns null rather than a list, so callers must check before iterating.
	 */
	@Override
	public List<MessageDto> findSomeone() {
		return null;
	}

	/**
	 * Rewrites only msg_content on the row whose id equals the model's msgId. There is no try
	 * block, so a database exception reaches the caller.
	 */
	public void updateMessage() {
		String where = "id = ?";
		String whereValue[] = { messageDto.getMsgId() };
		ContentValues cv = new ContentValues();
		cv.put("msg_content", messageDto.getMsgContent());
		if (db != null) {
			db.update(TABLENAME, cv, where, whereValue);
			db.close();
		}
	}
	
	/**
	 * Copies the model's readStatus onto the row whose id equals the model's msgId.
	 */
	@Override
	public void updateHeadPhoto() {
		String where = "id = ?";
		String whereValue[] = { messageDto.getMsgId() };
		ContentValues cv = new ContentValues();
		cv.put("read_status", messageDto.getReadStatus());
		try {
			if (db != null) {
				db.update(TABLENAME, cv, where, whereValue);
			}
		} catch (Exception e) {
			 
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	//修改msg_owner
	public void updateLoginName(String msg_id, String loginame) {
		try {
			if (db != null) {
				// Reassigns the owner of every row with this msg_id; SQLite matches the upper-case
				// table name without regard to case.
				db.execSQL("update MESSAGE set msg_owner = ? where msg_id = ?", new Object[] {loginame, msg_id });			
			}
		} catch (Exception e) {
			 
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	//按msg_id修改阅读状态
	public void updateReadStatus(String msg_id, String status) {
		try {
			if (db != null) {
				// Matches by msg_id, so every owner's copy of the message changes together.
				db.execSQL("update MESSAGE set read_status = ? where msg_id = ?", new Object[] {status, msg_id });
			}
		} catch (Exception e) {
			 
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	//按msg_id修改阅读状态
	public void updateReadStatus1(String msg_id, String status) {

		try {
			if (db != null) {
				// Runs the same statement as updateReadStatus.
				db.execSQL("update MESSAGE set read_status = ? where msg_id = ?", new Object[] {status, msg_id });
			}
		} catch (Exception e) {
			 
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	//按发送者修改阅读状态
	public void updateonReadStatus(String id, String status) {
		try {
			if (db != null) {
				// Matches sender_id, so all messages from that sender change status at once,
				// across owners.
				db.execSQL("update MESSAGE set read_status = ? where sender_id = ?", new Object[] {status, id });
			}
		} catch (Exception e) {
			 
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	//统计指定阅读状态的消息数
	public int findReadStatus(String status,String msgowner) {

		int unreadCount = 0;
		try {
			if (db != null) {
				// Counts the owner's rows in this read status; -1 if the query throws, 0 when db
				// is null.
				Cursor cursor = db.rawQuery("select count(*) from MESSAGE where read_status = ? and msg_owner = ?",
						new String[] { status,msgowner });
				if (cursor.moveToFirst()) {
					unreadCount = cursor.getInt(0);
				}
			}
		} catch (Exception e) {
			 
			return -1;
		} finally {

			if (db != null) {
				db.close();
			}
		}
		return unreadCount;
	}
	
	public int findMessgaeByMsgId(String msgId, String msgOwner) {
		int count = 0;
		try {
			if (db != null) {		
				// A count above 0 means the message is already stored for that owner; -1 on
				// failure. findmessageId runs the same query.
				Cursor cursor = db.rawQuery("select count(*) from MESSAGE where msg_id = ? and msg_owner = ?",
						new String[] {msgId,msgOwner});
				if (cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
			}
		} catch (Exception e) {
			 
			return -1;
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return count;
	}
	//统计指定msg_id和阅读状态的消息数
	public int findReadStatus1(String status,String id) {
		int unreadCount = 0;
		try {
			if (db != null) {
				// Counts rows of this msg_id in this read status, across owners; -1 on failure.
				Cursor cursor = db.rawQuery("select count(*) from MESSAGE where read_status = ? and msg_id = ?",
						new String[] { status,id });
				if (cursor.moveToFirst()) {
					unreadCount = cursor.getInt(0);
				}
			}
		} catch (Exception e) {
			 
			return -1;
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return unreadCount;
	}

	//统计指定msg_id和所有者的消息数
	public int findmessageId(String messageId,String msgowner) {
		int unreadCount = 0;
		try {
			if (db != null) {
				Cursor cursor = db.rawQuery("select count(*) from MESSAGE where msg_id = ? and msg_owner = ?",
						new String[] { messageId,msgowner });
				if (cursor.moveToFirst()) {
					unreadCount = cursor.getInt(0);
				}
			}
		} catch (Exception e) {
			 
			return -1;
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return unreadCount;
	}


	@Override
	public int getCount() {
		int count = 0;
		// count(id) returns exactly one row, so the loop sets count once; excluding 'admin' rows
		// matches the filter in findAllInfo, so this total agrees with its pages.
		String sql = "select count(id) from message where msg_owner = ? and msg_sender_realname != 'admin'";
		Cursor result = null;
		String[] whereArgs = { messageDto.getMsgOwner() };

		try {
			if (null != db) {
				result = db.rawQuery(sql, whereArgs);
				result.moveToFirst();
				while (!result.isAfterLast()) {
					count = result.getInt(0);
					result.moveToNext();
				}
			}
		} catch (Exception e) {
			 
		} finally {
			if (null != result) {
				result.close();
			}
			if (null != db) {
				db.close();
			}
		}
		return count;
	}

	@Override
	public List<MessageDto> findAllInfo(int currentPage, int pageSize, int newCount) {
		List<MessageDto> ret = new ArrayList<MessageDto>();
		String sql = "select * from message where msg_owner = ? and msg_sender_realname != 'admin' "
				+ "order by sor_time desc limit ?,?";
		Cursor result = null;
		// SQLite's "limit a,b" means offset a, count b. The offset skips earlier pages plus
		// newCount rows: currentPage 2, pageSize 10, newCount 3 gives offset 13 and returns rows
		// 14 to 23.
		String[] whereArgs = { messageDto.getMsgOwner(), String.valueOf((currentPage - 1) * pageSize + newCount),
				String.valueOf(pageSize) };
		try {
			if (null != db) {
				result = db.rawQuery(sql, whereArgs);
				if (null != result) {
					result.getCount();
					result.moveToFirst();
					while (!result.isAfterLast()) {
						MessageDto msgData = new MessageDto();
						// select * is read by position, so this mapping relies on the table's
						// columns running id through sender_id in the order findAll lists them;
						// unlike findAll, msg_kind is copied here.
						msgData.setMsgId(result.getString(0));
						msgData.setMsgTitle(result.getString(1));
						msgData.setMsgContent(result.getString(2));
						msgData.setSorTime(result.getString(3));
						msgData.setMsgKind(result.getString(4));
						msgData.setKindLevel(result.getString(5));
						msgData.setMsgOwner(result.getString(6));
						msgData.setMsgSenderRealname(result.getString(7));
						msgData.setMessageId(result.getString(8));
						msgData.setSendStatus(result.getString(9));
						msgData.setReadStatus(result.getString(10));
						msgData.setMsgSenderHeadImage(result.getString(11));
						msgData.setSenderId(result.getString(12));
						ret.add(msgData);
						result.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != result) {
				result.close();
			}
			if (null != db) {
				db.close();
			}
		}
		return ret;
	}

	/**
	 * Removes rows whose msg_id equals the model's messageId, for all owners. Unlike the other
	 * methods it leaves db open and does not catch exceptions.
	 */
	public void deleteMessage() {
		String where = "msg_id = ?";
		String whereValue[] = { messageDto.getMessageId() };
		if (db != null) {
			db.delete(TABLENAME, where, whereValue);
		}
	}

	

}
