package com.dalletra.roseapp.db;

import android.content.Context;

import com.dalletra.roseapp.dto.GroupCircleDto;

import java.util.List;

/**
 * 
 * <p>Title: IGroupCircleDao</p>
 * <p>组信息数据库存取接口</p>
 *
 */
public interface IGroupCircleDao {
    
    /**
     * 添加消息
     * @param context
     * @param groupCircleDto 
     * @return GroupCircleDto
     */
    public GroupCircleDto addChartMessage(Context context, GroupCircleDto groupCircleDto);
    
    /**
     * 查询组圈MSG表中的教学内容
     * @param context
     * @param groupCircleDto
     * @return List<GroupCircleDto>
     */
    public List<GroupCircleDto> queryGroupCircleMsg(Context context, GroupCircleDto groupCircleDto);
    
    /**
     * 更新消息内容
     * @param context
     * @param groupCircleDto
     * @return Boolean
     */
    public boolean updateChartMessage(Context context, GroupCircleDto groupCircleDto);
    
}
