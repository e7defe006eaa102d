/*
 * Lets the user pick photos from a grid of paths passed in as "data" and appends them to the
 * "picList" already chosen. The back label returns picList unchanged as this activity's result.
 * The finish button adds the picked paths and opens TeacherClassPhotoUploadActivity with the
 * combined list. The adapter is told how many photos are already in picList, and the header shows
 * that count against 10.
 */
package com.dalletra.roseapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.dalletra.roseapp.ui.common.AbstractCommonActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: 选择照片
 */
public class ShowImageActivity extends AbstractCommonActivity {
	
	private GridView mGridView; 
	private List<String> list; 
	private Button finish;
	private ShowImageChildAdapter adapter;
	private List<String> result = new ArrayList<String>();
	private TextView picCount;
	private TextView goBack;
	private List<String> picList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState,R.layout.teacher_class_choice_photo);
		Bundle bundle = this.getIntent().getExtras();
        list = bundle.getStringArrayList("data");
        picList = bundle.getStringArrayList("picList");
		// mGridView and picCount are assigned in initComponent, so they must be set before this
		// constructor call; picList.size() passes the number of photos already chosen.
		adapter = new ShowImageChildAdapter(this,list,mGridView,picCount,picList.size());
		picCount.setText("最多添加10张照片（"+picList.size()+"/10）");
		mGridView.setAdapter(adapter);
	}

	@Override
	public void initComponent() {
		mGridView = (GridView)findViewById(R.id.child_grid); 
		finish = (Button)findViewById(R.id.finish);
		picCount = (TextView)findViewById(R.id.picCount);
		goBack = (TextView)findViewById(R.id.goBack);
	}

	@Override
	public void bindingOperation() {
		goBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle mBundle = new Bundle();  
				// The cast holds because getStringArrayList returns an ArrayList.
				mBundle.putStringArrayList("picList", (ArrayList<String>)picList);
				getIntent().putExtras(mBundle);
				setResult(Activity.RESULT_OK, getIntent());
				finish();  	
			}
		});
		finish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Integer> positionList = adapter.getSelectItems();
				result = new ArrayList<String>();
				// Positions index the "data" list; e.g. with picList holding 3 paths and positions
				// 0 and 2 picked, picList ends with 5 entries, the last two being data[0] and
				// data[2].
				for(Integer i : positionList){
					result.add(list.get(i));
				}
				Intent mIntent = new Intent(ShowImageActivity.this, TeacherClassPhotoUploadActivity.class);
				Bundle mBundle = new Bundle();  
				picList.addAll(result);
				// addAll copied the paths into picList, so clearing result leaves picList intact.
				result.clear();
				mBundle.putStringArrayList("picList", (ArrayList<String>)picList);
				mIntent.putExtras(mBundle);
				startActivity(mIntent); 
				finish();
			}
		});
	}
	
	@Override
    public void onBackPressed() {
		// Default back handling finishes without setting a result, unlike the goBack label.
		super.onBackPressed();
    }
}
