/*
 * Shows the logged-in user's card-swipe records as a list. onCreate clears the shared row list and
 * starts GreenBeansInfoTask, which posts the login name to the server in the background. Its
 * onPostExecute parses the JSON reply into rows holding a display line and a dotted date, then
 * tells the adapter to redraw. The row list, adapter and time format are static, so every instance
 * of this screen shares them, and the adapter made in initComponent wraps that same list object.
 */
package com.dalletra.roseapp.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.CustomProgressDialog;
import com.dalletra.roseapp.util.WeakAsyncTask;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 刷卡信息列表
 */
public class SwingCardInfoActivity extends AbstractCommonActivity {

	
	/** 列表数据信息  */
	private static List<Map<String, String>> swingCardList = new ArrayList<Map<String, String>>();
	
	/** 列表数据适配器信息  */
	private static SimpleAdapter swingCardSimpleAdapter = null;
	
	/** 系统时间格式化  */
	@SuppressLint("SimpleDateFormat")
	private static DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");

	
	/** 刷卡信息返回按钮*/
	private Button swingCardReturn = null;
	
	/** 刷卡信息列表 */
	private ListView swingCardDataList = null;
	
	
	/*
	 * 重视方法,设置画面内容
	 * @param savedInstanceState the previously saved state of the running application data
	 * @see com.dalletra.roseapp.ui.common.AbstractCommonActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.initActivity(savedInstanceState, R.layout.swing_card_info_setting);
		
		// 刷新信息列表
		swingCardList.clear();
		
		// 调用最近一个月信息服务
		Map<String, String> params = new HashMap<String, String>();
		params.put("loginName", LoginUserToken.getInstance().getLoginName());
		params.put("currentDate", "");		
		// The task gets this activity as its target and the params map as its single argument,
		// read as params[0] in doInBackground.
		new GreenBeansInfoTask(this).execute(params);
	}
	
	
	/* (non-Javadoc)
	 * @see com.dalletra.roseapp.ui.common.AbstractCommonActivity#bindingOperation()
	 */
	@Override
	public void bindingOperation() {
		// 刷卡信息返回按钮
		swingCardReturn.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}


	/* (non-Javadoc)
	 * @see com.dalletra.roseapp.ui.common.AbstractCommonActivity#initComponent()
	 */
	@Override
	public void initComponent() {
		// 刷卡信息返回按钮
		swingCardReturn = (Button) findViewById(R.id.swingCardReturn);
		
		// 刷卡信息列表
		swingCardDataList = (ListView) findViewById(R.id.swingCardDataList);
		// Each row's swingCardName and swingCardTime values go to the two text views of one item;
		// the adapter holds the static list itself, so clear and add calls on it appear after
		// notifyDataSetChanged.
		swingCardSimpleAdapter = new SimpleAdapter(this, swingCardList, R.layout.swing_card_info_list, 
				  new String[]{"swingCardName", "swingCardTime"}, 
				  new int[] {R.id.swingCardName, R.id.swingCardTime});
		swingCardDataList.setAdapter(swingCardSimpleAdapter);
	}
	
	
	/** 调用服务类并设置数据描述类型  */
	private static class GreenBeansInfoTask extends WeakAsyncTask<Map<String, String>, Integer, String, SwingCardInfoActivity> {
		private CustomProgressDialog progressTipsDialog = null;
		
		public GreenBeansInfoTask( SwingCardInfoActivity target ){
			super(target);
		}

		@Override
		protected void onPreExecute(SwingCardInfoActivity target){
			progressTipsDialog = CustomProgressDialog.createDialog( target );
			progressTipsDialog.setMessage( target.getResources().getString(R.string.loginProgressMsg) );
			progressTipsDialog.show();
		}

		@Override
		protected void onPostExecute(SwingCardInfoActivity target, String result){
			// An empty or null reply, including the null doInBackground returns for an empty
			// response, leaves the current rows and adapter as they were.
			if ( CommonTools.isNotEmpty(result) ){
				// 刷新信息列表
				swingCardList.clear();
				
				// 解析返回的刷卡数据
				JSONArray jsonArray;
				try {
					// The reply must be a JSON object whose result key holds objects with
					// swipeTime, studentName and swipeDate strings; a missing key throws into the
					// catch below.
					jsonArray = new JSONObject(result).getJSONArray("result");
					if ( (null!=jsonArray) && (jsonArray.length()>0) ){
						Map<String, String>	map;
						JSONObject dto;
						Date date;
						Calendar ca1;
						ca1 = Calendar.getInstance();
						
						// 逐条生成刷卡记录
						for(int i=0; i<jsonArray.length(); i++){
							dto = (JSONObject) jsonArray.get(i);
							map = new HashMap<String, String>();
							
							// swipeTime is parsed with the HH:mm:ss pattern only, so the Date
							// carries just a time of day; 14:05:30 gives hour 14 and minute 5.
							date = dateFormat.parse(new StringBuilder().append(dto.getString("swipeTime")).toString());
							ca1.setTime(date);
							
							// Hours 12 to 23 get 下午 and 0 to 11 get 上午, but the hour printed is
							// HOUR_OF_DAY: 14:05:30 becomes the student name followed by
							// 下午14:05刷卡一次. A minute under 10 gets a leading zero, so 5 prints as
							// 05.
							if ( date.getHours() >= 12 ){
								map.put("swingCardName", new StringBuilder().append( dto.getString("studentName") )
										.append("下午").append( ca1.get(Calendar.HOUR_OF_DAY) )
										.append(":").append( (ca1.get(Calendar.MINUTE)<10) ? ("0"+ca1.get(Calendar.MINUTE)) : ca1.get(Calendar.MINUTE) )
										.append("刷卡一次").toString());
							}
							else{
								map.put("swingCardName", new StringBuilder().append( dto.getString("studentName") )
										.append("上午").append( ca1.get(Calendar.HOUR_OF_DAY) )
										.append(":").append( (ca1.get(Calendar.MINUTE)<10) ? ("0"+ca1.get(Calendar.MINUTE)) : ca1.get(Calendar.MINUTE) )
										.append("刷卡一次").toString());
							}
							// Every dash becomes a dot, so a yyyy-MM-dd value shows as yyyy.MM.dd.
							map.put("swingCardTime", dto.getString("swipeDate").replaceAll("-", "."));
							
							// 向信息列表添加信息
							swingCardList.add(map);
						}
					}
					
					// 刷新适配器,让列表重载
					swingCardSimpleAdapter.notifyDataSetChanged();
				} 
				catch (Exception e) {
					// A JSON or time-parse failure ends the loop; rows added before it stay in the
					// list and the notifyDataSetChanged call above is skipped.
					e.printStackTrace();
				}
			}
			
			// Runs whether or not the reply was usable, so the dialog opened in onPreExecute is
			// closed in both cases.
			progressTipsDialog.dismiss();
			progressTipsDialog = null;
		}

		@Override
		protected String doInBackground(SwingCardInfoActivity target, Map<String, String>... params){			
			// 消息传递
			String responseStr = RemoteServerTools.remoteServerVisited(target, target.getResources()
							.getString(R.string.remoteAddress) + target.getResources().getString(R.string.getNearMonthSwipeAction), params[0]);
			// Turns an empty response into null so onPostExecute needs one check for both.
			if ( !CommonTools.isNotEmpty(responseStr) ){
				responseStr = null;
			}
			
			return responseStr;
		}
	}
}
