/*
 * Binds class-circle messages to ListView rows, using a left-hand layout for other people's
 * messages and a right-hand layout for the logged-in user's own, chosen by comparing sendOrReceive
 * with the login name. Each row shows an avatar, sender name, send time and one body view chosen
 * by msgType: text, a picture button or a voice button. Images are looked up first in the shared
 * image cache, then as a local file under the external-storage folder, and otherwise downloaded
 * asynchronously; the download callback finds its target view through a tag. Tapping a picture
 * fills the viewer views passed in by the activity, and tapping a voice message plays the local
 * file through the given helper while a frame animation runs.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.dto.ClassCircleData;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.task.helper.VoiceOperationHelper;
import com.dalletra.roseapp.task.helper.exception.VoiceFileNotFoundException;
import com.dalletra.roseapp.ui.ClassCircleActivity;
import com.dalletra.roseapp.ui.R;
import com.dalletra.roseapp.util.AsyncFileDownLoader;
import com.dalletra.roseapp.util.CommonPhotoUtil;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.DensityUtil;
import com.dalletra.roseapp.util.ZoomImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ClassCircleBaseAdapter extends BaseAdapter {

	private Context context;
	private List<ClassCircleData> data;
	private LayoutInflater mInflater;
	/**
	 * Used only to find row views by tag when an asynchronous download finishes, because the row
	 * that started the download may have been recycled by then.
	 */
	private ListView classCircleListView = null;
	/**
	 * Supplied by the caller rather than created here, so voice playback goes through the helper
	 * the activity owns.
	 */
	private VoiceOperationHelper operationHelper=null;
	private ImageOperationHelper imageOperationHelper=null;	
	/**
	 * These three views form a picture viewer owned by the activity; this adapter only makes it
	 * visible, hides the save button and sets the image.
	 */
	private ImageView savePic;
	private ZoomImageView imageViewPicture; //展示图片
	private LinearLayout picWatcher;
	/**
	 * Static, so a single animation is shared by every row and adapter instance, and each voice
	 * tap replaces it.
	 */
	private  static AnimationDrawable  ad2=null; 
	/**
	 * Rewritten on every voice-row bind, so values that a click listener needs later are copied
	 * into locals first.
	 */
	private String[] msgContentArray = null; //消息内容数组
	private AsyncFileDownLoader downLoader ;//声音文件下载类
	/**
	 * Holds the holder of the row currently being bound; download callbacks do not use it and look
	 * their views up by tag instead.
	 */
	private ViewHolder viewHolder = null;
	
	
	public ClassCircleBaseAdapter(Context context,ListView classCircleListView,ImageView savePic,
			                      ZoomImageView imageViewPicture,LinearLayout picWatcher,VoiceOperationHelper operationHelper) {
		this.context = context;
		this.classCircleListView = classCircleListView;
		this.savePic = savePic;
		this.imageViewPicture = imageViewPicture;
		this.picWatcher = picWatcher;
		this.operationHelper=operationHelper;
		imageOperationHelper = new ImageOperationHelper(this.context);
		downLoader = new AsyncFileDownLoader(this.context);
		// Starts as an empty list so getCount returns 0 before setData is called.
		data = new ArrayList<ClassCircleData>();
		mInflater = LayoutInflater.from(this.context);
	}
	
	

	@Override
	public int getItemViewType(int position) {
		if(data !=null && data.size() > 0){
			ClassCircleData dto = data.get(position);
			if (!LoginUserToken.getInstance().getLoginName().equals(dto.sendOrReceive)) {
				return 1;
			} else if(LoginUserToken.getInstance().getLoginName().equals(dto.sendOrReceive)){
				return 0;
			}
		}
		return super.getItemViewType(position);
	}
	
	
	@Override
	public int getViewTypeCount() {
		// Always two types, matching getItemViewType; the count must not change after the
		// adapter is attached.
		return 2;
	}
	
	public void setData(List<ClassCircleData> data){
		// Keeps the caller's list reference without calling notifyDataSetChanged.
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they do not stay with an item when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ClassCircleData dto = data.get(position);
		
		// Inflation happens only when no view is recycled; since getItemViewType keeps the layouts
		// apart, a recycled view is already the correct side.
		if(convertView == null){
				if (!LoginUserToken.getInstance().getLoginName().equals(dto.sendOrReceive)) {
					convertView = mInflater.inflate(R.layout.class_circle_data_item_left, null);
				} else if(LoginUserToken.getInstance().getLoginName().equals(dto.sendOrReceive)){
					convertView = mInflater.inflate(R.layout.class_circle_data_item_right, null);
				}
				viewHolder = new ViewHolder(); 	 
			 	viewHolder.ccHeadPhoto = (ImageView) convertView.findViewById(R.id.ccHeadPhoto); 
				viewHolder.ccSendRealName = (TextView)convertView.findViewById(R.id.ccSendRealName);
				
				viewHolder.ccSendTime = (TextView)convertView.findViewById(R.id.ccSendTime);
				viewHolder.ccMsgContent = (TextView)convertView.findViewById(R.id.ccMsgContent);
			
				viewHolder.ccMsgContentPhoto = (Button)convertView.findViewById(R.id.ccMsgContentPhoto);
				viewHolder.ccMsgContentVoice = (Button)convertView.findViewById(R.id.ccMsgContentVoice);
				
       
				// Text sizes are fixed once at inflate time and carry over to recycled views:
				// content is the base size plus 2 and the time is the base minus 2, so a base of
				// 14 gives 14, 16 and 12.
				viewHolder.ccSendRealName.setTextSize(Constant.GET_BASE_SIZE_NUMBER);
				viewHolder.ccMsgContent.setTextSize(Constant.GET_BASE_SIZE_NUMBER+2);
				viewHolder.ccSendTime.setTextSize(Constant.GET_BASE_SIZE_NUMBER-2);
				
				convertView.setTag(viewHolder);
				
		}else{
			
			 viewHolder = (ViewHolder)convertView.getTag();	
		}
		
		

		//头像
	   
		//接收者---对方
		if (!LoginUserToken.getInstance().getLoginName().equals(dto.sendOrReceive)) {
			// Clearing the tag first stops a recycled view from keeping the UUID of an earlier
			// download, which would let that late bitmap land on this row.
			viewHolder.ccHeadPhoto.setTag(null);
			if (CommonTools.isNotEmpty(dto.sendHeadPhoto)) {
				// The local folder must exist before a local path is used; if it cannot be
				// created, the placeholder avatar is shown.
				if(CommonPhotoUtil.createFolder(context.getResources().getString(R.string.localFile))){
					final String localFileName = dto.sendHeadPhoto;
					final String localFilePath = Environment.getExternalStorageDirectory().toString() + context.getResources().getString(R.string.localFile)+"/"+localFileName;
					
					//从图片缓存中获取
					Bitmap bitmap = ImageOperationHelper.getBitmapFromImageCache(dto.sendHeadPhoto);
					if(bitmap !=null){
						viewHolder.ccHeadPhoto.setImageBitmap(bitmap);
					}else{
						File localFile = new File(localFilePath);
						if (localFile.exists()) {
							bitmap = BitmapFactory.decodeFile(localFilePath);
							viewHolder.ccHeadPhoto.setImageBitmap(bitmap);
							// 添加到图片缓存中
							ImageOperationHelper.addBitmapToImageCache(dto.sendHeadPhoto, bitmap);
							
						} else {
							// The placeholder is set before downloading so a recycled row does not
							// keep showing the previous sender's avatar.
							viewHolder.ccHeadPhoto.setImageDrawable(context.getResources().getDrawable(R.drawable.mini_avatar));
							final String headPhotoUUID = CommonPhotoUtil.getUUID();
							// A fresh UUID tag lets the callback find this ImageView only if it is
							// still on screen with the same tag; a recycled view will have a new
							// or cleared tag, so a late download cannot land on the wrong row.
							viewHolder.ccHeadPhoto.setTag(headPhotoUUID);
							imageOperationHelper.downloadImage(dto.sendHeadPhoto, new ImageOperationHelper.OnDownloadImageListener() {
								@Override
								public void downloadImage(String relativePath, Bitmap bitmap) {
									ImageView headPhoto = (ImageView) classCircleListView.findViewWithTag(headPhotoUUID);
									if (headPhoto != null) {
										headPhoto.setImageBitmap(bitmap);
									}
								}
							}, true);
						}
					}
				}else{
					viewHolder.ccHeadPhoto.setImageDrawable(context.getResources().getDrawable(R.drawable.mini_avatar));
				}
			} else {
				viewHolder.ccHeadPhoto.setImageDrawable(context.getResources().getDrawable(R.drawable.mini_avatar));
			}
		} else if(LoginUserToken.getInstance().getLoginName().equals(dto.sendOrReceive)){
			//发送者---登录者自己
			if (CommonTools.isNotEmpty(LoginUserToken.getInstance().getUserIcon())) {
				// The user's own avatar is never downloaded here: it comes from the cache or the
				// local file, or else the placeholder is shown.
				String localFilePath = Environment.getExternalStorageDirectory().toString() + context.getResources().getString(R.string.localFile)+"/"+LoginUserToken.getInstance().getUserIcon();
				//从图片缓存中获取
				Bitmap bitmap = ImageOperationHelper.getBitmapFromImageCache(localFilePath);
				if (bitmap != null) {
					viewHolder.ccHeadPhoto.setImageBitmap(bitmap);
				} else {
					
					File localFile = new File(localFilePath);
					if (localFile.exists()) {
						bitmap = BitmapFactory.decodeFile(localFilePath);
						
						viewHolder.ccHeadPhoto.setImageBitmap(bitmap);
						// 添加到图片缓存中
						ImageOperationHelper.addBitmapToImageCache(localFilePath, bitmap);
					}else{
						viewHolder.ccHeadPhoto.setImageDrawable(context.getResources().getDrawable(R.drawable.mini_avatar));
					}
				}
			  
			} else {
				viewHolder.ccHeadPhoto.setImageDrawable(context.getResources().getDrawable(R.drawable.mini_avatar));
			}
		  
		} 
		
		//发布语的内容类型：0：文本；1：图片；2：语音 
		if ("0".equals(dto.msgType)) {
			viewHolder.ccMsgContent.setText(dto.msgContent);	
			viewHolder.ccMsgContent.setVisibility(View.VISIBLE);
			viewHolder.ccMsgContentPhoto.setVisibility(View.GONE);
			viewHolder.ccMsgContentVoice.setVisibility(View.GONE);
			
		} else if ("1".equals(dto.msgType)) {
			if (CommonPhotoUtil.createFolder(context.getResources().getString(R.string.localFile))) {
				// The local name is whatever follows the last "/", so ".../img/a1.jpg" gives
				// "a1.jpg"; with no slash, lastIndexOf returns -1 and the whole string is used.
				final String localFileName = dto.msgContent.substring(dto.msgContent.lastIndexOf("/") + 1);
				final String localFilePath = Environment.getExternalStorageDirectory().toString() + context.getResources().getString(R.string.localFile)+"/"+localFileName;
				
				//从图片缓存中获取
				viewHolder.ccMsgContentPhoto.setText("");
				viewHolder.ccMsgContentPhoto.setTag(null);
				// Pictures are cached under the full msgContent string but stored on disk under
				// the file name alone.
				Bitmap bitmap = ImageOperationHelper.getBitmapFromImageCache(dto.msgContent);
				if(bitmap !=null){
					viewHolder.ccMsgContentPhoto.setBackgroundDrawable(new BitmapDrawable(bitmap));
				}else{
                  File localFile = new File(localFilePath);
					
					if (localFile.exists()) {
						// The thumbnail is decoded within 140 by 80 dp, converted to pixels, which
						// keeps memory use small for list rows.
						Bitmap bitmap1 = ImageOperationHelper.getCompressBitmapFromFilePath1(localFilePath, DensityUtil.dip2px(context, 140.0F), DensityUtil.dip2px(context, 80.0F));
						viewHolder.ccMsgContentPhoto.setBackgroundDrawable(new BitmapDrawable(bitmap1));
						
						// 添加到图片缓存中
						ImageOperationHelper.addBitmapToImageCache(dto.msgContent, bitmap1);
					} else {
						viewHolder.ccMsgContentPhoto.setText("正在加载中...");
						// The file name serves as the tag, so the callback can find this button by
						// that name once the picture arrives.
						viewHolder.ccMsgContentPhoto.setTag(localFileName);
						imageOperationHelper.downloadImage1(dto.msgContent,
								new ImageOperationHelper.OnDownloadImageListener() {
									@Override
									public void downloadImage(String relativePath,
											Bitmap bitmap) {
										final Button msgContentPhoto = (Button) classCircleListView.findViewWithTag(localFileName);
										if (msgContentPhoto != null) {
											msgContentPhoto.setText("");
											msgContentPhoto.setBackgroundDrawable(new BitmapDrawable(bitmap));
											// Forces the visible rows to be rebound after the
											// picture arrives.
											notifyDataSetChanged();//刷新数据
										}
									}
								}, true,DensityUtil.dip2px(context, 140.0F), DensityUtil.dip2px(context, 80.0F));// 添加缩略的功能 
					}
					
				}
				
				
				// The file is checked at click time, so tapping a picture that is still
				// downloading does nothing.
				viewHolder.ccMsgContentPhoto.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						//查看大图
						File file = new File(localFilePath);
						if (file.exists()) {
						    WindowManager wm = ((ClassCircleActivity)context).getWindowManager();
						    final int width = wm.getDefaultDisplay().getWidth();
							Bitmap photo = ImageOperationHelper.getCompressBitmapFromFilePath(localFilePath,1028, 720);
							picWatcher.setVisibility(View.VISIBLE);
							savePic.setVisibility(View.INVISIBLE);
							imageViewPicture.setCurrentStatus(1);
							// The height is scaled so the picture fills the screen width and keeps
							// its aspect ratio: a 600x400 photo on a 1080-pixel-wide screen gives
							// 400*1080/600 = 720, so 1080x720; multiplying before dividing keeps
							// integer precision.
							imageViewPicture.setImageBitmap(ImageOperationHelper.zoomImg(photo, width, photo.getHeight()*width/photo.getWidth()));
						}
						
					}
				});
			}
			viewHolder.ccMsgContent.setVisibility(View.GONE);
			viewHolder.ccMsgContentPhoto.setVisibility(View.VISIBLE);
			viewHolder.ccMsgContentVoice.setVisibility(View.GONE);

		} else if ("2".equals(dto.msgType)) {
			
			// The preference file name includes the login name, so the separator setting is stored
			// per user; a missing value yields "" and selects the old separator.
			SharedPreferences zifuSharedPreferences = context.getSharedPreferences("schoolIdserviceIp"+LoginUserToken.getInstance().getLoginName(),Context.MODE_PRIVATE);
			String isNewSeparators=zifuSharedPreferences.getString("isNewSeparators","");
			
			if("1".equals(isNewSeparators)){//新分隔符
				msgContentArray = dto.msgContent.replace("##", "┋").split("┋");
			}else{//老分隔符
				msgContentArray = dto.msgContent.replace("┋", "##").split("##");
			}
			// 语音时长，按本条消息保存
			final String voiceLength = msgContentArray[0];

			if (CommonPhotoUtil.createFolder(context.getResources().getString(R.string.localFile))) {
				String fileName = msgContentArray[1].substring(msgContentArray[1].lastIndexOf("/") + 1);
				final String localFilePath = Environment.getExternalStorageDirectory().toString() + context.getResources().getString(R.string.localFile)+"/"+fileName;
				final String localFileName = fileName;
				File file = new File(localFilePath);
				if (file.exists()) {
					// The label shows the duration with a '' suffix, so "5" becomes "5''".
					viewHolder.ccMsgContentVoice.setText(msgContentArray[0]+"''");
				} else {
					viewHolder.ccMsgContentVoice.setText("正在加载中...");
					final String msgContentUUID = CommonPhotoUtil.getUUID();
					viewHolder.ccMsgContentVoice.setTag(msgContentUUID);
					String url = msgContentArray[1]; 
					 // The download runs in the background, and the label is set to the duration
					 // right afterwards within this same call.
					 downLoader.downloadFile(msgContentUUID, localFileName, url, new AsyncFileDownLoader.FileCallback() {
								@Override
								public void fileDownLoaded(String widgetToken, String filePath) {
									Button button = (Button) classCircleListView.findViewWithTag(widgetToken);
								}
					 });
					viewHolder.ccMsgContentVoice.setText(msgContentArray[0]+"''");
				}
				
				viewHolder.ccMsgContentVoice.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						//播放语音
						File file = new File(localFilePath);
						
						// The item is read again at click time through the captured position, so
						// it reflects the list as it is when tapped.
						ClassCircleData dto = data.get(position);//发送人接收人
						 
						if (!LoginUserToken.getInstance().getLoginName().equals(dto.sendOrReceive)){// 接收者---对方
							 ad2 = new AnimationDrawable();

							// A voiceLength of "3" runs the loop 4 times at 7 frames of 143 ms
							// each, giving 28 frames or about 4 seconds; a non-numeric length
							// throws NumberFormatException.
							int n = Integer.parseInt(voiceLength);
							for(int i=0;i<=n;i++){
								left_voice();
							}
						
							// One-shot makes the animation stop on its last frame instead of
							// looping after playback.
							ad2.setOneShot(true);
							 v.setBackgroundDrawable(ad2);
						}else if(LoginUserToken.getInstance().getLoginName().equals(dto.sendOrReceive)){// 发送者---登录者自己
							 ad2 = new AnimationDrawable();
							 int n = Integer.parseInt(voiceLength);
									for(int i=0;i<=n;i++){
										right_voice();
									}
								 ad2.setOneShot(true);
								 v.setBackgroundDrawable(ad2);
						}

						// The animation is set as the background even when the file is missing,
						// but it only starts, together with playback, when the file exists.
						if (file.exists()) {
							try {
								
								ad2.start();
								
								operationHelper.playVoice(file,ad2);
								
							} catch (VoiceFileNotFoundException e) {
								// A playback failure is reported to the user as a short toast
								// showing the exception message.
								Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}
						
					}
					
					
					// Adds one pass of 7 frames, 03-02-01-00-01-02-03, at 143 ms each, about 1001
					// ms in total, so each pass stands for roughly one second of voice.
					private void left_voice() {
						Drawable dd = context.getResources().getDrawable(R.drawable.cc_voice_contentbg_left_03);
						ad2.addFrame(dd, 143);// 设置每一帧的背景(图片)，以及每一帧的间隔时间(毫秒)
						 dd = context.getResources().getDrawable(R.drawable.cc_voice_contentbg_left_02);
						ad2.addFrame(dd, 143);
						 dd = context.getResources().getDrawable(R.drawable.cc_voice_contentbg_left_01);
						ad2.addFrame(dd, 143);
						 dd = context.getResources().getDrawable(R.drawable.cc_voice_contentbg_left_00);
						ad2.addFrame(dd, 143);
						 dd = context.getResources().getDrawable(R.drawable.cc_voice_contentbg_left_01);
						ad2.addFrame(dd, 143);
						 dd = context.getResources().getDrawable(R.drawable.cc_voice_contentbg_left_02);
						ad2.addFrame(dd, 143);
						 dd = context.getResources().getDrawable(R.drawable.cc_voice_contentbg_left_03);
						ad2.addFrame(dd, 143);
					}
					
					// Mirrors left_voice using the right-hand drawables for the user's own
					// messages.
					private void  right_voice() {
						Drawable dd = context.getResources().getDrawable(R.drawable.cc_voice_contentbg_right_03);
						ad2.addFrame(dd, 143);// 设置每一帧的背景(图片)，以及每一帧的间隔时间(毫秒)
						 dd = context.getResources().getDrawable(R.drawable.cc_voice_contentbg_right_02);
						ad2.addFrame(dd, 143);
						 dd = context.getResources().getDrawable(R.drawable.cc_voice_contentbg_right_01);
						ad2.addFrame(dd, 143);
						 dd = context.getResources().getDrawable(R.drawable.cc_voice_contentbg_right_00);
						ad2.addFrame(dd, 143);
						 dd = context.getResources().getDrawable(R.drawable.cc_voice_contentbg_right_01);
						ad2.addFrame(dd, 143);
						 dd = context.getResources().getDrawable(R.drawable.cc_voice_contentbg_right_02);
						ad2.addFrame(dd, 143);
						 dd = context.getResources().getDrawable(R.drawable.cc_voice_contentbg_right_03);
						ad2.addFrame(dd, 143);
				}
					
				});
			}
			
			
			// Only the voice button is shown; this runs even if the folder could not be created.
			viewHolder.ccMsgContent.setVisibility(View.GONE);
			viewHolder.ccMsgContentPhoto.setVisibility(View.GONE);
			viewHolder.ccMsgContentVoice.setVisibility(View.VISIBLE);
		}

		// Name and time are set for every message type, after the body, so recycled rows always
		// get current values.
		viewHolder.ccSendRealName.setText(dto.sendRealName);
		viewHolder.ccSendTime.setText(dto.sendTime);

		return convertView; 

	}
	
	/**
	 * Caches the row's child views so that findViewById runs only when a row is inflated.
	 */
	static class ViewHolder {
		ImageView ccHeadPhoto = null;
		TextView ccSendRealName = null;
		TextView ccSendTime = null;
		TextView ccMsgContent = null;
		Button ccMsgContentPhoto = null;
		Button ccMsgContentVoice = null;
		AnimationDrawable ad2 = null;
	}
	
}
