/*
 * Shows a bar chart of today's card-swipe counts for one class, with a sliding side menu that
 * lists the user's classes. onCreate starts ClassInfoTask, which refills the shared static
 * classInfos list and refreshes the menu adapter; if any class came back, it then starts
 * GreenBeansTask for the first class. Tapping a class in the menu sends a
 * CLASSID_CHANGE_NOTICE_GREEN_CARD broadcast, and the activity's own receiver turns it into
 * another GreenBeansTask for that class. Both tasks are static nested classes that reach the views
 * through static fields, which initComponent must have assigned before any task finishes. Each
 * task shows a progress dialog while its request runs.
 */
package com.dalletra.roseapp.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.adapter.ClassInfoBaseAdapter;
import com.dalletra.roseapp.dto.ClassInfoDto;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.BarChartUtil1;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.CustomProgressDialog;
import com.dalletra.roseapp.util.WeakAsyncTask;
import com.gardera.android.common.sliding.layout.SlidingMenuLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.achartengine.GraphicalView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GreenBeansCardActivity1 extends AbstractCommonActivity implements TextWatcher{
	
	/**班级切换广播常量*/
	public static final String CLASSID_CHANGE_NOTICE_GREEN_CARD = "classIdChangeNoticeGreenCard";
	
	/**班级信息列表*/
	private static List<ClassInfoDto> classInfos = new ArrayList<ClassInfoDto>();
	/**班级信息适配器*/
	private static ClassInfoBaseAdapter mClassInfoBaseAdapter = null;

	/**柱状图*/
	private static FrameLayout barChart = null;
	/**下午柱状图*/
	private static FrameLayout barChartAfternoon = null;
	/**上午名称*/
	private static TextView morningName = null;
	/**下午名称*/
	private static TextView afternoonName = null;
	/**刷卡数据*/
	private static List<Map<String, String>> swingCardList = new ArrayList<Map<String, String>>();
	/**上午时段*/
	private static String[] morningTime = {"6:00及以前", "6:00-6:20", "6:20-6:40", "6:40-7:00", "7:00-7:20",
		"7:20-7:40", "7:40-8:00", "8:00-8:20", "8:20-8:40", "8:40-9:00", "9:00-9:20", "9:20-9:40",
		"9:40-10:00", "10:00-10:20", "10:20-10:40", "10:40-11:00", "11:00-11:20", "11:20-11:40", "11:40-12:00"};
	/**
	 * Nineteen labels: eighteen twenty-minute slots from 12:00 to 18:00 plus a trailing open-ended
	 * slot, the same count as the morning labels above.
	 */
	private static String[] afternoonTime = {"12:00-12:20", "12:20-12:40", "12:40-13:00", "13:00-13:20", "13:20-13:40",
		"13:40-14:00", "14:00-14:20", "14:20-14:40", "14:40-15:00", "15:00-15:20", "15:20-15:40",
		"15:40-16:00", "16:00-16:20", "16:20-16:40", "16:40-17:00", "17:00-17:20", "17:20-17:40", "17:40-18:00",
		"18:00及以后"};
	private static SimpleAdapter swingCardSimpleAdapter = null;
    
    
    
    /**侧滑菜单*/
	private SlidingMenuLayout mSlidingMenuLayout;
	
	/**班级信息列表操作ID*/
	private ListView classInfoListView = null;
	
	/**课程表详细返回控件ID*/
	private Button schoolNoticeDetialReturn = null;
	
	/**侧滑显示控件*/
	private Button slidingShowBtn = null;
	/**刷卡统计列表*/
	private ListView swingCardDataList = null;
	
	/**
	 * Holds the dialog built by createDialog; each call replaces it with a new one.
	 */
	private Dialog dialog = null;
	
    /**学生姓名*/
    private String studentNameStr = "";
	
    /**班级ID广播接收器*/
	private BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			// Only this action is registered in initComponent, so the check passes for every
			// delivery; the request below asks for the swipe records of the class id carried in
			// the broadcast.
			if(intent.getAction().equals(CLASSID_CHANGE_NOTICE_GREEN_CARD)){//发送班级更换广播时
				
				//远程数据交互数据
				Map<String, String> params = new HashMap<String, String>();
				params.put("schoolCode", LoginUserToken.getInstance().getSchoolCode());
				params.put("loginName", LoginUserToken.getInstance().getLoginName());
				// A broadcast without a classId extra puts null here, because getStringExtra
				// returns null for a missing key.
				params.put("classId", intent.getStringExtra("classId"));
				params.put("currentDate", "");
				params.put("userType", "0");
				
				// Uses the same request shape as the automatic first-class load in
				// ClassInfoTask.onPostExecute; each broadcast starts a fresh task with its own
				// progress dialog.
				new GreenBeansTask(GreenBeansCardActivity1.this).execute(params);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.initActivity(savedInstanceState, R.layout.green_beans_card_data_menu);
		
		//获取班级列表数据
		LoginUserToken loginUser = LoginUserToken.getInstance();
		
		//远程数据交互数据
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("userType", loginUser.getUserType());
		requestParams.put("loginName", loginUser.getLoginName());
		
		// Starts the class list load; on success it chains straight into the chart load for the
		// first class, so no class has to be tapped before a chart appears.
		new ClassInfoTask(this).execute(requestParams);
	}

	/**
	 * Attaches listeners to views that initComponent looks up, so it has to run after
	 * initComponent or these calls hit null fields.
	 */
	@Override
	public void bindingOperation() {
		//课程表详细返回按钮操作
		schoolNoticeDetialReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//关闭刷卡数据图表主页面
				GreenBeansCardActivity1.this.finish();
			}
		});
		
		//侧滑显示控件操作
		slidingShowBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSlidingMenuLayout.showMenuView();
			}
		});
		
		//班级信息操作
		classInfoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is used directly as an index into the static classInfos list, the list
				// handed to mClassInfoBaseAdapter in initComponent, so both must hold the same
				// entries in the same order.
				ClassInfoDto selectClassInfo = classInfos.get(position);
				
				Intent intent = new Intent(CLASSID_CHANGE_NOTICE_GREEN_CARD);
				intent.putExtra("classId", selectClassInfo.classId);
				intent.putExtra("classUser", selectClassInfo.classUser);
				// Reloading goes through a broadcast instead of a direct task call; the receiver
				// registered in initComponent picks it up and starts GreenBeansTask. classUser is
				// sent along, but the receiver reads only classId.
				sendBroadcast(intent);
			}
		});
	}

	@Override
	public void initComponent() {
		//获取侧滑菜单控件
		mSlidingMenuLayout = (SlidingMenuLayout)findViewById(R.id.slidingMenuLayout);
		
		//设置班级信息菜单布局
		View menuView = getLayoutInflater().inflate(R.layout.classcircle_class, null);
		
		//获取班级列表控件
		classInfoListView = (ListView)menuView.findViewById(R.id.classInfoListView);
		
		//设置侧滑菜单宽度及内容部分
		mSlidingMenuLayout.setMenuViewWidth(350);
		// menuView holds the class list, and contentView below holds the return and menu buttons.
		mSlidingMenuLayout.setMenuView(menuView);
		
		//设置班级内容主布局
		View contentView = getLayoutInflater().inflate(R.layout.green_beans_card_setting1, null);
		
		schoolNoticeDetialReturn = (Button)contentView.findViewById(R.id.schoolNoticeDetialReturn);
		slidingShowBtn = (Button)contentView.findViewById(R.id.slidingShowBtn);
		
	
		
		mSlidingMenuLayout.setContentView(contentView);
		
		//设置班级信息适配器
		mClassInfoBaseAdapter = new ClassInfoBaseAdapter(classInfos,this);
		classInfoListView.setAdapter(mClassInfoBaseAdapter);
		
		// Looked up on the whole activity rather than on contentView, as is morningName below;
		// GreenBeansTask draws into this container and writes its title into morningName.
		barChart = (FrameLayout) findViewById(R.id.barChart);
		
		//上午名称
		morningName = (TextView) findViewById(R.id.morningName);
		
		//注册班级广播接收器
		IntentFilter filter = new IntentFilter();
		filter.addAction(CLASSID_CHANGE_NOTICE_GREEN_CARD);
		// Registered here and unregistered in onDestroy; class changes sent from the menu are
		// handled only while this registration is live.
		registerReceiver(receiver, filter);
		
	}
	
	/**
	 * Undoes the registerReceiver call from initComponent before super.onDestroy; skipping it
	 * would leave a registered receiver pointing at a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		//注销班级广播接收器
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	} 
	
	/**
	 * Builds and shows a dialog with the current studentNameStr, sized from the default display;
	 * each call creates a new Dialog and overwrites the dialog field.
	 */
	protected void createDialog() {
    	
        dialog = new Dialog(this, R.style.CustomProgressDialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.swing_card_student_name_dialog, null);

        dialog.setContentView(view);
        
        TextView studentNameTextValue = (TextView) dialog.findViewById(R.id.studentName);
        studentNameTextValue.setText(studentNameStr);
        
        /*
		* 获取窗口对象及参数对象以修改对话框的布局设置
		*/
        Display display = getWindowManager().getDefaultDisplay();  
         
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
        // Sizes are fractions of the default display, truncated by the int cast: on a 720 x 1280
        // display the dialog gets height (int)(1280 * 0.3) = 384 and width (int)(720 * 0.8) = 576.
        p.height = (int) (display.getHeight() * 0.3); //高度设置为屏幕的0.3  
        p.width = (int) (display.getWidth() * 0.8);    //宽度设置为屏幕的0.8  

        dialog.getWindow().setAttributes(p);   
        // A tap outside the dialog dismisses it.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
	
	
	/**
	 * Static nested class, so it holds no implicit reference to the activity; the activity arrives
	 * as the context argument of each callback, and results go into the static fields of the outer
	 * class.
	 */
	private static class ClassInfoTask extends WeakAsyncTask<Map<String,String>, Integer, String, GreenBeansCardActivity1> {
        
		/**
		 * Created in onPreExecute and dismissed at the end of onPostExecute, so each task instance
		 * shows its own progress dialog for the length of the request.
		 */
		private CustomProgressDialog progressTipsDialog = null;
		
		public ClassInfoTask(GreenBeansCardActivity1 target) {
            super(target);
        }
		
		@Override
		protected void onPreExecute(GreenBeansCardActivity1 context) {
			progressTipsDialog = CustomProgressDialog.createDialog(context).setMessage(context.getResources().getString(R.string.loginProgressMsg));
	        progressTipsDialog.show();
		}

		/**
		 * The endpoint URL is the remoteAddress string resource followed by getClassInfo; only the
		 * first parameter map passed to execute is sent.
		 */
		@Override
		protected String doInBackground(GreenBeansCardActivity1 context, Map<String, String>... params) {
			//远程调用班级列表
			String responseStr = RemoteServerTools.remoteServerVisited(context, context.getResources().getString(R.string.remoteAddress) + 
					context.getResources().getString(R.string.getClassInfo), params[0]);
			
			// Any response that CommonTools.isNotEmpty rejects becomes null, so onPostExecute can
			// test success with that one call.
			if(!CommonTools.isNotEmpty(responseStr)){
				responseStr = null;
			}
			
			return responseStr;
		}
		
		@Override
		protected void onPostExecute(GreenBeansCardActivity1 context, String result) {
			
			if(CommonTools.isNotEmpty(result)){
			
				try {
					JSONObject classResult = new JSONObject(result);
					
					if(classResult != null){
					
						// getJSONArray throws JSONException if "result" is missing or not an
						// array, which jumps to the catch below before classInfos is cleared.
						JSONArray classList = classResult.getJSONArray("result");
						
						if(classList != null){
							
							// Cleared before refilling so a reload replaces the list instead of
							// appending to it; each entry must carry classId, className and
							// classUser or getString throws.
							classInfos.clear();
							
							for(int i = 0; i < classList.length(); i++){
								JSONObject jsonObject = classList.getJSONObject(i);
									
								ClassInfoDto dto = new ClassInfoDto();
								dto.classId = jsonObject.getString("classId");
								dto.className = jsonObject.getString("className");
								dto.classUser = jsonObject.getString("classUser");
							
								classInfos.add(dto);
							
							}
							
							//通知班级信息适配器内容更新
							mClassInfoBaseAdapter.notifyDataSetChanged();
							
							// With at least one class, the chart for the first class is loaded at
							// once, using the same parameters the broadcast receiver builds; an
							// empty result array leaves the chart untouched.
							if(classInfos != null && classInfos.size() > 0){
								
								//远程数据交互数据
								Map<String, String> params = new HashMap<String, String>();
								params.put("schoolCode", LoginUserToken.getInstance().getSchoolCode());
								params.put("loginName", LoginUserToken.getInstance().getLoginName());
								params.put("classId", classInfos.get(0).classId);
								params.put("currentDate", "");
								params.put("userType", "0");
								
								new GreenBeansTask(context).execute(params);
								
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				// On an empty or failed class list response only a toast is shown, and the menu
				// keeps its previous entries.
				Toast.makeText(context, context.getResources().getString(R.string.classInfoError), Toast.LENGTH_SHORT).show();
			}
			
			// Reached on the success, empty-response and JSON-error paths, so the progress dialog
			// is closed in each of them.
			progressTipsDialog.dismiss();
	        progressTipsDialog = null;
		}
	}
	
	 /**
	  * Same structure as ClassInfoTask, but it fetches a class's swipe records and draws them as a
	  * bar chart into the static barChart container.
	  */
	 private static class GreenBeansTask extends
	 WeakAsyncTask<Map<String, String>, Integer, String, GreenBeansCardActivity1> {

		private CustomProgressDialog progressTipsDialog = null;
		
		public GreenBeansTask(GreenBeansCardActivity1 target) {
		 super(target);
		 }
	
		 @Override
		 protected void onPreExecute(GreenBeansCardActivity1 context) {
			progressTipsDialog = CustomProgressDialog.createDialog(context)
				 .setMessage(context.getResources().getString(R.string.loginProgressMsg));
			 progressTipsDialog.show();
		 }

		 @Override
		 protected String doInBackground(GreenBeansCardActivity1 context,
		 Map<String, String>... params) {
			 // The URL is remoteAddress plus the getSwipingCardRecordAction string resource; empty
			 // responses become null as in ClassInfoTask.
			 String responseStr = RemoteServerTools.remoteServerVisited(
			 context,
			 context.getResources().getString(R.string.remoteAddress) +
			 context.getResources().getString(R.string.getSwipingCardRecordAction),
			 params[0]);
	
			 if (!CommonTools.isNotEmpty(responseStr)) {
				 responseStr = null;
			 }
	
			 return responseStr;
		 }

		 @Override
		 protected void onPostExecute(GreenBeansCardActivity1 context,
		 String loginKey) {

			 if(CommonTools.isNotEmpty(loginKey)){
				 swingCardList.clear();
			 try {
				 JSONObject swipingResult = new JSONObject(loginKey);
				 JSONArray jsonArray = swipingResult.getJSONArray("result");
				 if(jsonArray != null && jsonArray.length() > 0){
					 
					// loginKey holds the swipe-record response body, and only the first element of
					// its "result" array is read.
					JSONObject dto =  (JSONObject)jsonArray.get(0);
					 
					//全部总数数组
					List<Double[]> allValues = new ArrayList<Double[]>();
					List<String> allStudentNames = new ArrayList<String>();
					
					// allSwipe packs the counts as a morning half and an afternoon half split by
					// '#', each half being a '-'-separated list of numbers.
					String allSwipe = dto.getString("allSwipe"); 
					String allStudentName = dto.getString("allStudentName");
					// When allSwipe is empty nothing is redrawn, so the chart and title from the
					// previous load stay on screen.
					if(CommonTools.isNotEmpty(allSwipe)){
						String[] info = allSwipe.split("#");
						String[] name = allStudentName.split("#");
								
						// Array sizes follow the number of '-'-separated values in each half;
						// allTimeArray holds both halves back to back.
						Double[] morningArray = new Double[info[0].split("-").length];
						Double[] afternoonArray = new Double[info[1].split("-").length];
						Double[] allTimeArray = new Double[info[0].split("-").length + info[1].split("-").length];
										
						for (int i = 0; i < info[0].split("-").length; i++) {
							morningArray[i] = Double.valueOf(info[0].split("-")[i]);
							allTimeArray[i] = Double.valueOf(info[0].split("-")[i]);
						}
								
						for (int j = 0; j < info[1].split("-").length; j++) {
							afternoonArray[j] = Double.valueOf(info[1].split("-")[j]);
							// Afternoon values are written after the morning ones: for allSwipe
							// "1-2-3#4-5", morningArray is [1, 2, 3], afternoonArray is [4, 5] and
							// allTimeArray is [1, 2, 3, 4, 5].
							allTimeArray[j+ info[0].split("-").length] = Double.valueOf(info[1].split("-")[j]);
						}
								
						// The combined array becomes the single series in allValues that the chart
						// is built from.
						allValues.add(allTimeArray);
								
						GraphicalView gv = BarChartUtil1.getInstance().getBarChart(context, allValues);
						// Old chart views are removed first, so each load replaces the chart
						// instead of stacking another one in the FrameLayout.
						barChart.removeAllViews();
						barChart.addView(gv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						// The title is the class name from the response followed by a fixed
						// suffix.
						morningName.setText(dto.getString("className")+"今日刷卡统计");
				 }
	      	}else{
				   // An empty "result" array clears the chart and title, so a class with no
				   // records does not keep showing the previous class's data.
				   barChart.removeAllViews();
				   morningName.setText("");
				   
				   Toast.makeText(context, context.getResources().getString(R.string.greenCardInfoNull), Toast.LENGTH_SHORT).show();
	        }
					
			} catch (JSONException e) {
					e.printStackTrace();
					// Malformed JSON and an empty response (below) show the same error toast.
					Toast.makeText(context, context.getResources().getString(R.string.greenCardError), Toast.LENGTH_SHORT).show();
				}
			 
			}
			 
			else {
					Toast.makeText(context, context.getResources().getString(R.string.greenCardError), Toast.LENGTH_SHORT).show();
				}
				
				// Runs after both branches, so the dialog closes whether the load succeeded, came
				// back empty or failed to parse.
				progressTipsDialog.dismiss();
				progressTipsDialog = null;
		 }
	}

}
