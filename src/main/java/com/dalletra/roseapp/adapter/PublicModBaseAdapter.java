/*
 * Feeds a grid of announcement entries, each showing a title under an image. The image comes from
 * a cache directory on external storage when a file with the entry's image name exists there.
 * Otherwise it is downloaded through ImageOperationHelper and applied when the callback arrives,
 * provided the view still shows the same image name.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.dto.PopTopPublicDto;
import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.ui.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 公告 适合gridview的Adapter
 * 
 * 
 * */
public class PublicModBaseAdapter extends BaseAdapter {
	private Context context;
	private List<PopTopPublicDto> data;
	private LayoutInflater mInflater ; 
	private ImageOperationHelper operationHelper;
	private int width;//imageview宽度
	public PublicModBaseAdapter(Context context, ArrayList<PopTopPublicDto> pubImage,int width) {
		this.context = context;
		this.data = pubImage;
		this.width=width;
		this.mInflater = LayoutInflater.from(context);
		this.operationHelper = new ImageOperationHelper(context);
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder ;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.public_grid_item, null);
			holder.iamge = (ImageView) convertView.findViewById(R.id.grid_image);
			holder.grid_pubText = (TextView) convertView.findViewById(R.id.grid_pubText);
			// Titles use two sizes below the shared base text size.
			holder.grid_pubText.setTextSize(Constant.GET_BASE_SIZE_NUMBER-2);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.grid_pubText.setText(data.get(position).getTitle());
		imgeSetPub(holder.iamge,position);
		return convertView;
	}
	
	//公告公共服务导航标识,头像设定方法
	private void imgeSetPub(final ImageView image,int i) {
		try {
			// Stays "" when the list is empty, so the lookup path then ends with the directory's
			// trailing "/".
			String imagename="";
			if(data.size()>0){
				 imagename = data.get(i).getImage();
			}
			/***************获取本地图片start**************/
			File localFile= new File(Environment.getExternalStorageDirectory().toString()+context.getResources().getString(R.string.localFile)); 
		    String localPath=Environment.getExternalStorageDirectory().toString()+context.getResources().getString(R.string.localFile)+"/"+imagename;
		    if (!localFile.exists()){  
				localFile.mkdirs();
				File nomedia = new File(localFile, ".nomedia");
			    try {
					nomedia.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		    File localImg = new File(localPath);  
		    final String tagName = imagename;
		    // The tag records which image this view now waits for. A recycled view gets a new tag,
		    // so a late download for its old row is dropped.
		    image.setTag(tagName);
		    if(localImg.exists()){
		    	// On a cache hit the file is decoded at once on the calling thread.
		    	image.setImageBitmap(BitmapFactory.decodeFile(localPath));
		    }else{
		    	// The listener writes to the view passed in only if it still shows the same image name.
		    	operationHelper.downloadImageNewPublic(imagename, new ImageOperationHelper.OnDownloadImageListener() {
					@Override
					public void downloadImage(String relativePath, Bitmap bitmap) {
						if(!tagName.equals(image.getTag())){
							return;
						}
						if(bitmap!=null){
						image.setImageBitmap(bitmap);
						}else{
							// A null bitmap leaves the image unchanged and sets a placeholder as
							// the background instead.
							image.setBackgroundResource(R.drawable.loading160);
						}
					}
				},true);
		    }
		} catch (Exception e) {
			// Any exception in the lookup or the download call is logged, and the view is left as
			// it was.
			e.printStackTrace();
		}
	}
	
	
	class ViewHolder{
		ImageView iamge ;
		TextView grid_pubText;
	}
}
