/*
 * Stores remembered accounts and passwords in a separate SQLite database, accounts.db, in one
 * table keyed by an autoincrement _id. open must run before any query or change, since it builds
 * the helper and opens the writable database; close closes them. The table is created on first
 * open, and the version-1 upgrade hook does nothing. Queries return cursors ordered by _id and
 * already moved to the first row, and the caller closes them.
 */
package com.dalletra.roseapp.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 记住的账号与密码（独立的小数据库）
 */
public class ImagedbUtil {

	private static final String DB_NAME = "accounts.db";
	private static final String TABLE = "accounts";
	private static final String KEY = "_id";
	private static final String ACCOUNTS = "accounts";
	private static final String PASSWORD = "password";

	private final Context context;
	private SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	public ImagedbUtil(Context context) {
		this.context = context;
	}

	public String getKEY() {
		return KEY;
	}

	public String getACCOUNTS() {
		return ACCOUNTS;
	}

	public String getPASSWORD() {
		return PASSWORD;
	}

	public void open() {
		// onCreate runs only when accounts.db does not exist yet.
		helper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (" + KEY + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ ACCOUNTS + " TEXT NOT NULL, " + PASSWORD + " TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	/** 查询全部账号，返回的游标已移到第一行 */
	public Cursor getCursor(String... columns) {
		Cursor cursor = db.query(TABLE, columns, null, null, null, null, KEY);
		// On an empty result moveToFirst leaves the cursor without a current row, and this is not
		// reported to the caller.
		cursor.moveToFirst();
		return cursor;
	}

	/** 按账号查询，返回的游标已移到第一行 */
	public Cursor getCursorArgs(String[] columns, String[] accounts) {
		// accounts supplies the value for the single "?" placeholder, so it holds one element;
		// matching is exact, case-sensitive text equality.
		Cursor cursor = db.query(TABLE, columns, ACCOUNTS + " = ?", accounts, null, null, KEY);
		cursor.moveToFirst();
		return cursor;
	}

	public long create(String account, String password) {
		ContentValues values = new ContentValues();
		values.put(ACCOUNTS, account);
		values.put(PASSWORD, password);
		// Returns the new row ID, or -1 when the insert fails, for example a null account rejected
		// by the NOT NULL column.
		return db.insert(TABLE, null, values);
	}

	public int update(int id, String password) {
		ContentValues values = new ContentValues();
		values.put(PASSWORD, password);
		// Returns the number of rows changed, 0 when no row has that id; delete below returns its
		// count the same way.
		return db.update(TABLE, values, KEY + " = ?", new String[] { String.valueOf(id) });
	}

	public int delete(int id) {
		return db.delete(TABLE, KEY + " = ?", new String[] { String.valueOf(id) });
	}
}
