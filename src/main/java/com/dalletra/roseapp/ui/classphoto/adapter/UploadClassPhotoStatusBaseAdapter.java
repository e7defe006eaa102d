/*
 * Shows the photos picked for upload in a grid, each with a progress bar, and uploads each photo
 * once it has been on screen. getView shows a cached bitmap or a placeholder and tags the image
 * with the path and the bar with the path plus "@@". The first onScroll with visible items and
 * each idle state call downloadImage, which loads each visible image. For each visible file that
 * exists and has not been started, it also copies the file to a random name under the localFile
 * folder and uploads that copy. Finishes are counted in static lists, and when the counts match,
 * shared state is cleared and a broadcast announces the end.
 */
package com.dalletra.roseapp.ui.classphoto.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.aliyun.mbaas.oss.storage.OSSBucket;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.task.helper.ProgressHttpMultipartHelper;
import com.dalletra.roseapp.ui.R;
import com.dalletra.roseapp.ui.classphoto.UploadClassPhotoActivity;
import com.dalletra.roseapp.ui.classphoto.UploadClassPhotoStatusActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class UploadClassPhotoStatusBaseAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
	private Context context;// 运行上下文
	private ArrayList<String> datas;// 图片数据
	/**
	 * Static and shared; one entry per photo, read by position in getView, and its size is the
	 * number of finishes that ends the upload.
	 */
	public static List<Boolean> photoSelectedStatus = new ArrayList<Boolean>();// 图片选择状态
	/**
	 * Gains one element per finished upload; only its size is used, compared with
	 * photoSelectedStatus.size().
	 */
	public static List<Integer> successUploadCount = new ArrayList<Integer>();// 上传成功数量
	private ImageOperationHelper operationHelper;
	public OSSBucket classPhotoBucket;
	private boolean isFirstLoaded = true;// 是否为第一次加载
	private GridView mGridView;
	private LayoutInflater mInflater;// 视图容器
	private int mFirstVisibleItem;
	private int mVisibleItemCount;
	/**
	 * add returns false for a path already in the set, so scrolling back over a photo does not
	 * copy and upload it again; paths are never removed.
	 */
	private Set<String> startedUploadPaths = new HashSet<String>();// 已开始上传的图片

	/**
	 * <li>ViewHolder类
	 */
	static class ViewHolder {
		ImageView photoDetailImage = null; // 照片内容
		ProgressBar progressBar = null; // 上传状态
	}

	/**
	 * <li>构造函数，接收不同的数据
	 */
	public UploadClassPhotoStatusBaseAdapter(Context context, GridView gridView, ArrayList<String> datas, OSSBucket classPhotoBucket) {
		this.context = context;
		this.mGridView = gridView;
		this.datas = datas;
		operationHelper = new ImageOperationHelper(context);
		this.classPhotoBucket = classPhotoBucket;
		this.mInflater = LayoutInflater.from(this.context);
		gridView.setOnScrollListener(this);
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 图片名称
		String photoPath = datas.get(position);
		// 创建一个ViewHolder引用变量
		ViewHolder holder = null;
		if (convertView == null) {
			// 初始化convertView
			convertView = mInflater.inflate(R.layout.upload_class_photo_status_item, null);
			holder = new ViewHolder();
			holder.photoDetailImage = (ImageView) convertView.findViewById(R.id.photoDetailImage);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
			// 装载数据
			convertView.setTag(holder);
		} else {
			// 取得ViewHolder对象
			holder = (ViewHolder) convertView.getTag();
		}
		// A false entry shows the bar, a true one hides it.
		if (photoSelectedStatus.get(position)) {
			holder.progressBar.setVisibility(View.INVISIBLE);
		} else {
			holder.progressBar.setVisibility(View.VISIBLE);
		}
		holder.photoDetailImage.setTag(photoPath);
		// The "@@" suffix keeps the bar's tag distinct from the image's, so findViewWithTag with
		// the plain path gives the image and with the suffix gives the bar.
		holder.progressBar.setTag(photoPath + "@@");
		// Here the cache key is the plain path, without a size suffix.
		Bitmap bmp = ImageOperationHelper.getCacheImage(photoPath);
		if (bmp != null) {
			holder.photoDetailImage.setImageBitmap(bmp);
		} else {
			holder.photoDetailImage.setImageDrawable(context.getResources().getDrawable(R.drawable.friends_sends_pictures_no));
		}
		// 返回convertView
		return convertView;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		mFirstVisibleItem = firstVisibleItem;
		mVisibleItemCount = visibleItemCount;
		// 如果当前是第一次加载，下载当前页面的图片
		if (isFirstLoaded && visibleItemCount > 0) {
			downloadImage(mFirstVisibleItem, mVisibleItemCount);
			isFirstLoaded = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			// Each idle event reloads the visible range, and in this adapter that also starts the
			// copy and upload for every visible photo that exists and has not been started yet.
			downloadImage(mFirstVisibleItem, mVisibleItemCount);
		} else {
			stopTask();
		}
	}

	/**
	 * 下载图片
	 * 
	 * @param firstVisibleItem
	 * @param visibleItemCount
	 */
	private void downloadImage(int firstVisibleItem, int visibleItemCount) {
		for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
			final String path = datas.get(i);
			// Both lookups give null for a cell not on screen; the callbacks then skip the view
			// updates, but the upload still runs and is counted.
			final ImageView mImageView = (ImageView) mGridView.findViewWithTag(path);
			final ProgressBar mProgressBar = (ProgressBar) mGridView.findViewWithTag(path + "@@");
			// 下载
			operationHelper.downloadLocalPhotoImage(path, new ImageOperationHelper.OnDownloadImageListener() {

				@Override
				public void downloadImage(String path, Bitmap bmp) {
					if (mImageView != null && bmp != null) {
						mImageView.setImageBitmap(bmp);
					}
				}
			});
			File uploadFile = new File(path);
			// exists() is tested first, so a missing file is not recorded and can be tried again
			// on a later idle event.
			if (uploadFile.exists() && startedUploadPaths.add(path)) {
				// 复制到本地目录后再上传
				String uuName = UUID.randomUUID().toString().replaceAll("-", "") + ".jpg";
				File newFile = new File(Environment.getExternalStorageDirectory() + context.getResources().getString(R.string.localFile) + "/" + uuName);
				// The folder is created when missing. If copying fails, the exception is printed
				// and the partial copy deleted, so the upload below fails and is counted as finished.
				ImageOperationHelper.createFolder(context.getResources().getString(R.string.localFile));
				try {
					FileInputStream fis = new FileInputStream(uploadFile);
					FileOutputStream fos = new FileOutputStream(newFile);
					// Copies in 1024-byte chunks; read returns -1 at the end, and only len bytes
					// of the last chunk are written.
					byte[] by = new byte[1024];
					int len = -1;
					while ( (len = fis.read(by)) != -1) {
						fos.write(by, 0, len);
					}
					fos.flush();
					fos.close();
					fis.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					newFile.delete();
				} catch (IOException e) {
					e.printStackTrace();
					newFile.delete();
				}
				// Form fields sent with the file: the current class id held by the status activity
				// and the logged-in user's name.
				Map<String, String> requestParams = new HashMap<String, String>();
				requestParams.put("classId", UploadClassPhotoStatusActivity.currentClassId);
				requestParams.put("loginName", LoginUserToken.getInstance().getLoginName());
				// Uploads the copy under the form field "filePath", also passing the original path
				// and the bucket; the call to execute starts the upload.
				new ProgressHttpMultipartHelper(context, requestParams, "filePath", newFile, path, new ProgressHttpMultipartHelper.ProgessUpdateListener() {

					@Override
					public void updateProgress(String path, Integer... value) {
						if (mProgressBar != null) {
							// Only the first progress value is used.
							mProgressBar.setProgress(value[0]);
						}
					}

					@Override
					public void updateFinished(String path, Boolean success) {
						// A finish is counted whether success is true or false, and whether or not
						// the progress bar was found.
						if (mProgressBar != null) {
							mProgressBar.setVisibility(View.INVISIBLE);
						}
						successUploadCount.add(1);
						// For example, with 5 photos the fifth finish ends the upload whatever the
						// results: the uploading flag and class id are cleared and both lists
						// emptied before the broadcast.
						if (successUploadCount.size() == photoSelectedStatus.size()) {
							UploadClassPhotoActivity.isUploading = false;
							UploadClassPhotoStatusActivity.currentClassId = null;
							photoSelectedStatus.clear();
							successUploadCount.clear();
							Intent noticeIntent = new Intent("uploadFinishedNotice");
							// The adapter's own context is named explicitly because this code runs
							// inside the listener's anonymous class.
							UploadClassPhotoStatusBaseAdapter.this.context.sendBroadcast(noticeIntent);
						}
					}
				}, classPhotoBucket).execute(new String[0]);
			}
		}
	}

	/**
	 * 停止任务
	 */
	public void stopTask() {
		operationHelper.stopTask();
	}
}
