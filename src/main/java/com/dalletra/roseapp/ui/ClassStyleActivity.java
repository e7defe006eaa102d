/*
 * Shows a paged list of class posts of one message type for one class, and lets the user switch
 * class, pull to refresh and scroll for more pages. Every loader writes into the same row list
 * that the list adapter displays, and updates the shared paging fields and the selected class id.
 * The first load works out the class before it fetches page 1: it takes the id from the intent,
 * else the stored attention class, else the first class returned. Refresh then replaces the rows
 * with page 1, scrolling appends the next page, and picking a class from the popup clears the rows
 * and refills them. A separate request fills the popup's class list.
 */
package com.dalletra.roseapp.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.R;
import com.dalletra.roseapp.adapter.ClassStyleBaseAdapterNew;
import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.LoginUserTokenManager;
import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.dto.MessageInfoDto;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.CustomProgressDialog;
import com.dalletra.roseapp.util.ScreenTools;
import com.dalletra.roseapp.util.WeakAsyncTask;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *@说明：班级动态界面：展示所选班级的动态信息，支持切换班级、下拉刷新和滚动加载
 * 
 *@类名称：ClassStyleActivity.java
 */
public class ClassStyleActivity extends AbstractCommonActivity {

    /**
     * The pull-to-refresh list view. It is assigned only in initComponent, so it must already be
     * set when onCreate attaches the adapter.
     */
    private PullToRefreshListView schoolNoticeDataList = null;// 班级动态Activity下列刷新的listview

    /**
     * Rebuilt each time the class popup opens, over classList, with a row layout chosen by screen
     * width.
     */
    private SimpleAdapter simpleAdapter = null;// 班级列表适配器

    /**
     * Bound to list in onCreate. Every loader notifies it after changing list, and the initial
     * task relies on it already holding that same list.
     */
    public ClassStyleBaseAdapterNew classStyleBaseAdapterNew = null;// 班级动态列表适配器
    private ListView classDataList = null;// 弹出显示班级信息

    /**
     * Popup rows, each with the keys titleClassId and titleClassName, filled by ClassInfoTask. The
     * popup reads the entry at the clicked position.
     */
    public List<Map<String, String>> classList = new ArrayList<Map<String, String>>();// 班级信息列表

    private TextView titleName = null;// 显示班级名称

    /**
     * Arrow beside the title: up while the class popup shows, down after it is dismissed.
     */
    private TextView showOrHideImage = null;// 隐藏或显示图标

    private PopupWindow popupWindow = null;// 班级信息弹出指示层

    /**
     * Parses the server's sendTime in the yyyy-MM-dd HH:mm:ss form, and the task loaders then
     * reformat it without seconds. A value in any other form throws ParseException, which the
     * surrounding try catches.
     */
    @SuppressLint("SimpleDateFormat")
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 日期格式化

    /**
     * Paging state, overwritten from each successful server reply. Only scroll loading sends
     * pageNo and pageSize from these fields; the other requests always ask for page 1 with 7 rows.
     */
    public int pageNo = 1; // 当前页码
    public int pageSize = 7;// 默认每页7条记录
    public int totalPage = 1; // 总页码

    /**
     * Scroll loading runs only while this is false, and every successful load sets it false again.
     */
    public boolean IS_DATALOAD_FINISH = false; // 数据加载未完毕标记
    private int lastItem = 0;// 加载更多初始数

    /**
     * Displayed rows, one map per post with the keys noticeTitle, noticeTime, allTime, publishMan,
     * allContent, className and sender. Item clicks index into it.
     */
    public List<Map<String, String>> list = new ArrayList<Map<String, String>>();// listview数据集合

    /**
     * Message type from the intent or a returned result. It is sent as showType on every post
     * request and passed to the adapter and the editor.
     */
    private String msgType = "";// 班级动态信息类型
    /*存放班级信息*/
    public List<ClassData> classData = new ArrayList<ClassData>();
    /**
     * Empty until set from the intent, a returned result, the popup or the initial task's
     * fallback. Add, refresh and scroll all send it.
     */
    public String classId = "";// 载入默认班级ID号
    /**
     * Title text after each load, shown with a trailing space. The initial task and the popup both
     * write it.
     */
    public String defaultClassName = "";// 默认的班级名称
    public String msgTitleName = "";// 班级动态主界面名称

    /**
     * Created with the activity on the UI thread, so runnables posted here from the class-switch
     * worker thread change the list and views on that thread.
     */
    private Handler handler = new Handler();
    private Button schoolNoticeReturn;
    private Button addSchoolNotice;// 返回按钮、添加按钮
    private LinearLayout schoolNoticeLayout; // 班级通知展示
    private LinearLayout addSchoolLayout;// 班级通知添加

    private LinearLayout selectClassLayout; // 选择班级
    /**
     * Set to the chosen or stored class id by the popup and by the initial task.
     */
    private String classIdNew;// 班级ID号
    private String classIdOld;// 数据库里面存放的班级ID号
    
	/**
	 * Setters through which the loaders copy the server's paging values into this activity.
	 */
	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

	public void setIS_DATALOAD_FINISH(boolean iS_DATALOAD_FINISH) {
		IS_DATALOAD_FINISH = iS_DATALOAD_FINISH;
	}

	public void setTitleName(TextView titleName) {
		this.titleName = titleName;
	}

	/**
	 * Used by the loaders to reset the title text after each load.
	 */
	public TextView getTitleName() {
		return titleName;
	}
	
