/*
 * Builds a checked group list from the comma-separated ids and semicolon-separated names the group
 * send-range page passes, then lets the inherited edit page start with it.
 */
package com.dalletra.roseapp.ui;

import android.os.Bundle;

import com.dalletra.roseapp.dto.ClassData;

import java.util.ArrayList;

/**
 * 新增学生组动态：由学生组发送范围页面进入，复用预览后编辑页面
 * 参数：classIds（学生组ID，","分隔）、classNames（";"分隔）、msgType、selectClassId
 */
public class AddStudentGroupActivity extends EditGroupNoticeAfterPreview {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Bundle bundle = getIntent().getExtras();
		// 把发送范围页面的参数转换成编辑页面使用的学生组列表
		if (bundle != null && bundle.getParcelableArrayList("groupList") == null) {
			String[] ids = AddClassStyleActivity.split(bundle.getString("classIds"), ",");
			String[] names = AddClassStyleActivity.split(bundle.getString("classNames"), ";");
			ArrayList<ClassData> groupList = new ArrayList<ClassData>();
			for (int i = 0; i < ids.length; i++) {
				ClassData data = new ClassData();
				data.setClassId(ids[i]);
				// Names pair with ids by position; a missing name becomes an empty string.
				data.setClassName(i < names.length ? names[i] : "");
				data.setChecked(1);
				groupList.add(data);
			}
			bundle.putParcelableArrayList("groupList", groupList);
			// The same list object is stored under both keys, and selectClassId becomes groupId.
			bundle.putParcelableArrayList("accepters", groupList);
			bundle.putString("groupId", bundle.getString("selectClassId"));
			getIntent().replaceExtras(bundle);
		}
		super.onCreate(savedInstanceState);
	}
}
