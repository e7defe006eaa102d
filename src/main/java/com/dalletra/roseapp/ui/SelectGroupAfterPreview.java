/*
 * Shows the group list handed over by the previous screen, lets the user toggle groups, and
 * forwards the edited list and the message fields it received to PreviewGroupNoticeActvity.
 * onCreate copies the message fields and groupList out of the intent extras and gives the list to
 * the adapter. onItemClick flips the checked flag on entries of that same list. The submit branch
 * of onClick will not continue while the adapter reports no accepters.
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
 * @description: 选择班级分组消息类型群组
 */
public class SelectGroupAfterPreview extends AbstractCommonActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
	private ListView groupListView;
	private Button returnBtn , submitBtn;
	private ArrayList<ClassData> groupList= new ArrayList<ClassData>();
	private StyleSelectClassAdapter adapter;
	private String msgType,imageUrl, groupId;
	private String titleValue, noticeValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The adapter is created in initComponent, so that method must have run before setData
		// below is reached.
		initActivity(savedInstanceState, R.layout.student_group_send_scope);
		Bundle bundle = this.getIntent().getExtras();
		msgType = bundle.getString("msgType");
		titleValue = bundle.getString("titleValue");
		noticeValue = bundle.getString("noticeValue");
		imageUrl = bundle.getString("imageUrl");
		groupId = bundle.getString("groupId");
		groupList = bundle.getParcelableArrayList("groupList");
		adapter.setData(groupList);
	}

	@Override
	public void initComponent() {
		returnBtn = (Button)findViewById(R.id.sendClassReturn);
		submitBtn = (Button)findViewById(R.id.submitButton);
		groupListView = (ListView)findViewById(R.id.sendClassDataList);
		adapter = new StyleSelectClassAdapter(this);
		groupListView.setAdapter(adapter);
	}

	@Override
	public void bindingOperation() {
		returnBtn.setOnClickListener(this);
		submitBtn.setOnClickListener(this);
		groupListView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.sendClassReturn:
			finish();
			break;
		case R.id.submitButton:
			// An empty accepters list stops here with a toast and no navigation.
			ArrayList<ClassData> accepters = adapter.getAccepters();
			if(accepters.isEmpty()){
				Toast.makeText(this,"请选择班级",Toast.LENGTH_SHORT).show();
				break;
			}
			
			Intent sendClassScopeIntent = new Intent(SelectGroupAfterPreview.this,PreviewGroupNoticeActvity.class);
			 // 传递班级名集合  
			groupList = adapter.getClassDatas();
			Bundle mBundle = new Bundle();  
			mBundle.putParcelableArrayList("groupList", groupList);
	        mBundle.putString("msgType",msgType);
	        mBundle.putString("groupId",groupId);
	        mBundle.putString("titleValue", titleValue);
			mBundle.putString("noticeValue", noticeValue);
			mBundle.putString("imageUrl", imageUrl);
	        sendClassScopeIntent.putExtras(mBundle); 
			startActivity(sendClassScopeIntent);
			break;	
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position,long id) {
	    /** 切换选中状态 */
	    ClassData groupData = groupList.get(position);
	    if (groupData.getChecked() == 1) {
	      groupData.setChecked(0);
	      adapter.notifyDataSetChanged();
	    } else if (groupData.getChecked() == 0) {
	      groupData.setChecked(1);
	      adapter.notifyDataSetChanged();
	      
	    }
	}
}
