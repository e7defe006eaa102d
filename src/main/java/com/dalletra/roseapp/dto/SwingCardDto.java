package com.dalletra.roseapp.dto;

/**
 * 上月刷卡记录（学生姓名、刷卡日期、刷卡时间），属性沿用SwipeingCardRecordDto
 */
public class SwingCardDto extends SwipeingCardRecordDto {
}
