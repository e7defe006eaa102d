/*
 * Lets the user tick the classes that will receive a style post, then moves on to the preview
 * screen. onCreate takes msgType, the class list, and the post's title, notice, image URL and
 * classId from the extras, and hands the list to the adapter made in initComponent. Row clicks
 * flip each class's checked flag. The submit button checks the adapter's accepters before starting
 * PreviewStyleActivityNew with the same extras.
 */
package com.dalletra.roseapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.dalletra.roseapp.adapter.StyleSelectClassAdapter;
import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;

import java.util.ArrayList;

/**
 * 个人写真或者班级风采的班级选择界面
 * 
 * 
 */
public class StyleSelectClassActivity extends AbstractCommonActivity implements View.OnClickListener,AdapterView.OnItemClickListener {
	/*
	 * 适配器
	 */
	private StyleSelectClassAdapter adapter;
	/*
	 * 返回button
	 */
	private Button returnBtn;
	//提交按钮
	private Button submitBtn;
	/*
	 * ListView
	 */
	private ListView classListView;
	/*
	 * 班级id
	 */
	private String classId;
	/*
	 * 风采类型
	 */
	private String msgType;
	/*
	 * 班级列表
	 */
	private ArrayList<ClassData> classList;
	
	/*
	 * 风采标题
	 */
	private String titleValue;
	
	/*
	 * 风采公告
	 */
	private String noticeValue;
	
	/*
	 * 风采图片url
	 */
	private String imageUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, R.layout.style_select_class);
		
		Bundle bundle = this.getIntent().getExtras();
		
		msgType = bundle.getString("msgType");
		classList = bundle.getParcelableArrayList("classList");
		titleValue = bundle.getString("titleValue");
		noticeValue = bundle.getString("noticeValue");
		imageUrl = bundle.getString("imageUrl");
		classId = bundle.getString("classId");
		
		// adapter is created in initComponent, which must therefore have run by this point.
		adapter.setData(classList);
	}

	@Override
	public void initComponent() {
		returnBtn = (Button) findViewById(R.id.returnBtn);
		classListView = (ListView) findViewById(R.id.classList);
		submitBtn = (Button) findViewById(R.id.summitBtn);
		adapter = new StyleSelectClassAdapter(this);
		classListView.setAdapter(adapter);
		
	}

	@Override
	public void bindingOperation() {
		returnBtn.setOnClickListener(this);
		submitBtn.setOnClickListener(this);
		classListView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBtn:
			this.finish();
			break;
		case R.id.summitBtn:
			ArrayList<ClassData> accepters = adapter.getAccepters();
			// accepters only decides whether the user can move on. When no class is ticked, a
			// toast asks for one; otherwise the full classList goes on, each entry carrying its
			// checked flag.
			if (accepters.isEmpty()) {
				Toast.makeText(this, "请选择班级", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(StyleSelectClassActivity.this,PreviewStyleActivityNew.class);
				Bundle bundle = new Bundle();
				bundle.putParcelableArrayList("classList", classList);
				bundle.putString("msgType", msgType);
				bundle.putString("titleValue", this.titleValue);
				bundle.putString("noticeValue", this.noticeValue);
				bundle.putString("classId", this.classId);
				bundle.putString("imageUrl", this.imageUrl);
				intent.putExtras(bundle);
				this.startActivity(intent);
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		ClassData classData = classList.get(position);
		// checked is toggled between 1 and 0, and any other value is left as it is. The list is
		// redrawn so the row shows the new state.
		if (classData.getChecked() == 1) {
			classData.setChecked(0);
			adapter.notifyDataSetChanged();
		} else if (classData.getChecked() == 0) {
			classData.setChecked(1);
			adapter.notifyDataSetChanged();
		}
	}

}
