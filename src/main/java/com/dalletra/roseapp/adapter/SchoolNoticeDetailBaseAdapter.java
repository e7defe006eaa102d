/*
 * Displays the images of one notice, one per row, each scaled to the row width while keeping its
 * aspect ratio, and opens a full-screen zoom viewer when an image is tapped. For each position,
 * getView takes the image from one of three sources: the in-memory cache when photoShowStatus
 * marks the position as loaded, the file on external storage, or a network download that shows a
 * spinner. The local-file and network branches set photoShowStatus once they succeed, so later
 * binds of that row use the cache branch. Each row's progress bar is tagged with its image path,
 * which lets async callbacks detect a recycled row and lets onScrollStateChanged find and hide
 * spinners after it stops all tasks.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.ui.R;
import com.dalletra.roseapp.ui.SchoolNoticeDetailActivity;
import com.gardera.android.common.zoomimage.ZoomImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 通知公告详情的adapter
 */
public class SchoolNoticeDetailBaseAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
	/**
	 * Image paths, one per row. Only the text after the last "/" is used to name the local file.
	 */
	private List<String> data;
	private ListView mListView;
	private Context context;
	private LayoutInflater mInflater;
	/**
	 * 设置一个图片收列表，用于控制显示默认的本地图片 or 从网上下载下来并显示的图片
	 */
	private List<Boolean> photoShowStatus = new ArrayList<Boolean>();
	
	/**
	 * Hidden whenever the zoom viewer is opened from a row click.
	 */
	private ImageView savePic = null;
	
	/**
	 * Receives the screen-width scaled bitmap when a row is tapped.
	 */
	private ZoomImageView imageViewPicture = null;
	
	/**
	 * Container made visible to show the zoom viewer.
	 */
	private LinearLayout picWatcher;
	
	/**
	 * 当正在下载图片时，用于设置访圈的显示状态
	 */
	private List<String> photoDownloading = new ArrayList<String>();
	/** 封装一个图片获取和存储功能的业务类 ，用于与功能型Task打交道 */
	private ImageOperationHelper operationHelper;
	
	/**
	 * Holds a row's image and spinner so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		ImageView photoImage;
		ProgressBar photoProgressTips;
		
		public ViewHolder() {
			this.photoImage = null;
			this.photoProgressTips = null;
		}
	}
	
	/**
	 * photoShowStatus gets one false per item here and is never resized, so it matches data only
	 * while data keeps its size. Registering as the ListView's scroll listener replaces any
	 * listener set earlier.
	 */
	public SchoolNoticeDetailBaseAdapter(List<String> data, Context context, ImageView savePic, ZoomImageView imageViewPicture, LinearLayout picWatcher,ListView mListView) {
		this.data = data;
		this.context = context;
		this.savePic = savePic;
		this.imageViewPicture = imageViewPicture;
		this.picWatcher = picWatcher;
		this.mListView = mListView;
		operationHelper = new ImageOperationHelper(this.context);
		this.mInflater = LayoutInflater.from(this.context);
		for (int i=0; i<data.size(); i++) {
			photoShowStatus.add(false);
		}
		mListView.setOnScrollListener(this);
	}
	
	@Override
	public int getCount() {
		return this.data.size();
	}

	@Override
	public Object getItem(int position) {
		return this.data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// A row's id is simply its position.
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		String relativeImagePath = this.data.get(position);
		// For "a/b/c.jpg" this gives "c.jpg". If there is no "/", lastIndexOf returns -1 and the
		// whole path is used.
		String fileName = relativeImagePath.substring(relativeImagePath.lastIndexOf("/")+1);//图片名称
		// The path is relative to the external storage root, which is prepended wherever the file
		// is opened.
		final String localRelativeImagePath = context.getResources().getString(R.string.localFile)+"/"+fileName;

		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = this.mInflater.inflate(R.layout.schoolnotice_detail_data_item, null);
			viewHolder = new ViewHolder();
			viewHolder.photoImage = (ImageView)convertView.findViewById(R.id.photoImage);
			viewHolder.photoProgressTips = (ProgressBar)convertView.findViewById(R.id.photoProgressTips);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// The tag is reset on every bind, including recycled rows, so a callback started by an
		// earlier bind of this view sees a different tag and does nothing.
		viewHolder.photoProgressTips.setTag(relativeImagePath);//将图片的网络地址作为key值，设置到每个图片后的加载状态进度条
		final ImageView mImageView = viewHolder.photoImage;
		
		final ProgressBar mProgressBar = viewHolder.photoProgressTips;
		
		viewHolder.photoImage.setClickable(false);
		mImageView.setClickable(false);
		
		// True means an earlier bind already decoded this image and put it in the cache.
		if (photoShowStatus.get(position)) {
			//表示该图片已加载了缩略图,直接从缓存中获取图片
			Bitmap bitmap = ImageOperationHelper.getBitmapFromImageCache(relativeImagePath);
			if (bitmap != null) {
				final Bitmap bm = bitmap;
				
				ViewTreeObserver vto2 = mImageView.getViewTreeObserver(); 
		        // The view's width is only known after layout. The listener removes itself so it
		        // runs once, then sets height = bitmap height × view width ÷ bitmap width; an
		        // 800×600 bitmap in a 400px-wide view gets a height of 300.
		        vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
					@SuppressWarnings("deprecation")
					public void onGlobalLayout() { 					
						mImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);  
						int h = (bm.getHeight()*mImageView.getWidth())/bm.getWidth();
						android.view.ViewGroup.LayoutParams lp = mImageView.getLayoutParams();  
						
						lp.height = h;
						
					}  
				});
				
				// The image is set as the background, which layout stretches to the computed
				// height.
				viewHolder.photoImage.setBackgroundDrawable(new BitmapDrawable(bitmap));
				
				// On tap, the full local file is decoded again from storage (not taken from the
				// cache) and scaled to the screen width with the same ratio. The cast requires the
				// context to be a SchoolNoticeDetailActivity.
				viewHolder.photoImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						WindowManager wm = ((SchoolNoticeDetailActivity)context).getWindowManager();
						int width = wm.getDefaultDisplay().getWidth();
						
						Bitmap picbitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString()+localRelativeImagePath);
						picWatcher.setVisibility(View.VISIBLE);
						savePic.setVisibility(View.INVISIBLE);
						imageViewPicture.setCurrentStatus(1);
						
						imageViewPicture.setImageBitmap(ImageOperationHelper.zoomImg(picbitmap, width, picbitmap.getHeight()*width/picbitmap.getWidth()));
					}
					
				});
			} else {
				// The position is marked loaded but the cache no longer holds the bitmap, so it is
				// reloaded from the local file and cached again. photoShowStatus stays true.
				operationHelper.downloadLocalImageNew(localRelativeImagePath, new ImageOperationHelper.OnDownloadImageListener() {
	
					@Override
					public void downloadImage(String imagePath, Bitmap bitmap) {
						// The tag check drops results for a row that has since been rebound to
						// another path.
						if (mImageView != null && bitmap != null && relativeImagePath.equals(mProgressBar.getTag())) {
							int h = (bitmap.getHeight()*mImageView.getWidth())/bitmap.getWidth();
							android.view.ViewGroup.LayoutParams lp = mImageView.getLayoutParams();
							lp.height = h;
							mImageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
							ImageOperationHelper.addBitmapToImageCache(relativeImagePath, bitmap);
							
								mImageView.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										WindowManager wm = ((SchoolNoticeDetailActivity)context).getWindowManager();
										int width = wm.getDefaultDisplay().getWidth();
										
										Bitmap picbitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString()+localRelativeImagePath);
										picWatcher.setVisibility(View.VISIBLE);
										savePic.setVisibility(View.INVISIBLE);
										imageViewPicture.setCurrentStatus(1);
										
										imageViewPicture.setImageBitmap(ImageOperationHelper.zoomImg(picbitmap, width, picbitmap.getHeight()*width/picbitmap.getWidth()));
									}
									
								});
							}
					}
					
				}, true);
			}
		} else {
			// The placeholder is set first so a recycled row does not show its previous image
			// while loading.
			viewHolder.photoImage.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.picture_position));
			//表示该图片未加载缩略图,先从本地中获取图片文件
			File localFile = new File(Environment.getExternalStorageDirectory().toString()+localRelativeImagePath);
			if (localFile.exists()) {
					// Decoding from the local file avoids a network request when the image was
					// already saved.
					operationHelper.downloadLocalImageNew(localRelativeImagePath, new ImageOperationHelper.OnDownloadImageListener() {
						
						@Override
						public void downloadImage(String imagePath, Bitmap bitmap) {
							if (mImageView != null && bitmap != null && relativeImagePath.equals(mProgressBar.getTag())) {
								int h = (bitmap.getHeight()*mImageView.getWidth())/bitmap.getWidth();
								
								android.view.ViewGroup.LayoutParams lp = mImageView.getLayoutParams();
								lp.height = h;
								mImageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
								photoShowStatus.set(position, true);//下载完图片后，修改图片缓存中此图片的状态（即：是否需要改变显示图片）
								ImageOperationHelper.addBitmapToImageCache(relativeImagePath, bitmap);
								mImageView.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										WindowManager wm = ((SchoolNoticeDetailActivity)context).getWindowManager();
										int width = wm.getDefaultDisplay().getWidth();
										
										Bitmap picbitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString()+localRelativeImagePath);
										picWatcher.setVisibility(View.VISIBLE);
										savePic.setVisibility(View.INVISIBLE);
										imageViewPicture.setCurrentStatus(1);
										
										imageViewPicture.setImageBitmap(ImageOperationHelper.zoomImg(picbitmap, width, picbitmap.getHeight()*width/picbitmap.getWidth()));
									}
									
								});
							}
						}
						
					}, true);
			} else {
				// The path is recorded so a scroll can find this spinner and hide it if the
				// download is cut off.
				mProgressBar.setVisibility(View.VISIBLE);
				photoDownloading.add(relativeImagePath);//记录正在下载的图片链接；作用：当ListView开始滚动时，要将未完成的转圈tips隐藏
				//表示该图片未加载本地文件
				operationHelper.downloadImageNew(relativeImagePath, new ImageOperationHelper.OnDownloadImageListener() {
					
					@Override
					public void downloadImage(String imagePath, Bitmap bitmap) {
						if (mImageView != null && bitmap != null && relativeImagePath.equals(mProgressBar.getTag())) {
							// The spinner and the tracking entry are cleared only when the row
							// still belongs to this path.
							mProgressBar.setVisibility(View.INVISIBLE);
							photoDownloading.remove(relativeImagePath);//下载完成，清除正在下载的图片链接
							
							int h = (bitmap.getHeight()*mImageView.getWidth())/bitmap.getWidth();
							android.view.ViewGroup.LayoutParams lp = mImageView.getLayoutParams();
							lp.height = h;
							mImageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
							photoShowStatus.set(position, true);//下载完图片后，修改图片缓存中此图片的状态（即：是否需要改变显示图片）
							
							mImageView.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									WindowManager wm = ((SchoolNoticeDetailActivity)context).getWindowManager();
									int width = wm.getDefaultDisplay().getWidth();
									
									Bitmap picbitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString()+localRelativeImagePath);
									picWatcher.setVisibility(View.VISIBLE);
									savePic.setVisibility(View.INVISIBLE);
									imageViewPicture.setCurrentStatus(1);
									
									imageViewPicture.setImageBitmap(ImageOperationHelper.zoomImg(picbitmap, width, picbitmap.getHeight()*width/picbitmap.getWidth()));
								}
								
							});
						}
					}
					
				}, true);
			}
		}
		
		return convertView;
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any non-idle state, whether dragging or flinging, cancels all helper tasks; reaching
		// idle does nothing here. Because the cancelled callbacks never hide their spinners, they
		// are hidden below and the tracking list is emptied.
		if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// 当ListView中的图片项滚动到非正常位置后，就马上停止所有Task
			stopTask();
			//再去把所有的圈共圈进行消失
			for(int i = 0; i < photoDownloading.size(); i++) {
				// findViewWithTag matches by equals against the progress bar tags set in getView.
				// It returns null for rows no longer attached, and those are skipped.
				ProgressBar mProgressBar = (ProgressBar) mListView.findViewWithTag(photoDownloading.get(i));
				if (mProgressBar != null) {
					mProgressBar.setVisibility(View.INVISIBLE);
				}
			}
			photoDownloading.clear();
			return;
		}
		
	}

	/**
	 * 停止所有任务
	 */
	public void stopTask() {
		// Delegates to the helper, which owns every load started by this adapter.
		this.operationHelper.stopTask();
	}
}