	/**
	 * Read by ClassStyleNoticeInfoTask's constructor. The id set here before that task is built
	 * decides whether the task picks a default class or keeps this one.
	 */
	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	/**
     *@说明：初始化班级动态Activity
     * 
     *@方法名：onCreate
     *@参数：@param savedInstanceState
     *@返回值：void
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		// The list view used a few statements below must already be assigned when this returns,
		// and initComponent is the only place that assigns it.
		initActivity(savedInstanceState, R.layout.class_style_data);// 调用加载布局文件的方法
		LoginUserToken loginUser = LoginUserToken.getInstance(); // 获取登录用户单例对象
		Button addNotice = (Button) findViewById(R.id.addSchoolNotice);// 获取ClassStyle界面添加类通知Button
		// 通过intent获取传过来的班级ID号和标识值
		Bundle meacsBundle = this.getIntent().getExtras();// 获取上个Activity传递来的data
		msgType = meacsBundle.getString("msgType");// 班级动态信息类型
		msgTitleName = meacsBundle.getString("titleName");// 班级动态显示名称
		// The adapter is given list itself, so later loaders that only add to list and then notify
		// still show their rows.
		classStyleBaseAdapterNew = new ClassStyleBaseAdapterNew(this, msgType);
		classStyleBaseAdapterNew.setData(list);
		this.schoolNoticeDataList.setAdapter(classStyleBaseAdapterNew);
		// 若班级ID号存在，则赋值于classId
		if (meacsBundle.getString("selectClassId") != null) {
			classId = meacsBundle.getString("selectClassId");
		}
		// Trace: user type 6 or 7 hides the add button, while 5 or any other value leaves the
		// layout's visibility as it is.
		if (!"5".equals(loginUser.getUserType())) {
			/*用户类型为6或7时隐藏添加按钮*/
			if ("6".equals(loginUser.getUserType())) {
				addNotice.setVisibility(View.GONE);
			} else if ("7".equals(loginUser.getUserType())) {
				addNotice.setVisibility(View.GONE);
			}
		}
		// Empties the shared rows before the initial load appends page 1 to them.
		list.clear();
		/*调用远程访问 获取班级信息列表*/
		Map<String, String> params = new HashMap<String, String>();
		// These params go to the class-info endpoint. The task then fetches the posts for the
		// class it resolves.
		params.put("loginName", LoginUserToken.getInstance().getLoginName());
		params.put("userType", LoginUserToken.getInstance().getUserType());
		params.put("funcType", "90002");
		/*调用远程访问*/
		new ClassStyleNoticeInfoTask(ClassStyleActivity.this, list).execute(params);
	}

	/**
     *@说明：处理返回的数据，重新加载班级动态列表
     * 
     *@方法名：onActivityResult
     *@参数：@param requestCode
     *@参数：@param resultCode
     *@参数：@param data
     *@返回值：void
     */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 is handled.
		switch (requestCode) {
			case 1:
				/*有返回数据时*/
				if (data != null) {
					// listFlag defaults to false, so a result without it changes nothing.
					boolean listFlag = data.getBooleanExtra("listFlag", false);
					if (listFlag) {
						LoginUserToken loginUser = LoginUserToken.getInstance(); // 获取登录用户单例对象
						Button addNotice = (Button) findViewById(R.id.addSchoolNotice);// 获取ClassStyle界面添加类通知Button
						// 获取返回的班级ID号和标识值
						Bundle meacsBundle = data.getExtras();
						// The returned extras must hold a nested Bundle under "bundle". Its
						// selectClassId and msgType replace the current values before the reload.
						classId = meacsBundle.getBundle("bundle").getString("selectClassId");
						msgType = meacsBundle.getBundle("bundle").getString("msgType");
						if (!"5".equals(loginUser.getUserType())) {
							/*用户类型为6或7时隐藏添加按钮*/
							if ("6".equals(loginUser.getUserType())) {
								addNotice.setVisibility(View.GONE);
							} else if ("7".equals(loginUser.getUserType())) {
								addNotice.setVisibility(View.GONE);
							}
						}
						// Clears the rows and reruns the initial task. Because classId was just
						// set, that task keeps it and only looks up its name, unless the returned
						// id was empty.
						list.clear();
						/*调用远程访问 获取班级信息列表*/
						Map<String, String> params = new HashMap<String, String>();
						params.put("classId", classId);
						params.put("showType", msgType);
						params.put("pageNo", "1");
						params.put("pageSize", "7");
						/*调用远程访问*/
						new ClassStyleNoticeInfoTask(ClassStyleActivity.this, list).execute(params);
					}
				}
				break;
		}
	}
	
	/**
	 *@说明：绑定返回、添加、选择班级及列表刷新的监听事件
     *@父类：@see com.dalletra.roseapp.ui.common.AbstractCommonActivity#bindingOperation()
     *@方法名：bindingOperation
	 */
    @Override
    public void bindingOperation() {
    	/*返回操作*/
    	this.schoolNoticeReturn.setOnClickListener(new OnClickListener(){
    		@Override
    		public void onClick(View v){
    			finish();
    		}
		});
    	/*添加一条类信息*/
    	this.addSchoolNotice.setOnClickListener(new OnClickListener(){
    		@Override
    		public void onClick(View v){
    			// The editor opens only when an active network exists; otherwise a no-network
    			// toast is shown and nothing is launched.
    			ConnectivityManager connectManager = (ConnectivityManager) ClassStyleActivity.this.getSystemService(
						Context.CONNECTIVITY_SERVICE);
				if (connectManager.getActiveNetworkInfo() != null) {
    			Intent intent = new Intent(ClassStyleActivity.this, EditStyleActivity.class);// 申明Intent对象，并指定跳转的目标Activity
				Bundle bundle = new Bundle();
				bundle.putString("msgType", msgType);// 班级动态类型
    			bundle.putString("classId", classId);// 传入选中班级的ID号
    			intent.putExtras(bundle);// 将数据传递对对方Activity中
    			intent.putExtra("flag", "fromClassStyleActivity");
    			startActivity(intent);// 启动Activity
    			} else {
					Toast.makeText(ClassStyleActivity.this, getResources().getString(R.string.
							noNetState), Toast.LENGTH_SHORT).show();
				}
    		}
		});
    	/*选择班级*/
    	this.selectClassLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				/*选择菜单*/
				selectMenu(view); 
				/*若班级列表关闭则设置图片关闭*/
				if(!popupWindow.isShowing()){
					showOrHideImage.setBackgroundResource(R.drawable.popup_window_down_image);// 若弹出层不可见时，图标向下
				}
				/*若班级列表打开时，则设置图片打开*/
				else{
					showOrHideImage.setBackgroundResource(R.drawable.popup_window_up_image);// 若弹出层可见时，图标向上
				}
			}
		});
    	/*滚动到底部时加载下一页*/
    	schoolNoticeDataList.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Loads more only while pages remain. pageNo is incremented before the request; on
				// success, the server's pageNo then overwrites it, and a failure lowers it again.
				if (pageNo < totalPage && !IS_DATALOAD_FINISH) {
    				/*页码增加*/
					pageNo++;
					// Example: with pageNo 2 and totalPage 3, this requests page 3. Once the reply
					// sets pageNo to 3, the guard stops further loads.
					Map<String, String> requestParams = new HashMap<String, String>();
					requestParams.put("classId", classId);// 传入班级标识
					requestParams.put("showType", msgType);// 设置班级动态类型
					requestParams.put("pageNo", String.valueOf(pageNo));// 设置当前页
		    		requestParams.put("pageSize", String.valueOf(pageSize));// 设置每页显示记录数
		    		// Appends to the same list the adapter shows, under the current classId and
		    		// msgType.
		    		new ClassStyleNoticeInfoScrollQueryTask(ClassStyleActivity.this, list)
		    		.execute(requestParams);	// 远程访问加载下一页数据
        		}
			}
		});
		/*下拉刷新监听器*/
		schoolNoticeDataList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			/*刷新监听器数据，加载当前用户所在班级的校园动态信息*/
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A refresh always asks for page 1 with 7 rows. AddData then replaces the rows and
				// resets paging from the reply.
				Map<String, String> requestParams = new HashMap<String, String>();
				requestParams.put("classId", classId);// 传入班级标识
				requestParams.put("showType", msgType);// 设置班级动态类型
				requestParams.put("pageNo", "1");// 设置当前页
	    		requestParams.put("pageSize", "7");// 设置每页显示记录数
				new AddData(ClassStyleActivity.this, schoolNoticeDataList).execute(requestParams);	// 远程访问重新加载数据
			}
		});
	}

	/**
	 *@说明：初始化布局文件内控件并加载班级信息
     *@父类：@see com.dalletra.roseapp.ui.common.AbstractCommonActivity#initComponent()
     *@方法名：initComponent
	 */
    @Override
    public void initComponent() {
    	// 实例化selectClassLayout 用于选择班级
    	this.selectClassLayout = (LinearLayout) findViewById(R.id.selectClassLayout);
    	this.schoolNoticeReturn = (Button) findViewById(R.id.schoolNoticeReturn);// 实例化返回按钮
    	this.addSchoolNotice = (Button) findViewById(R.id.addSchoolNotice);// 实例化添加按钮
    	this.schoolNoticeLayout = (LinearLayout) findViewById(R.id.schoolNoticeLayout);// 展示操作界面
    	this.addSchoolLayout = (LinearLayout) findViewById(R.id.addSchoolLayout);// 添加操作界面
    	// getLoadingLayoutProxy(true, false) below targets only the pull-from-top header, so these
    	// labels change only the refresh indicator.
    	this.schoolNoticeDataList = (PullToRefreshListView) findViewById(R.id.schoolNoticeDataList);// 实例化列表
    	// 设置下拉刷新的提示文字
    	ILoadingLayout startLables = this.schoolNoticeDataList.getLoadingLayoutProxy(true, false);
        // 设置下拉可以刷新的标签 
        startLables.setPullLabel("下拉可以刷新");
    	// 设置正在加载的标签 
        startLables.setRefreshingLabel("载入中...");
    	// 设置释放可以加载更多的标签 
        startLables.setReleaseLabel("松开获取更多");
        /*表头班级名称*/
    	this.titleName = (TextView) findViewById(R.id.titleName);// 实例化titleName班级动态里面的显示文本
    	// The title size is 6 above the base size constant, and the popup applies the same size
    	// when it sets a new class name.
    	this.titleName.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 6 );
    	this.showOrHideImage = (TextView) findViewById(R.id.showOrHideImage);
    	/*远程获取班级信息列表*/
    	Map<String, String> params = new HashMap<String, String>();
		params.put("loginName", LoginUserToken.getInstance().getLoginName());
		params.put("userType", LoginUserToken.getInstance().getUserType());
		// Fills classList in the background, so until it finishes the class popup opens with no
		// entries.
		new ClassInfoTask(this).execute(params);
		/*列表项的监听器*/
		schoolNoticeDataList.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
				// 通过list数据绑定获取公告信息
				Map<String, String> medMap = list.get(position - 1);
				Intent intent = new Intent(ClassStyleActivity.this, TeacherSchoolNoticeDetialActivity.class);
				Bundle bundle = new Bundle();// 创建Bundle
				// Missing values become the text "null" through string concatenation rather than
				// null extras.
				bundle.putString("noticeTitle", medMap.get("noticeTitle") + "");// 班级动态标题
				bundle.putString("allTime", medMap.get("noticeTime") + "");// 班级动态发布时间
				bundle.putString("publishMan", medMap.get("publishMan") + "");// 班级动态发布人
				bundle.putString("allContent", medMap.get("allContent") + "");// 班级动态详细内容
				bundle.putString("msgTitleName",msgTitleName);// 班级动态主界面名称
				bundle.putString("bol", "true");// 隐藏菜单栏
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
    }

	/**
     *@说明：实现选择菜单功能
     *@方法名：selectMenu
     *@参数：@param view
     *@返回值：void
     */
	private void selectMenu(View view) {
		/*获取班级信息资源文件*/
		View contentView = LayoutInflater.from(ClassStyleActivity.this).inflate(R.layout.classcircle_pop_layout, null);
		// A new popup view is inflated on every call, so the class list and its adapter are
		// rebuilt from classList each time.
		classDataList = (ListView) contentView.findViewById(R.id.pop_listview);
		// 实例化DisplayMetrics类
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		int width = outMetrics.widthPixels;
		// Row layout by screen width in pixels. For example, 1080 or more uses the default rows,
		// 800 uses the 720 variant, and 600 uses the 560 variant.
		if(width >= 1080){
			simpleAdapter = new SimpleAdapter(this, classList, R.layout.select_class_data_list, 
					new String[]{"titleClassName"}, new int[]{R.id.titleClassName});
		} else if(width >= 720 && width < 1080){
			simpleAdapter = new SimpleAdapter(this, classList, R.layout.select_class_data_list720, 
					new String[]{"titleClassName"}, new int[]{R.id.titleClassName});
		} else{
			simpleAdapter = new SimpleAdapter(this, classList, R.layout.select_class_data_list560, 
					new String[]{"titleClassName"}, new int[]{R.id.titleClassName});
		}
		classDataList.setAdapter(simpleAdapter);//设置适配器
		/*创建弹出层*/
		popupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		popupWindow.setFocusable(true);// 设置PopupWindow可获得焦点
	    // Returning false lets every touch reach the popup's own handling.
	    popupWindow.setTouchInterceptor(new OnTouchListener() {
	    	@Override
			public boolean onTouch(View v, MotionEvent event) {
	    		return false;
			}
		});
		/*班级信息的监听器*/
		classDataList.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				 // The title, classId and popup updates further down run whether or not this
				 // network check passes.
				 final ConnectivityManager connectManager = (ConnectivityManager)ClassStyleActivity.this.getSystemService(
							Context.CONNECTIVITY_SERVICE);
				/*根据点击下拉菜单中对应的班级选择对应的数据*/
				final Map<String, String> map = classList.get(position);
				if(connectManager.getActiveNetworkInfo() != null){
						// list is cleared on the UI thread, and the adapter notified, before the
						// request starts. If the request fails or parsing throws, the list stays
						// empty.
						list.clear();
						classStyleBaseAdapterNew.notifyDataSetChanged();
					// Loads page 1 of the chosen class on a worker thread, taking the id from the
					// clicked entry rather than from classId.
					new Thread(new Runnable(){
						@Override
			            public void run() {
			            	Map<String, String> params = new HashMap<String,String>();
    			    		params.put("classId", map.get("titleClassId"));// 传入班级标识
    			    		params.put("showType", msgType);// 设置班级动态类型
    			    		params.put("pageNo", "1");// 设置当前页
    			    		params.put("pageSize", "7");// 设置每页显示记录数
			            	// Network call made on the worker thread. An empty reply does nothing,
			            	// so the cleared list stays empty.
			            	String styleRemote = RemoteServerTools.remoteServerVisited(ClassStyleActivity.this,getResources().getString(R.string.
			            			remoteAddress) + getResources().getString( R.string.getDisplayClassNoticeInfoAction), params);
			            	if(CommonTools.isNotEmpty(styleRemote)){
			            		final Map<String, Object> retMap = new HashMap<String, Object>();
			            		final ArrayList<Map<String, String>> result = new ArrayList<Map<String, String>>();
			    				Map<String, String> map1;
			    				JSONArray jsonArray1 = null;
			    				JSONArray jsonArray2 = null;
			    				JSONObject jsonObject = null;
			            		try {
									// The reply is expected to have a jsondata array whose first
									// object holds pageNo, totalPage, pageSize and a datas array
									// of posts. A missing key throws JSONException, and nothing is
									// posted.
									JSONObject object1 = new JSONObject(styleRemote);
									jsonArray2 = object1.getJSONArray("jsondata");
									retMap.put("pageNo", String.valueOf(((JSONObject)jsonArray2.
											get(0)).getInt("pageNo"))); // 设置当前页码
									retMap.put("totalPage", String.valueOf(((JSONObject)jsonArray2.
											get(0)).getInt("totalPage"))); // 设置取得的总页数
									retMap.put("pageSize", String.valueOf(((JSONObject)jsonArray2.
											get(0)).getInt("pageSize"))); // 设置每页记录数
									jsonArray1 = ((JSONObject)jsonArray2.get(0)).getJSONArray("datas");// 获取列表数据
									for(int i=0; i<jsonArray1.length(); i++){
										jsonObject = jsonArray1.getJSONObject(i);
										map1 = new HashMap<String, String>();
										map1.put("noticeTitle", jsonObject.getString("showTitle")); // 通知标题
										// sendTime is kept as received here, without the reformat
										// that drops seconds in the task loaders.
										map1.put("noticeTime", jsonObject.getString("sendTime")); // 通知具体日期
										map1.put("allContent", jsonObject.getString("showContent")); // 通知内容
										map1.put("publishMan", jsonObject.getString("senderName")); // 发布人
										map1.put("className", jsonObject.getString("classShowId")); // 班级名称
										map1.put("sender", jsonObject.getString("sender")); // 发送人ID号
										result.add(map1);	
									}
									// Rows and paging are applied on the UI thread through
									// handler, since the adapter and views belong to that thread.
									handler.post(new Runnable() {
										@Override
										public void run() {
											// The adapter shows list itself, which item clicks,
											// deletes and scroll loading all use.
											list.addAll(result);
											setPageNo(Integer.parseInt((String) retMap.get("pageNo")));
											setTotalPage(Integer.parseInt((String) retMap.get("totalPage")));
											setPageSize(Integer.parseInt((String) retMap.get("pageSize")));
											classStyleBaseAdapterNew.setData(list);
											classStyleBaseAdapterNew.notifyDataSetChanged();
										}
									});
			            		} catch (JSONException e) {
									e.printStackTrace();
								}
			            	}
			            }
					}).start();
				} else {
					Toast.makeText(ClassStyleActivity.this, getResources().getString(R.string.
							noNetState), Toast.LENGTH_SHORT).show();
				}
				
				// The title and classId are updated only while the popup is still open. Dismissing
				// it also resets the arrow through the dismiss listener.
				if(popupWindow.isShowing()){
					popupWindow.dismiss();
					defaultClassName = map.get("titleClassName");
					titleName.setText(defaultClassName + " ");
					titleName.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 6 );// 设置字体大小
					classId = map.get("titleClassId"); 
					classIdNew = classId;
				}
			}
    	});
		/*popupWindow自定义设置影响*/
        popupWindow.setTouchable(true);//表示PopupWindow可触摸
        // Resets the arrow however the popup closes, whether by a selection or otherwise.
        popupWindow.setOnDismissListener(new OnDismissListener(){
        	@Override
        	public void onDismiss() {
        		showOrHideImage.setBackgroundResource(R.drawable.popup_window_down_image);// 弹出层关闭时，图标向下
        	}     
        });
		// 触摸拦截器，不拦截任何事件
        popupWindow.setTouchInterceptor(new OnTouchListener(){
        	@Override
        	public boolean onTouch(View v, MotionEvent event) {
        		return false;
        	}
        });
		// 设置popupWindow的背景 
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.select_class));
		// Horizontal offset: half the screen width minus the selector's pixel width, converted to
		// dp, plus movesize. Example: a width of 1080 with a 300-pixel selector gives an xPos of
		// 240. The negated sum shifts the popup left of the selector.
		int xPos = (width / 2) - this.selectClassLayout.getWidth();
		int xPosDP = ScreenTools.instance(this).px2dip(xPos);
		// Integer arithmetic: if the base size were 4, movesize would be 4 * (4/2 + 1) = 12.
		int movesize = Constant.GET_BASE_SIZE_NUMBER * (Constant.GET_BASE_SIZE_NUMBER/2 + 1);
		// 在指定View旁边显示弹出窗口
		popupWindow.showAsDropDown(this.selectClassLayout, -(xPosDP + movesize), 0); 
        popupWindow.update();//刷新弹出层
	}
   
    /**
     * 销毁活动
     */
    @Override
	protected void onDestroy() {
    	super.onDestroy();
    }
   
    /**
     *@说明：键盘监听器
     * 
     *@方法名：onKeyDown
     *@参数：@param keyCode
     *@参数：@param event
     *@返回值：boolean
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity, and the key event is still passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {                   
            this.finish(); 
        }
        return super.onKeyDown(keyCode, event);   
    }
	
	/**
	 *@说明：下拉刷新：重新加载第一页班级动态数据并替换适配器中的数据
	 *@类名称：AddData
	 */
	public class AddData extends WeakAsyncTask<Map<String, String>, Integer, Map<String, Object>, ClassStyleActivity> {
		/**
		 * Shown for the whole request; each onPostExecute path dismisses it and clears the field.
		 */
		private CustomProgressDialog progressTipsDialog = null;
		private PullToRefreshListView schoolNoticeDataList;
			
		
		/**
		 * Keeps the list view passed in, which shadows the activity's field of the same name; here
		 * both name the same view.
		 */
		public AddData(ClassStyleActivity target, PullToRefreshListView schoolNoticeDataList) {
			super(target);
			this.schoolNoticeDataList = schoolNoticeDataList;
		}

		@Override
        protected void onPreExecute(ClassStyleActivity context){
			// The dialog is created before the request starts, so each result path below has one
			// to dismiss.
			progressTipsDialog = CustomProgressDialog.createDialog(context).setMessage(
					context.getResources().getString(R.string.loginProgressMsg));
        	//进度提示框
        	progressTipsDialog.show();
		}
	
		@SuppressWarnings({ "unchecked" })
		@SuppressLint("SimpleDateFormat")
		@Override
		 protected void onPostExecute(ClassStyleActivity context, Map<String, Object> result) {
			//有数据，则进行数据处理
			if(result == null || result.isEmpty()){
				this.schoolNoticeDataList.onRefreshComplete(); 	// 数据加载完毕，更新UI
				//关闭进度提示框
				progressTipsDialog.dismiss();
				progressTipsDialog = null;
				return ;
			}
			// dataRecords holds either the error_timeOut marker, for an empty or timed-out reply,
			// or the parsed post list.
			if(!result.get("dataRecords").equals("error_timeOut")){
				/**
				 * 设置分页信息
				 */
				context.setPageNo(Integer.parseInt((String) result.get("pageNo")));
				context.setTotalPage(Integer.parseInt((String) result.get("totalPage")));
				context.setPageSize(Integer.parseInt((String) result.get("pageSize")));
				//使用Calendar
				Calendar ca1 = Calendar.getInstance();
				//遍历附加信息对象
				ArrayList<MessageInfoDto> messageInfoList = (ArrayList<MessageInfoDto>) result.get("dataRecords");
				// Rows are collected in a separate list, so list only changes if every post
				// parses.
				List<Map<String, String>> data = new ArrayList<Map<String,String>>();	
				try {	
					for (MessageInfoDto messageInfoDto : messageInfoList) {
							map = new HashMap<String, String>();
							String time = messageInfoDto.getSendTime();
							// Each sendTime goes through dateFormat and back out without seconds.
							// For example, a time part of 08:05:30 shows as 08:05.
							Date date = dateFormat.parse(time);
							//使用Calendar  
							ca1.setTime(date);
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
							String dateStr = simpleDateFormat.format(ca1.getTime());
							map.put("noticeTime", dateStr);
							map.put("noticeTitle", messageInfoDto.getMessageTitle());
							map.put("allTime", dateStr);
							map.put("publishMan", messageInfoDto.getSenderName());
							map.put("allContent", messageInfoDto.getMessageContent());
							map.put("className", messageInfoDto.getClassName());
							map.put("sender",messageInfoDto.getSender());//发送人ID号
							data.add(map);
					}
					// A refresh replaces the shown rows with just page 1; list is kept in step,
					// since item clicks and scroll loading read it.
					list.clear();
					list.addAll(data);
					classStyleBaseAdapterNew.setData(list);// 将刷新的数据加载到适配器中
					classStyleBaseAdapterNew.notifyDataSetChanged(); // 重新加载数据
					context.setIS_DATALOAD_FINISH(false); 
					// The title shows defaultClassName, which a refresh does not change.
					context.getTitleName().setText(defaultClassName + " ");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else{
				Toast.makeText(context, getResources().getString(R.string.requestTimeOut), Toast.LENGTH_SHORT).show();
			}
			// Called on each result path, so the pull header retracts whatever the outcome.
			this.schoolNoticeDataList.onRefreshComplete(); 	// 数据加载完毕，更新UI
			//关闭进度提示框
			progressTipsDialog.dismiss();
			progressTipsDialog = null;
		}
		
		/**
		 * Reused per row during onPostExecute; each iteration assigns a fresh map.
		 */
		private Map<String, String> map;// 临时数据存放buffer
		@SuppressWarnings("unchecked")
		@Override
		protected Map<String, Object> doInBackground(ClassStyleActivity context, Map<String, String>... params) {
			// The reply is parsed into DTOs here, so onPostExecute only has to turn them into row
			// maps.
			String responseStr = RemoteServerTools.remoteServerVisited(context, context.getResources().getString(R.string.
    				remoteAddress) + context.getResources().getString( R.string.getDisplayClassNoticeInfoAction), params[0]);
    		// An empty reply or the literal error_timeOut both become the timeout marker, while a
    		// reply that fails to parse becomes null.
    		if(CommonTools.isNotEmpty(responseStr) && !responseStr.equals("error_timeOut")){
    			Map<String, Object> retMap = new HashMap<String, Object>();
				//请求成功，进行数据处理
				ArrayList<MessageInfoDto> result = new ArrayList<MessageInfoDto>();
				try {
					JSONObject object3 = new JSONObject(responseStr);
					JSONArray jsonarray2 = object3.getJSONArray("jsondata");
					retMap.put("pageNo", String.valueOf(((JSONObject)jsonarray2.
							get(0)).getInt("pageNo"))); // 设置当前页码
					retMap.put("totalPage", String.valueOf(((JSONObject)jsonarray2.
							get(0)).getInt("totalPage"))); // 设置取得的总页数
					retMap.put("pageSize", String.valueOf(((JSONObject)jsonarray2.
							get(0)).getInt("pageSize"))); // 设置每页记录数
					JSONArray jsonArray = ((JSONObject) jsonarray2.get(0)).getJSONArray("datas");
					for(int i=0; i<jsonArray.length(); i++){
						MessageInfoDto messageInfoDto = new MessageInfoDto();
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						messageInfoDto.setClassName(jsonObject.getString("classShowId"));
						messageInfoDto.setMessageContent(jsonObject.getString("showContent"));
						messageInfoDto.setMessageTitle(jsonObject.getString("showTitle"));
						messageInfoDto.setSender(jsonObject.getString("sender"));
						messageInfoDto.setSendTime(jsonObject.getString("sendTime"));
						// headphotoPath must be present in every post object, though the row maps
						// built later do not copy it.
						messageInfoDto.setHeadphotoPath(jsonObject.getString("headphotoPath"));
						messageInfoDto.setSenderName(jsonObject.getString("senderName"));
						result.add(messageInfoDto);	
					}
					retMap.put("dataRecords", result);
					return retMap;
				} catch (Exception e) {
					e.printStackTrace();
				}  
				return null;
			} else {
				Map<String, Object> retMap = new HashMap<String, Object>();// 定义后台返回Json对象
				retMap.put("dataRecords", "error_timeOut"); // 设置数据
				return retMap;
			}
    			
		}
		
	}
	
	/**
	 *@说明：连接服务器获取班级信息
	 * 
	 *@类名称：ClassInfoTask.java
	 */
	private class ClassInfoTask extends WeakAsyncTask<Map<String, String>, Integer, String, ClassStyleActivity> {
    	private CustomProgressDialog progressTipsDialog = null;
    	public ClassInfoTask(ClassStyleActivity target) {
			super(target);
		}
    	
    	@Override
        protected void onPreExecute(ClassStyleActivity context){
    		progressTipsDialog = CustomProgressDialog.createDialog(context).setMessage(
    				context.getResources().getString(R.string.loginProgressMsg));
        	//进度提示框
        	progressTipsDialog.show();
    	}
    	@Override
    	protected void onPostExecute(ClassStyleActivity context, String loginKey) {
			//有数据，则进行数据处理
			if(CommonTools.isNotEmpty(loginKey)){
				JSONObject jsonObject = null;
				JSONObject jsonObject1 = null;
				JSONArray jsonArray = null;
				try {
					jsonObject1 = new JSONObject(loginKey);
					jsonArray = jsonObject1.getJSONArray("jsondata");
					classList.clear();
					for(int i=0; i<jsonArray.length(); i++){
						jsonObject = jsonArray.getJSONObject(i);
						map = new HashMap<String, String>();
						map.put("titleClassId", jsonObject.getString("classId"));// 班级标识
						map.put("titleClassName", jsonObject.getString("className"));// 班级名称
						classList.add(map);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			//关闭进度提示框
			progressTipsDialog.dismiss();
			progressTipsDialog = null;
		}
		private Map<String, String> map;// 临时数据存放buffer

		@Override
		protected String doInBackground(ClassStyleActivity context, Map<String, String>... params) {
			// 执行远程访问
			String authResult = RemoteServerTools.remoteServerVisited(context, context.getResources().getString(R.string.
					remoteAddress) + context.getResources().getString(R.string.getClassInfo), params[0]);
			// Empty replies become null, which onPostExecute skips.
			return CommonTools.isNotEmpty(authResult)? authResult : null;
		}
    }
    
	/*
	 * 滚动加载下一页班级动态
	 */
	public class ClassStyleNoticeInfoScrollQueryTask extends WeakAsyncTask<Map<String, String>, Integer, Map<String, Object>, ClassStyleActivity> {
		private CustomProgressDialog progressTipsDialog = null;	// 进度提示框
		/**
		 * The activity's list, passed in, so appended rows land in what the adapter shows.
		 */
		private List<Map<String, String>> list;
		
		public ClassStyleNoticeInfoScrollQueryTask(ClassStyleActivity target, List<Map<String, String>> list) {
			super(target);
			this.list = list;
		}

		@Override
		protected void onPreExecute(ClassStyleActivity context){
			progressTipsDialog = CustomProgressDialog.createDialog(context).setMessage(
					context.getResources().getString(R.string.loginProgressMsg));
	    	//进度提示框
	    	progressTipsDialog.show();
		}

		@SuppressWarnings({ "unchecked" })
		@SuppressLint("SimpleDateFormat")
		@Override
		protected void onPostExecute(ClassStyleActivity context, Map<String, Object> result) {
			//有数据，则进行数据处理
			if(result == null || result.isEmpty()){
				// A page that failed to load is asked for again at the next scroll.
				context.pageNo--;
				//关闭进度提示框
				progressTipsDialog.dismiss();
				progressTipsDialog = null;
				return ;
			}
			if(!result.get("dataRecords").equals("error_timeOut")){
				/**
				 * 设置分页信息
				 */
				context.setPageNo(Integer.parseInt((String) result.get("pageNo")));
				context.setTotalPage(Integer.parseInt((String) result.get("totalPage")));
				context.setPageSize(Integer.parseInt((String) result.get("pageSize")));
				//使用Calendar
				Calendar ca1 = Calendar.getInstance();
				ArrayList<MessageInfoDto> messageInfoList = (ArrayList<MessageInfoDto>) result.get("dataRecords");
				try {	
					for (MessageInfoDto messageInfoDto : messageInfoList) {
						map = new HashMap<String, String>();
						String time = messageInfoDto.getSendTime();
						Date date = dateFormat.parse(time);
						//使用Calendar  
						ca1.setTime(date);
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						String dateStr = simpleDateFormat.format(ca1.getTime());
						map.put("noticeTime", dateStr);
						map.put("noticeTitle", messageInfoDto.getMessageTitle());
						map.put("allTime", dateStr);
						map.put("publishMan", messageInfoDto.getSenderName());
						map.put("allContent", messageInfoDto.getMessageContent());
						map.put("className", messageInfoDto.getClassName());
						map.put("sender",messageInfoDto.getSender());	//发送人ID号
						// Rows are appended directly. A post whose date fails to parse stops the
						// loop with the earlier posts of this page already added and without an
						// adapter notify.
						list.add(map);
					}
					classStyleBaseAdapterNew.setData(list);// 将刷新的数据加载到适配器中
					classStyleBaseAdapterNew.notifyDataSetChanged(); // 重新加载数据
					context.setIS_DATALOAD_FINISH(false); 
					context.getTitleName().setText(defaultClassName + " ");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else{
				context.pageNo--;
				Toast.makeText(context, getResources().getString(R.string.requestTimeOut), Toast.LENGTH_SHORT).show();
			}
			//关闭进度提示框
			progressTipsDialog.dismiss();
			progressTipsDialog = null;
		}
		private Map<String, String> map;// 临时数据存放buffer

		@SuppressWarnings("unchecked")
		@Override
		protected Map<String, Object> doInBackground(ClassStyleActivity context, Map<String, String>... params) {
			String responseStr = RemoteServerTools.remoteServerVisited(context, context.getResources().getString(R.string.
    				remoteAddress) + context.getResources().getString( R.string.getDisplayClassNoticeInfoAction), params[0]);
    		// Same parsing and outcome rules as AddData's background step: timeout marker for an
    		// empty or timed-out reply, null for a parse failure.
    		if(CommonTools.isNotEmpty(responseStr) && !responseStr.equals("error_timeOut")){
    			Map<String, Object> retMap = new HashMap<String, Object>();
				ArrayList<MessageInfoDto> result = new ArrayList<MessageInfoDto>();
    			JSONArray jsonArray = null;
    			JSONArray jsonArray1 = null;
				JSONObject jsonObject = null;
				try {
					JSONObject object4 = new JSONObject(responseStr);
					jsonArray1 = object4.getJSONArray("jsondata");
					retMap.put("pageNo", String.valueOf(((JSONObject)jsonArray1.get(0)).
							getInt("pageNo"))); // 设置当前页码
					retMap.put("totalPage", String.valueOf(((JSONObject)jsonArray1.get(0)).
							getInt("totalPage"))); // 设置取得的总页数
					retMap.put("pageSize", String.valueOf(((JSONObject)jsonArray1.get(0)).
							getInt("pageSize"))); // 设置每页记录数
					jsonArray = ((JSONObject) jsonArray1.get(0)).getJSONArray("datas");
					for(int i=0; i<jsonArray.length(); i++){
						MessageInfoDto messageInfoDto = new MessageInfoDto();
						jsonObject = jsonArray.getJSONObject(i);
						messageInfoDto.setClassName(jsonObject.getString("classShowId"));
						messageInfoDto.setMessageContent(jsonObject.getString("showContent"));
						messageInfoDto.setMessageTitle(jsonObject.getString("showTitle"));
						messageInfoDto.setSender(jsonObject.getString("sender"));
						messageInfoDto.setSendTime(jsonObject.getString("sendTime"));
						messageInfoDto.setHeadphotoPath(jsonObject.getString("headphotoPath"));
						messageInfoDto.setSenderName(jsonObject.getString("senderName"));
						result.add(messageInfoDto);	
					}
					retMap.put("dataRecords", result);
					return retMap;
				} catch (Exception e) {
					e.printStackTrace();
				}  
				return null;
			} else {
				Map<String, Object> retMap = new HashMap<String, Object>();// 定义后台返回Json对象
				retMap.put("dataRecords", "error_timeOut"); // 设置数据
				return retMap;
			}
		}
		
	}
	
	/**
	 * 该异步处理任务，主要从服务器取得数据
	 *
	 */
	private class ClassStyleNoticeInfoTask extends WeakAsyncTask<Map<String, String>, Integer, Map<String, Object>, ClassStyleActivity> {
    	/**
    	 * This field hides the activity's classId. Inside this task, the name classId refers to
    	 * this field, which starts out as the activity's classId and may be assigned further down
    	 * in doInBackground.
    	 */
    	private String classId;// 本任务使用的班级标识
    	private CustomProgressDialog progressTipsDialog = null;
    	private List<Map<String, String>> list;
    	/**
    	 * User record read from the local database; its attention class is the fallback when no
    	 * class id was given.
    	 */
    	private LoginUserToken loginUser;
    	public ClassStyleNoticeInfoTask(ClassStyleActivity target, List<Map<String, String>> list) {
			super(target);
			this.list = list;
			this.classId = target.getClassId();
			/*从数据库中获取数据用户数据*/
			CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(target);
			LoginUserTokenManager loginManager = LoginUserTokenManager.getInstance();
			loginManager.setDb(dbHelper.getReadableDatabase());
			loginUser = loginManager.findSomeone().get(0);
		}
    	
    	@Override
        protected void onPreExecute(ClassStyleActivity context){
    		progressTipsDialog = CustomProgressDialog.createDialog(context).setMessage(
    				context.getResources().getString(R.string.loginProgressMsg));
        	//进度提示框
        	progressTipsDialog.show();
    	}
    	@SuppressWarnings("unchecked")
		@SuppressLint("SimpleDateFormat")
		@Override
		protected void onPostExecute(ClassStyleActivity context, Map<String, Object> result) {
			//有数据，则进行数据处理
			if(result == null || result.isEmpty()){
				//关闭进度提示框
				progressTipsDialog.dismiss();
				progressTipsDialog = null;
				return ;
			}
			// The timeout marker in this task comes only from the class-info request.
			if(!result.get("dataRecords").equals("error_timeOut")){
				/**
				 * 设置分页信息
				 */
				context.setPageNo(Integer.parseInt((String) result.get("pageNo")));
				context.setTotalPage(Integer.parseInt((String) result.get("totalPage")));
				context.setPageSize(Integer.parseInt((String) result.get("pageSize")));
				//使用Calendar
				Calendar ca1 = Calendar.getInstance();
				//遍历附加信息对象
				ArrayList<MessageInfoDto> messageInfoList = (ArrayList<MessageInfoDto>) result.get("dataRecords");
				try {	
					for (MessageInfoDto messageInfoDto : messageInfoList) {
						map = new HashMap<String, String>();
						String time = messageInfoDto.getSendTime();
						Date date = dateFormat.parse(time);
						//使用Calendar  
						ca1.setTime(date);
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						String dateStr = simpleDateFormat.format(ca1.getTime());
						map.put("noticeTime", dateStr);
						map.put("noticeTitle", messageInfoDto.getMessageTitle());
						map.put("allTime", dateStr);
						map.put("publishMan", messageInfoDto.getSenderName());
						map.put("allContent", messageInfoDto.getMessageContent());
						map.put("className", messageInfoDto.getClassName());
						map.put("sender",messageInfoDto.getSender());//发送人ID号
						list.add(map);
					}
					// There is no setData call because the adapter already holds this same list
					// from onCreate, so a notify is enough.
					classStyleBaseAdapterNew.notifyDataSetChanged(); // 重新加载数据
					context.setIS_DATALOAD_FINISH(false); 
					context.getTitleName().setText(defaultClassName + " ");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else{
				Toast.makeText(context, getResources().getString(R.string.requestTimeOut), Toast.LENGTH_SHORT).show();
			}
			//关闭进度提示框
			progressTipsDialog.dismiss();
			progressTipsDialog = null;
		}
		private Map<String, String> map;// 临时数据存放buffer

		@SuppressWarnings("unchecked")
		@Override
		protected Map<String, Object> doInBackground(ClassStyleActivity context, Map<String, String>... params) {
			// Two requests run in sequence: first the class list, whose params come from the
			// caller, then page 1 of posts for the resolved class.
			String responseStrClass = RemoteServerTools.remoteServerVisited(context, context.getResources().getString(R.string.
					remoteAddress) + context.getResources().getString(R.string.getClassInfo), params[0]);
			if(CommonTools.isNotEmpty(responseStrClass) && !responseStrClass.equals("error_timeOut")){
				JSONArray jsonarray = null;
				JSONObject jsonobject = null;
				JSONObject jsonobject1 = null;
				try {
					jsonobject1 = new JSONObject(responseStrClass);
					jsonarray = jsonobject1.getJSONArray("jsondata");
					// classData is rebuilt in this background step, replacing any previous
					// entries.
					classData.clear();
					for(int i=0; i<jsonarray.length(); i++){
						jsonobject = jsonarray.getJSONObject(i);
						ClassData classDto = new ClassData();
						classDto.setClassId(jsonobject.getString("classId"));
						classDto.setClassName(jsonobject.getString("className"));
						classDto.setClassUsers(jsonobject.getString("classUser"));
						classData.add(classDto);
					}
					// Class choice: an id given up front is kept; otherwise the stored attention
					// class is used, and if that is empty too, the first returned class. Example:
					// with no id, no stored class and classes A and B returned, A is picked.
					if(CommonTools.isEmpty(classId)){
						/*录入到数据库中的班级标识*/
						classIdOld = loginUser.getAttentionClass();
						classIdNew = classIdOld;
						/*若数据库中没有班级标识，则使用第一个班级*/
						if(CommonTools.isEmpty(classIdOld)){
							/*获取第一个班级的班级标识*/
							classId = classData.get(0).getClassId();
							context.setClassId(classId);
							/*获取第一个班级名称*/
							defaultClassName = classData.get(0).getClassName();
						} else {	// 若数据库中已有班级id，则显示相应class的班级动态
							classId = classIdOld;
							context.setClassId(classId);
							/*根据班级id，获取班级名称*/
							for(int i=0; i<classData.size(); i++){
								if(classId.equals(classData.get(i).getClassId())){
									defaultClassName = classData.get(i).getClassName();
								}
							}
						}
					} else {	// 已选班级，根据班级id获取班级名称
						for(int i=0; i<classData.size(); i++){
							if(classId.equals(classData.get(i).getClassId())){
								defaultClassName = classData.get(i).getClassName();
							}
						}
					}
					// Page 1 of 7 rows for the resolved class, using this task's own copy of the
					// id.
					Map<String, String> repParams = new HashMap<String, String>();
		    		repParams.put("classId", classId);// 传入班级标识
		    		repParams.put("showType", msgType);// 设置班级动态类型
		    		repParams.put("pageNo", "1");// 设置当前页
		    		repParams.put("pageSize", "7");// 设置每页显示记录数
					String responseStr = RemoteServerTools.remoteServerVisited(context, context.getResources().getString(R.string.
		    				remoteAddress) + context.getResources().getString( R.string.getDisplayClassNoticeInfoAction), repParams);
		    		// An empty posts reply falls through to return null, unlike the class-info
		    		// step, which returns the timeout marker.
		    		if(CommonTools.isNotEmpty(responseStr)){
		    			Map<String, Object> retMap = new HashMap<String, Object>();
						ArrayList<MessageInfoDto> result = new ArrayList<MessageInfoDto>();
						JSONObject object2 = new JSONObject(responseStr);
		    			JSONArray jsonArray = null;
		    			JSONArray jsonArray1 = null;
						JSONObject jsonObject = null;
						jsonArray1 = object2.getJSONArray("jsondata");
						retMap.put("pageNo", String.valueOf(((JSONObject)jsonArray1.get(0)).getInt("pageNo"))); // 设置当前页码
						retMap.put("totalPage", String.valueOf(((JSONObject)jsonArray1.get(0)).getInt("totalPage"))); // 设置取得的总页数
						retMap.put("pageSize", String.valueOf(((JSONObject)jsonArray1.get(0)).getInt("pageSize"))); // 设置每页记录数
						jsonArray = ((JSONObject) jsonArray1.get(0)).getJSONArray("datas");
						for(int i=0; i<jsonArray.length(); i++){
							MessageInfoDto messageInfoDto = new MessageInfoDto();
							jsonObject = jsonArray.getJSONObject(i);
							messageInfoDto.setClassName(jsonObject.getString("classShowId"));
							messageInfoDto.setMessageContent(jsonObject.getString("showContent"));
							messageInfoDto.setMessageTitle(jsonObject.getString("showTitle"));
							messageInfoDto.setSender(jsonObject.getString("sender"));
							messageInfoDto.setSendTime(jsonObject.getString("sendTime"));
							messageInfoDto.setHeadphotoPath(jsonObject.getString("headphotoPath"));
							messageInfoDto.setSenderName(jsonObject.getString("senderName"));
							result.add(messageInfoDto);	
						}
						retMap.put("dataRecords", result);
						return retMap;
		    		}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			} else {
				Map<String, Object> retMap = new HashMap<String, Object>();// 定义后台返回Json对象
				retMap.put("dataRecords", "error_timeOut"); // 设置数据
				return retMap;
			}
		}
		
		
    }

	
}
