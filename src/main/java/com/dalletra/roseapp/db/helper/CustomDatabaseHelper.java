/*
 * Defines the SQLite schema of eight tables for the database whose name and version come from
 * Constant. onCreate builds every table. onUpgrade drops all eight and rebuilds them, so an
 * upgrade erases every stored row. With DATABASEVERSION at 1, onUpgrade runs only after that
 * constant is raised above the version stored on the device.
 */
package com.dalletra.roseapp.db.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalletra.roseapp.common.Constant;

/**
 * 数据库DDL操作类
 */
public class CustomDatabaseHelper extends SQLiteOpenHelper {

    /** 创建所有的数据库表 */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every id is INTEGER PRIMARY KEY, which SQLite treats as the rowid, so an insert that
        // leaves out id gets the next value automatically.
        String createEquipmentSQL = "CREATE TABLE EQUIPMENT_INFO ( id INTEGER PRIMARY KEY, login_status VARCHAR(50), uuid VARCHAR(50) NOT NULL)";
        // Every column apart from id is nullable, so a partial user record can be inserted.
        String createLoginUserSQL = "CREATE TABLE LOGIN_USER ( id INTEGER PRIMARY KEY, login_name VARCHAR(50) , login_status VARCHAR(50) , school_code VARCHAR(50) , user_type VARCHAR(50) , real_name VARCHAR(50) , user_icon VARCHAR(50) , user_id VARCHAR(50) , uuid VARCHAR(50) , school_logo_path VARCHAR(50) ,phone VARCHAR(50) ,is_public VARCHAR(50) ,ship VARCHAR(50) ,attent_class VARCHAR(50) ,attent_group VARCHAR(50) ,school_url VARCHER(50) ,class_id VARCHER(50),person_id VARCHER(50))";
        // Both columns are NOT NULL; an insert missing either fails with a constraint error.
        String createLogoSQL = "CREATE TABLE LOGO_INFO ( id INTEGER PRIMARY KEY, logo_url VARCHAR(50) NOT NULL, login_name VARCHAR(50) NOT NULL)";
        // Every column is required, and new_msg_count and order_no are stored as text instead of
        // numbers.
        String createMsgTypeSQL = "CREATE TABLE MSG_TYPE ( id INTEGER PRIMARY KEY, kind_name VARCHAR(50) NOT NULL, pic_url VARCHAR(50) NOT NULL, order_no VARCHAR(50) NOT NULL, msg_kind VARCHAR(50) NOT NULL, kind_level VARCHAR(50) NOT NULL, new_msg_count VARCHAR(50) NOT NULL, login_name VARCHAR(50) NOT NULL, is_push VARCHAR(50) NOT NULL)";
        // SQLite does not enforce declared VARCHAR lengths, so longer msg_content values are
        // stored whole.
        String createMessageSQL = "CREATE TABLE MESSAGE ( id INTEGER PRIMARY KEY, msg_title VARCHAR(50) , msg_content VARCHAR(1024) , sor_time DATE , msg_kind VARCHAR(50) , kind_level VARCHAR(50), msg_owner VARCHAR(50) , msg_sender_realname VARCHAR(50) ,msg_id VARCHAR(50) ,send_status VARCHAR(50) ,read_status VARCHAR(50) ,sender_headpath VARCHER(50) ,sender_id )";
        // The upload and download flags are required on every row, so a new photo row must state
        // both.
        String createPhotoMsgSQL = "CREATE TABLE PHOTO_MSG ( id INTEGER PRIMARY KEY, class_id VARCHAR(50) NOT NULL, photo_path VARCHAR(50) NOT NULL, photo_style VARCHAR(50) NOT NULL, if_upload VARCHAR(50) NOT NULL, if_download VARCHAR(50) NOT NULL)";
        // Only code and send_headphoto may be null; every other column must be supplied on insert.
        String classCircleSQL = "CREATE TABLE CLASSCIRCLE_MSG ( id INTEGER PRIMARY KEY, code VARCHAR(50) NULL, class_id VARCHAR(50) NOT NULL, msg_type VARCHAR(50) NOT NULL, msg_content VARCHAR(50) NOT NULL, send_time VARCHAR(50) NOT NULL, send_realname VARCHAR(50) NOT NULL, send_or_receive VARCHAR(50) NOT NULL, send_headphoto VARCHAR(64), msg_owner VARCHAR(50) NOT NULL)";
        // Same layout as CLASSCIRCLE_MSG, except rows are keyed by group_id instead of class_id.
        String groupCircleSQL = "CREATE TABLE GROUPCIRCLE_MSG ( id INTEGER PRIMARY KEY, code VARCHAR(50) NULL, group_id VARCHAR(50) NOT NULL, msg_type VARCHAR(50) NOT NULL, msg_content VARCHAR(50) NOT NULL, send_time VARCHAR(50) NOT NULL, send_realname VARCHAR(50) NOT NULL, send_or_receive VARCHAR(50) NOT NULL, send_headphoto VARCHAR(64), msg_owner VARCHAR(50) NOT NULL)";
        // 执行SQL
        db.execSQL(createLoginUserSQL);
        // No table references another, so the order of these CREATE statements does not matter.
        db.execSQL(createLogoSQL);
        db.execSQL(createMsgTypeSQL);
        db.execSQL(createMessageSQL);
        db.execSQL(createPhotoMsgSQL);
        db.execSQL(classCircleSQL);
        db.execSQL(createEquipmentSQL);
        db.execSQL(groupCircleSQL);
    }

    /** 删除所有的数据表后重新创建 */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS keeps the upgrade from failing when a table was never created.
        String dropLoginUserSQL = "DROP TABLE IF EXISTS LOGIN_USER";
        String dropLogoInfoSQL = "DROP TABLE IF EXISTS LOGO_INFO";
        String dropMsgTypeSQL = "DROP TABLE IF EXISTS MSG_TYPE";
        String dropMessageSQL = "DROP TABLE IF EXISTS MESSAGE";
        String dropPhotoMsgSQL = "DROP TABLE IF EXISTS PHOTO_MSG";
        String dropClassCircleSQL = "DROP TABLE IF EXISTS CLASSCIRCLE_MSG";
        String dropGroupCircleSQL = "DROP TABLE IF EXISTS GROUPCIRCLE_MSG";
        String dropEquipmentSQL = "DROP TABLE IF EXISTS EQUIPMENT_INFO";
        db.execSQL(dropLoginUserSQL);
        db.execSQL(dropLogoInfoSQL);
        db.execSQL(dropMsgTypeSQL);
        db.execSQL(dropMessageSQL);
        db.execSQL(dropPhotoMsgSQL);
        db.execSQL(dropClassCircleSQL);
        db.execSQL(dropGroupCircleSQL);
        db.execSQL(dropEquipmentSQL);
        // Recreating only after the drops matters, since CREATE TABLE fails on a table that still
        // exists.
        onCreate(db);
    }

    /**
     * SQLiteOpenHelper opens the file lazily: the first getReadableDatabase or getWritableDatabase
     * call runs onCreate when the file is absent.
     */
    public CustomDatabaseHelper(Context context) {
        // A null CursorFactory selects the default cursor type.
        super(context, Constant.DATABASENAME, null, Constant.DATABASEVERSION);
    }

}
