/*
 * Group-notice preview that reuses the class-style preview and switches it into group mode through
 * isGroup.
 */
package com.dalletra.roseapp.ui;

/**
 * 学生组动态预览：与班级风采预览共用实现
 * 参数：groupList、accepters（可选）、msgType、groupId、titleValue、noticeValue、imageUrl
 */
public class PreviewGroupNoticeActvity extends PreviewStyleActivityNew {

	@Override
	protected boolean isGroup() {
		return true;
	}
}
