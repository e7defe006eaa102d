/*
 * Writes and removes rows of the material table keyed by materialid, using the Material model from
 * setModel and the database from setDb. insert stores materialid, materialname and isdefault, and
 * delete removes rows whose materialid matches. Both methods swallow errors and close the database
 * in finally, so setDb is needed again before each call.
 */
package com.dalletra.roseapp.db.impl;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dalletra.roseapp.db.IDbOperateManager;
import com.dalletra.roseapp.dto.Material;
import com.dalletra.roseapp.dto.MessageDto;

import java.util.List;

public class MaterialManager implements IDbOperateManager<Material> {
	private static final String TABLENAME = "material";
	private static MaterialManager instance = new MaterialManager();
	private SQLiteDatabase db = null;
	private Material material = null;

	/**
	 * This is the only constructor, so the getInstance object is the sole instance and its db can
	 * come only from setDb.
	 */
	private MaterialManager() {
	}
	public static MaterialManager getInstance() {
		return MaterialManager.instance;
	}

	@Override
	public List<Material> findAll() {
		return null;
	}

	@Override
	public void setDb(SQLiteDatabase db) {
		this.db = db;
	}

	@Override
	public void setModel(Material model) {
		this.material = model;
	}

	@Override
	public void update() {

	}

	@Override
	public void insert() {
		ContentValues cv = new ContentValues();
		cv.put("materialid", this.material.getMaterialId());
		cv.put("materialname", this.material.getMaterialName());
		cv.put("isdefault", this.material.getIsDefault());
		try {
			if (db != null)
				db.insert(MaterialManager.TABLENAME, null, cv);
		} catch (Exception e) {
		}finally{
			if(db != null)
				db.close();
		}
	}

	@Override
	public void delete() {
		// Every row carrying the model's materialid is removed; zero matches change nothing and
		// report nothing.
		String whereClause = "materialid=?";
		String[] whereArgs = { this.material.getMaterialId() };
		try {
			if (db != null)
				db.delete(MaterialManager.TABLENAME, whereClause, whereArgs);
		} catch (Exception e) {
		}finally{
			if(db != null)
				db.close();
		}
	}

	@Override
	public void updateStatus() {

	}

	@Override
	public List<Material> findSomeone() {
		return null;
	}

	@Override
	public void updateHeadPhoto() {

	}

	@Override
	public List<MessageDto> findAllInfo(int currentPage,int pageSize,int newCount) {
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
