/*
 * Builds ViewPager pages that each show one image from data, a "current/total" label and a save
 * button. A page first shows the cached image for the path if there is one. Otherwise it shows a
 * placeholder and loads the "@!480a" variant, through downloadLocalImage when the file is on
 * external storage and through downloadImageNew when it is not. Either way the result is scaled to
 * the adapter width with the image's aspect ratio kept. The save button decodes the local "@!480a"
 * file and passes it to copyPicUtils.saveImageToGallery only when decoding succeeds.
 */
package com.dalletra.roseapp.ui.classphoto.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.ui.R;
import com.dalletra.roseapp.util.ZoomImageView;
import com.dalletra.roseapp.util.copyPicUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 班级相册图片分页适配器
 */
public class ClassPhotoPagerAdapter extends PagerAdapter {
	private Context context = null;
	private ImageOperationHelper operarionHelper = null;
	private ArrayList<String> data;
	/**
	 * Reassigned by each instantiateItem call, so it points at the newest page's button; each
	 * click listener reads its own captured position, not this field.
	 */
	private ImageButton savebtn;
	private int width;
	private TextView picNumber;
	private int position;
	private LayoutInflater mIflater = null;

	public ClassPhotoPagerAdapter(Context context, ArrayList<String> data,int width,int position) {
		super();
		this.context = context;
		this.data = data;
		this.width=width;
		this.position=position;
		operarionHelper = new ImageOperationHelper(context);
		if (mIflater == null) {
			mIflater = LayoutInflater.from(context);
		}
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// instantiateItem returns the page view itself as the key object, so identity comparison
		// is enough.
		return arg0 == arg1;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The key object is the page view, so it can be cast and removed from the pager directly.
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View view = mIflater.inflate(R.layout.class_photo_viewpager_item, null);
		final ZoomImageView photo = (ZoomImageView) view
				.findViewById(R.id.classPhotoItem);
		savebtn=(ImageButton)view.findViewById(R.id.savePic);
		picNumber = (TextView) view.findViewById(R.id.picNumber);
		String currentPath = data.get(position);
		savebtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Rebuilds the same local path as the existence check below: storage root +
				// localFile + "/" + path + "@!480a".
				StringBuffer bs = new StringBuffer(Environment.getExternalStorageDirectory().toString());
				bs.append(context.getResources().getString(R.string.localFile));
				bs.append("/");
				bs.append(data.get(position));
				bs.append("@!480a");
				Bitmap bitmap =BitmapFactory.decodeFile(bs.toString());
				// If the file is missing or cannot be decoded, decodeFile gives null and nothing
				// is saved.
				if(bitmap!=null)
				copyPicUtils.saveImageToGallery(context, bitmap);
			}
			
		});
		int SumNumber = data.size();
		// Positions are zero-based, so the first of five pages shows "1/5".
		picNumber.setText((position + 1) + "/" + SumNumber);
		Bitmap bitmap = ImageOperationHelper.getCacheImage(currentPath);
		if (bitmap != null) {
			photo.setImageBitmap(bitmap);
		} else {
			Bitmap bit = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.teacher_image_notice_background_focus);
			photo.setImageBitmap(bit);
			String SDCardRoot = Environment.getExternalStorageDirectory()
					.toString();
			File file = new File(SDCardRoot
					+ context.getResources().getString(R.string.localFile)
					+ "/" + currentPath+"@!480a");
			if(file.exists()){
				// This branch passes the path relative to the storage root, without the root
				// itself, unlike the File built just above.
				operarionHelper.downloadLocalImage(context.getResources().getString(R.string.localFile)
						+ "/" + currentPath+"@!480a", new ImageOperationHelper.OnDownloadImageListener() {

							@Override
							public void downloadImage(String relativePath,
									Bitmap bitmap) {
								if (photo != null && bitmap != null) {
									photo.setImageBitmap(ImageOperationHelper.zoomImg(
											bitmap, width, width*bitmap.getHeight()/bitmap.getWidth()//计算缩放比例
											));
								}
							}
						} , true);
			}else{
				// With no local copy, the "@!480a" variant is requested by its relative path and
				// scaled the same way when it arrives.
				operarionHelper.downloadImageNew(currentPath+"@!480a", new ImageOperationHelper.OnDownloadImageListener() {

					@Override
					public void downloadImage(String relativePath,
							Bitmap bitmap) {
						if (photo != null && bitmap != null) {
							photo.setImageBitmap(ImageOperationHelper.zoomImg(
									bitmap, width, width*bitmap.getHeight()/bitmap.getWidth()//计算缩放比例
									));
						}
					}
				} , true);
			}

		}
		// The page must be added to the container before it is returned, because destroyItem later
		// removes the same view.
		container.addView(view);
		return view;
	}
}
