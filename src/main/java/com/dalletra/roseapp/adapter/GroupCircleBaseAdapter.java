/*
 * Renders group-circle messages in a ListView, using a left-hand layout for other senders and a
 * right-hand layout for the logged-in user's own messages. Each row is filled with an avatar and
 * then with text, a photo thumbnail or a voice clip. Images are looked up in order: the in-memory
 * image cache, then a file in the local folder on external storage, then a background download. A
 * finished download finds its row again through a random UUID tag placed on the target view.
 * Tapping a photo fills the full-screen viewer widgets handed to the constructor, and tapping a
 * voice clip plays it through the shared VoiceOperationHelper.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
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
import com.dalletra.roseapp.dto.GroupCircleDto;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.task.helper.VoiceOperationHelper;
import com.dalletra.roseapp.task.helper.exception.VoiceFileNotFoundException;
import com.dalletra.roseapp.ui.GroupCircleActivity;
import com.dalletra.roseapp.ui.R;
import com.dalletra.roseapp.util.AsyncFileDownLoader;
import com.dalletra.roseapp.util.CommonPhotoUtil;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.DensityUtil;
import com.dalletra.roseapp.util.ZoomImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 班级圈数据适配器
 */
public class GroupCircleBaseAdapter extends BaseAdapter {
	private Context context = null;
	private List<GroupCircleDto> data = null;
	private LayoutInflater mInflater = null;
	private VoiceOperationHelper operationHelper = null;
	private ImageOperationHelper imageOperationHelper = null;
	private AsyncFileDownLoader downLoader = null;
	private ListView classCircleListView = null;
	/**
	 * Static, so all adapter instances share it. Each voice tap replaces it with a new animation
	 * and passes it to playVoice.
	 */
	private static AnimationDrawable ad2 = null;
	private ZoomImageView imageViewPicture = null;
	private LinearLayout picWatcher = null;
	private ImageView savePic = null;
	/**
	 * Reused by every voice row as it is bound. The message is normalised by swapping one
	 * separator for the other before splitting, so "5##voice/x.amr" becomes ["5", "voice/x.amr"]
	 * under either setting. Index 0 is the duration and index 1 is the remote path. Both are read
	 * straight away during that bind.
	 */
	private String[] msgContentArray = null;
	
	/**
	 * Returns 1 when the sender differs from the login name and 0 when it matches, the same test
	 * getView uses to pick a layout. This lets ListView hand back only recycled rows of the
	 * matching layout. The login name must be non-null. With a null or empty list the BaseAdapter
	 * default is returned.
	 */
	@Override
	public int getItemViewType(int position) {
		if (data != null && data.size() > 0) {
			//获取对象
			GroupCircleDto dto = data.get(position);
			if (!LoginUserToken.getInstance().getLoginName().equals(dto.sendOrReceive)) {
				return 1;
			}else if (LoginUserToken.getInstance().getLoginName().equals(dto.sendOrReceive)) {
				return 0;
			}
		}
		return super.getItemViewType(position);
	}
	
	@Override
	public int getViewTypeCount() {
		// Two view types are always declared; the value ListView reads must
		// cover every type getItemViewType can return.
		return 2;
	}
	
	/**
	 * Starts with an empty list, so getCount is 0 until setData is called. savePic,
	 * imageViewPicture and picWatcher are the viewer widgets that photo clicks fill.
	 */
	public GroupCircleBaseAdapter (Context context, ListView classCircleListView, 
			ImageView savePic, ZoomImageView imageViewPicture, 
			LinearLayout picWatcher, VoiceOperationHelper operationHelper) {
		this.context = context;
		this.classCircleListView = classCircleListView;
		this.savePic = savePic;
		this.imageViewPicture = imageViewPicture;
		this.picWatcher = picWatcher;
		this.operationHelper = operationHelper;
		imageOperationHelper = new ImageOperationHelper(context);
		downLoader = new AsyncFileDownLoader(context);
		data = new ArrayList<GroupCircleDto>();
		this.mInflater = LayoutInflater.from(this.context);
	}
	
