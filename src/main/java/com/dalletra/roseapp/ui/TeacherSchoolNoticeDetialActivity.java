/*
 * Shows one school notice passed in through the intent extras: the title, the publisher and time,
 * the body text and an optional image. The body and the image URL arrive as one "allContent"
 * string, split at the last separator. The separator is picked by a per-user preference. The image
 * comes from the bitmap cache, the local file or a download, and is scaled to the screen width.
 * Tapping the image opens a full-view screen, a long press on the image offers saving it, and a
 * long press on the body text offers copying. The view fields are assigned only in initComponent,
 * and onCreate reads them right after initActivity.
 */
package com.dalletra.roseapp.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.task.helper.ImageOperationHelper.OnDownloadImageListener;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.WeakAsyncTask;
import com.dalletra.roseapp.util.copyPicUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知公告详情界面
 * 
 */
public class TeacherSchoolNoticeDetialActivity  extends AbstractCommonActivity implements OnLongClickListener {
	// 标题名称
	private TextView titleName= null;
	
	// 返回按键
	private Button schoolNoticeDetialReturn = null;
	//标题
	private TextView schoolNoticeTitle = null;
	//通知或公告时间
	private TextView schoolNoticeTime = null;
	//公告图片
	private ImageView schoolNoticeImage = null;
	/**
	 * Wraps the image and its progress bar; shown only when the notice carries a non-empty image
	 * URL, otherwise set to GONE.
	 */
	private RelativeLayout schoolNoticeImageLayout = null;
	//内容布局
	private TextView schoolNoticeContent = null;
	//图片加载等待标签
	private ProgressBar photoProgressTips;
	
	/**
	 * Loads images from local storage or the network and hands the bitmap back through
	 * OnDownloadImageListener callbacks.
	 */
	private ImageOperationHelper operationHelper;
	
	/**
	 * Text after the last separator in the content; also the base of the cache key and of the
	 * download URL.
	 */
	private String picUrl;
	
	/**
	 * Last path segment of picUrl; the onCreate image path and the save popup both rebuild the
	 * local file path from it.
	 */
	private String fileName;
	
	//获取宽度
	private int winWidth;

	private LinearLayout schoolNoticeLayout;
	//公告文本内容
	private  String textValue;

