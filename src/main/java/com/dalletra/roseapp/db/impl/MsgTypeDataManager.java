/*
 * Stores per-login message categories in the SQLite "msg_type" table as MsgTypeData objects. A
 * caller sets an open database through the constructor or setDb and a model through setModel; the
 * model's login name, plus its kind name or msg kind, selects the rows each statement touches.
 * Every method that uses the database closes it in finally, so each handle serves one call.
 * Exceptions are swallowed, leaving lists empty or partial and updates without effect.
 */
package com.dalletra.roseapp.db.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalletra.roseapp.db.IDbOperateManager;
import com.dalletra.roseapp.dto.MessageDto;
import com.dalletra.roseapp.dto.MsgTypeData;

import java.util.ArrayList;
import java.util.List;

public class MsgTypeDataManager implements IDbOperateManager<MsgTypeData> {
	private static final String TABLENAME = "msg_type";
	/**
	 * Built with the private constructor, so db is null until setDb is called and each method
	 * skips the database until then.
	 */
	private static MsgTypeDataManager instance = new MsgTypeDataManager();
	private SQLiteDatabase db = null;
	private MsgTypeData msgTypeData = null;

	public MsgTypeDataManager(SQLiteDatabase db) {
		this.db = db;
	}

	private MsgTypeDataManager() {

	}

	public static MsgTypeDataManager getInstance() {
		return instance;
	}

	@Override
	public void setDb(SQLiteDatabase db) {
		this.db = db;
	}

	@Override
	public void setModel(MsgTypeData model) {
		this.msgTypeData = model;
	}

	/**
	 * Sets new_msg_count on rows matching the model's login_name and kind_name; updateHeadPhoto
	 * runs the same statement.
	 */
	@Override
	public void update() {
		String where = "login_name = ?" + " and kind_name = ?";
		String whereValue[] = { msgTypeData.getLoginName(), msgTypeData.getKindName() };
		ContentValues cv = new ContentValues();
		cv.put("new_msg_count", msgTypeData.getNewMsgCount());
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

	/**
	 * Same count update as update, but matched on msg_kind instead of kind_name, so the model's
	 * msgKind must be set.
	 */
	@Override
	public void updateStatus() {
		String where = "login_name = ?" + " and msg_kind = ?";
		String whereValue[] = { msgTypeData.getLoginName(), msgTypeData.getMsgKind() };
		ContentValues cv = new ContentValues();
		cv.put("new_msg_count", msgTypeData.getNewMsgCount());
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

	/**
	 * Fixed return: this method, getInsertId and getCount all give 0, and findAllInfo gives null,
	 * so callers get no rowid, count or page list from this table.
	 */
	@Override
	public int getLastInsertedRowId() {
		return 0;
	}

	@Override
	public int getInsertId() {
		return 0;
	}

	/**
	 * All eight columns come from the model, and must stay in step with the positions findAll and
	 * findSomeone read back.
	 */
	@Override
	public void insert() {
		ContentValues cv = new ContentValues();
		cv.put("kind_name", msgTypeData.getKindName());
		cv.put("pic_url", msgTypeData.getPicUrl());
		cv.put("order_no", msgTypeData.getOrderNo());
		cv.put("msg_kind", msgTypeData.getMsgKind());
		cv.put("kind_level", msgTypeData.getKindLevel());
		cv.put("new_msg_count", msgTypeData.getNewMsgCount());
		cv.put("login_name", msgTypeData.getLoginName());
		cv.put("is_push", msgTypeData.getIsPush());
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
	 * Removes every category row of the model's login name.
	 */
	@Override
	public void delete() {
		String where = "login_name = ?";
		String whereValue[] = { msgTypeData.getLoginName() };
		try {
			if (null != db) {
				db.delete(TABLENAME, where, whereValue);
			}
		} catch (Exception e) {
		} finally {
			if (null != db) {
				db.close();
			}
		}
	}

	/**
	 * Returns the login's categories sorted by order_no. The loop variable shadows the msgTypeData
	 * field, so each row fills a new object and the model is left unchanged; whereArgs is built
	 * from the field before the loop.
	 */
	@Override
	public List<MsgTypeData> findAll() {
		List<MsgTypeData> ret = new ArrayList<MsgTypeData>();
		String sql = "select kind_name,pic_url,order_no,msg_kind,kind_level,new_msg_count,"
				+ "login_name,is_push from msg_type where login_name = ? order by order_no";
		Cursor result = null;
		String[] whereArgs = { this.msgTypeData.getLoginName() };

		try {
			if (null != db) {
				result = db.rawQuery(sql, whereArgs);
				// On an empty result moveToFirst leaves the cursor after the last row, so an empty
				// list is returned.
				result.moveToFirst();
				while (!result.isAfterLast()) {
					MsgTypeData msgTypeData = new MsgTypeData();
					msgTypeData.setKindName(result.getString(0));
					msgTypeData.setPicUrl(result.getString(1));
					msgTypeData.setOrderNo(result.getString(2));
					msgTypeData.setMsgKind(result.getString(3));
					msgTypeData.setKindLevel(result.getString(4));
					msgTypeData.setNewMsgCount(result.getString(5));
					msgTypeData.setLoginName(result.getString(6));
					msgTypeData.setIsPush(result.getString(7));
					ret.add(msgTypeData);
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
	 * Same columns and order as findAll, narrowed to the model's msg_kind.
	 */
	@Override
	public List<MsgTypeData> findSomeone() {
		List<MsgTypeData> ret = new ArrayList<MsgTypeData>();
		String sql = "select kind_name,pic_url,order_no,msg_kind,kind_level,"
				+ "new_msg_count,login_name,is_push from msg_type where login_name = ? and "
				+ "msg_kind = ? order by order_no";
		Cursor result = null;
		String[] whereArgs = { this.msgTypeData.getLoginName(), this.msgTypeData.getMsgKind() };

		try {
			if (null != db) {
				result = db.rawQuery(sql, whereArgs);
				result.moveToFirst();
				while (!result.isAfterLast()) {
					MsgTypeData msgTypeData = new MsgTypeData();
					msgTypeData.setKindName(result.getString(0));
					msgTypeData.setPicUrl(result.getString(1));
					msgTypeData.setOrderNo(result.getString(2));
					msgTypeData.setMsgKind(result.getString(3));
					msgTypeData.setKindLevel(result.getString(4));
					msgTypeData.setNewMsgCount(result.getString(5));
					msgTypeData.setLoginName(result.getString(6));
					msgTypeData.setIsPush(result.getString(7));
					ret.add(msgTypeData);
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
	 * Identical statement to update: sets new_msg_count by login_name and kind_name.
	 */
	@Override
	public void updateHeadPhoto() {
		String where = "login_name = ?" + " and kind_name = ?";
		String whereValue[] = { msgTypeData.getLoginName(), msgTypeData.getKindName() };
		ContentValues cv = new ContentValues();
		cv.put("new_msg_count", msgTypeData.getNewMsgCount());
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

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public List<MessageDto> findAllInfo(int currentPage, int pageSize, int newCount) {
		return null;
	}
}
