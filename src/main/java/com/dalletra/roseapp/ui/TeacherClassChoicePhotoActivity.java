/*
 * Shows a fixed set of six drawable images in a grid and lets the teacher toggle a pair of marker
 * icons on any tapped cell; the finish button opens the upload screen and the back text closes
 * this one. onCreate builds the adapter data, initComponent looks up the views, and
 * bindingOperation attaches the listeners, so gridView must already be assigned when the adapter
 * is set on it.
 */
package com.dalletra.roseapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dalletra.roseapp.ui.common.AbstractCommonActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 教师选择照片的Activity.<br/>
 * 所属包：com.dalletra.roseapp.ui<br/>
 * 所属项目：RoseApp<br/>
 */
public class TeacherClassChoicePhotoActivity extends AbstractCommonActivity {
	private Button finisButton;
	private TextView goBack;
	private GridView gridView;
	private ImageView yes;
	private ImageView no;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		initActivity(savedInstanceState, R.layout.teacher_class_choice_photo);
		// 显示图片
		int id[] = { R.drawable.xc_yxz_1, R.drawable.xc_yxz_2,
				R.drawable.xc_yxz_3, R.drawable.xc_yxz_4, R.drawable.xc_yxz_5,
				R.drawable.xc_yxz_6 };

		// 生成动态数组，加入数据
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		// Each row map holds a single key, "pic", with a drawable id as its value; the grid gets
		// one cell per map, so six cells here.
		for (int i = 0; i < id.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("pic", id[i]);
			items.add(map);
		}

		// The from and to arrays pair up by index, so "pic" fills R.id.imageView1 in each
		// teacher_class_photo_sub3 cell.
		SimpleAdapter adapter = new SimpleAdapter(this, items,
				R.layout.teacher_class_photo_sub3,
				new String[] { "pic", }, new int[] {
						R.id.imageView1, });
		gridView.setAdapter(adapter);
	}

	@Override
	public void initComponent() {
		finisButton = (Button) findViewById(R.id.finish);
		goBack = (TextView) findViewById(R.id.goBack);
		gridView = (GridView) findViewById(R.id.gridView1);
	}

	@Override
	public void bindingOperation() {
		goBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		finisButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the upload screen on top of this one without finishing it, so back
				// returns here.
				Intent intent = new Intent(TeacherClassChoicePhotoActivity.this,
						TeacherClassPhotoUploadActivity.class);
				startActivity(intent);
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> ada, View view,
					int position, long id) {
				// 绑定控件
				yes = (ImageView) view.findViewById(R.id.yes);
				no = (ImageView) view.findViewById(R.id.no);
				// The icons are looked up inside the tapped cell, so only that cell changes. Each
				// icon flips on its own: INVISIBLE becomes VISIBLE, and anything else (VISIBLE or
				// GONE) becomes INVISIBLE, so a second tap on a visible icon hides it again.
				if (yes.getVisibility() == View.INVISIBLE) {
					yes.setVisibility(View.VISIBLE);
				} else {
					yes.setVisibility(View.INVISIBLE);
				}
				if (no.getVisibility() == View.INVISIBLE) {
					no.setVisibility(View.VISIBLE);
				} else {
					no.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
}
