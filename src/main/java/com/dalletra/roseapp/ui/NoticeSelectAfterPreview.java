/*
 * Shows the classes and groups received from the caller in two expandable lists and returns the
 * user's final choice. onCreate reads the extras and wraps each entry in its own one-item child
 * list, so each group row has exactly one child. It then builds one adapter per list. Confirm
 * reads the current lists back from the adapters and writes them onto the launching intent itself
 * before setResult, so every extra the caller sent is returned with them.
 */
package com.dalletra.roseapp.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dalletra.roseapp.adapter.NoticeSelectClassExpAdapter;
import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * 通知消息预览后，选择发送通知的班级和群的页面
 * 完成选择后将班级和群的集合返回给调用方
 */
public class NoticeSelectAfterPreview extends AbstractCommonActivity implements View.OnClickListener{
	//用来判断是 哪个按钮触发过来的事件
	private static String str1 = "";
	//班级
	private ExpandableListView classList;
	//群
	private ExpandableListView groupList;
	//班级适配器
	private NoticeSelectClassExpAdapter adapter;
	//群适配器
	private NoticeSelectClassExpAdapter groupAdapter;
	//退出
	private Button backBtn;
	//完成
	private TextView certain;
	//班级
	private ArrayList<ClassData> classDatas = new ArrayList<ClassData>();
	//班级群
	private ArrayList<ClassData> groupDatas = new ArrayList<ClassData>();
	//通知标题
	private String msgTitle;
	//通知内容
	private String msgContent;
	@SuppressLint("SimpleDateFormat")
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Child lists for the two adapters, index-aligned with classDatas and groupDatas; entry i
	 * holds only item i.
	 */
	private ArrayList<ArrayList<ClassData>> childItem = new ArrayList<ArrayList<ClassData>>();
	private ArrayList<ArrayList<ClassData>> childGroupItem = new ArrayList<ArrayList<ClassData>>();
	public String classId = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.notice_class_select);
		// Views and listeners are set up before the extras are read; the listeners touch the
		// adapters only when clicked, by which time onCreate has created them.
		initComponent();
		bindingOperation();
		Intent it1 = getIntent();
		Bundle b = it1.getExtras();
		// str1 is static and therefore shared by every instance; it is sent back unchanged in the
		// result bundle. The extras and both lists must be present, or the size() calls below
		// throw.
		str1 = b.getString("str1");
		classDatas = getIntent().getExtras().getParcelableArrayList("accepterList");
		groupDatas = getIntent().getExtras().getParcelableArrayList("accepterGroupList");
		msgTitle = getIntent().getExtras().getString("noticeTips");
		msgContent = getIntent().getExtras().getString("msgContent");
		
		// For example, three incoming classes give childItem [[c0],[c1],[c2]].
		for (int i = 0; i < classDatas.size(); i++) {
			ArrayList<ClassData> tempData = new ArrayList<ClassData>();
			tempData.add(classDatas.get(i));
			childItem.add(tempData);
		}
		for (int j = 0; j < groupDatas.size(); j++) {
			ArrayList<ClassData> groupTemp = new ArrayList<ClassData>();
			groupTemp.add(groupDatas.get(j));
			childGroupItem.add(groupTemp);
		}
		// One adapter class serves both lists; the last argument is the only difference between
		// the class adapter and the group adapter.
		adapter = new NoticeSelectClassExpAdapter(this, classDatas, childItem, classList, "C");
		groupAdapter = new NoticeSelectClassExpAdapter(this, groupDatas, childGroupItem, groupList, "G");
		
		classList.setAdapter(adapter);
		groupList.setAdapter(groupAdapter);
	}
	@Override
	public void initComponent() {
		classList = (ExpandableListView)this.findViewById(R.id.classSendNoticeList);
		groupList = (ExpandableListView)this.findViewById(R.id.groupSendNoticeList);
		backBtn = (Button)this.findViewById(R.id.backReturnBtn);
		certain = (TextView)this.findViewById(R.id.certainSelect);
	}
	@Override
	public void bindingOperation() {
		backBtn.setOnClickListener(this);
		certain.setOnClickListener(this);
	}
	   @Override
	   public void onClick(View v) {
		   switch(v.getId()){
		   case R.id.backReturnBtn:
			   finish();
			   break;
		   case R.id.certainSelect:
			   // The final selection is taken from the adapters rather than from the lists
			   // received in onCreate.
			   classDatas = adapter.getAllClass();
				groupDatas = groupAdapter.getAllClass();
			   Bundle bundle = new Bundle();   
				bundle.putString("str1", str1);
				getIntent().putExtra("bundle", bundle);
				getIntent().putParcelableArrayListExtra("accepterGroupList", groupDatas);
				getIntent().putParcelableArrayListExtra("accepterList", classDatas);
				try {
					// If setResult throws, the break skips finish(), so the page stays open.
					setResult(RESULT_OK, getIntent());
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
				finish();
				break;
		    default:
		    	break;
		   }
	
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//判断是否按下返回键
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
   
}
