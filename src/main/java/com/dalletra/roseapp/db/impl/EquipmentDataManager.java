/*
 * Keeps device records in the equipment_info table through an SQLiteDatabase that the caller
 * supplies, either through the constructor or through setDb. insert also needs the model from
 * setModel. insert, updateStatus and findSomeone each close that database in their finally block,
 * so a fresh handle must be set before the next call. The instance from getInstance holds one db
 * and one model that all its callers share.
 */
package com.dalletra.roseapp.db.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalletra.roseapp.db.IDbOperateManager;
import com.dalletra.roseapp.dto.EquipmentDto;
import com.dalletra.roseapp.dto.MessageDto;

import java.util.ArrayList;
import java.util.List;

public class EquipmentDataManager implements IDbOperateManager<EquipmentDto>{
	
	private static EquipmentDataManager instance = new EquipmentDataManager();
	private static final String TABLENAME = "equipment_info";
	private SQLiteDatabase db = null;
	/**
	 * Read by insert, which dereferences it before its try block, so a null model throws out of
	 * insert.
	 */
	private EquipmentDto equipmentDto = null;
	
	private EquipmentDataManager(){}
	
	public EquipmentDataManager(SQLiteDatabase db){
		this.db = db;
	}
	
	public static EquipmentDataManager getInstance(){
		return instance;
	}
	
	@Override
	public void setDb(SQLiteDatabase db) {
		this.db = db;
		
	}

	@Override
	public void setModel(EquipmentDto model) {
		this.equipmentDto = model;
	}

	@Override
	public void insert() {
		ContentValues cv = new ContentValues();
		// Only the uuid column is written. If db is null, nothing is inserted and no error is
		// reported.
		cv.put("uuid", equipmentDto.getUuid());
		try {
			if(db != null){
				db.insert(TABLENAME, null, cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(db != null){
				db.close();
			}
		}
		
	}
	

	@Override
	public void update() {
	}
	
	/**
	 * 将所有设备的登录状态重置为0
	 */
	@Override
	public void updateStatus() {
		// With no WHERE clause, every row's login_status becomes 0. A null db causes an exception
		// inside the try, which is ignored.
		String sql = "update equipment_info set login_status = 0 ";
		try {
			db.execSQL(sql);
		} catch (Exception e) {
		} finally{
			if(db != null){
				db.close();
			}
		}
	}
	

	@Override
	public void delete() {
	}

	@Override
	public List<EquipmentDto> findAll() {
		return null;
	}

	@Override
	public List<EquipmentDto> findSomeone() {
		List<EquipmentDto> list = new ArrayList<EquipmentDto>();
		String sql = "select uuid from equipment_info";
		EquipmentDto equipmentDto = null;
		Cursor cursor = null;
		try {
			if(db != null){
				cursor = db.rawQuery(sql, null);
				// moveToFirst on an empty result leaves the cursor after last, so the loop adds
				// nothing.
				cursor.moveToFirst();
				while(!cursor.isAfterLast()){
					equipmentDto = EquipmentDto.getInstance();
					equipmentDto.setUuid(cursor.getString(0));
					list.add(equipmentDto);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
		} finally{
			if(cursor != null){
				cursor.close();
			}
			if(db != null){
				db.close();
			}
		}
		// The list is created before the try, so it is returned empty, not null, when db is null,
		// the table is empty or the query fails.
		return list;
	}

	@Override
	public int getInsertId() {
		return 0;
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

}
