/*
 * Stores and reads logo URLs in the logo_info table, each row tagged with a login name. Callers
 * set a database with setDb and a LogoData model with setModel. insert and updateStatus write the
 * model's logo_url and login_name, and findAll returns the rows for the model's login name. All
 * three close the database in finally, so setDb must be called again before the next operation.
 */
package com.dalletra.roseapp.db.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalletra.roseapp.db.IDbOperateManager;
import com.dalletra.roseapp.dto.LogoData;
import com.dalletra.roseapp.dto.MessageDto;

import java.util.ArrayList;
import java.util.List;

public class LogoDataManager implements IDbOperateManager<LogoData> {
    private static final String TABLENAME = "logo_info";
    private static LogoDataManager instance = new LogoDataManager();
    private SQLiteDatabase db = null;
    private LogoData logoData = null;

    private LogoDataManager() {}

    public LogoDataManager (SQLiteDatabase db) {
        this.db = db;
    }

    public static LogoDataManager getInstance() {
        return instance;
    }

    @Override
    public void setDb(SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public void setModel(LogoData logoData) {
        this.logoData = logoData;
    }

    @Override
    public void update() {

    }

    @Override
    public void updateHeadPhoto() {

    }

    //存入logo
    @Override
    public void insert() {
        // Adds a new row on every call without checking for an existing one, so inserting twice
        // for one login name stores two rows.
        ContentValues cv = new ContentValues();
        cv.put("logo_url", logoData.getLogoUrl());
        cv.put("login_name",logoData.getLoginName());
        try {
            if (db != null)
                db.insert(TABLENAME,null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(db != null)
                db.close();
        }
    }

    @Override
    public void delete() {

    }

    @Override
    public List<LogoData> findAll() {
        List<LogoData> ret = new ArrayList<LogoData>();
        // Selects id, logo_url and login_name, but only id (index 0) and logo_url (index 1) are
        // copied into each result. An empty match, or a null db, returns an empty list.
        String sql = "select id,logo_url,login_name from " + TABLENAME + " where login_name = ?";
        Cursor result = null;
        String[] whereArgs = {this.logoData.getLoginName()};
        try {
            if (db != null) {
                result = db.rawQuery(sql, whereArgs);
                result.moveToFirst();
                while (!result.isAfterLast()) {
                    LogoData logoData = LogoData.getInstance();
                    logoData.setId(result.getString(0));
                    logoData.setLogoUrl(result.getString(1));
                    ret.add(logoData);
                    result.moveToNext();
                }
            }
        } catch (Exception e) {
        }finally{
            if(result != null){
                result.close();
            }
            if(db != null) {
                db.close();
            }
        }
        return ret;
    }

    @Override
    public List<MessageDto> findAllInfo(int currentPage, int pageSize, int newCount) {
        return null;
    }

    /**
     * Rewrites logo_url and login_name of the row whose id equals the model's id. An id placed on
     * a result by findAll can be set on the model and passed back here.
     */
    @Override
    public void updateStatus() {
        String whereClause = "id = ?";
        String[] whereArgs = {logoData.getId()};
        ContentValues cv = new ContentValues();
        cv.put("logo_url", logoData.getLogoUrl());
        cv.put("login_name",logoData.getLoginName());
        try {
            if (db != null)
                db.update(TABLENAME, cv, whereClause, whereArgs);
        } catch (Exception e) {
        }finally{
            if(db != null)
                db.close();
        }
    }

    @Override
    public List<LogoData> findSomeone() {
        return null;
    }

    @Override
    public int getLastInsertedRowId() {
        return 0;
    }

    @Override
    public int getInsertId() {
        return 0;
    }

    @Override
    public int getCount() {
        return 0;
    }
}
