/*
 * Persists user records in the login_user SQLite table, keyed by login_name, and reads them back
 * as LoginUserToken objects. A caller gives the object a database with setDb and a model with
 * setModel, then calls one operation. Each operation takes its key and column values from that
 * model. Every method that touches the database, except delete, closes it in a finally block, so a
 * fresh handle must be set before the next call. Outside delete, errors raised by the database
 * calls are caught and not rethrown, so callers see only an empty list, false, or nothing.
 */
package com.dalletra.roseapp.db.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalletra.roseapp.db.IDbOperateManager;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.dto.MessageDto;

import java.util.ArrayList;
import java.util.List;

/**
 * getInstance hands every caller the same object, and that object's db and model fields are
 * shared. Each setDb, setModel, operation sequence must therefore finish before another caller
 * starts one.
 */
public class LoginUserTokenManager implements IDbOperateManager <LoginUserToken>{
    private static final String TABLENAME = "login_user";
    private static LoginUserTokenManager instance = new LoginUserTokenManager();
    /**
     * Most operations close this handle when they finish, and the field keeps pointing at the
     * closed database until setDb replaces it.
     */
    private SQLiteDatabase db = null;
    /**
     * Read by every method that filters on login_name or writes columns. Those methods dereference
     * it before entering their try blocks, so a null model throws NullPointerException to the
     * caller.
     */
    private LoginUserToken loginUserToken = null;

    private LoginUserTokenManager() {}

