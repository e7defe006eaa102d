/*
 * Activity whose component lookup and listener binding hooks are both empty, so it wires no views.
 */
package com.dalletra.roseapp.ui;

import com.dalletra.roseapp.ui.common.AbstractCommonActivity;

/**
 * 教师班级信息的Activity<br/>
 * 所属包：com.dalletra.roseapp.ui<br/>
 */
public class TeacherClassInfo extends AbstractCommonActivity {

	@Override
	public void initComponent() {
	}

	@Override
	public void bindingOperation() {
	}
}