	/**
	 * Built once per inflated row and stored as the row's tag, so recycled rows skip the
	 * findViewById lookups.
	 */
	static class ViewHolder {
		ImageView ccHeadPhoto = null;// 头像
		TextView ccSendRealName = null;// 发送人真实姓名
		TextView ccSendTime = null;// 发送时间
		TextView ccMsgContent = null;// 消息内容文本框
		Button ccMsgContentPhoto = null;// 消息内容照片
		Button ccMsgContentVoice = null;// 消息内容语音
		AnimationDrawable ad2 = null;// 消息内容语音 --- 帧动画
	}
	
	/**
	 * Only swaps the list reference and does not refresh the list itself. Positions passed to
	 * getView and to the click handlers index into whatever list is current.
	 */
	public void setData(List<GroupCircleDto> data) {
		this.data = data;
	}
	
	/**
	 * Both paths are made canonical, which resolves ".." and links, and the folder gets a trailing
	 * separator. For example, /sdcard/cache/../x.png becomes /sdcard/x.png and fails the check,
	 * and /sdcard/cacheX/a.png does not match the prefix "/sdcard/cache/". An IOException counts
	 * as outside.
	 */
	private static boolean isInsideFolder(File file, File folder) {
		try {
			String folderPath = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(folderPath);
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	/**
	 * The position doubles as the id, so ids are not stable across setData calls.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Binds one row in fixed steps: choose or reuse the layout, set the avatar, configure the
	 * content views for msgType "0" (text), "1" (photo) or "2" (voice), then set the name and time
	 * for every type.
	 */
	@Override
	public View getView (final int position, View convertView, ViewGroup parent) {
		final GroupCircleDto dto = data.get(position);
		ViewHolder viewHolder = null;
		// Text sizes are set only at inflation because recycled rows keep them. The name uses the
		// base size, the content base+2 and the time base-2.
		if (convertView == null) {
			if (!LoginUserToken.getInstance().getLoginName().equals(dto.sendOrReceive)) {
				convertView = mInflater.inflate(R.layout.class_circle_data_item_left, null);
			}else if (LoginUserToken.getInstance().getLoginName().equals(dto.sendOrReceive)) {
				convertView = mInflater.inflate(R.layout.class_circle_data_item_right, null);
			}
			viewHolder = new ViewHolder();
			viewHolder.ccHeadPhoto = (ImageView)convertView.findViewById(R.id.ccHeadPhoto);
			viewHolder.ccSendRealName = (TextView)convertView.findViewById(R.id.ccSendRealName);
			viewHolder.ccSendTime = (TextView)convertView.findViewById(R.id.ccSendTime);
			viewHolder.ccMsgContent = (TextView)convertView.findViewById(R.id.ccMsgContent);
			viewHolder.ccMsgContentPhoto = (Button)convertView.findViewById(R.id.ccMsgContentPhoto);
			viewHolder.ccMsgContentVoice = (Button)convertView.findViewById(R.id.ccMsgContentVoice);
			viewHolder.ccSendRealName.setTextSize(Constant.GET_BASE_SIZE_NUMBER);
			//消息内容字体加2号即可
			viewHolder.ccMsgContent.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 2);
			//发送时间 --- 字体小2号即可
			viewHolder.ccSendTime.setTextSize(Constant.GET_BASE_SIZE_NUMBER - 2);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		//设置头像
		if (!LoginUserToken.getInstance().getLoginName().equals(dto.sendOrReceive)) {
			// Clears any UUID left by an earlier bind of this recycled row, so a late download for
			// an old message cannot find this view and overwrite its avatar.
			viewHolder.ccHeadPhoto.setTag(null);
			// The empty string and the literal text "null" are treated like a missing avatar, and
			// the default icon is shown.
			if (dto.sendHeadPhoto != null && !dto.sendHeadPhoto.equals("") && !dto.sendHeadPhoto.equals("null")) {
				//检查文件夹，没有则自动创建
				if (CommonPhotoUtil.createFolder(context.getResources().getString(R.string.localFile))) {
					//头像文件名
					String localFileName = dto.sendHeadPhoto;
					//头像缓存文件夹路径
					String localFolderPath = Environment.getExternalStorageDirectory().toString() + 
							context.getResources().getString(R.string.localFile);
					//头像缓存文件本地路径
					String localFilePath = localFolderPath + "/" + localFileName;
					//尝试从图片缓存中获取Bitmap对象
					Bitmap bitmap = ImageOperationHelper.getBitmapFromImageCache(dto.sendHeadPhoto);
					//图像缓存中存在Bitmap对象
					if (bitmap != null) {
						//显示图片资源
						viewHolder.ccHeadPhoto.setImageBitmap(bitmap);
					}else {
						//获取缓存对象
						File localFile = new File(localFilePath);
						//本地文件存在
						if (localFile.exists() && isInsideFolder(localFile, new File(localFolderPath))) {
							// Decodes from disk only when the resolved file stays inside the cache
							// folder. The memory cache is keyed by the avatar name, not the full
							// path.
							Bitmap bitmap2 = BitmapFactory.decodeFile(localFilePath);
							//显示图片资源
							viewHolder.ccHeadPhoto.setImageBitmap(bitmap2);
							//把Bitmap对象添加到缓存中
							ImageOperationHelper.addBitmapToImageCache(dto.sendHeadPhoto, bitmap2);
						}else {
							//显示默认头像icon
							viewHolder.ccHeadPhoto.setImageDrawable(context.getResources().getDrawable(R.drawable.mini_avatar));
							//为每个后台下载的图片创建的UUID
							final String headPhotoUUID = CommonPhotoUtil.getUUID();
							//设置ImageView控件自定义标记headPhotoUUID值
							viewHolder.ccHeadPhoto.setTag(headPhotoUUID);
							//下载图片，并回调该listener
							imageOperationHelper.downloadImage(dto.sendHeadPhoto, new ImageOperationHelper.OnDownloadImageListener() {
								
								// Runs after the download finishes. If the row was rebound or
								// scrolled away, no view carries headPhotoUUID any more,
								// findViewWithTag returns null and the bitmap is not shown.
								@Override
								public void downloadImage(String relativePath, Bitmap bitmap) {
									//获取ImageView控件自定义标记等于headPhotoUUID变量的控件对象
									ImageView headPhoto = (ImageView) classCircleListView.findViewWithTag(headPhotoUUID);
									if (headPhoto != null) {
										headPhoto.setImageBitmap(bitmap);
									}
								}
								
							}, true);
						}
					}
				}
			}else {
				viewHolder.ccHeadPhoto.setImageDrawable(context.getResources().getDrawable(R.drawable.mini_avatar));
			}
		}else if (LoginUserToken.getInstance().getLoginName().equals(dto.sendOrReceive)) {
			// For the user's own avatar there is no download step: the memory cache is keyed by
			// the full local path, and a missing file falls back to the default icon.
			if (CommonTools.isNotEmpty(LoginUserToken.getInstance().getUserIcon())) {
				//头像缓存文件本地路径
				String localFilePath = Environment.getExternalStorageDirectory().toString() 
						+ context.getResources().getString(R.string.localFile) + "/" + LoginUserToken.getInstance().getUserIcon();
				//尝试从图片缓存中获取Bitmap对象
				Bitmap bitmap = ImageOperationHelper.getBitmapFromImageCache(localFilePath);
				//图像缓存中存在Bitmap对象
				if (bitmap != null) {
					//显示图片资源
					viewHolder.ccHeadPhoto.setImageBitmap(bitmap);
				}else {
					//获取缓存对象
					File localFile = new File(localFilePath);
					//本地文件存在
					if (localFile.exists()) {
						bitmap = BitmapFactory.decodeFile(localFilePath);
						//显示图片资源
						viewHolder.ccHeadPhoto.setImageBitmap(bitmap);
						//把Bitmap对象添加到缓存中
						ImageOperationHelper.addBitmapToImageCache(localFilePath, bitmap);
					}else {
						//显示默认头像icon
						viewHolder.ccHeadPhoto.setImageDrawable(context.getResources().getDrawable(R.drawable.mini_avatar));
					}
				}
			}else {
				viewHolder.ccHeadPhoto.setImageDrawable(context.getResources().getDrawable(R.drawable.mini_avatar));
			}
		}
		
		//消息类型为文本
		if ("0".equals(dto.msgType)) {
			// Every branch sets all three content views' visibility, because a recycled row may
			// still show the previous message's photo or voice button.
			viewHolder.ccMsgContent.setText(dto.msgContent);
			viewHolder.ccMsgContent.setVisibility(View.VISIBLE);
			viewHolder.ccMsgContentPhoto.setVisibility(View.GONE);
			viewHolder.ccMsgContentVoice.setVisibility(View.GONE);
		}else if ("1".equals(dto.msgType)) {
			//检查文件夹，没有则自动创建
			if (CommonPhotoUtil.createFolder(context.getResources().getString(R.string.localFile))) {
				//照片文件名
				String localFileName = dto.msgContent.substring(dto.msgContent.lastIndexOf("/") + 1);
				//照片缓存文件本地路径
				final String localFilePath = Environment.getExternalStorageDirectory().toString() + 
						context.getResources().getString(R.string.localFile) + "/" + localFileName;
				//尝试从图片缓存中获取Bitmap对象
				viewHolder.ccMsgContentPhoto.setTag(null);
				// Removes a loading label left on a recycled button.
				viewHolder.ccMsgContentPhoto.setText("");
				// The memory cache key is the whole remote path, while the disk file uses only its
				// last segment. For example, "upload/a/b.jpg" is stored as b.jpg in the local
				// folder.
				Bitmap bitmap = ImageOperationHelper.getBitmapFromImageCache(dto.msgContent);
				//图像缓存中存在Bitmap对象
				if (bitmap != null) {
					//显示图片资源
					viewHolder.ccMsgContentPhoto.setBackgroundDrawable(new BitmapDrawable(bitmap));
				}else {
					//获取缓存对象
					File localFile = new File(localFilePath);
					//本地文件存在
					if (localFile.exists()) {
						// The thumbnail is decoded against a 140×80 dp target converted to pixels,
						// the same bounds passed to downloadImage1 below.
						Bitmap bitmap2 = ImageOperationHelper.getCompressBitmapFromFilePath1(localFilePath, DensityUtil.dip2px(context, 140), DensityUtil.dip2px(context, 80));
						//显示图片资源
						viewHolder.ccMsgContentPhoto.setBackgroundDrawable(new BitmapDrawable(bitmap2));
						//把Bitmap对象添加到缓存中
						ImageOperationHelper.addBitmapToImageCache(dto.msgContent, bitmap2);
					}else {
						//"正在加载中..."文字在Button控件上
						viewHolder.ccMsgContentPhoto.setText("正在加载中...");
						//为每个后台下载的图片创建的UUID
						final String msgContentUUID = CommonPhotoUtil.getUUID();
						//设置Button控件自定义标记msgContentUUID值
						viewHolder.ccMsgContentPhoto.setTag(msgContentUUID);
						//下载图片
						imageOperationHelper.downloadImage1(dto.msgContent, new ImageOperationHelper.OnDownloadImageListener() {
							
							// Matches by UUID tag as for avatars. It clears the loading label and
							// sets the bitmap as the button background only if the button still
							// carries this tag.
							@Override
							public void downloadImage(String relativePath, Bitmap bitmap) {
								//获取Button控件自定义标记等于msgContentUUID变量的控件对象
								Button msgContentPhoto = (Button) classCircleListView.findViewWithTag(msgContentUUID);
								if (msgContentPhoto != null) {
									//清除"正在加载中..."文字
									msgContentPhoto.setText("");
									//显示图片
									msgContentPhoto.setBackgroundDrawable(new BitmapDrawable(bitmap));
								}
							}
							
						}, true, DensityUtil.dip2px(context, 140), DensityUtil.dip2px(context, 80));
					}
				}
				
				//设置照片事件
				viewHolder.ccMsgContentPhoto.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Reads the full file from disk rather than the thumbnail. If the file is
						// not there yet, for example while it is still downloading, the tap does
						// nothing.
						File photoFile = new File(localFilePath);
						if (photoFile.exists()) {
							WindowManager wm = ((GroupCircleActivity)context).getWindowManager();
					        int width = wm.getDefaultDisplay().getWidth();
							// Decoded against 1028×720 bounds and then scaled to the screen width,
							// keeping the aspect ratio. A 1000×500 bitmap on a 1080-pixel-wide
							// screen becomes 1080×540. The integer division truncates.
							Bitmap bitmap = ImageOperationHelper.getCompressBitmapFromFilePath(localFilePath, 1028, 720);
							//设置窗口可见
							picWatcher.setVisibility(View.VISIBLE);
							//隐藏保存照片按钮
							savePic.setVisibility(View.INVISIBLE);
							//设置ZoomImageView控件显示状态
							imageViewPicture.setCurrentStatus(1);
							//按屏幕宽度等比例缩放后显示
							imageViewPicture.setImageBitmap(ImageOperationHelper.zoomImg(bitmap, width, width * bitmap.getHeight() / bitmap.getWidth()));
						}
					}
				});
			}
			// Shows only the photo button, even when folder creation failed and no image was set.
			viewHolder.ccMsgContent.setVisibility(View.GONE);
			viewHolder.ccMsgContentPhoto.setVisibility(View.VISIBLE);
			viewHolder.ccMsgContentVoice.setVisibility(View.GONE);
		}else if ("2".equals(dto.msgType)) {
			//获取分隔符配置
			SharedPreferences zifuSharedPreferences = context.getSharedPreferences("schoolIdserviceIp" + LoginUserToken.getInstance().getLoginName(), Context.MODE_PRIVATE);
			//获取拼接字符串的分隔符类型
			String isNewSeparators = zifuSharedPreferences.getString("isNewSeparators", "");
			//新分隔符┋
			if ("1".equals(isNewSeparators)) {
				//拼接字符串分割为数组，下标0是语音时长，下标1是语音文件路径
				msgContentArray = dto.msgContent.replace("##", "\u250b").split("\u250b");
			}else {
				//拼接字符串分割为数组，下标0是语音时长，下标1是语音文件路径
				msgContentArray = dto.msgContent.replace("\u250b", "##").split("##");
			}
			//语音时长，供下载回调使用
			final String voiceDuration = msgContentArray[0];
			
			//检查文件夹，没有则自动创建
			if (CommonPhotoUtil.createFolder(context.getResources().getString(R.string.localFile))) {
				//语音文件名
				String localFileName = msgContentArray[1].substring(msgContentArray[1].lastIndexOf("/") + 1);
				//语音缓存文件本地路径
				final String localFilePath = Environment.getExternalStorageDirectory().toString() + 
						context.getResources().getString(R.string.localFile) + "/" + localFileName;
				//获取缓存对象
				File localFile = new File(localFilePath);
				//本地文件存在
				if (localFile.exists()) {
					//显示语音时长
					viewHolder.ccMsgContentVoice.setText(msgContentArray[0] + "''");
				}else {
					//"正在加载中..."文字在Button控件上
					viewHolder.ccMsgContentVoice.setText("正在加载中...");
					//为每个后台下载的文件创建的UUID
					final String msgContentUUID = CommonPhotoUtil.getUUID();
					//设置Button控件自定义标记msgContentUUID值
					viewHolder.ccMsgContentVoice.setTag(msgContentUUID);
					//下载文件
					downLoader.downloadFile(msgContentUUID, localFileName, msgContentArray[1], new AsyncFileDownLoader.FileCallback() {
						
						// Finds the button whose tag equals widgetToken. The label uses
						// voiceDuration, captured at bind time, rather than msgContentArray, which
						// later rows overwrite.
						@Override
						public void fileDownLoaded(String widgetToken, String filePath) {
							//获取Button控件自定义标记等于msgContentUUID变量的控件对象
							Button msgContentVoice = (Button) classCircleListView.findViewWithTag(widgetToken);
							// Null when the row was rebound or scrolled off. In that case the
							// label is set instead when the row is next bound and the file exists.
							if (msgContentVoice != null) {
								//显示语音时长
								msgContentVoice.setText(voiceDuration + "''");
							}
						}
						
					});
				}
				
				//设置事件
				viewHolder.ccMsgContentVoice.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						File voiceFile = new File(localFilePath);
						// Re-reads the message at click time through the captured position, to
						// choose the left or right frame set by sender.
						GroupCircleDto dto = data.get(position);
						if (!LoginUserToken.getInstance().getLoginName().equals(dto.sendOrReceive)) {
							// Four frames of 250 ms each loop every second. The animation replaces
							// the button background and is handed to playVoice.
							ad2 = new AnimationDrawable();
							ad2.addFrame(context.getResources().getDrawable(R.drawable.cc_voice_contentbg_left_03), 250);
							ad2.addFrame(context.getResources().getDrawable(R.drawable.cc_voice_contentbg_left_02), 250);
							ad2.addFrame(context.getResources().getDrawable(R.drawable.cc_voice_contentbg_left_01), 250);
							ad2.addFrame(context.getResources().getDrawable(R.drawable.cc_voice_contentbg_left_00), 250);
					        ad2.setOneShot(false);
					        v.setBackgroundDrawable(ad2);
						}else if (LoginUserToken.getInstance().getLoginName().equals(dto.sendOrReceive)) {
							ad2 = new AnimationDrawable();
							ad2.addFrame(context.getResources().getDrawable(R.drawable.cc_voice_contentbg_right_03), 250);
							ad2.addFrame(context.getResources().getDrawable(R.drawable.cc_voice_contentbg_right_02), 250);
							ad2.addFrame(context.getResources().getDrawable(R.drawable.cc_voice_contentbg_right_01), 250);
							ad2.addFrame(context.getResources().getDrawable(R.drawable.cc_voice_contentbg_right_00), 250);
					        ad2.setOneShot(false);
					        v.setBackgroundDrawable(ad2);
						}
						// Playback starts only when the file exists. A VoiceFileNotFoundException
						// raised by the helper is shown as a short toast with its message.
						if (voiceFile.exists()) {
							try {
								//播放本地语音文件
								operationHelper.playVoice(voiceFile, ad2);
							}catch (VoiceFileNotFoundException e) {
								//播放文件不存在
								Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
			}
			
			// Shows only the voice button, mirroring the other branches.
			viewHolder.ccMsgContent.setVisibility(View.GONE);
			viewHolder.ccMsgContentPhoto.setVisibility(View.GONE);
			viewHolder.ccMsgContentVoice.setVisibility(View.VISIBLE);
		}
		
		// Set last, for every message type, whichever content branch ran.
		viewHolder.ccSendRealName.setText(dto.sendRealName);
		viewHolder.ccSendTime.setText(dto.sendTime);
		
		return convertView;
	}
}
