/*
 * Fetches service entries from the server and splits them into three lists shown in stacked list
 * views, each row opening its entry's page when tapped. onCreate checks for an active network. A
 * worker thread then parses the reply, sorts each entry by its category string and posts back
 * through handler. That posted step binds one adapter per list and hides the section whose list
 * came back empty. The three lists are created in initComponent and must exist before the worker
 * appends to them.
 */
package com.dalletra.roseapp.ui;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.R;
import com.dalletra.roseapp.adapter.PublicServiceBaseAdapter;
import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.dto.PopTopPublicDto;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 班级服务通用模块
 */
public class PublicServiceActivity extends AbstractCommonActivity {
	/**
	 * Built on the main thread with the activity, so posted runnables update views on the UI
	 * thread.
	 */
	private Handler handler=new Handler(); 
	private Button returnBtn;
	private TextView layoutName;
	private LoginUserToken loginUser; // 登录人员信息
	private static PublicServiceBaseAdapter publicServiceBaseAdapter = null;
	private MyListView studentCardList; // 学生证
	private MyListView classStdList; // 班级标兵
	private MyListView socialClassList; // 社会实践
	private RelativeLayout studentCardLayout;
	private RelativeLayout classStdLayout;
	private RelativeLayout socialClassLayout; 	
	/**
	 * Each of the three lists backs one adapter, so a row's position in its view is its index in
	 * the matching list.
	 */
	private List<PopTopPublicDto> classDatas; // 学生证存储数据
	private List<PopTopPublicDto> groupDatas; //班级标兵存储数据
	private List<PopTopPublicDto> socialDatas; //社会实践存储数据
	
