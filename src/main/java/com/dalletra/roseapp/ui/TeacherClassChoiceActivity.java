/*
 * Screen for choosing a class. onCreate fills a grid with six fixed drawables and a list with
 * three fixed class names, both as SimpleAdapter rows keyed pic. bindingOperation makes the
 * go-back text and any class row finish the screen. gridView and classListView must already be
 * bound by initComponent when onCreate sets their adapters.
 */
package com.dalletra.roseapp.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dalletra.roseapp.ui.common.AbstractCommonActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeacherClassChoiceActivity extends AbstractCommonActivity {
	private ListView classListView;
	private GridView gridView;
	private TextView goBackTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.initActivity(savedInstanceState, R.layout.teacher_class_choice);

		int[] id = { R.drawable.xc_yxz_1, R.drawable.xc_yxz_2,
				R.drawable.xc_yxz_3, R.drawable.xc_yxz_4, R.drawable.xc_yxz_5,
				R.drawable.xc_yxz_6 };
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

		for (int i = 0; i < id.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			// The drawable id is stored as an Integer, which SimpleAdapter applies as the image
			// resource of imageView1.
			map.put("pic", id[i]);
			items.add(map);
		}

		SimpleAdapter adapter = new SimpleAdapter(this, items,
				R.layout.teacher_class_photo_sub4, new String[] { "pic" },
				new int[] { R.id.imageView1 });
		gridView.setAdapter(adapter);

		String[] classlist = { "地瓜班", "土豆班", "西瓜班" };
		List<Map<String, Object>> items1 = new ArrayList<Map<String, Object>>();

		for (int i = 0; i < classlist.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			// The class name reuses the pic key, and SimpleAdapter binds it as text in classname.
			map.put("pic", classlist[i]);
			items1.add(map);
		}

		SimpleAdapter adapter1 = new SimpleAdapter(this, items1,
				R.layout.teacher_class_photo_sub5, new String[] { "pic" },
				new int[] { R.id.classname });
		classListView.setAdapter(adapter1);
	}

	@Override
	public void initComponent() {
		classListView = (ListView) findViewById(R.id.classList);
		gridView = (GridView) findViewById(R.id.gridView1);
		goBackTextView = (TextView) findViewById(R.id.goBack);

	}

	@Override
	public void bindingOperation() {
		goBackTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		classListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Any row closes the screen; position and id are not read, so no choice is passed
				// back.
				finish();
			}
		});
	}

}
