/*
 * Shows a class's photos as a grid and uses a sliding left panel to switch between the user's
 * classes. On startup GetClassInfoTask loads the class list into the static classlist, then calls
 * displayClassPhoto, whose GetPhotoTask downloads every photo and hands the decoded bitmaps to
 * doPicture for the grid. Tapping a grid cell loads a larger version into the picWatcher overlay,
 * and savePic writes that bitmap to external storage and registers it with the media store.
 * Choosing a class restarts this activity with a "classId" extra. Touch gestures, the show/hide
 * button and the back key move the two layouts' margins together through rollLayout, either
 * directly or in steps through SlideMenu.
 */
package com.dalletra.roseapp.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.CustomProgressDialog;
import com.dalletra.roseapp.util.LayoutRelative;
import com.dalletra.roseapp.util.LayoutRelative.OnScrollListener;
import com.dalletra.roseapp.util.MyApp;
import com.dalletra.roseapp.util.WeakAsyncTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 教师班级照片
 */
public class TeacherClassPhotoActivity extends AbstractCommonActivity implements
		OnGestureListener, OnTouchListener, OnItemClickListener {

	/**
	 * Pixels the main layout moves per SlideMenu step when a slide is released or toggled.
	 */
	private static final int SPEED = 30;
	private ListView classDataList = null;
	private ImageView hiddenOrShowButton = null;
	private Button schoolNoticeDetialReturn = null;
	/**
	 * Static, so the class list is shared by every instance of this activity.
	 */
	public static List<Map<String, String>> classInfor;
	private static SimpleAdapter classAdapter1;
	public static List<Map<String, String>> classlist = new ArrayList<Map<String, String>>();
	private RelativeLayout mainLayout;
	private RelativeLayout leftLayout;
	private LayoutRelative layoutSlideMenu;
	private GestureDetector mGestureDetector;
	/**
	 * Set once a drag has moved the panel, so onTouch only runs the release snap after a real
	 * scroll.
	 */
	private boolean bIsScrolling = false;
	/**
	 * Which side the panel was on when the gesture began: 1 open (positive margin), -1 negative
	 * margin, 0 closed; onScroll uses it to stop a drag from crossing past the closed position.
	 */
	private int iLimited = 0;
	/**
	 * Running total of horizontal scroll distance for the current gesture; positive means the
	 * finger moved left.
	 */
	private int mScroll = 0;
	/**
	 * Last view that received a touch; onSingleTapUp acts only when it is the show/hide button.
	 */
	private View mClickedView = null;
	private GridView classSwingCardDataList = null;
	/**
	 * Full photo URLs in grid order, so a grid position indexes straight into this list.
	 */
	private List<String> picList = new ArrayList<String>();
	/**
	 * URL of the grid photo tapped last; savePic takes the saved file's extension from it.
	 */
	private String browsePath;
	private LinearLayout picWatcher; 
	private ImageView savePic; 
	private String loginName;
	private String userType;
	/**
	 * Large bitmap currently in the viewer; savePic writes this one, so a save before any download
	 * finishes stores nothing.
	 */
	private Bitmap saveBmp;
	private ImageView gotoMyPhoto;
	private ImageView imageViewPicture;
	private String classId;
	private PagerAdapter pagerAdapter;
	private ViewPager viewPager;
	
	/** 实现OnCreate方法 */
	public void onCreate(Bundle savedInstanceState) {
	    // 初始化Activity
	    initActivity(savedInstanceState, R.layout.lclgreen_beans_card_data1);
	    
	}

	/** 绑定事件 */
	@Override
	public void bindingOperation() {
		//我的照片
		gotoMyPhoto.setOnClickListener(new OnClickListener() { 
            // Leaves this screen for the user's own photos; finishing means back does not return
            // here.
            public void onClick(View view) {                  	
            	Intent intent = new Intent(TeacherClassPhotoActivity.this, ImageMainActivity.class);
    	 		startActivity(intent);
    	 		TeacherClassPhotoActivity.this.finish();
            } 
        }); 
		
		//给让布局滑动添加事件
		layoutSlideMenu.setOnScrollListener(new OnScrollListener() {
			
			public void doOnScroll(MotionEvent e1, MotionEvent e2, float distanceX,
					float distanceY) {
				// Drags on the sliding layout go through the same clamped scroll logic as gestures
				// caught by mGestureDetector.
				onScroll(distanceX);				
			}
			
			public void doOnRelease() {
				onRelease();				
			}
		});
		// 给按钮添加点击事件
		schoolNoticeDetialReturn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// 关闭Activity
				finish();
			}
		});
		classSwingCardDataList.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The viewer overlay appears right away and the bitmap fills in once the download
				// below completes.
				picWatcher.setVisibility(LinearLayout.VISIBLE);
				List<String> path = new ArrayList<String>();
				TeacherClassPhotoActivity.this.browsePath = TeacherClassPhotoActivity.this.picList.get(position);
		 
		 	    String picUrl =  TeacherClassPhotoActivity.this.picList.get(position);
		 	    // Swaps the character after the first underscore for "2" to request another size
		 	    // of the same file, e.g. "x_1.jpg" becomes "x_2.jpg".
		 	    picUrl = picUrl.substring(0,picUrl.indexOf("_")+1)+"2"+picUrl.substring(picUrl.indexOf("_")+2);
		 	    final String largePicUrl = picUrl;
				// The download runs on its own thread; the picture is shown on the UI thread.
				new Thread(new Runnable() {
					public void run() {
						try { 
							// Network access is not allowed on the main thread, so the URL is
							// opened inside this worker thread.
							URL id_path = new URL(largePicUrl); 
							InputStream is = id_path.openStream();  
							final Bitmap bmp = BitmapFactory.decodeStream(is);
							is.close(); 
							// Views may only be touched on the UI thread, so the field and
							// ImageView are set back there.
							runOnUiThread(new Runnable() {
								public void run() {
									TeacherClassPhotoActivity.this.saveBmp = bmp;
									imageViewPicture.setImageBitmap(TeacherClassPhotoActivity.this.saveBmp);
								}
							});
				        } catch (Exception e) { 
				            e.printStackTrace();
				            
				        } 			
					}
				}).start();
			}
		});
		
		picWatcher.setOnClickListener(new OnClickListener() { 
            public void onClick(View view) {                  	
            	// Tapping anywhere on the overlay hides it again; the bitmap stays in saveBmp.
            	view.setVisibility(LinearLayout.INVISIBLE);
            	
            } 
        }); 
		
		savePic.setOnClickListener(new OnClickListener() { 
            public void onClick(View view) {  
        
            	
            	// Random UUID with dashes removed gives a unique 32-character base name, so
            	// repeated saves never overwrite each other.
            	String imgName = UUID.randomUUID().toString().replaceAll("-", "");
            	
        	 	String fileDir = Environment.getExternalStorageDirectory().toString() + 
							getResources().getString(R.string.localFile);
            
                // mkdirs creates every missing parent of the target folder before the file is
                // opened.
                if(!new File(fileDir).exists()){  
                    new File(fileDir).mkdirs();  
                }
                // Appends whatever follows the character after the first underscore of browsePath,
                // e.g. "x_2.jpg" gives ".jpg".
                String absolutePath =  fileDir+File.separator+imgName+
                		TeacherClassPhotoActivity.this.browsePath.substring(TeacherClassPhotoActivity.this.browsePath.indexOf("_")+2);
                
                try { 
                	Bitmap bitmap = TeacherClassPhotoActivity.this.saveBmp;
	                // Skips writing when no large picture has been decoded yet or the bitmap is
	                // empty.
	                if(bitmap!=null&&bitmap.getHeight()!=0){
	                	BufferedOutputStream bos = new BufferedOutputStream(
	                			new FileOutputStream(absolutePath, false)); 
	                	// Quality 100 keeps the JPEG at its highest quality setting.
	                	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
	                	bos.flush();  
	                	bos.close();
	                	
	                	// Custom toast view so the full saved path is shown on a black box at
	                	// screen centre.
	                	Toast toast = new Toast(getApplicationContext());   
                		toast.setDuration(Toast.LENGTH_SHORT);   
                		toast.setGravity(Gravity.CENTER, 0, 0);   
                		LinearLayout linear = new LinearLayout(getApplicationContext());   
                		TextView tv = new TextView(getApplicationContext());   
                		tv.setPadding(20, 15, 20, 15);   
                		tv.setBackgroundColor(Color.rgb(0, 0, 0));   
                		tv.setTextColor(Color.rgb(255, 255, 255));   
                		tv.setText("保存路径："+absolutePath);   
                		linear.addView(tv);   
                		toast.setView(linear);   
                		toast.show();  
	                	
	                	//插入图片到系统相册 
	                	 ContentValues values = new ContentValues();
	                     // Registering the file path with MediaStore makes the saved picture
	                     // visible to gallery apps.
	                     values.put(Media.DATA, absolutePath); 
	                	 values.put(Media.DESCRIPTION,"photo");  
	            	     values.put(Media.MIME_TYPE, "image/png");
	            	     ContentResolver cr = getContentResolver(); 
	            	     Uri uri =  Media.EXTERNAL_CONTENT_URI;
	            	     cr.insert(uri, values);
	                	
	                }
	    			
		        } catch (Exception e) { 
		            e.printStackTrace();
		            
		        } 
            } 
        });
		
		classDataList.setOnItemClickListener(new OnItemClickListener() {			
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the row position, which matches classlist because the adapter is built
				// on that same list.
				TeacherClassPhotoActivity.this.classId = classlist.get(arg2).get("classId");
				// Restarts this same activity with the chosen class in its extras;
				// GetClassInfoTask reads that extra to pick which photos to load.
				Intent intent = new Intent(TeacherClassPhotoActivity.this, TeacherClassPhotoActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("classId", TeacherClassPhotoActivity.this.classId);
				intent.putExtras(bundle);
				startActivity(intent);
				TeacherClassPhotoActivity.this.finish();
			}
			
		});
		
	}

	public void initComponent() {
	    //主layout
		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		//左部分layout
		leftLayout = (RelativeLayout) findViewById(R.id.leftLayout);
		
		// The activity is the touch listener for both layouts so every touch passes through
		// onTouch and then mGestureDetector.
		mainLayout.setOnTouchListener(this);
		leftLayout.setOnTouchListener(this);
		//让布局使其滑动
		layoutSlideMenu = (LayoutRelative) findViewById(R.id.layoutSlideMenu);
		//显示和隐藏按钮
		hiddenOrShowButton = (ImageView) findViewById(R.id.hiddenOrShowButton);
		hiddenOrShowButton.setOnTouchListener(this);
		//班级列表
		classDataList = (ListView) findViewById(R.id.classDataList);
		//返回按钮
		schoolNoticeDetialReturn = (Button) findViewById(R.id.schoolNoticeDetialReturn);
		//照片GridView
		classSwingCardDataList = (GridView) findViewById(R.id.classSwingCardDataList);
		
		gotoMyPhoto =(ImageView) findViewById(R.id.gotoMyPhoto);
		picWatcher =(LinearLayout) findViewById(R.id.picWatcher);
		savePic =(ImageView) findViewById(R.id.savePic);
		
		imageViewPicture = (ImageView) findViewById(R.id.imageViewPicture);
		
		//获取登录用户信息
		LoginUserToken person = LoginUserToken.getInstance();
		// The user type and login name read here are sent as the request body for the class list.
		this.userType = person.getUserType();
		this.loginName = person.getLoginName();
		Map<String, String> bodyParamsMapInit = new HashMap<String, String>();

		//获取得到班级信息
		bodyParamsMapInit.put("userType", this.userType);
		bodyParamsMapInit.put("loginName", this.loginName);
		
		// For user type "7" the personal-photo link, the upload area and its divider are hidden.
		if(this.userType.equals("7")){  //为家长
			gotoMyPhoto.setVisibility(LinearLayout.INVISIBLE);
			//上传照片隐藏
			LinearLayout uploadLayout =(LinearLayout) findViewById(R.id.uploadLayout);
			uploadLayout.setVisibility(LinearLayout.GONE);		
			findViewById(R.id.line1).setVisibility(LinearLayout.GONE); 
		}
		
		// Runs before the adapter below is created, but its onPostExecute only runs later on the
		// UI thread, so classAdapter1 exists by the time it is notified.
		GetClassInfoTask getLeftClassInfo = new GetClassInfoTask(
				TeacherClassPhotoActivity.this);
		getLeftClassInfo.execute(bodyParamsMapInit);	
		
		//获取得到班级名字
		classAdapter1 = new SimpleAdapter(this, classlist,
				R.layout.teacher_class_photo_sub5, new String[]{"className"}, new int[]{ R.id.classname });
		classDataList.setAdapter(classAdapter1);
				
		
		
		// Long press is disabled so a held finger still produces scroll events for the slide menu.
		mGestureDetector = new GestureDetector(this);
	    mGestureDetector.setIsLongpressEnabled(false);
	    
	    // Must run after the layouts are found, since it reads and changes their layout params.
	    resizeLayout();
	}
	static class ViewHolder{
		TextView subject = null;
		Button subjectButton = null;
	}
	/**
	 * 获取得到班级数据信息
	 */
	private class GetClassInfoTask
			extends
			WeakAsyncTask<Map<String, String>, Integer, Map<String, Object>, TeacherClassPhotoActivity> {

		/**
		 * Loading dialog shown in onPreExecute and dismissed in onPostExecute.
		 */
		private CustomProgressDialog progressTipsDialog = null;

		public GetClassInfoTask(TeacherClassPhotoActivity target) {
			super(target);
		}

		@Override
		protected void onPreExecute(TeacherClassPhotoActivity target) {
			progressTipsDialog = CustomProgressDialog.createDialog(target)
					.setMessage(
							target.getResources().getString(
									R.string.saveProgressMsg));
			progressTipsDialog.show();
		}

		@Override
		protected void onPostExecute(TeacherClassPhotoActivity target,
				Map<String, Object> result) {
			// Cleared before the check below, so an empty or failed response leaves the class list
			// empty.
			classlist.clear();
			if ((null != result) && (!(result.isEmpty()))) {
				// The map holds the ArrayList built in doInBackground, so this unchecked cast
				// matches.
				@SuppressWarnings("unchecked")
				ArrayList<ClassData> classList = (ArrayList<ClassData>) result
						.get("dataRecords");
				if (classList != null) {
					for (ClassData dto : classList) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("classId", dto.getClassId());
						map.put("className", dto.getClassName());
						classlist.add(map);
					}
					// Also publishes the list application-wide through MyApp.
					MyApp.setClassList(classlist);
					 classAdapter1.notifyDataSetChanged(); 
				}
				//当没有传班级过来时，显示第一个班级信息
				//判断该用户在这个班级是否有照片，然后传该班级的Id给后台，获取得到照片
				if(TeacherClassPhotoActivity.this.getIntent().getExtras()!=null){
					// A "classId" extra from a class-list tap wins; otherwise the first class in
					// the list is shown, and with no classes and no extra no photo request is
					// made.
					String classId = TeacherClassPhotoActivity.this.getIntent().getExtras().getString("classId");
					TeacherClassPhotoActivity.this.displayClassPhoto(classId,"1");
					System.out.println(classId+"班级id");
				}else if (!classlist.isEmpty()){
					//获取班级的照片
					TeacherClassPhotoActivity.this.displayClassPhoto(classlist.get(0).get("classId"),"1");
					System.out.println("bundle 为空");
				}		
			}
			progressTipsDialog.dismiss();
			progressTipsDialog = null;
		}

		@Override
		protected Map<String, Object> doInBackground(TeacherClassPhotoActivity target,
				Map<String, String>... params) {
			// 服务器响应字符串
			String responseStr = RemoteServerTools.remoteServerVisited(target,
					target.getResources().getString(R.string.remoteAddress)
							+ target.getResources().getString(
									R.string.getClassInfo), params[0]);
			Map<String, Object> retMap = new HashMap<String, Object>();

			// 判断返回字符串是否非空或非Null
			if (CommonTools.isNotEmpty(responseStr)) {
				// Any JSON error leaves retMap without "dataRecords", which onPostExecute treats
				// like an empty response.
				try {
					JSONObject jsonString = new JSONObject(responseStr);
					JSONArray jsonArray = jsonString.getJSONArray("result");
					List<ClassData> classList = new ArrayList<ClassData>();
					if (jsonArray != null && jsonArray.length() > 0) {
						for (int index = 0; index < jsonArray.length(); index++) {
							JSONObject classData = (JSONObject) jsonArray
									.get(index);
							ClassData dto = new ClassData();
							dto.setClassId(classData.getString("classId"));
							dto.setClassName(classData.getString("className"));
							// Every entry must hold classId, className and classUser; a missing
							// key throws and drops the whole list.
							dto.setClassUsers(classData.getString("classUser"));
							classList.add(dto);
						}
					}
					retMap.put("dataRecords", classList);

				} catch (Exception exception) {
					 
				}

			}

			return retMap;
		}

	}
	
	/**
	 * Starts an asynchronous photo load for one class; fileStyle is passed to the server unchanged
	 * and every call here uses "1".
	 */
	protected  void  displayClassPhoto(String classId,String fileStyle){
	    Map<String, String> bodyParamsMapInit = new HashMap<String, String>();
		//请求
		bodyParamsMapInit.put("classId", classId);
		bodyParamsMapInit.put("fileStyle", fileStyle);
		GetPhotoTask getPhotoInfo = new GetPhotoTask(
				TeacherClassPhotoActivity.this);
		getPhotoInfo.execute(bodyParamsMapInit);
	}
	
	/**
	 * Static list of grid rows, each a map with the decoded bitmap under "pic" and its URL under
	 * "picPath".
	 */
	private static List<Map<String, Object>> photoList = new ArrayList<Map<String, Object>>();
	/**
	 * 获取照片信息
	 */
	private class GetPhotoTask
			extends WeakAsyncTask<Map<String, String>, Integer, Map<String, Object>, TeacherClassPhotoActivity> {

		private CustomProgressDialog progressTipsDialog = null;

		public GetPhotoTask(TeacherClassPhotoActivity target) {
			super(target);
		}

		@Override
		protected void onPreExecute(TeacherClassPhotoActivity target) {
			progressTipsDialog = CustomProgressDialog.createDialog(target)
					.setMessage(
							target.getResources().getString(
									R.string.saveProgressMsg));
			progressTipsDialog.show();
		}

	 
		@Override
		protected Map<String, Object> doInBackground(TeacherClassPhotoActivity target,
				Map<String, String>... params) {
			// 服务器响应字符串
			String responseStr = RemoteServerTools.remoteServerVisited(target,
					target.getResources().getString(R.string.remoteAddress)
							+ target.getResources().getString(
									R.string.getClassPhoto), params[0]);
			Map<String, Object> retMap = new HashMap<String, Object>();
			String address = target.getResources().getString(R.string.remoteAddress);
			String ip = address.substring(0, address.indexOf("/", 8));	//截取协议和主机部分
			
			// 判断返回字符串是否非空或非Null
			if (CommonTools.isNotEmpty(responseStr)) {
				try {
					JSONObject jsonString = new JSONObject(responseStr);
					JSONArray jsonArray = jsonString.getJSONArray("result");
					List<String> classList = new ArrayList<String>();
					if (jsonArray != null && jsonArray.length() > 0) {
						for (int index = 0; index < jsonArray.length(); index++) {
							JSONObject classData = (JSONObject) jsonArray
									.get(index);
							// Server paths are relative, so each one is joined to the scheme and
							// host into a full URL.
							classList.add(ip+classData.getString("fileRelativePath"));
						}
					}
					retMap.put("dataRecords", classList);
					// Each photo is downloaded and decoded here, off the UI thread; one that
					// fails to load is kept as null.
					List<Bitmap> bitmaps = new ArrayList<Bitmap>();
					for (String photoPath : classList) {
						Bitmap bmp = null;
						try {
							// Each download has its own try block, so one failed photo adds a null
							// and the loop goes on with the rest.
							InputStream is = new URL(photoPath).openStream();
							bmp = BitmapFactory.decodeStream(is);
							is.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// A null is still added so that index i in bitmaps lines up with index i
						// in classList.
						bitmaps.add(bmp);
					}
					retMap.put("bitmaps", bitmaps);

				} catch (Exception exception) {
					 
				}
			}

			return retMap;
		}

		@Override
		protected void onPostExecute(TeacherClassPhotoActivity target,
				Map<String, Object> result) {
			super.onPostExecute(target, result);
			// The static list is cleared on every result, so the grid only ever shows the latest
			// class.
			photoList.clear(); //清空内容
			if (null != result && result.size() > 0) {
				ArrayList<String> path = (ArrayList<String>) result.get("dataRecords");
				List<Bitmap> bitmaps = (List<Bitmap>) result.get("bitmaps");
				for(int i = 0; i < path.size(); i++ ){
					
					try { 
						System.out.println(path.get(i)+"okokokokok");
						Bitmap bmp = bitmaps.get(i);
						// Photos that failed to download are dropped from the grid and from
						// picList alike, so both stay in the same order.
						if(bmp!=null){
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("pic", bmp);
							map.put("picPath", path.get(i)); 
							photoList.add(map);
							TeacherClassPhotoActivity.this.picList.add(path.get(i));
						}
						
			        } catch (Exception e) { 
			            e.printStackTrace();
			        } 
				} 
				// The grid gets a fresh adapter only when the response map is not empty; otherwise
				// the previous adapter stays.
				TeacherClassPhotoActivity.this.doPicture(photoList);
			}
			progressTipsDialog.dismiss();
			progressTipsDialog = null;
		}

	}

	
	/**
	 * Builds a new adapter for the grid each time it is called; SimpleAdapter cannot put a Bitmap
	 * into an ImageView by itself, hence the binder.
	 */
	protected void doPicture(List<Map<String, Object>> photoList){
		SimpleAdapter adapter = new SimpleAdapter(this,
				photoList, R.layout.teacher_class_photo_sub8, new String[]{"pic"}, new int[]{ R.id.imageView1 });
			//扩展SimpleAdapter内的ViewBinder类，使其能够处理图像显示。
			
			//setViewValue 传入3个参数，视图，数据，字符串
			adapter.setViewBinder(new ViewBinder() {
				   public boolean setViewValue(View view, Object data,String textRepresentation) {
				    boolean bind = false;
				    // Returning false for anything other than a Bitmap in an ImageView lets
				    // SimpleAdapter fall back to its own binding.
				    if( (view instanceof ImageView) && (data instanceof Bitmap) ) {
				    	ImageView iv = (ImageView) view;
				    	iv.setImageBitmap((Bitmap) data);
				     bind = true;
				    }
				    return bind;   
				   }
				});
			
			classSwingCardDataList.setAdapter(adapter);
	}
	
	/**
	 * 调节布局大小
	 */
	private void resizeLayout() {
		// Main layout takes the full screen width and the left panel is pushed left by its own
		// width, so it starts hidden.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Resize mainLayout
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainLayout
				.getLayoutParams();
		lp.width = dm.widthPixels;
		mainLayout.setLayoutParams(lp);

		// Resize leftLayout
		RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) leftLayout
				.getLayoutParams();
		lp1.leftMargin = -lp1.width;
		leftLayout.setLayoutParams(lp1);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isExecute = false;

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Hide sliding menu
			RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) mainLayout
					.getLayoutParams();
			// Back is consumed whenever the main layout is offset; only a positive offset (panel
			// open) triggers the slide closed.
			if (lp1.leftMargin != 0) {
				if (lp1.leftMargin > 0) {
					// Execute slide to left
					new SlideMenu().execute(
							leftLayout.getLayoutParams().width, -30);
				}

				isExecute = true;
			}
		}

		if (!(isExecute)) {
			isExecute = super.onKeyDown(keyCode, event);
		}

		return isExecute;
	}
	
	/**
	 * Moves the layouts in steps of params[1] pixels until a total of params[0] pixels is covered;
	 * a negative step slides left, a positive one right.
	 */
	public class SlideMenu extends AsyncTask<Integer, Integer, Void> {

		public SlideMenu() {
		}

		protected Void doInBackground(Integer... params) {
			// Calculate how many loop
			int count = params.length;
			// Number of steps is the ceiling of distance over step size: 200 px at 30 px is 6
			// remainder 20, so 7 steps.
			int loop = params[0] / Math.abs(params[1]);
			if (params[0] % Math.abs(params[1]) != 0) {
				loop++;
			}

			for (int i = 0; i < loop; i++) {
				// The work runs off the UI thread but each step is published so the layout changes
				// happen in onProgressUpdate on the UI thread.
				publishProgress(params[0], params[1], i + 1);
			}

			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
			int count = progress.length;
			int leftMargin = 0;
			// Distance still left after this step; for 200 px at 30 px, steps 1 to 6 move 30 each
			// and step 7 has remain -10, so it moves 30 - 10 = 20, giving 200 in all.
			int remain = progress[0] - Math.abs(progress[1]) * progress[2];

			if (progress[1] < 0) {
				if (remain > 0) {
					leftMargin = progress[1];
				} else {
					leftMargin = -(Math.abs(progress[1]) - Math.abs(remain));
				}
			} else {
				if (remain > 0) {
					leftMargin = progress[1];
				} else {
					leftMargin = Math.abs(progress[1]) - Math.abs(remain);
				}
			}

			rollLayout(leftMargin);
		}
	}
	
	/**
	 * Shifts the main layout right by scroll (left when negative) and moves the left panel by the
	 * same amount so the two stay side by side.
	 */
	private void rollLayout(int scroll) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainLayout
				.getLayoutParams();
		lp.leftMargin = lp.leftMargin + scroll;
		// The right margin shrinks by the same amount so the main layout keeps its width rather
		// than being squeezed.
		lp.rightMargin = lp.rightMargin - scroll;
		mainLayout.setLayoutParams(lp);

		RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) leftLayout
				.getLayoutParams();
		lp1.leftMargin = lp1.leftMargin + scroll;
		leftLayout.setLayoutParams(lp1);
	}
	
	private void onScroll(float distanceX) {
		bIsScrolling = true;

		mScroll += distanceX;
		RelativeLayout.LayoutParams lpMain = (RelativeLayout.LayoutParams) mainLayout
				.getLayoutParams();
		RelativeLayout.LayoutParams lpLeft = (RelativeLayout.LayoutParams) leftLayout
				.getLayoutParams();

		// Positive total means closing: with the panel open the shift is capped at its current
		// margin; when closed the total is capped at 0, or the call returns if the gesture began
		// open.
		if (mScroll > 0) {
			int min = 0;
			if (lpMain.leftMargin > 0) {
				min = lpMain.leftMargin;
			} else if (lpMain.leftMargin <= 0){
				if (iLimited > 0) {
					return;
				}

				min = 0;
			}
			if (mScroll >= min) {
				mScroll = min;
			}
		} else if (mScroll < 0) {
			int max = 0;
			if (lpMain.leftMargin >= 0) {
				if (iLimited < 0) {
					return;
				}

				max = lpLeft.width - Math.abs(lpMain.leftMargin);
			} else if (lpMain.leftMargin < 0) {
				max = Math.abs(lpMain.leftMargin);
			}
			if (mScroll <= -max) {
				mScroll = -max;
			}
		}

		// Scroll
		if (mScroll != 0) {
			// The clamped running total is applied with the opposite sign, since a leftward finger
			// movement gives a positive distance.
			rollLayout(-mScroll);
		}
	}
	
	private void onRelease() {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
		// Snaps open if the panel is past half its width, otherwise closed; a main layout at
		// margin 0 or below is left alone.
		if (lp.leftMargin > 0){
			if (Math.abs(lp.leftMargin) > leftLayout.getLayoutParams().width / 2) {
				//Execute slide to right
				new SlideMenu().execute(leftLayout.getLayoutParams().width - Math.abs(lp.leftMargin), SPEED);
			} else {
				//Execute slide to left
				new SlideMenu().execute(Math.abs(lp.leftMargin), -SPEED);
			}
		}
	}

	/**
	 * Interface method with no action; the list and grid clicks are handled by the listeners set
	 * in bindingOperation.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	/**
	 * Each new gesture resets the scroll total and records which side the panel starts on.
	 */
	public boolean onDown(MotionEvent e) {
		bIsScrolling = false;
		mScroll = 0;
		iLimited = 0;

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
		if (lp.leftMargin > 0) {
			iLimited = 1;
		} else if (lp.leftMargin < 0) {
			iLimited = -1;
		}

		// Returning true is needed so the GestureDetector keeps delivering the scroll and tap
		// events of this gesture.
		return true;
	}
	
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		return false;
	}
	
	public void onLongPress(MotionEvent e) {
		
	}
	
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {		
		onScroll(distanceX);
		return false;
	}
	
	public void onShowPress(MotionEvent e) {
		
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		mClickedView = v;

		// Action 1 is MotionEvent.ACTION_UP: lifting the finger after a drag snaps the panel open
		// or closed.
		if (1 == event.getAction()) {
			if (bIsScrolling) {
				onRelease();
			}
		}

		return mGestureDetector.onTouchEvent(event);
	}
	
	public boolean onSingleTapUp(MotionEvent e) {

		// Slide
		if (mClickedView != null) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainLayout
					.getLayoutParams();

			// Only the show/hide button toggles: a closed panel slides right by its full width,
			// any other offset slides left by the same width.
			if (mClickedView == hiddenOrShowButton) {
				if (lp.leftMargin == 0) {
					// Execute slide to right
					new SlideMenu().execute(
							leftLayout.getLayoutParams().width, SPEED);
				} else {
					// Execute slide to left
					new SlideMenu().execute(
							leftLayout.getLayoutParams().width, -SPEED);
				}
			} 
		}

		return true;
	}
	

}