    /**
     * Builds a separate instance bound to its own handle, with db and model state that is not
     * shared with the getInstance object.
     */
    public LoginUserTokenManager(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * The returned object starts with a null db. Until setDb is called, the update, insert, delete
     * and find methods skip their database call.
     */
    public static LoginUserTokenManager getInstance() {
        return instance;
    }

    @Override
    public void setDb(SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public void setModel(LoginUserToken loginUserToken) {
        this.loginUserToken = loginUserToken;
    }

    /**
     * 更新用户信息
     */
    @Override
    public void update() {
        // Rewrites all 17 columns of the row whose login_name equals the model's, login_name
        // included, so the key keeps its value. If no row matches, zero rows change and nothing is
        // reported.
        String whereClause = "login_name = ?";
        String[] whereArgs = {loginUserToken.getLoginName()};
        ContentValues cv = new ContentValues();
        cv.put("login_name", loginUserToken.getLoginName());
        cv.put("login_status", loginUserToken.getLoginStatus());
        cv.put("school_code", loginUserToken.getSchoolCode());
        cv.put("user_type", loginUserToken.getUserType());
        cv.put("real_name", loginUserToken.getRealName());
        cv.put("user_icon", loginUserToken.getUserIcon());
        cv.put("user_id",loginUserToken.getUserId());
        cv.put("uuid",loginUserToken.getUuid());
        cv.put("school_logo_path",loginUserToken.getSchoolLogoPath());
        cv.put("phone",loginUserToken.getPhone());
        cv.put("is_public",loginUserToken.getIsPublicPhone());
        cv.put("ship",loginUserToken.getStudentRelationship());
        cv.put("attent_class",loginUserToken.getAttentionClass());
        cv.put("attent_group",loginUserToken.getAttentionGroup());
        cv.put("school_url",loginUserToken.getSchoolUrl());
        cv.put("class_id", loginUserToken.getClassId());
        cv.put("person_id",loginUserToken.getPersonId());
        // The affected-row count returned by update is discarded and any exception is swallowed.
        // The finally block closes db whether or not the update ran.
        try {
            if (db != null)
                db.update(TABLENAME, cv, whereClause, whereArgs);
        } catch (Exception e) {
        }finally{
            if(db != null)
                db.close();
        }
    }

    /**
     * 更改用户头像
     */
    @Override
    public void updateHeadPhoto() {
        // Writes only user_icon, leaving the other columns of the matching row as stored.
        String whereClause = "login_name = ?";
        String[] whereArgs = {loginUserToken.getLoginName()};
        ContentValues cv = new ContentValues();
        cv.put("user_icon", loginUserToken.getUserIcon());

        try {
            if (db != null)
                db.update(TABLENAME, cv, whereClause, whereArgs);
        } catch (Exception e) {
        }finally{
            if(db != null)
                db.close();
        }
    }

    /**
     * 更新电话号
     * **/
    public void updatePhone(){
        // Writes phone and is_public together, so both model fields must hold current values even
        // if only one of them changed.
        String whereClause = "login_name = ?";
        String[] whereArgs = {loginUserToken.getLoginName()};
        ContentValues cv = new ContentValues();
        cv.put("phone", loginUserToken.getPhone());
        cv.put("is_public", loginUserToken.getIsPublicPhone());

        try {
            if (db != null)
                db.update(TABLENAME, cv, whereClause, whereArgs);
        } catch (Exception e) {
        }finally{
            if(db != null)
                db.close();
        }
    }

    /**
     * 更新与学生的关系
     **/
    public void updateShip(){
        // Writes ship together with real_name, both taken from the model, so the model's real_name
        // replaces the stored one on every call.
        String whereClause = "login_name = ?";
        String[] whereArgs = {loginUserToken.getLoginName()};
        ContentValues cv = new ContentValues();
        cv.put("ship", loginUserToken.getStudentRelationship());
        cv.put("real_name",loginUserToken.getRealName());

        try {
            if (db != null)
                db.update(TABLENAME, cv, whereClause, whereArgs);
        } catch (Exception e) {
        }finally{
            if(db != null)
                db.close();
        }
    }

    /**
     * 更新关注的班级
     **/
    public void updateAttentClass(){
        String whereClause = "login_name = ?";
        String[] whereArgs = {loginUserToken.getLoginName()};
        ContentValues cv = new ContentValues();
        cv.put("attent_class", loginUserToken.getAttentionClass());
        try {
            if (db != null)
                db.update(TABLENAME, cv, whereClause, whereArgs);
        } catch (Exception e) {
            // Prints the stack trace of a failure but still does not rethrow it, so the caller
            // cannot tell whether the row changed.
            e.printStackTrace();
        }finally{
            if(db != null)
                db.close();
        }
    }

    /**
     * Same pattern as updateAttentClass, touching only attent_group of the row matched by the
     * model's login_name.
     */
    public void updateAttentGroup(){
        String whereClause = "login_name = ?";
        String[] whereArgs = {loginUserToken.getLoginName()};
        ContentValues cv = new ContentValues();
        cv.put("attent_group", loginUserToken.getAttentionGroup());
        try {
            if (db != null)
                db.update(TABLENAME, cv, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(db != null)
                db.close();
        }
    }

    /**
     * 新增用户信息
     */
    @Override
    public void insert() {
        // Writes the same 17 columns as update, with no check for an existing row here; query can
        // tell beforehand whether a row with this login_name is already stored.
        ContentValues cv = new ContentValues();
        cv.put("login_name", loginUserToken.getLoginName());
        cv.put("login_status", loginUserToken.getLoginStatus());
        cv.put("school_code", loginUserToken.getSchoolCode());
        cv.put("user_type", loginUserToken.getUserType());
        cv.put("real_name", loginUserToken.getRealName());
        cv.put("user_icon", loginUserToken.getUserIcon());
        cv.put("user_id",loginUserToken.getUserId());
        cv.put("uuid",loginUserToken.getUuid());
        cv.put("school_logo_path",loginUserToken.getSchoolLogoPath());
        cv.put("phone",loginUserToken.getPhone());
        cv.put("is_public",loginUserToken.getIsPublicPhone());
        cv.put("ship",loginUserToken.getStudentRelationship());
        cv.put("attent_class",loginUserToken.getAttentionClass());
        cv.put("attent_group",loginUserToken.getAttentionGroup());
        cv.put("school_url",loginUserToken.getSchoolUrl());
        cv.put("class_id",loginUserToken.getClassId());
        cv.put("person_id",loginUserToken.getPersonId());
        // SQLiteDatabase.insert reports most failures by returning -1 rather than throwing. That
        // value is ignored, so the catch sees only other exceptions.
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

    /**
     * 删除用户信息
     */
    @Override
    public void delete() {
        // Has no try/finally: exceptions from the delete reach the caller, and db is left open, so
        // the same handle can still be used by a following call.
        String whereClause = "login_name = ?";
        String[] whereArgs = {loginUserToken.getLoginName()};
        if (db != null)
            db.delete(TABLENAME, whereClause, whereArgs);
    }

    /**
     * Returns true when at least one row has the model's login_name, judged only by the cursor's
     * row count. A count of 0 gives false and 1 or more gives true; the selected columns are never
     * read.
     */
    public boolean query() {
        boolean isExist = false;
        String sql = "select login_name, login_status, school_code, user_type,real_name,user_icon from " + TABLENAME + " where login_name = ?";
        Cursor  result = null;
        String[] whereArgs = {loginUserToken.getLoginName()};
        try {
            if (db != null) {
                result = db.rawQuery(sql, whereArgs);
            }
            // When db is null, result is still null here, so this call throws and the catch
            // returns false, after the finally block has run.
            if (result.getCount() != 0) {
                isExist = true;
            }
        } catch (Exception e) {
            return isExist;
        }finally{
            if(result != null){
                result.close();
            }
            if(db != null) {
                db.close();
            }
        }
        return isExist;
    }

    /**
     * 获取所有用户信息
     */
    @Override
    public List<LoginUserToken> findAll() {
        List<LoginUserToken> ret = new ArrayList<LoginUserToken>();
        // Reads every row regardless of login_status. Cursor indexes 0 to 13 follow the order of
        // this select list, so adding or reordering a column means renumbering the getString
        // calls. user_id, uuid and school_logo_path are not selected, so those fields are not set
        // on the returned objects.
        String sql = "select login_name, login_status, school_code, user_type,real_name,user_icon,phone,is_public," +
                "ship,attent_class,attent_group,school_url,class_id,person_id from " + TABLENAME;
        Cursor result = null;
        try {
            if (db != null) {
                result = db.rawQuery(sql, null);
            // On an empty cursor, isAfterLast is already true after moveToFirst, so an empty table
            // yields an empty list without entering the loop.
            result.moveToFirst();
            while(!result.isAfterLast()){
                LoginUserToken loginUserToken = LoginUserToken.getNewInstance();
                loginUserToken.setLoginName(result.getString(0));
                loginUserToken.setLoginStatus(result.getString(1));
                loginUserToken.setSchoolCode(result.getString(2));
                loginUserToken.setUserType(result.getString(3));
                loginUserToken.setRealName(result.getString(4));
                loginUserToken.setUserIcon(result.getString(5));
                loginUserToken.setPhone(result.getString(6));
                loginUserToken.setIsPublicPhone(result.getString(7));
                loginUserToken.setStudentRelationship(result.getString(8));
                loginUserToken.setAttentionClass(result.getString(9));
                loginUserToken.setAttentionGroup(result.getString(10));
                loginUserToken.setSchoolUrl(result.getString(11));
                loginUserToken.setClassId(result.getString(12));
                loginUserToken.setPersonId(result.getString(13));
                ret.add(loginUserToken);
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
        // A failure part-way through leaves the rows read so far in ret, and that partial list is
        // still returned.
        return ret;
    }

    @Override
    public List<MessageDto> findAllInfo(int currentPage,int pageSize,int newCount) {
        return null;
    }

    @Override
    public void updateStatus() {
        // There is no WHERE clause, so every row gets login_status 0. Afterwards findSomeone
        // returns an empty list until some row is written with status 1 again. db is used here
        // without a null check, and any exception it raises is caught.
        String sql = "update " + TABLENAME + " set login_status = 0 ";
        try {
            db.execSQL(sql);
        } catch (Exception e) {
        }finally{
            if(db != null)
                db.close();
        }
    }

    /**
     * Selects the same 17 columns as findSomeone, with indexes 0 to 16 in select-list order. It
     * filters on the model's login_name instead of login_status, so it returns that user's rows
     * whether logged in or not.
     */
    public List<LoginUserToken> findSomeoneLogo() {
        List<LoginUserToken> ret = new ArrayList<LoginUserToken>();
        //如果login_name 是某人登陆后的用户信息
        String sql = "select login_name, login_status, school_code, user_type,real_name,user_icon,user_id,uuid," +
                "school_logo_path,phone,is_public,ship,attent_class,attent_group,school_url,class_id,person_id from " + TABLENAME + " where login_name = ?";
        Cursor result = null;
        String[] whereArgs = {this.loginUserToken.getLoginName()};
        try {
            if (db != null) {
                result = db.rawQuery(sql, whereArgs);
                result.moveToFirst();
                while (!result.isAfterLast()) {
                    LoginUserToken loginUserToken = LoginUserToken.getInstance();
                    loginUserToken.setLoginName(result.getString(0));
                    loginUserToken.setLoginStatus(result.getString(1));
                    loginUserToken.setSchoolCode(result.getString(2));
                    loginUserToken.setUserType(result.getString(3));
                    loginUserToken.setRealName(result.getString(4));
                    loginUserToken.setUserIcon(result.getString(5));
                    loginUserToken.setUserId(result.getString(6));
                    loginUserToken.setUuid(result.getString(7));
                    loginUserToken.setSchoolLogoPath(result.getString(8));
                    loginUserToken.setPhone(result.getString(9));
                    loginUserToken.setIsPublicPhone(result.getString(10));
                    loginUserToken.setStudentRelationship(result.getString(11));
                    loginUserToken.setAttentionClass(result.getString(12));
                    loginUserToken.setAttentionGroup(result.getString(13));
                    loginUserToken.setSchoolUrl(result.getString(14));
                    loginUserToken.setClassId(result.getString(15));
                    loginUserToken.setPersonId(result.getString(16));
                    ret.add(loginUserToken);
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

    /**
     * Returns the rows whose login_status is 1. With one such row stored the result is a
     * one-element list; with none, or after updateStatus, it is empty.
     */
    @Override
    public List<LoginUserToken> findSomeone() {
        List<LoginUserToken> ret = new ArrayList<LoginUserToken>();
        //如果login_status 等于1为某人登陆后的用户信息
        String sql = "select login_name, login_status, school_code, user_type,real_name,user_icon,user_id,uuid," +
                "school_logo_path,phone,is_public,ship,attent_class,attent_group,school_url,class_id,person_id from " + TABLENAME + " where login_status = 1";
        Cursor result = null;
        try {
            if (db != null) {
                result = db.rawQuery(sql, null);
                result.moveToFirst();
                while (!result.isAfterLast()) {
                    LoginUserToken loginUserToken = LoginUserToken.getInstance();
                    loginUserToken.setLoginName(result.getString(0));
                    loginUserToken.setLoginStatus(result.getString(1));
                    loginUserToken.setSchoolCode(result.getString(2));
                    loginUserToken.setUserType(result.getString(3));
                    loginUserToken.setRealName(result.getString(4));
                    loginUserToken.setUserIcon(result.getString(5));
                    loginUserToken.setUserId(result.getString(6));
                    loginUserToken.setUuid(result.getString(7));
                    loginUserToken.setSchoolLogoPath(result.getString(8));
                    loginUserToken.setPhone(result.getString(9));
                    loginUserToken.setIsPublicPhone(result.getString(10));
                    loginUserToken.setStudentRelationship(result.getString(11));
                    loginUserToken.setAttentionClass(result.getString(12));
                    loginUserToken.setAttentionGroup(result.getString(13));
                    loginUserToken.setSchoolUrl(result.getString(14));
                    loginUserToken.setClassId(result.getString(15));
                    loginUserToken.setPersonId(result.getString(16));
                    ret.add(loginUserToken );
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
