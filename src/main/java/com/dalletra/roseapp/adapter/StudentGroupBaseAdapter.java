/*
 * Binds student-group posts, each a map of strings, to list rows showing time, title, publisher,
 * text and an optional picture, and lets the logged-in sender delete their own posts. getView
 * reuses rows through a ViewHolder plus one OnClick listener per row view, and re-points that
 * listener at the current position on every bind. Each post's content string is split at its last
 * separator into message text and a picture name, with the separator chosen by a per-user
 * preference flag. The picture comes from the memory cache, a local file or a download through
 * ImageOperationHelper. A confirmed delete sends a server request on a background thread and posts
 * the list update or an error toast through the adapter's Handler.
 */
package com.dalletra.roseapp.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.ui.R;
import com.dalletra.roseapp.util.CommonTools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class StudentGroupBaseAdapter extends BaseAdapter {
 
	/**
	 * Backing rows read by key ("allTime", "noticeTitle", "sender", "publishMan", "allContent",
	 * "className"); setData swaps the reference without notifying, so callers must call
	 * notifyDataSetChanged themselves.
	 */
	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
	private LoginUserToken loginUer;
	private Context context;
	/**
	 * Created with the adapter, so it is bound to the Looper of the constructing thread; the
	 * delete thread uses it to run list and toast updates there.
	 */
	private Handler handler =new Handler(); 
	private int mFirstVisibleItem;// 当前第一个可见的item
	private int mVisibleItemCount;// 当前可见项item总数
	private AlertDialog dialog;
 
	private LayoutInflater mInflater;
	private boolean isFirstLoaded =true;
	/**
	 * message and picUrl are rewritten by every getView call and read only within that call; the
	 * download callbacks use captured locals instead.
	 */
	private String studentNameStr = "", message,picUrl;
	private ImageOperationHelper operationHelper;
	public void setData(List<Map<String, String>> data) {
		this.data = data;
	}

	/**
	 * The LoginUserToken singleton is fetched once here; its login name decides delete-button
	 * visibility in getView.
	 */
	public StudentGroupBaseAdapter(Context context) {
		super();
		this.context = context;
		operationHelper = new ImageOperationHelper(context);
		loginUer = LoginUserToken.getInstance();
		mInflater = LayoutInflater.from(this.context);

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
		// The id is the position, so after a deletion the same id can refer to a different post.
		return position;
	}

 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 
		final Map<String, String> dataInfo = data.get(position);
			ViewHolder viewHolder = null;
			OnClick listener;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.student_group_data_list, null);

				viewHolder = new ViewHolder();
				viewHolder.noticeTime = (TextView) convertView .findViewById(R.id.noticeTime);

				viewHolder.noticeTitle = (TextView) convertView .findViewById(R.id.noticeTitle);

				viewHolder.noticeContent = (TextView) convertView.findViewById(R.id.noticeContent);
				viewHolder.deleteBtn = (TextView) convertView .findViewById(R.id.deleteBtn);
				listener = new OnClick();
				viewHolder.deleteBtn.setOnClickListener(listener);

				viewHolder.sendUserName = (TextView) convertView .findViewById(R.id.sendUserName);

				viewHolder.noticeImageId = (ImageView) convertView.findViewById(R.id.noticeImageId);
				viewHolder.photoProgressTips = (ProgressBar) convertView.findViewById(R.id.photoProgressTips);
				viewHolder.noticeImageLayout = (RelativeLayout) convertView.findViewById(R.id.noticeImageLayout);
				viewHolder.noticeContentLayout = (RelativeLayout) convertView.findViewById(R.id.noticeContentLayout);
				viewHolder.noticeTitle.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 6);
				viewHolder.sendUserName.setTextSize(Constant.GET_BASE_SIZE_NUMBER);
				viewHolder.noticeTime.setTextSize(Constant.GET_BASE_SIZE_NUMBER);
				viewHolder.deleteBtn.setTextSize(Constant.GET_BASE_SIZE_NUMBER);
				viewHolder.noticeContent.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
				// The listener is stored under the delete button's id, separate from the holder
				// tag, so a recycled row returns the same OnClick and only its position changes at
				// the setPosition call.
				convertView.setTag(viewHolder.deleteBtn.getId(), listener);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
				listener = (OnClick) convertView.getTag(viewHolder.deleteBtn.getId());
			}
			viewHolder.noticeTime.setText(dataInfo.get("allTime"));
			viewHolder.noticeTitle.setText(dataInfo.get("noticeTitle"));
			// The delete button shows only when the post's "sender" equals the current login name.
			if (!loginUer.getLoginName().equals(dataInfo.get("sender"))) {
				viewHolder.deleteBtn.setVisibility(View.GONE);
			} else {
				viewHolder.deleteBtn.setVisibility(View.VISIBLE);
			}
			listener.setPosition(position);
			viewHolder.sendUserName.setText(dataInfo.get("publishMan"));
			String allmessage = dataInfo.get("allContent");
			// 对新旧两套分隔符进行判定
			SharedPreferences preference = context.getSharedPreferences("schoolIdserviceIp"+LoginUserToken.getInstance().getLoginName(), Context.MODE_PRIVATE);
			String isNewSeparators = preference.getString("isNewSeparators", "");
			// Both separators are normalised to one and the split uses the last one. Example with
			// flag "1": "a#b#c.jpg" becomes "a┋b┋c.jpg", giving message "a┋b" and picUrl "c.jpg".
			// A trailing separator leaves picUrl empty, so no picture is shown.
			if ("1".equals(isNewSeparators)) {
				//新的分隔符
				allmessage = allmessage.replace("#", "\u250b");
				message = allmessage.substring(0,allmessage.lastIndexOf("\u250b"));
				picUrl = allmessage.substring(allmessage.lastIndexOf("\u250b") + 1);
				
			} else {
				allmessage = allmessage.replace("\u250b", "#");
				message = allmessage.substring(0,allmessage.lastIndexOf("#"));
				picUrl = allmessage.substring(allmessage.lastIndexOf("#") + 1);
			}
			
			// 显示内容
			if (CommonTools.isNotEmpty(message)) {
				viewHolder.noticeContentLayout.setVisibility(View.VISIBLE);
				viewHolder.noticeContent.setText(message);
			} else {
				viewHolder.noticeContentLayout.setVisibility(View.GONE);
			}
			String fileName = picUrl;
			// The relative path is the localFile resource string, "/", the picture name and the
			// "@!96" suffix; it is resolved under external storage below and also passed to the
			// local loader.
			final String localRelativeImagePath = context.getResources().getString(R.string.localFile) + "/" + fileName+"@!96";
			if (CommonTools.isNotEmpty(picUrl)) {
				viewHolder.noticeImageLayout.setVisibility(View.VISIBLE);
				// The placeholder replaces whatever a recycled row last showed, and the tag
				// records which picture this row now expects so late callbacks can check it.
				viewHolder.noticeImageId.setImageDrawable(context.getResources().getDrawable(R.drawable.picture_position_new));
				viewHolder.noticeImageId.setTag(picUrl + "@!96");
				final ImageView mImageView = viewHolder.noticeImageId;
				final ProgressBar mProgressBar = viewHolder.photoProgressTips;
				// 首先判断本地文件是否存在，存在显示本地文件
				File localFile = new File(Environment.getExternalStorageDirectory().toString() + localRelativeImagePath);
				mImageView.setClickable(false);
				viewHolder.noticeImageId.setClickable(false);
				if (localFile.exists()) {
					mProgressBar.setVisibility(View.INVISIBLE);
					// The memory cache is tried first under the same picUrl + "@!96" key the
					// callbacks use to store bitmaps.
					Bitmap bitmap = operationHelper.getBitmapFromImageCache(picUrl+"@!96");
					if (bitmap != null) {
						ViewTreeObserver vto2 = viewHolder.noticeImageId.getViewTreeObserver();
						// This listener only unregisters itself on the first global layout pass
						// and has no other effect.
						vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							@SuppressLint("NewApi")
							@SuppressWarnings("deprecation")
							@Override
							public void onGlobalLayout() {
								mImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							}
						});
						mImageView.setImageBitmap(bitmap);
					} else {
						final String cacheKey = picUrl + "@!96";
						// mImageView is captured from a row that may be recycled before the
						// callback runs, so the bitmap is shown only if the row's tag still names
						// this picture.
						operationHelper.downloadLocalImageNew(localRelativeImagePath,new ImageOperationHelper.OnDownloadImageListener() {
							@Override
							public void downloadImage(String relativePath,Bitmap bitmap) {
								if (mImageView != null&& bitmap != null) {
									if (cacheKey.equals(mImageView.getTag())) {
										mImageView.setImageBitmap(bitmap);
									}
									// The bitmap is cached even when the row has moved on, so the
									// next bind of this post hits the cache.
									operationHelper.addBitmapToImageCache(cacheKey,bitmap);
								}
							}
						}, true);
					}
				} else {
					// 显示进度条
					mProgressBar.setVisibility(View.VISIBLE);
					// 首先更新本地文件，然后显示本地文件
					operationHelper.downloadImageNew(picUrl + "@!96",new ImageOperationHelper.OnDownloadImageListener() {
						@Override
						public void downloadImage(String relativePath,Bitmap bitmap) {
							if (mImageView == null || !relativePath.equals(mImageView.getTag())) {
								return;
							}
							mProgressBar.setVisibility(View.INVISIBLE);// 隐藏进度条
							if (bitmap != null) {
								mImageView.setImageBitmap(bitmap);
							}
						}
					}, true);
				}
			} else {
				viewHolder.noticeImageLayout.setVisibility(View.GONE);
			}
 
		return convertView;
	}

	/**
	 * One instance belongs to each row view; position is reassigned on each bind, so a click acts
	 * on the post shown at that moment.
	 */
	class OnClick implements View.OnClickListener {

		int position;

		public void setPosition(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// The dialog is kept in the adapter field so both button handlers can dismiss it; its
			// content is set after show(), because AlertDialog installs its own layout when first
			// shown.
			dialog = new AlertDialog.Builder(context).create();
			dialog.getWindow().setGravity(Gravity.BOTTOM);
			dialog.setCancelable(false);
			dialog.show();
			dialog.getWindow().setContentView(R.layout.dialog_dt_layout);
			TextView showMessageTxt = (TextView) dialog.getWindow().findViewById(R.id.dialog_text);
			showMessageTxt.setText("是否删除该条动态");
			// 确定按钮点击事件
			dialog.getWindow().findViewById(R.id.positive_btn).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The post is looked up when the user confirms, not when the dialog
							// opened; its "className" value is sent as the message id.
							final Map<String, String> item = data.get(position);
							final String messageId =item.get("className");
							new Thread(new Runnable() {
								@Override
								public void run() {
									Map<String, String> requestParams = new HashMap<String, String>();
									requestParams.put("messageId",messageId);
									requestParams.put("messageType","studentGroup");
									requestParams.put("schoolId",loginUer.getSchoolCode());
									String result = RemoteServerTools.remoteServerVisited(StudentGroupBaseAdapter.this.context,
													context.getResources().getString(R.string.remoteAddress)+ context.getResources().getString(R.string.deleteMessage),requestParams);
									// Success means a non-empty reply that does not contain
									// "delete_error"; any other reply, including empty, shows the
									// failure toast.
									if (CommonTools.isNotEmpty(result)&& result.indexOf("delete_error") < 0) {
										// The row captured at click time is removed on the main
										// thread together with the list refresh.
										handler.post(new Runnable() {
											
											@Override
											public void run() {
												data.remove(item);
												notifyDataSetChanged();
											}
										});
									} else {
										// Toast 只能在主线程显示
										handler.post(new Runnable() {

											@Override
											public void run() {
												Toast.makeText(StudentGroupBaseAdapter.this.context, "删除消息失败", Toast.LENGTH_SHORT).show();
											}
										});
									}
								}
							}).start();
							// The dialog closes at once; the request result arrives later through
							// the handler.
							dialog.dismiss();
						}
					});
			// 取消按钮点击事件
			dialog.getWindow().findViewById(R.id.negetive_btn).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
		}
	}

	/**
	 * Caches the row's child views so recycled rows skip findViewById; all fields are filled only
	 * when a row is first inflated.
	 */
	class ViewHolder {
		TextView noticeTime = null;
		TextView noticeTitle = null;
		TextView noticeContent = null;
		TextView sendUserName = null;
		ImageView noticeImageId = null;
		ProgressBar photoProgressTips = null;
		RelativeLayout noticeImageLayout = null;
		RelativeLayout noticeContentLayout = null;
		TextView deleteBtn;
	}

}
