/*
 * Stores and reads user rows in a SQLite table through the shared IDbOperateManager contract. A
 * caller supplies a database handle with setDb or the constructor, and a UserToken with setModel,
 * then calls insert, delete or findAll. Each of those three closes the handle when it finishes, so
 * an open handle must be set again before the next call. The model is kept in a field, so insert
 * and delete act on whatever setModel last stored.
 */
package com.dalletra.roseapp.db.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalletra.roseapp.db.IDbOperateManager;
import com.dalletra.roseapp.dto.MessageDto;
import com.dalletra.roseapp.dto.UserToken;

import java.util.ArrayList;
import java.util.List;

public class UserTokenManager implements IDbOperateManager<UserToken>{

    private static final String TABLENAME = "user";
    /**
     * Eager singleton built with the private constructor, so its db stays null until setDb is
     * called; while db is null the operations do nothing and findAll returns an empty list.
     */
    private static UserTokenManager instance = new UserTokenManager();
    private SQLiteDatabase db = null;
    private UserToken userToken = null;

    private UserTokenManager() {

    }
    public UserTokenManager(SQLiteDatabase db) {
        super();
        this.db = db;
    }


    public static UserTokenManager getInstance() {
        return instance;
    }

    @Override
    public void setDb(SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public void setModel(UserToken model) {
        this.userToken = model;
    }

    @Override
    public void insert() {
        ContentValues cv = new ContentValues();
        // Requires setModel first: this line is outside the try block, so a null model throws
        // here.
        cv.put("userid", userToken.getUserId());
        cv.put("usertype", userToken.getUserType());
        cv.put("password", userToken.getPassword());
        try {
            if (db != null) {
                db.insert(TABLENAME, null, cv);
            }
        } catch (Exception e) {

        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    @Override
    public void update() {

    }

    @Override
    public void delete() {
        // Deletes every row whose userid matches the model's id; the id is bound as a parameter
        // rather than spliced into the SQL.
        String whereClause = "userid=?";
        String[] whereArgs = {userToken.getUserId()};
        try {
            if (db != null) {
                db.delete(TABLENAME, whereClause, whereArgs);
            }
        } catch (Exception e) {

        } finally {
            if (db != null) {
                db.close();
            }
        }

    }

    @Override
    public List<UserToken> findAll() {
        List<UserToken> ret = new ArrayList<UserToken>();
        // Only userid and usertype are read, so the returned tokens carry no password. The table
        // name is written literally rather than through TABLENAME, so renaming the constant leaves
        // this query unchanged.
        String sql = "select userid, usertype from user";
        Cursor result = null;

        try {
            if (db != null) {
                result = db.rawQuery(sql, null);
                // On an empty table moveToFirst leaves the cursor after the last row, so the loop
                // body never runs and an empty list is returned.
                result.moveToFirst();
                while (!result.isAfterLast()) {
                    UserToken userToken = UserToken.getInstance();
                    userToken.setUserId(result.getString(0));
                    userToken.setUserType(result.getString(1));
                    ret.add(userToken);
                    result.moveToNext();
                }
            }
        } catch (Exception e) {

        } finally {
            if (result != null) {
                result.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return ret;
    }

    @Override
    public List<UserToken> findSomeone() {
        return null;
    }

    @Override
    public void updateStatus() {

    }

    @Override
    public void updateHeadPhoto() {

    }

    @Override
    public int getLastInsertedRowId() {
        return 0;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public List<MessageDto> findAllInfo(int currentPage, int pageSize, int newCount) {
        return null;
    }

    @Override
    public int getInsertId() {
        return 0;
    }
}
