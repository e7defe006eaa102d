package com.dalletra.roseapp.db;

import android.content.Context;

import com.dalletra.roseapp.dto.ClassCircleData;

import java.util.List;

/**
 * 
 * <p>Title: IClassCircleDao</p>
 * <p>班级圈信息数据库存取接口</p>
 *
 */
public interface IClassCircleDao {
    
    /**
     * 添加消息
     * @param context
     * @param classCircleData 
     * @return ClassCircleData
     */
    public ClassCircleData addChartMessage(Context context, ClassCircleData classCircleData);
    
    /**
     * 查询班务圈MSG表中的教学内容
     * @param context
     * @param classCircleData
     * @return List<ClassCircleData>
     */
    public List<ClassCircleData> queryClassCircleMsg(Context context, ClassCircleData classCircleData);
    
    /**
     * 更新消息内容
     * @param context
     * @param classCircleData
     * @return Boolean
     */
    public boolean updateChartMessage(Context context, ClassCircleData classCircleData);

}