	/**
	 * Suppresses warnings for the deprecated NetworkInfo calls below.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/**
		 * 获取通用模块
		 */
		super.initActivity(savedInstanceState, R.layout.public_list_data); 
		ConnectivityManager connectManager =(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectManager.getActiveNetworkInfo();
		// With no active network nothing is requested and no message is shown; the sections stay
		// as the layout declares them.
		if (activeNetInfo != null) {
			// 获取所有的通用模块
			new Thread(new Runnable() { 
				@Override
				public void run() {
					Map<String, String> param = new HashMap<String, String>(); 
					// 向服务器发送请求 
					String rs = RemoteServerTools.remoteServerVisited(PublicServiceActivity.this, getResources().getString(R.string.remoteAddress) + getResources().getString(R.string.getAllPublicService), param); 
					// Besides an empty reply, the literal reply error_timeOut is also treated as a
					// failed request and leads to the timeout toast.
					if (CommonTools.isNotEmpty(rs) && !rs.equals("error_timeOut")) {
						try {
							JSONObject json = new JSONObject(rs);
							JSONArray jsonArray = json.getJSONArray("jsondata");
							for (int i = 0; i < jsonArray.length(); i++) {
								PopTopPublicDto publicDto = new PopTopPublicDto();
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								// A missing key makes getString throw, so the catch below drops
								// the rest of the reply: the lists keep the entries added so far,
								// no adapter is bound and no toast appears.
								publicDto.setIdx(jsonObject.getString("idx"));
								publicDto.setTitle(jsonObject.getString("title"));
								publicDto.setImage(jsonObject.getString("image"));
								publicDto.setUrl(jsonObject.getString("url"));
								publicDto.setIs_pop_top(jsonObject.getString("is_pop_top"));
								publicDto.setIs_used(jsonObject.getString("is_used"));
								publicDto.setCategory(jsonObject.getString("category"));
								// Routing example: categories 学生卡, 课标 and anything else go to
								// classDatas, groupDatas and socialDatas in that order. A reply
								// with two 学生卡 items and one other item fills the first and third
								// lists and leaves groupDatas empty.
								if ("学生卡".equals(jsonObject.getString("category"))) {
									classDatas.add(publicDto); 
								} else if ("课标".equals(jsonObject.getString("category"))) {
									groupDatas.add(publicDto);
								}else {
									socialDatas.add(publicDto);
								}  
							}   
							// Posted once after the loop, so adapters are bound only when every
							// entry parsed.
							handler.post(new Runnable() {   
								@Override
								public void run() {  
									// 学生证
									PublicServiceBaseAdapter studentCardBaseAdapter = new PublicServiceBaseAdapter(PublicServiceActivity.this,classDatas);
									studentCardList.setAdapter(studentCardBaseAdapter); 
									// An empty list hides its enclosing layout instead of leaving
									// an empty list view on screen.
									if (classDatas.size() == 0) {
										studentCardLayout.setVisibility(View.GONE);
									}
									// 班级标兵
									PublicServiceBaseAdapter classStdBaseAdapter = new PublicServiceBaseAdapter(PublicServiceActivity.this,groupDatas);
									classStdList.setAdapter(classStdBaseAdapter);   
									if (groupDatas.size() == 0) {
										classStdLayout.setVisibility(View.GONE);
									}
									// 社会实践
									PublicServiceBaseAdapter socialClassBaseAdapter = new PublicServiceBaseAdapter(PublicServiceActivity.this,socialDatas);
									socialClassList.setAdapter(socialClassBaseAdapter);
									if (socialDatas.size() == 0) {
										socialClassLayout.setVisibility(View.GONE);
									}
								}
							});  
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else { 
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(PublicServiceActivity.this, getResources().getString(R.string.requestTimeOut), Toast.LENGTH_SHORT).show(); 
							} 
						});
					}
				}
			}).start(); 
		}
	}

	@Override
	public void initComponent() {
		returnBtn  =  (Button) this.findViewById(R.id.returnBtn);
		studentCardList = (MyListView) this.findViewById(R.id.studentCardList);
		classStdList  = (MyListView) this.findViewById(R.id.classStdList);
		socialClassList  = (MyListView) this.findViewById(R.id.socialClassList);
		studentCardLayout = (RelativeLayout) this.findViewById(R.id.studentCardLayout);
		classStdLayout = (RelativeLayout) this.findViewById(R.id.classStdLayout);
		socialClassLayout = (RelativeLayout) this.findViewById(R.id.socialClassLayout);
		// 初始化
		classDatas = new ArrayList<PopTopPublicDto>();
		groupDatas = new ArrayList<PopTopPublicDto>();
		socialDatas = new ArrayList<PopTopPublicDto>();  
		layoutName = (TextView) this.findViewById(R.id.layoutName);
		layoutName.setText("教育信息"); // 设置图层name
		layoutName.setTextSize(Constant.GET_BASE_SIZE_NUMBER+6);
		loginUser = LoginUserToken.getInstance();
	}

	@Override
	public void bindingOperation() {
		 // 学生证
		studentCardList.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position comes from studentCardList, whose adapter wraps classDatas, so it
				// indexes that list directly.
				PopTopPublicDto dto = classDatas.get(position); 
				// 跳转
				Intent classManage = new Intent(PublicServiceActivity.this,SchoolInformation.class); 
				classManage.putExtra("schoolUrl", dto.getUrl()); 
				classManage.putExtra("title", dto.getTitle()); 
				startActivity(classManage); 
			}
		});
		// 班级标兵
		classStdList.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				PopTopPublicDto dto = groupDatas.get(position); 
				// 跳转
				Intent classManage = new Intent(PublicServiceActivity.this,SchoolInformation.class); 
				classManage.putExtra("schoolUrl", dto.getUrl()); 
				classManage.putExtra("title", dto.getTitle()); 
				startActivity(classManage); 
			}
		});
		// 社会实践
		socialClassList.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				PopTopPublicDto dto = socialDatas.get(position); 
				// 跳转
				Intent classManage = new Intent(PublicServiceActivity.this,SchoolInformation.class); 
				classManage.putExtra("schoolUrl", dto.getUrl()); 
				classManage.putExtra("title", dto.getTitle()); 
				startActivity(classManage); 
			}
		});
		
		returnBtn.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int code, KeyEvent event) {
		if (code == KeyEvent.KEYCODE_BACK) {
			// finish runs first, then the key still goes to super.onKeyDown, whose return value is
			// passed on.
			finish();
		}
		return super.onKeyDown(code, event); 
	}
}
