/*
 * Shows a grid of class photos with a popup menu for switching between classes, where the class id
 * "-2" stands for the user's own uploads and turns the bottom button into a delete action.
 * initComponent registers a broadcast receiver and asks the service for the class list. Results
 * come back as broadcasts: the class-info result stores the classes, picks the first one and
 * queries its photos, and the photo result fills dataMap and installs a per-class adapter from
 * adapterMap in the grid. Picking a class in the popup sends photoClassIdChangeNotice, which the
 * same receiver turns into a new photo query. The static selection lists are handed to every
 * adapter, so the selection state is shared across classes.
 */
package com.dalletra.roseapp.ui.classphoto;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.adapter.ClassInfoBaseAdapter;
import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.dto.ClassInfoDto;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.task.IClassPhotoService;
import com.dalletra.roseapp.task.impl.ClassPhotoService;
import com.dalletra.roseapp.ui.R;
import com.dalletra.roseapp.ui.classphoto.adapter.ClassPhotoBaseAdapter;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.ScreenTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassPhotoActivity extends AbstractCommonActivity {
	//照片选中地址
	public static List<String> photoSelectedurl = new ArrayList<String>();
	//照片选中状态
	public static List<Boolean> photoSelectedStatus = new ArrayList<Boolean>();
	private LinearLayout selectClassLayout, schoolNoticeLayout;// 选择班级
	private Button schoolNoticeDetialReturn = null;
	/**
	 * Backs both the popup rows built in selectMenu and mClassInfoBaseAdapter; it is refilled in
	 * place on each class-info broadcast, so both see the same list instance.
	 */
	private List<ClassInfoDto> classInfos = new ArrayList<ClassInfoDto>();
	private ClassInfoBaseAdapter mClassInfoBaseAdapter = null;
	private GridView classSwingCardDataList = null;
	private IClassPhotoService service = null;
	/**
	 * Photo URL lists keyed by class id; each list is cleared and refilled in place, so an adapter
	 * already built on it sees new data without being recreated.
	 */
	private Map<String, ArrayList<String>> dataMap = new HashMap<String, ArrayList<String>>();
	/**
	 * One adapter per class id, created on the first photo result for that class and reused
	 * afterwards; onDestroy and the upload button stop their tasks.
	 */
	private Map<String, ClassPhotoBaseAdapter> adapterMap = new HashMap<String, ClassPhotoBaseAdapter>();
	/**
	 * Null until the first class-info result arrives, then changed only through
	 * photoClassIdChangeNotice; "-2" selects the user's own uploads.
	 */
	private String currentClassId;
	private Button gotoMyPhoto = null;
	private TextView titleName = null;
	private PopupWindow popupWindow = null;
	private TextView showOrHideImage = null;
	/**
	 * Screen width in pixels, read in initComponent and passed to each new photo adapter.
	 */
	private int width;
	private View menuView = null;
	private AlertDialog dialog;
	/**
	 * Created on the UI thread, so work posted from the delete thread runs back on the UI thread.
	 */
	private Handler handler = new Handler();
	private ListView classDataList = null;
	private SimpleAdapter simpleAdapter = null;
	public List<Map<String, String>> classList = new ArrayList<Map<String, String>>();
	/**
	 * Comma-joined URLs rebuilt by deletePhoto and read by its background thread.
	 */
	private String photoPath;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is registered in initComponent and must be removed here, or the destroyed
		// activity would keep getting broadcasts.
		unregisterReceiver(receiver);
		for (String classId : adapterMap.keySet()) {
			adapterMap.get(classId).stopTask();
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, R.layout.class_photo_album_setting);
	}

	/**
	 * Rebuilds the popup and its rows from classInfos on every open, so the menu always shows the
	 * latest class list.
	 */
	private void selectMenu(View v) {
		final View view = LayoutInflater.from(ClassPhotoActivity.this).inflate(
				R.layout.classcircle_pop_layout, null);
		popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(view);// 设置布局
		popupWindow.setFocusable(true);
		popupWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				// Puts the down arrow back whenever the popup closes, undoing the up arrow set by
				// the click handler.
				showOrHideImage.setBackgroundResource(R.drawable.popup_window_down_image);
			}
		});
		classDataList = (ListView)view.findViewById(R.id.pop_listview);
		classDataList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ClassInfoDto dto = classInfos.get(position);
				// While the uploads view is showing, any choice is broadcast, since a real class
				// id can never equal "-2".
				if ("-2".equals(currentClassId)) {
					Intent intent = new Intent("photoClassIdChangeNotice");
					intent.putExtra("classId", dto.classId);
					ClassPhotoActivity.this.sendBroadcast(intent);
				}
				// Otherwise a broadcast goes out only for a different class, after stopping the
				// old class's loading task; picking class "12" while on "12" sends nothing. The
				// "-2" test keeps this branch from sending a second broadcast.
				if (!(dto.classId.equals(currentClassId) || "-2".equals(currentClassId))) {
				    ClassPhotoBaseAdapter mAdapter = adapterMap.get(currentClassId);
				    if(mAdapter != null){
                        mAdapter.stopTask();
                    }
					Intent intent = new Intent("photoClassIdChangeNotice");
					intent.putExtra("classId", dto.classId);
					ClassPhotoActivity.this.sendBroadcast(intent);
				} 
				// The title only changes when the popup was still showing at the time of the tap.
				if(popupWindow.isShowing()){
					popupWindow.dismiss();
					titleName.setText(dto.className);
				}
			}
		});
		// Rows are rebuilt from scratch so repeated openings don't pile up duplicates.
		classList.clear();
		for(int i = 0; i < classInfos.size(); i++){
			ClassInfoDto dto = classInfos.get(i);
			Map<String ,String> map = new HashMap<String, String>();
			map.put("titleClassName", dto.className);
			map.put("titleClassId", dto.classId);
			classList.add(map);
		}
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		// This local width hides the field of the same name; both are read from the same display
		// metrics.
		int width = outMetrics.widthPixels;
		// Chooses a row layout by pixel width: 1080 or more uses the base layout, 800 falls into
		// the 720 band, and 540 uses the 560 variant.
		if(width >= 1080){
			simpleAdapter = new SimpleAdapter(this, classList,R.layout.select_class_data_list, new String[] { "titleClassName"},
					new int[] { R.id.titleClassName });
		}else if(width >= 720 && width < 1080){
			simpleAdapter = new SimpleAdapter(this, classList,R.layout.select_class_data_list720, new String[] { "titleClassName"},
					new int[] { R.id.titleClassName });
		}else{
			simpleAdapter = new SimpleAdapter(this, classList,R.layout.select_class_data_list560, new String[] { "titleClassName"},
					new int[] { R.id.titleClassName });
		}
		classDataList.setAdapter(simpleAdapter);
		popupWindow.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets every touch reach the popup's normal handling.
				return false;
			}
		});
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.select_class)); 
		popupWindow.setTouchable(true); // 设置可触摸
		// For a 1080 px screen and a 300 px selector this gives 240 px, which is then converted to
		// dip before being used as a negative x offset.
		int xoffInPixels = width / 2 - selectClassLayout.getWidth();
		int xoffInDip = ScreenTools.instance(this).px2dip(xoffInPixels);
		// Extra left shift derived from the base size; a base size of 10 would give 10 * (5 + 1) =
		// 60.
		int movesize = Constant.GET_BASE_SIZE_NUMBER*(Constant.GET_BASE_SIZE_NUMBER/2+1);
		popupWindow.showAsDropDown(selectClassLayout, -xoffInDip-movesize, 0); // 设置显示的位置
		popupWindow.update();
	}

	@Override
	public void bindingOperation() {
		selectClassLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				selectMenu(view);
				// selectMenu has just shown the popup, so the arrow flips up here; the dismiss
				// listener flips it back.
				if(popupWindow.isShowing()){
					showOrHideImage.setBackgroundResource(R.drawable.popup_window_up_image);
				}
			}
		});
		schoolNoticeDetialReturn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				ClassPhotoActivity.this.finish();
			}
			
		});
		gotoMyPhoto.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// For a real class the button acts as upload: all photo loading stops first, then
				// the upload status screen opens if an upload is already running, else the upload
				// screen. In the uploads view it asks to confirm a delete.
				if(!"-2".equals(currentClassId)){
					for (String classId : adapterMap.keySet()) {
						adapterMap.get(classId).stopTask();
					}
					if(UploadClassPhotoActivity.isUploading){
						Intent intent = new Intent(ClassPhotoActivity.this,UploadClassPhotoStatusActivity.class);
						startActivity(intent);
					}else{
						Intent intent = new Intent(ClassPhotoActivity.this,UploadClassPhotoActivity.class);
						startActivity(intent);
					}
				}else{
					dialog = new AlertDialog.Builder(ClassPhotoActivity.this).create();
					dialog.getWindow().setGravity(Gravity.BOTTOM);
					// Not cancelable, so the dialog closes only through one of its two buttons.
					dialog.setCancelable(false);
					dialog.show();
					dialog.getWindow().setContentView(R.layout.dialog_dt_layout);
			        TextView dialog_text = (TextView)dialog.getWindow().findViewById(R.id.dialog_text);
			        dialog_text.setText("是否删除该图片");
				    dialog.getWindow().findViewById(R.id.positive_btn).setOnClickListener(new OnClickListener() {
				        @Override
				        public void onClick(View v) {
				        	deletePhoto();
				            dialog.dismiss();
				        }
				    });
				    dialog.getWindow().findViewById(R.id.negetive_btn).setOnClickListener(new OnClickListener() {
				        @Override
				        public void onClick(View v) {
				            dialog.dismiss();
				        }
				    });
				}
			}
			// Joins the selected URLs with commas, e.g. ["a","b","c"] becomes "a,b,c", and sends
			// them to the delete endpoint on a background thread.
			private void deletePhoto(){
				// Reset first so a joined string from an earlier delete is not carried over.
				photoPath = "";
				// Nothing is deleted while no photo is selected.
				if (photoSelectedurl.isEmpty()) {
					return;
				}
				photoSelectedurl.get(0);
				for(int i = 0; i <photoSelectedurl.size();i++ ){
					if(i == 0){
						photoPath += photoSelectedurl.get(i);
					}else {
						photoPath = photoPath + "," + photoSelectedurl.get(i);
					}
				}
				// The network call runs off the UI thread; every view change after it is posted
				// through handler.
				Thread getThread = new Thread(new Runnable(){
					@Override
					public void run() {
						try {
							Map<String, String> requestParams = new HashMap<String, String>();
							requestParams.put("photoPath", photoPath);
							String responseJson = RemoteServerTools.remoteServerVisited(
									ClassPhotoActivity.this,
									ClassPhotoActivity.this.getResources()
											.getString(R.string.remoteAddress)
											+ ClassPhotoActivity.this
													.getResources()
													.getString(
															R.string.deleteClassPhotoByPath),
									requestParams);
							// 判断返回数据是否异常
							if (CommonTools.isNotEmpty(responseJson)
									&& responseJson.indexOf("delete_error") < 0) {
								// 返回成功通知ui线程刷新照片列表
								handler.post(new Runnable() {
									@Override
									public void run() {
										ClassPhotoBaseAdapter mAdapterTemp = adapterMap.get(currentClassId);
										mAdapterTemp.clearChoose();
										mAdapterTemp.notifyDataSetChanged();
									}
								});
							} else {
								// 失败吐司提示
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(ClassPhotoActivity.this,"删除图片失败", Toast.LENGTH_SHORT).show();
									}
								});
							}
							// 删除请求完成后再刷新我上传的照片
							Intent intent = new Intent("photoClassIdChangeNotice");
							intent.putExtra("classId", "-2");
							ClassPhotoActivity.this.sendBroadcast(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				getThread.start();
			}
		});
		classSwingCardDataList.setOnItemClickListener(new OnItemClickListener(){

			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Both branches open the full-size viewer with the current class's whole URL list
				// and the tapped position; nothing opens until that class has received a photo
				// result.
				if ("-2".equals(currentClassId)) {
					ArrayList<String> data = dataMap.get(currentClassId);
					if (data != null) {
						Intent intent = new Intent(ClassPhotoActivity.this,ClassPhotoWatchHDPhoto.class);
						intent.putStringArrayListExtra("picUrls",data);
						intent.putExtra("position", position);
						ClassPhotoActivity.this.startActivity(intent);
					}
					
				}else {
					ArrayList<String> data = dataMap.get(currentClassId);
					if (data != null) {
						Intent intent = new Intent(ClassPhotoActivity.this,ClassPhotoWatchHDPhoto.class);
						intent.putStringArrayListExtra("picUrls",data);
						intent.putExtra("position", position);
						ClassPhotoActivity.this.startActivity(intent);
					}
				}
				
			}
			
		});
	}

	@Override
	public void initComponent() {
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		width = outMetrics.widthPixels;
		menuView = this.getLayoutInflater().inflate(R.layout.class_photo_class_name, null);
		selectClassLayout = (LinearLayout) findViewById(R.id.selectClassLayout);
		schoolNoticeLayout = (LinearLayout) findViewById(R.id.schoolNoticeLayout);
		schoolNoticeDetialReturn = (Button) findViewById(R.id.schoolNoticeDetialReturn);
		gotoMyPhoto = (Button)findViewById(R.id.gotoMyPhoto);
		// Text sizes are set relative to the shared base size so they scale together.
		gotoMyPhoto.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		classSwingCardDataList = (GridView) findViewById(R.id.classSwingCardDataList);
		titleName = (TextView)findViewById(R.id.titleName);
		titleName.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 6);
		showOrHideImage = (TextView)findViewById(R.id.showOrHideImage);
		mClassInfoBaseAdapter = new ClassInfoBaseAdapter(classInfos, this);
		String userType = LoginUserToken.getInstance().getUserType();
		// User type "7" never gets the upload/delete button; it is hidden but still takes up its
		// space.
		if ("7".equals(userType)) {
			gotoMyPhoto.setVisibility(View.INVISIBLE);
		}
		service = new ClassPhotoService();

		// 注册广播
		IntentFilter filter = new IntentFilter();
		// Every action handled by receiver must be listed here, or its broadcast never arrives.
		filter.addAction("queryClassPhotoSuccessNotice");
		filter.addAction("queryClassPhotoFailureNotice");
		filter.addAction("queryClassInfoPhotoSuccessNotice");
		filter.addAction("queryClassInfoPhotoFailureNotice");
		filter.addAction("photoClassIdChangeNotice");
		filter.addAction("photoDownloadSuccessNotice");
		filter.addAction("photoDownloadFailureNotice");
		registerReceiver(receiver, filter);

		// 检测网络连接
		ConnectivityManager connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// 检测网络的连接情况的状态
		if (connectManager.getActiveNetworkInfo() != null) {
			// 调用后台服务获取班级信息
			service.queryClassInfo(this, LoginUserToken.getInstance()
					.getUserType(), LoginUserToken.getInstance().getLoginName());
		} else {
			// 吐司提示
			Toast.makeText(this,
					getResources().getString(R.string.noNetState),
					Toast.LENGTH_SHORT).show();
		}

	}

	// 接收消息广播
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 查询班级照片成功
			if ("queryClassPhotoSuccessNotice".equals(intent.getAction())) {
				ArrayList<String> result = intent
						.getStringArrayListExtra("result");
				// Reuses the list stored for this class so any adapter already built on it keeps a
				// valid reference.
				ArrayList<String> data = dataMap.get(currentClassId);
				if (data == null) {
					data = new ArrayList<String>();
					dataMap.put(currentClassId, data);
				} else {
					data.clear();
				}
				if (result != null) {
					data.addAll(result);
				}
				// The button text follows the view: delete for "-2", upload for a real class.
				if ("-2".equals(currentClassId)) {
					gotoMyPhoto.setText("删除");
				} else {
					gotoMyPhoto.setText("上传");
				}
				ClassPhotoBaseAdapter mAdapterTemp = adapterMap.get(currentClassId);
				// The adapter is created once per class id and then reused on later visits.
				if (mAdapterTemp == null) {
					mAdapterTemp = new ClassPhotoBaseAdapter(ClassPhotoActivity.this,classSwingCardDataList, data,width,currentClassId,photoSelectedurl,photoSelectedStatus);
					adapterMap.put(currentClassId, mAdapterTemp);
				}
				classSwingCardDataList.setAdapter(mAdapterTemp);
				// Resets the adapter's loading state on each result so images are loaded again for
				// the refreshed list.
				mAdapterTemp.resetFirstLoadedStatus();
				classSwingCardDataList.setOnScrollListener(mAdapterTemp);
				mAdapterTemp.notifyDataSetChanged();
			} else if ("queryClassPhotoFailureNotice".equals(intent.getAction())) {

			} else if ("queryClassInfoPhotoSuccessNotice".equals(intent
					.getAction())) {
				@SuppressWarnings("unchecked")
				List<ClassInfoDto> result = (List<ClassInfoDto>) intent
						.getSerializableExtra("result");
				// An empty or missing result leaves the old class list and current class
				// untouched.
				if (result != null && !result.isEmpty()) {
					classInfos.clear();
					classInfos.addAll(result);

					String userType = LoginUserToken.getInstance()
							.getUserType();
					// 添加我上传的照片节点
					if ("7".equals(userType)) {
						ClassInfoDto dto = new ClassInfoDto();
						dto.classId = "-1";
						dto.className = "下载的照片";
					} else if ("5".equals(userType)) {
						// Type "5" users get an extra "-2" entry appended after the server's
						// classes, which gives them access to their own uploads from the popup.
						ClassInfoDto dto = new ClassInfoDto();
						dto.classId = "-2";
						dto.className = "我上传的照片";
						classInfos.add(dto);
						ClassInfoDto dto2 = new ClassInfoDto();
						dto2.classId = "-1";
						dto2.className = "下载的照片";

					}
					// 刷新班级信息列表
					mClassInfoBaseAdapter.notifyDataSetChanged();

					// 根据班级信息查询照片信息
					currentClassId = result.get(0).classId;
					titleName.setText(result.get(0).className);
					service.queryClassPhoto(ClassPhotoActivity.this, currentClassId,
							"1");
				}
				// 查询班级信息失败
			} else if ("queryClassInfoPhotoFailureNotice".equals(intent
					.getAction())) {

			} else if ("photoClassIdChangeNotice".equals(intent.getAction())) {
				// Only the id changes here; the grid is rebuilt when the matching photo-success
				// broadcast arrives.
				currentClassId = intent.getStringExtra("classId");
				if ("-2".equals(currentClassId)) {
					// Uploads are queried by login name, while real classes are queried by class
					// id with "1" as the extra argument.
					service.queryUploadClassPhotoNew(ClassPhotoActivity.this,
							LoginUserToken.getInstance().getLoginName());
				} else {
					service.queryClassPhoto(ClassPhotoActivity.this, currentClassId,
							"1");
				}
			} else if ("photoDownloadSuccessNotice".equals(intent.getAction())) {
				Toast.makeText(
						ClassPhotoActivity.this,
						"下载照片成功! 保存路径:"
								+ intent.getStringExtra("fileLocalPath"),
						Toast.LENGTH_SHORT).show();
			} else if ("photoDownloadFailureNotice".equals(intent.getAction())) {
				Toast.makeText(ClassPhotoActivity.this, "下载照片失败!",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * 监听Back键按下事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen directly, and the key is still passed on to the base handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}

		return super.onKeyDown(keyCode, event);
	}
	
	public String defaultClassName = "";
}
