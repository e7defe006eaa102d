/*
 * Turns the joined strings from the send-range page into a checked class list, then lets the
 * inherited edit page start with it.
 */
package com.dalletra.roseapp.ui;

import android.os.Bundle;

import com.dalletra.roseapp.dto.ClassData;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * 新增班级风采：由发送范围页面进入，复用预览后编辑页面
 * 参数：classIds（"#"分隔）、classNames（";"分隔）、classUseres（";"分隔，成员_班级ID）、msgType、selectClassId
 */
public class AddClassStyleActivity extends EditStyleAfterPreview {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// When classList is already in the extras, as after this conversion stored it in the
		// intent, nothing is converted again.
		Bundle bundle = getIntent().getExtras();
		// 把发送范围页面的参数转换成编辑页面使用的班级列表
		if (bundle != null && bundle.getParcelableArrayList("classList") == null) {
			String[] ids = split(bundle.getString("classIds"), "#");
			String[] names = split(bundle.getString("classNames"), ";");
			String[] users = split(bundle.getString("classUseres"), ";");
			ArrayList<ClassData> classList = new ArrayList<ClassData>();
			for (int i = 0; i < ids.length; i++) {
				ClassData data = new ClassData();
				data.setClassId(ids[i]);
				data.setClassName(i < names.length ? names[i] : "");
				for (String user : users) {
					// An entry is members_classId split at the last underscore, so a_b_12 gives
					// members a_b for class 12; a later match for the same id overwrites an
					// earlier one.
					int index = user.lastIndexOf('_');
					if (index > 0 && ids[i].equals(user.substring(index + 1))) {
						data.setClassUsers(user.substring(0, index));
					}
				}
				data.setChecked(1);
				classList.add(data);
			}
			bundle.putParcelableArrayList("classList", classList);
			bundle.putString("classId", bundle.getString("selectClassId"));
			getIntent().replaceExtras(bundle);
		}
		// Runs after the rewrite so the inherited onCreate finds classList and classId.
		super.onCreate(savedInstanceState);
	}

	/** 拆分拼接的字符串，空串返回空数组 */
	static String[] split(String value, String separator) {
		if (value == null || value.length() == 0) {
			return new String[0];
		}
		// String.split takes a regex, so the separator is quoted; trailing empty parts are
		// dropped, so 1#2# gives two ids.
		return value.split(Pattern.quote(separator));
	}
}
