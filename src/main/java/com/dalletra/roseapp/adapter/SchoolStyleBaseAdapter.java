/*
 * Binds notice entries, each a map of strings, to list rows showing time, title, publisher, body
 * text and an optional thumbnail. Each entry's "allContent" value is split at its last separator
 * into body text and an image name, and the separator style is read from the logged-in user's
 * SharedPreferences. The thumbnail comes from the cache, then the local file, then the network.
 * The ImageView's tag holds the image name so that late callbacks ignore rows that have been
 * recycled.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.ui.R;
import com.dalletra.roseapp.util.CommonTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 封装"学校风采"页面的adapter类
 */
public class SchoolStyleBaseAdapter extends BaseAdapter {
	
	private List<Map<String,String>> data = new ArrayList<Map<String,String>>();
	private Context context;
	public List<Boolean> buttonStatus = new ArrayList<Boolean>();
	public List<String> currentReadStatus = new ArrayList<String>();
	private LayoutInflater mInflater;
	private Display display;
	
	/** 异步加载图片的帮助类 */
	private ImageOperationHelper operationHelper;
	private int mFirstVisibleItem;
	private int mVisibleItemCount;
	
	/**
	 * Kept as a field rather than a local, so it always holds the value from the most recently
	 * bound row.
	 */
	private String message;
	
	private String picUrl;
	
	/**
	 * Caches a row's views so that recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		TextView noticeTime;
		TextView noticeTitle;
		TextView noticeContent;
		TextView sendUserName;
		ImageView noticeImageId;
		ProgressBar photoProgressTips;
		RelativeLayout noticeImageLayout;
		RelativeLayout noticeContentLayout;
		
		public ViewHolder() {
			this.noticeTime = null;
			this.noticeTitle = null;
			this.noticeContent = null;
			this.sendUserName = null;
			this.noticeImageId = null;
			this.photoProgressTips = null;
			this.noticeImageLayout = null;
			this.noticeContentLayout = null;
		}
	}
	
	public SchoolStyleBaseAdapter(Context context, Display display) {
		this.display = display;
		this.context = context;
		operationHelper = new ImageOperationHelper(this.context);
		mInflater = LayoutInflater.from(this.context);
	}

	/**
	 * Only replaces the list reference, so the caller must call notifyDataSetChanged for the
	 * change to show.
	 */
	public void setData(List<Map<String,String>> data) {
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
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Map<String,String> dataInfo = data.get(position);	
		ViewHolder viewHolder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.school_notice_data_list, null);
			viewHolder = new ViewHolder();
			viewHolder.noticeTime = (TextView) convertView.findViewById(R.id.noticeTime);
			viewHolder.noticeTitle = (TextView) convertView.findViewById(R.id.noticeTitle);
			viewHolder.noticeContent = (TextView) convertView.findViewById(R.id.noticeContent);
			viewHolder.sendUserName = (TextView) convertView.findViewById(R.id.sendUserName);
			viewHolder.noticeImageId = (ImageView) convertView.findViewById(R.id.noticeImageId);
			viewHolder.photoProgressTips = (ProgressBar) convertView.findViewById(R.id.photoProgressTips);
			viewHolder.noticeImageLayout = (RelativeLayout) convertView.findViewById(R.id.noticeImageLayout);
			viewHolder.noticeContentLayout = (RelativeLayout) convertView.findViewById(R.id.noticeContentLayout);

			// Text sizes are set only at inflation because recycled rows keep them. The title is
			// the base size + 6 and the content is the base size + 4.
			viewHolder.noticeTitle.setTextSize(Constant.GET_BASE_SIZE_NUMBER+6);
			viewHolder.sendUserName.setTextSize(Constant.GET_BASE_SIZE_NUMBER);
			viewHolder.noticeTime.setTextSize(Constant.GET_BASE_SIZE_NUMBER);
			viewHolder.noticeContent.setTextSize(Constant.GET_BASE_SIZE_NUMBER+4);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		
		
		viewHolder.noticeTime.setText(dataInfo.get("noticeTime"));
		viewHolder.noticeTitle.setText(dataInfo.get("noticeTitle"));
		viewHolder.sendUserName.setText(dataInfo.get("publishMan"));
		
		String allmessage = dataInfo.get("allContent");
		
		// The preference file name includes the login name, so the separator choice is per user. A
		// missing value yields "" and selects the "#" branch.
		SharedPreferences zifuSharedPreferences = context.getSharedPreferences("schoolIdserviceIp"+LoginUserToken.getInstance().getLoginName(), Context.MODE_PRIVATE);
		String isNewSeparators = zifuSharedPreferences.getString("isNewSeparators", "");
		