	/**
	 * Fills every view from the extras only when "bol" is "true"; the image branch then picks a
	 * cache, local file or download path.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.initActivity(savedInstanceState, R.layout.teacher_school_notice_detial);
		
		@SuppressWarnings("unused")
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINESE);
		//获取可能到来的集合对象
		Bundle meacsBundle = this.getIntent().getExtras();
		operationHelper = new ImageOperationHelper(this);
		
		//获取屏幕宽度-用于动态加载图片
		getWin();
		
		// Only the exact string "true" fills the screen; any other value leaves the views as the
		// layout defines them.
		boolean equals = meacsBundle.getString("bol").equals("true");
		
		// Any exception while splitting or loading is caught below, so views set before the
		// failure keep their values and the rest stay empty.
		try {
			 if (equals) {
				//标题
				schoolNoticeTitle.setText(meacsBundle.getString("noticeTitle"));
				// Publisher and time share one line, separated by three spaces.
				schoolNoticeTime.setText(meacsBundle.getString("publishMan")+"   "+meacsBundle.getString("allTime"));
				String content = meacsBundle.getString("allContent");
				String msgTitleName = meacsBundle.getString("msgTitleName");
				
				// The header reads the message title name followed by "详情", one size step above
				// the base text size.
				titleName.setText(msgTitleName+"详情");
				titleName.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 6);
				
				// Empty content skips both the image and the body, leaving them as laid out.
				if (CommonTools.isNotEmpty(content)) {
					// The preference file is keyed by the login name, so each user has their own
					// separator setting.
					SharedPreferences	   sp = getSharedPreferences("schoolIdserviceIp"+LoginUserToken.getInstance().getLoginName(), MODE_PRIVATE);
					String contentnew="";
					String isNewSeparators = sp.getString("isNewSeparators", "");
					// With the flag set, "#" becomes "┋" before splitting: "Hello#img/a.jpg" gives
					// textValue "Hello", picUrl "img/a.jpg" and fileName "a.jpg"; "Hello#" gives
					// an empty picUrl, which hides the image. Content with no separator makes
					// substring(0, -1) throw, which the catch below absorbs.
					if("1".equals(isNewSeparators)){//当为1时,将旧分隔符换位新分隔符
						 contentnew = content.replace("#", "┋");
						 textValue = contentnew.substring(0,contentnew.lastIndexOf("┋"));
						 picUrl = contentnew.substring(contentnew.lastIndexOf("┋")+1);
					}else{//不为1及其他情况,统一采用旧分隔符
						 // Any other flag value, including a missing one, turns "┋" into "#", so
						 // both separator styles split the same way.
						 contentnew = content.replace("┋", "#");
						 textValue = contentnew.substring(0,contentnew.lastIndexOf("#"));
						 picUrl = contentnew.substring(contentnew.lastIndexOf("#")+1);
					}
					
					// When picUrl has no "/", lastIndexOf gives -1 and the whole picUrl becomes
					// the file name.
					fileName = picUrl.substring(picUrl.lastIndexOf("/")+1);
					// The "@!480a" suffix is also added to the download URL and the cache key, so
					// the local file, the cache entry and the remote variant name the same image.
					final String localRelativeImagePath = getResources().getString(R.string.localFile) + "/" + fileName +"@!480a";
					if (CommonTools.isNotEmpty(picUrl)) {
						schoolNoticeImageLayout.setVisibility(View.VISIBLE);
						final ImageView mImageView = schoolNoticeImage;
						final ProgressBar mProgressBar = photoProgressTips;
						// Absolute path: external storage root plus the relative path built above.
						File localFile = new File(Environment.getExternalStorageDirectory().toString() + localRelativeImagePath);
						mImageView.setClickable(false);
						schoolNoticeImage.setClickable(false);
						// A long press on the image runs onLongClick below, which opens the save
						// popup.
						schoolNoticeImage.setOnLongClickListener(this);
						// An existing local file is used from the cache if possible, else decoded
						// from disk; with no local file the image is downloaded.
						if (localFile.exists()) {
							Bitmap bitmap = ImageOperationHelper.getBitmapFromImageCache(picUrl +"@!480a");
							if (bitmap != null) {
								int srcHeight = bitmap.getHeight();
				    			int srcWidth = bitmap.getWidth();
				    			
				    			ViewTreeObserver vto2 = schoolNoticeImage.getViewTreeObserver();  
				    			vto2.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
				    			     @Override
				    			     public void onGlobalLayout() {
				    			         mImageView.getViewTreeObserver().removeGlobalOnLayoutListener (this);  
				    			     }   
				    			});   
				    			
				    			// Keeps the aspect ratio at full screen width: at width 1080, an
				    			// 800x600 bitmap gets height 1080*600/800 = 810; integer division
				    			// truncates.
				    			int height = winWidth*srcHeight/srcWidth;
								RelativeLayout.LayoutParams layoutParams= new RelativeLayout.LayoutParams(winWidth, height);
								mImageView.setLayoutParams(layoutParams);
				    			mImageView.setImageBitmap(bitmap);
				    			// A tap opens WatchSingleHDPhoto with the absolute local path in
				    			// the "imageUrl" extra.
				    			mImageView.setOnClickListener(new OnClickListener() {
				    				@Override
				    				public void onClick(View arg0) {
				    					// 跳转到单张高清图界面
				    					String imageUrl = Environment.getExternalStorageDirectory().toString() + localRelativeImagePath;
				    					Intent intent = new Intent(TeacherSchoolNoticeDetialActivity.this,WatchSingleHDPhoto.class);
				    					intent.putExtra("imageUrl",imageUrl);
				    					startActivity(intent);
				    				}
				    			});
							}else {
								// Reads the existing local file in the background; the callback
								// sizes the image as above and stores the bitmap in the cache
								// under picUrl.
								operationHelper.downloadLocalImageNew(
										localRelativeImagePath,
										new OnDownloadImageListener() {

											@Override
											public void downloadImage(
													String relativePath,
													Bitmap bitmap) {
												 // A null bitmap, as from a failed read, leaves the
												 // image view empty and without a click action.
												 if (schoolNoticeImage != null && bitmap != null) {
												   	 	int srcHeight = bitmap.getHeight();
												   		int srcWidth = bitmap.getWidth();
												   		int height = winWidth*srcHeight/srcWidth;
														RelativeLayout.LayoutParams layoutParams= new RelativeLayout.LayoutParams(winWidth, height);
														schoolNoticeImage.setLayoutParams(layoutParams);
												   		schoolNoticeImage.setImageBitmap(bitmap);
												   		ImageOperationHelper.addBitmapToImageCache(picUrl, bitmap);
												   		schoolNoticeImage.setOnClickListener(new OnClickListener() {
								    						@Override
								    						public void onClick(View arg0) {
								    							// 跳转到单张高清图界面
								    							String imageUrl = Environment.getExternalStorageDirectory().toString() + localRelativeImagePath;
								    							Intent intent = new Intent(TeacherSchoolNoticeDetialActivity.this,WatchSingleHDPhoto.class);
								    							intent.putExtra("imageUrl",imageUrl);
								    							startActivity(intent);
								    						}
												   		});
												 }
											}
										}, true);
							}
						} else {
							// The progress bar shows only while downloading; the callback hides it
							// once a bitmap arrives, so a failed download leaves it visible.
							mProgressBar.setVisibility(View.VISIBLE);
							// Downloads the suffixed URL; the callback sizes the image and binds
							// the full-view tap to the local path.
							operationHelper.downloadImageNew(picUrl +"@!480a",
									new OnDownloadImageListener() {
										@Override
										public void downloadImage(
												String relativePath, Bitmap bitmap) {
											 if (schoolNoticeImage != null && bitmap != null) {
												 	mProgressBar.setVisibility(View.INVISIBLE);
											    	int srcHeight = bitmap.getHeight();
											   		int srcWidth = bitmap.getWidth();
											   		int height = winWidth*srcHeight/srcWidth;
													RelativeLayout.LayoutParams layoutParams= new RelativeLayout.LayoutParams(winWidth, height);
													schoolNoticeImage.setLayoutParams(layoutParams);
											   		schoolNoticeImage.setImageBitmap(bitmap);
											   		schoolNoticeImage.setOnClickListener(new OnClickListener() {
							    						@Override
							    						public void onClick(View arg0) {
							    							// 跳转到单张高清图界面
							    							String imageUrl = Environment.getExternalStorageDirectory().toString() + localRelativeImagePath;
							    							Intent intent = new Intent(TeacherSchoolNoticeDetialActivity.this,WatchSingleHDPhoto.class);
							    							intent.putExtra("imageUrl",imageUrl);
							    							startActivity(intent);
							    						}
											   		});
											 }
										}
								}, true);
						}
					}else{
						// No image URL, so the image area takes no space.
						schoolNoticeImageLayout.setVisibility(View.GONE);
					}
					// The body text is set only after the image branch finishes without throwing.
					schoolNoticeContent.setText(textValue);
				}
			 }
		} catch (Exception e) {
			// Errors are only printed; the screen stays open with whatever was set.
			e.printStackTrace();
		}
	}

	/**
	 * Wires the return button to finish and a long press on the body to the copy popup.
	 */
	@Override
	public void bindingOperation() {
		// 返回按键
		schoolNoticeDetialReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		schoolNoticeContent.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				showPopupWindow1(arg0);
				// Returning false reports the long click as not consumed.
				return false;
			}
		});
	}
	//为动态加载 获取工作台宽度
	public void getWin(){
		//获取当手机分辨率 动态获取图表的高度
		DisplayMetrics metric = new DisplayMetrics();
		// Fills winWidth in pixels; onCreate calls this before parsing, since every image height
		// is computed from it.
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		winWidth = metric.widthPixels;
	}
	
	@SuppressWarnings("unused")
	private  static String bigPictureUrl;
	
	/** 任务：更新阅读状态 */
	private static class UpdateReadStatusTask extends WeakAsyncTask<Map<String, String>, Integer, String,TeacherSchoolNoticeDetialActivity> {
		public UpdateReadStatusTask(TeacherSchoolNoticeDetialActivity target) {
			super(target);
		}

		@Override
		protected void onPreExecute(TeacherSchoolNoticeDetialActivity context) {
		}

		@Override
		protected void onPostExecute(TeacherSchoolNoticeDetialActivity context,
				String loginKey) {
			if (CommonTools.isNotEmpty(loginKey)) {
				try {
					// Reads the "result" field; malformed JSON or a missing field throws
					// JSONException, which is printed.
					String result = new JSONObject(loginKey).getString("result");
					if ("0".equals(result)) {
					}
				} catch (JSONException e) {
				    e.printStackTrace();
				 }
			}
		}

		@Override
		protected String doInBackground(TeacherSchoolNoticeDetialActivity context,
				Map<String, String>... params) {
			// Sends only the first parameter map to the remote address joined with the
			// update-read-status action.
			String responseStr = RemoteServerTools.remoteServerVisited(context,context.getResources().getString(R.string.remoteAddress)
							+ context.getResources().getString(R.string.updateReadStatusAction), params[0]);
			// An empty response becomes null, so onPostExecute skips parsing.
			if (!CommonTools.isNotEmpty(responseStr)) {
				responseStr = null;
			}
			return responseStr;
		}
	}
	
	/**
	 * Binds all views and sets text sizes from the base size: title +6, time at base, body +2.
	 */
	@Override
	public void initComponent() {
		schoolNoticeDetialReturn =(Button) findViewById(R.id.schoolNoticeDetialReturn);
		schoolNoticeLayout = (LinearLayout) findViewById(R.id.schoolNoticeLayout);
		schoolNoticeTitle =(TextView) findViewById(R.id.schoolNoticeTitle);
		schoolNoticeTime =(TextView) findViewById(R.id.schoolNoticeTime);
		schoolNoticeImage = (ImageView) findViewById(R.id.schoolNoticeImage);
		schoolNoticeContent =(TextView) findViewById(R.id.schoolNoticeContent);
		photoProgressTips = (ProgressBar) findViewById(R.id.photoProgressTips);
		schoolNoticeImageLayout = (RelativeLayout) findViewById(R.id.schoolNoticeImageLayout);
		titleName  = (TextView)findViewById(R.id.titleName);
		
		schoolNoticeTitle.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 6);
		schoolNoticeTime.setTextSize(Constant.GET_BASE_SIZE_NUMBER);
		schoolNoticeContent.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 2);
		
	}
	
    /**
     * Back finishes the screen and still passes the key to the superclass.
     */
    @Override      
    public boolean onKeyDown(int keyCode, KeyEvent event) {      
        if (keyCode == KeyEvent.KEYCODE_BACK) {  
        	finish();
        } 
        return super.onKeyDown(keyCode, event);  
    }
    
    /**
     * Copy popup, shown below the pressed body text; copying takes the full current body text,
     * then closes the popup.
     */
    private void showPopupWindow1(View v) {
    	View contentView = LayoutInflater.from(this).inflate(R.layout.popitemnaoticetext, null);

		TextView copyBtn = (TextView) contentView.findViewById(R.id.copyBtn);
		// The last argument makes the popup focusable, so it takes focus while shown.
		PopupWindow popupWindow = new PopupWindow(contentView,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		
		copyBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				   final String s = schoolNoticeContent.getText().toString(); 
			       NoticeDetialActivity.copy(s, getBaseContext()); 
			       if (popupWindow.isShowing()){
					   popupWindow.dismiss();
				   }
			}
		});
		 // A background drawable is needed on older platform versions for outside touches to
		 // dismiss the popup.
		 popupWindow.setBackgroundDrawable(new BitmapDrawable());
		 //外部点击后popupWindow会消失
		 popupWindow.setOutsideTouchable(true);
		 popupWindow.showAsDropDown(v);
	}

	@Override
	public boolean onLongClick(View arg0) {
		showPopupWindow(arg0);
		// Returning true consumes the long press, so no tap, and no full-view screen, follows it.
		return true;
	}
	/**
	 * Save popup, centred on screen, with its button relabelled "收藏图片".
	 */
	private void showPopupWindow(View v) {
		
		View contentView = LayoutInflater.from(this).inflate(R.layout.popitemnaotice, null);

		TextView copyBtn = (TextView) contentView.findViewById(R.id.copyBtn);
		copyBtn.setText("收藏图片");
		PopupWindow popupWindow = new PopupWindow(contentView,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		
		copyBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Rebuilds the same absolute path the image branch used; if the file is missing,
				// decodeFile returns null and nothing is saved, but the popup still closes.
				String imageUrl = Environment.getExternalStorageDirectory().toString() + getResources().getString(R.string.localFile)+"/"+fileName+"@!480a";
				Bitmap bitmap = BitmapFactory.decodeFile(imageUrl);
				if(bitmap != null){
					copyPicUtils.saveImageToGallery(TeacherSchoolNoticeDetialActivity.this, bitmap);
				}
				if (popupWindow.isShowing()){
					popupWindow.dismiss();
			    }
			}
		});
		 popupWindow.setBackgroundDrawable(new BitmapDrawable());
		 //外部点击后popupWindow会消失
		 popupWindow.setOutsideTouchable(true);
		 // Centred on the window of the pressed view, with no offset.
		 popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
	}
}
