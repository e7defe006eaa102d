package com.dalletra.roseapp.ui;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalletra.roseapp.R;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.BitmapUtil;
import com.dalletra.roseapp.util.copyPicUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

/**
 * 
 * File: WatchSingleHDPhotoHead.java
 * 
 * 用于显示头像中的原图， 添加保存图片功能 
 */
public class WatchSingleHDPhotoHead extends AbstractCommonActivity implements
		View.OnLongClickListener {

	/**
	 * Any touch listener here must leave long presses intact, since they open the save popup.
	 */
	private ImageView zoomView;

	private int window_height;
	private int window_width;
	private int state_height;
	// 头像的原图的名称
	private String imageName;
	// 上传头像的原图地址
	private String imageUrl1;
	// 头像原图在本地的存储路径
	private String imagepath1;
	// 头像原图的流
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, R.layout.dialog_photo_entry1);
		
		
		imageUrl1 = getIntent().getStringExtra("imageUrl1");
		imageName = getIntent().getStringExtra("imageName");
		// Local copy path = storage root + localFile + separator + name. For example, if localFile
		// were "/pics", name "a.jpg" maps to "<root>/pics/a.jpg". download1 writes to the same
		// layout, so a finished download is found next time.
		imagepath1 = Environment.getExternalStorageDirectory().toString()
				+ getResources().getString(R.string.localFile) + File.separator
				+ imageUrl1;
		// The "@!480a" suffix is part of both the cache file name and the download name. Both must
		// change together, or the cached file is never found.
		String imageUrl = Environment.getExternalStorageDirectory().toString()
				+ getResources().getString(R.string.localFile) + File.separator
				+ imageName + "@!480a";

		// 如果在本地存在就直接显示，不存在就下载显示
		if (new File(imagepath1).exists()) {
			setMyBitmap(imagepath1);
		} else {
			download1(imageUrl1);
		}
		if (new File(imageUrl).exists()) {
			setMyBitmap(imageUrl);
		} else {
			download1(imageName + "@!480a");
		}
	}

	/**
	 * Replaces the bitmap field each time. Every call adds one more global-layout listener, but
	 * state_height is only written while it is still 0.
	 */
	private void setMyBitmap(String url) {

		bitmap = BitmapUtil.ReadBitmapWithUrl(this, url, window_width,
				window_height);
		zoomView.setImageBitmap(bitmap);
		ViewTreeObserver viewTreeObserver = zoomView.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (state_height == 0) {
					Rect frame = new Rect();
					getWindow().getDecorView().getWindowVisibleDisplayFrame(
							frame);
					state_height = frame.top;
				}
			}
		});
	}

	@Override
	public void initComponent() {
		WindowManager windowManager = getWindowManager();
		// 获取屏幕分辨率对象
		DisplayMetrics outMetrics = new DisplayMetrics();
		// 获取默认显示对象
		windowManager.getDefaultDisplay().getMetrics(outMetrics);
		window_height = outMetrics.heightPixels; // 分辨率的高度
		window_width = outMetrics.widthPixels; // 分辨率的宽度
		zoomView = (ImageView) findViewById(R.id.previewImg1);
	}

	@Override
	public void bindingOperation() {
		zoomView.setOnLongClickListener(this);
		zoomView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 捕获返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	// 下载原图
	private void download1(final String imageList) {
		HttpUtils http = new HttpUtils();
		// Remote URL and local target share the same name, so the cache check in onCreate finds
		// the file on a later launch.
		http.download(getResources().getString(R.string.imageDownLoadAddress)
				+ imageList, Environment.getExternalStorageDirectory()
				.toString()
				+ getResources().getString(R.string.localFile)
				+ File.separator + imageList, true, true,
				new RequestCallBack<File>() {

					@Override
					public void onStart() {

					}

					@Override
					public void onFailure(HttpException error, String msg) {

					}

					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						// Rebuilds the target path passed to download. xUtils delivers this
						// callback on the main thread, which setMyBitmap needs because it touches
						// zoomView.
						setMyBitmap(Environment.getExternalStorageDirectory()
								.toString()
								+ getResources().getString(R.string.localFile)
								+ File.separator + imageList);
					}
				});
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning true consumes the long press, so the click listener's finish() does not also
		// fire on release.
		showPopupWindow(v);
		return true;
	}

	private void showPopupWindow(View anchor) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.popitemnaotice, null);

		TextView tv = (TextView) view.findViewById(R.id.copyBtn);
	
		// Focusable is true, so the popup takes key events and the back key closes it before the
		// activity sees it.
		final PopupWindow popupWindow = new PopupWindow(view,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saves whatever bitmap was set last. Before any image has loaded, the field is
				// still null.
				copyPicUtils.saveImageToGallery(
						WatchSingleHDPhotoHead.this, bitmap);
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});
		// 设置背景，点击外部可关闭
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}
}
