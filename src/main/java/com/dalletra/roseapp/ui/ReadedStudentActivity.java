package com.dalletra.roseapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.dalletra.roseapp.R;
import com.dalletra.roseapp.adapter.ReadStudentGridBaseAdapter;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 未读学生名单
 */
public class ReadedStudentActivity extends AbstractCommonActivity implements View.OnClickListener {
	private Handler handler = new Handler();
	private Button returnBtn;
	private GridView readedNameGrid; // 未读学生名字
	private LoginUserToken loginUser;
	private TextView notReadedNum; // 未阅人数
	private TextView readedNum; // 已阅人数
	private TextView withoutRead; // 未读标签
	private TextView noticeReaded;// 已读标签
	private String messageId; // 消息id
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		super.initActivity(savedInstanceState, R.layout.notice_footreturn_details);
		// 获取消息id
		Intent intent = getIntent();
		messageId = intent.getStringExtra("messageId");
		// 获取未读人名单
		loginUser = LoginUserToken.getInstance(); 
		new Thread(new Runnable() { 
			@Override
			public void run() {
				Map<String, String> param = new HashMap<String, String>();
				param.put("messageId", messageId);
				param.put("schoolId", loginUser.getSchoolCode()); 
				//向服务器发送请求   
				final String remoteStr = RemoteServerTools.remoteServerVisited(ReadedStudentActivity.this, getResources().getString(R.string.remoteAddress) + getResources().getString(R.string.getNoReadNameList), param); 
				final String remoteTotal = RemoteServerTools.remoteServerVisited(ReadedStudentActivity.this, getResources().getString(R.string.remoteAddress) + getResources().getString(R.string.getNotReadTotalNum), param);
				if (CommonTools.isNotEmpty(remoteStr) && CommonTools.isNotEmpty(remoteTotal)) { 
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								JSONObject jsonObject = new JSONObject(remoteStr);
								JSONArray jsonArray = jsonObject.getJSONArray("jsondata");
								JSONObject userName = (JSONObject) jsonArray.get(0);
								String name = userName.getString("name");
								String[] nameGrid = name.split(",");
								// 设置未阅人数
								int withoutReadNum = nameGrid.length;
								notReadedNum.setText(String.valueOf(withoutReadNum));
								// 获取已阅人数 总人数
								JSONObject jsonObject2 = new JSONObject(remoteTotal);
								JSONArray jsonArray2 = jsonObject2.getJSONArray("jsondata"); 
								JSONArray jsonArray1 = ((JSONObject)jsonArray2.get(0)).getJSONArray("datas");
								JSONObject userNum = (JSONObject) jsonArray1.get(0);
								String readNum1 = userNum.getString("readNum");
								String totalNum = userNum.getString("totalNum");
								// 已阅人数
								if (readNum1.equals("null")) {
									readedNum.setText("0/" + totalNum);
								} else {
									readedNum.setText(readNum1 + "/" + totalNum);
								}
								// 名单
								ReadStudentGridBaseAdapter readStudentGridBaseAdapter = new ReadStudentGridBaseAdapter(ReadedStudentActivity.this, nameGrid);
								readedNameGrid.setAdapter(readStudentGridBaseAdapter); 
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}   
			}
		}).start();
	}
	
	@Override  
	public void initComponent() {
		returnBtn = (Button) this.findViewById(R.id.classNoticeReturn);
		readedNameGrid = (GridView)this.findViewById(R.id.readedName);
		notReadedNum = (TextView)this.findViewById(R.id.numWithoutRead);
		readedNum = (TextView)this.findViewById(R.id.numReaded);
		noticeReaded = (TextView)this.findViewById(R.id.noticeReaded);
		withoutRead = (TextView)this.findViewById(R.id.withoutRead);
	}
 
	@Override
	public void bindingOperation() {
		noticeReaded.setOnClickListener(this);
		withoutRead.setOnClickListener(this);
		returnBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.classNoticeReturn:
				finish();
				break;
			default:
				break;
		}
	}
	@Override
	public boolean onKeyDown(int code, KeyEvent event) {
		if (code == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(code, event);
	}
}
