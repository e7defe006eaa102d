/*
 * Lists four album entries, each a drawable paired with a generated label, in a list view. Tapping
 * any row opens the photo choice screen, and the back text closes this one. onCreate fills the
 * adapter after initComponent has stored photoCeListView, and bindingOperation wires the two
 * listeners.
 */
package com.dalletra.roseapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dalletra.roseapp.ui.common.AbstractCommonActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 我的相册.<br/>
 * 所属包：com.dalletra.roseapp.ui<br/>
 * 所属项目：RoseApp<br/>
 */
public class TeacherClassMyPhotoActivity extends AbstractCommonActivity {
	private ListView photoCeListView;
	private TextView goBackTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, R.layout.teacher_class_myphoto);
		// 显示图片
		int id[] = { R.drawable.xc_yxz_1, R.drawable.xc_yxz_2,
				R.drawable.xc_yxz_3, R.drawable.xc_yxz_4 };

		// 生成动态数组，加入数据
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		// Builds one map per drawable. The label is "photoCe" plus the index, so the rows read
		// photoCe0 through photoCe3.
		for (int i = 0; i < id.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("pic", id[i]);
			map.put("photoCe", "photoCe" + String.valueOf(i));
			items.add(map);
		}

		// Binding is paired by index: "pic" goes to imageView1 and "photoCe" to textView1 in each
		// row layout.
		SimpleAdapter adapter = new SimpleAdapter(this, items,
				R.layout.teacher_class_photo_sub2, new String[] { "pic",
						"photoCe" }, new int[] { R.id.imageView1,
						R.id.textView1 });
		photoCeListView.setAdapter(adapter);
	}

	@Override
	public void initComponent() {
		this.photoCeListView = (ListView) findViewById(R.id.main_grid);
		this.goBackTextView = (TextView) findViewById(R.id.goBack);

	}

	@Override
	public void bindingOperation() {
		goBackTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Position and id are ignored, so every row opens the same screen with no extras.
		photoCeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> ada, View view,
							int position, long id) {
						Intent intent = new Intent(
								TeacherClassMyPhotoActivity.this,
								TeacherClassChoicePhotoActivity.class);
						startActivity(intent);
					}
				});
	}
}
