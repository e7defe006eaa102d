/*
 * Lists the classes passed in by the launching screen and opens a details screen for the one
 * tapped. onCreate creates the views, adapter and empty list, wires the listeners, then parses the
 * "classJSON" extra into ClassData items and gives the list to the adapter. The same list is used
 * to find the tapped row and is forwarded whole alongside the chosen item.
 */
package com.dalletra.roseapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalletra.roseapp.adapter.InteractionBaseAdapter;
import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GreenBeanCardSelectClass extends AbstractCommonActivity implements View.OnClickListener,AdapterView.OnItemClickListener {

	private Button backBtn;
	private ListView classListView;
	private InteractionBaseAdapter adapter;
	private ArrayList<ClassData> classData;
	private TextView classSelect;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interaction_select);
		
		// This must run before the parsing below, because it creates the classData list and
		// adapter that the loop and setAdapter use.
		initComponent();
		
		bindingOperation();
		
		String classJSON = getIntent().getStringExtra("classJSON");
		JSONObject jsonobj;
		// The extra must be an object whose "jsondata" array holds classId, className and
		// classUser strings. On a JSONException the loop stops, but entries already added stay and
		// are still shown.
		try {
			jsonobj = new JSONObject(classJSON);
			JSONArray jsonarr = jsonobj.getJSONArray("jsondata");
			for (int i=0; i<jsonarr.length(); i++) {
				JSONObject jsonarry = jsonarr.getJSONObject(i);
				ClassData dto = new ClassData();
				dto.setClassId(jsonarry.getString("classId"));
				dto.setClassName(jsonarry.getString("className"));
				dto.setClassUsers(jsonarry.getString("classUser"));
				classData.add(dto);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		adapter.setData(classData);
		classListView.setAdapter(adapter);
	}

	@Override
	public void initComponent() {
		backBtn = (Button)findViewById(R.id.backReturnBtn);
		classListView = (ListView)findViewById(R.id.classAction);
		classSelect = (TextView)findViewById(R.id.classSelect);
		
		adapter = new InteractionBaseAdapter(this);
		classData = new ArrayList<ClassData>();
		
		classSelect.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 6);
	}

	@Override
	public void bindingOperation() {
		backBtn.setOnClickListener(this);
		classListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The row position is used as an index into classData, the list the adapter was filled
		// from.
		ClassData classDto = classData.get(position);
		
		Intent intent = new Intent(this, GreenBeanCardDetailsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("classData", classDto);
		bundle.putParcelableArrayList("classList", classData);
		intent.putExtras(bundle);
		intent.putExtra("flag", "5");
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Only backBtn is registered with this listener, since list rows go to onItemClick, so any
		// click here closes the screen.
		this.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