		// Both branches first convert every separator to one kind, then split at its last
		// occurrence. With "a#b#pic.jpg" and no "1" flag, message is "a#b" and picUrl is
		// "pic.jpg"; with the "1" flag, the same text splits the same way using "┋".
		if("1".equals(isNewSeparators)){//1 新分割符
			allmessage = allmessage.replace("#", "┋");
			message = allmessage.substring(0, allmessage.lastIndexOf("┋"));
			picUrl = allmessage.substring(allmessage.lastIndexOf("┋")+1);
		}else {
			allmessage = allmessage.replace("┋", "#");
			message = allmessage.substring(0, allmessage.lastIndexOf("#"));
			picUrl = allmessage.substring(allmessage.lastIndexOf("#")+1);
		}
		
		// An empty body hides the whole content area instead of leaving a blank block.
		if(CommonTools.isNotEmpty(message)){
			viewHolder.noticeContentLayout.setVisibility(View.VISIBLE);
			viewHolder.noticeContent.setText(message);
		} else {
			viewHolder.noticeContentLayout.setVisibility(View.GONE);
		}
		
		
		String fileName = picUrl;//图片名称
		final String localRelativeImagePath = context.getResources().getString(R.string.localFile)+"/"+fileName+"@!96";//缩略图在本地的保存路径
		
		// Entries with no image name collapse the image area.
		if(CommonTools.isNotEmpty(picUrl)) {
			viewHolder.noticeImageLayout.setVisibility(View.VISIBLE);
			
			// The placeholder is shown first so a recycled row does not keep its previous
			// thumbnail.
			viewHolder.noticeImageId.setImageDrawable(context.getResources().getDrawable(R.drawable.picture_position_new));
			final ImageView mImageView = viewHolder.noticeImageId;
			// The tag is compared in each callback below to detect that the row was rebound to
			// another image.
			mImageView.setTag(fileName);
			ProgressBar mProgressBar = viewHolder.photoProgressTips;
			
			final File localFile = new File(Environment.getExternalStorageDirectory().toString()+localRelativeImagePath);
			
			mImageView.setClickable(false);
			viewHolder.noticeImageId.setClickable(false);
			
			if(localFile.exists()) {
				mProgressBar.setVisibility(View.INVISIBLE);
				// Cache keys are the image name plus the same suffix used in the local path.
				Bitmap bitmap = ImageOperationHelper.getBitmapFromImageCache(picUrl+"@!96");
				if (bitmap != null) {
					
					ViewTreeObserver vto2 = viewHolder.noticeImageId.getViewTreeObserver(); 
			        vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 

						@SuppressWarnings("deprecation")
						public void onGlobalLayout() { 					
							mImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);  
						}  
					});
					
					// The cache holds the unscaled bitmap, and scaling happens on each bind.
					Bitmap zoomImg = ImageOperationHelper.equalZoomImg(bitmap);
					
					mImageView.setImageBitmap(zoomImg);
				} else {
					operationHelper.downloadLocalImageNew(localRelativeImagePath, new ImageOperationHelper.OnDownloadImageListener() {
						
						@Override
						public void downloadImage(String imagePath, Bitmap bitmap) {
							// A stale callback for a recycled row is ignored.
							if (mImageView != null && bitmap != null && fileName.equals(mImageView.getTag())) {
								Bitmap zoomImg = ImageOperationHelper.equalZoomImg(bitmap);
									
								mImageView.setImageBitmap(zoomImg);
								ImageOperationHelper.addBitmapToImageCache(fileName+"@!96", bitmap);
							}
						}
						
					}, true);
				}
			}else {
				// The network branch neither adds to the cache nor records anything, so later
				// binds take the local-file check again.
				mProgressBar.setVisibility(View.VISIBLE);
				operationHelper.downloadImageNew(picUrl+"@!96", new ImageOperationHelper.OnDownloadImageListener() {
					
					@Override
					public void downloadImage(String imagePath, Bitmap bitmap) {
						// Returning early leaves the spinner alone, because after recycling it
						// belongs to the row's newer bind.
						if (mImageView == null || !fileName.equals(mImageView.getTag())) {
							return;
						}
						// The spinner is hidden even when no bitmap arrives, so a failed download
						// does not keep it spinning.
						mProgressBar.setVisibility(View.INVISIBLE);
						if (bitmap != null) {
							Bitmap zoomImg = ImageOperationHelper.equalZoomImg(bitmap);
							
							mImageView.setImageBitmap(zoomImg);
						}
					}
					
				}, true);
			}
			
		}else {
			viewHolder.noticeImageLayout.setVisibility(View.GONE);
		}

		return convertView;
	}
}
