/*
 * Generic contract for accessing a table. insert, delete and the update methods take no arguments,
 * so they can only act on the database and model set beforehand through setDb and setModel.
 * Callers must therefore call both setters first.
 */
package com.dalletra.roseapp.db;

import android.database.sqlite.SQLiteDatabase;

import com.dalletra.roseapp.dto.MessageDto;

import java.util.List;

/**
 * 数据库操作基本接口
 * @param <T>
 */
public interface IDbOperateManager<T> {

	/** 获取最后一次INSERT的主键ID值  */
	public int getLastInsertedRowId();
	
	/** 设置数据库SQLiteDatabase对象 */
	public void setDb(SQLiteDatabase db);
	
	/** 设置模型 */
	public void setModel(T t);

	/** 插入记录 */
	public void insert();

	/**查找全部*/
	public List<T> findAll();
	

	/**查找单个*/
	public List<T> findSomeone() ;
	
	/** 删除一条消息 */
	public void delete();
	/**
	 * Unlike the other finders, this returns MessageDto whatever T is, paging by currentPage and
	 * pageSize for the given id.
	 */
	public List<MessageDto> findAllInfo(int id, int currentPage, int pageSize);
	/** 获取数据库的最大ID */
	public int getInsertId();
	/** 更新记录 */
	public void update();
	/** 更新头像记录 */
	public void updateHeadPhoto();
	/** 更新状态记录 */
	public void updateStatus();
	
	/** 获取记录数 */
	public int getCount();
	
}
