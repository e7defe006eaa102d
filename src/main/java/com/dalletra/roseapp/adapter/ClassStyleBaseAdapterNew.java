/*
 * Binds a list of class-circle posts to rows and lets the logged-in sender delete their own posts.
 * getView reuses a cached ViewHolder and a per-row OnClick listener, both stored as tags on the
 * row view. It splits each post's "allContent" into text and a picture name. The picture comes
 * from the image cache, a local file or a download, and each async result is applied only if the
 * ImageView is still tagged with that picture. Deletion confirms in a dialog, calls the server on
 * a background thread and posts the list change or an error toast back through the shared Handler.
 */
package com.dalletra.roseapp.adapter;

import android.app.AlertDialog;
import android.content.Context;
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

/**
 * 班级圈列表Adapter
 */
public class ClassStyleBaseAdapterNew extends BaseAdapter {

    /**
     * 固定资源
     */
    private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    /**
     * 上下文参数
     */
    private Context context;
    /**
     * handler
     */
    private Handler handler = new Handler();
    /**
     * 布局填充器
     */
    private LayoutInflater mInflater;
    /**
     * 登陆用户信息
     */
    private LoginUserToken loginUser;
    /**
     * 是否是第一次加载图片
     */
    @SuppressWarnings("unused")
	private boolean isFirstLoaded = true;
    /**
     * 信息类型
     */
    private String msgType;
    /**
     * 操作图片类
     */
    private ImageOperationHelper operationHelper;
    /**
     * 外部调用
     */
    public List<Boolean> buttonStatus = new ArrayList<Boolean>();
    public List<String> currentReadStatus = new ArrayList<String>();
    private String studentNameStr = "";
    /**
     * Scratch values overwritten by every getView call, so they hold only the most recently bound
     * row's text and picture name.
     */
    private String message;
    private String picUrl;
    private int mFirstVisibleItem;
    private int mVisibleItemCount;
    /**
     * 对话框
     */
    private AlertDialog dialog;

    /**
     * 设置列表数据
     */
    public void setData(List<Map<String, String>> data) {
        // Only swaps the list reference; it does not call notifyDataSetChanged.
        this.data = data;
    }
    
    /**
     * 返回数据项数量
     */
    @Override
    public int getCount() {
        return data.size();
    }

    /**
     * 返回特定position的任务对象
     */
    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    /**
     * 返回特定position的任务id
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 列表中某一项条目的实际内容UI(重写此方法，构造出自己的列表项布局)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a new row inflates its views and creates one OnClick, and a reused
        // row gets both back from its tags.
        ViewHolder viewHolder = null;
        Map<String, String> dataInfo = data
                .get(position);
        OnClick listen;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.class_style_data_list_new,
                    null);
            // 获取控件instance，缓存于viewHolder
            viewHolder = new ViewHolder();
            viewHolder.noticeTime = (TextView) convertView.findViewById(R.id.noticeTime);
            viewHolder.noticeTitle = (TextView) convertView
            		.findViewById(R.id.noticeTitle);
            viewHolder.noticeContent = (TextView) convertView
            		.findViewById(R.id.noticeContent);
            viewHolder.deleteBtn = (TextView) convertView.findViewById(R.id.deleteBtn);
            listen =  new OnClick();
    		viewHolder.deleteBtn.setOnClickListener(listen);
            viewHolder.sendUserName = (TextView) convertView
            		.findViewById(R.id.sendUserName);
            viewHolder.noticeImageId = (ImageView) convertView
            		.findViewById(R.id.noticeImageId);
            viewHolder.photoProgressTips = (ProgressBar) convertView
            		.findViewById(R.id.photoProgressTips);
            viewHolder.noticeImageLayout = (RelativeLayout) convertView
            		.findViewById(R.id.noticeImageLayout);
            viewHolder.noticeContentLayout = (RelativeLayout) convertView
            		.findViewById(R.id.noticeContentLayout);
            // 设置标题、内容大小
            viewHolder.noticeTitle.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 6);
            viewHolder.sendUserName.setTextSize(Constant.GET_BASE_SIZE_NUMBER);
            viewHolder.noticeTime.setTextSize(Constant.GET_BASE_SIZE_NUMBER);
            viewHolder.deleteBtn.setTextSize(Constant.GET_BASE_SIZE_NUMBER);
            viewHolder.noticeContent.setTextSize(Constant.GET_BASE_SIZE_NUMBER
            		+ 4);
            // 将viewHolder储存于item中
            convertView.setTag(viewHolder);
            convertView.setTag(viewHolder.deleteBtn.getId(), listen);
        } else {
        	// 如果之前缓存过，重用
            viewHolder = (ViewHolder) convertView.getTag();
            listen = (OnClick) convertView.getTag(viewHolder.deleteBtn.getId());
        }
        // 标题栏
        viewHolder.noticeTime.setText(dataInfo.get("noticeTime"));
        viewHolder.noticeTitle.setText(dataInfo.get("noticeTitle"));
        // The delete button shows only when the row's "sender" equals the logged-in login name.
        if(!loginUser.getLoginName().equals(dataInfo.get("sender"))){
        	viewHolder.deleteBtn.setVisibility(View.GONE);
        }else{
        	viewHolder.deleteBtn.setVisibility(View.VISIBLE);
        }
        
        viewHolder.sendUserName.setText(dataInfo.get("publishMan"));
        // Rebinding on every call keeps a recycled listener pointing at the row now shown, not the
        // row the view was created for.
        listen.setPosition(position);
        // 消息内容
		// 解析消息内容和图片路径
		String allmessage = dataInfo.get("allContent");
	    String isNewSeparators = context.getSharedPreferences("schoolIdserviceIp" + LoginUserToken.getInstance().getLoginName(), Context.MODE_PRIVATE).getString("isNewSeparators", "");
	    if("1".equals(isNewSeparators)){
		    String allmessagenew = allmessage.replace("#", "\u250b");
		    message = allmessagenew.substring(0, allmessagenew.lastIndexOf("\u250b"));
		    picUrl = allmessagenew.substring(allmessagenew.lastIndexOf("\u250b") + 1);
		}else{
			String allmessagenew = allmessage.replace("\u250b", "#");
			message = allmessagenew.substring(0, allmessagenew.lastIndexOf("#"));
		    picUrl = allmessagenew.substring(allmessagenew.lastIndexOf("#") + 1);
		}
     
        if (CommonTools.isNotEmpty(message)) {
        	viewHolder.noticeContentLayout.setVisibility(View.VISIBLE);
        	viewHolder.noticeContent.setText(message);
        } else {
        	viewHolder.noticeContentLayout.setVisibility(View.GONE);
        }
        // 图片
        // 缓存中是否有图片
        final ImageView mImageView = viewHolder.noticeImageId;
        final ProgressBar mProgressBar = viewHolder.photoProgressTips;
        // The picture name is copied into a final local because the picUrl field changes on the
        // next getView call, while the callbacks below need this row's value.
        final String boundPicUrl = picUrl;
        // The ImageView is tagged with its current picture so that a download finishing after the
        // row was recycled can detect the mismatch and leave the view alone.
        mImageView.setTag(R.id.noticeImageId, boundPicUrl);
        String fileName = picUrl;
        String localRelativeImagePath = new StringBuilder(String.valueOf(context
                .getResources().getString(R.string.localFile))).append("/")
                .append(fileName).append("@!96").toString();
        if (CommonTools.isNotEmpty(picUrl)) {
			viewHolder.noticeImageLayout.setVisibility(View.VISIBLE);
			// A placeholder drawable is set first so a recycled row does not briefly show the
			// previous row's picture.
			viewHolder.noticeImageId.setImageDrawable(context.getResources().getDrawable(R.drawable.picture_position_new));
			File localFile = new File(new StringBuilder(
					String.valueOf(Environment.getExternalStorageDirectory().toString()))
					.append(localRelativeImagePath).toString());
			// 取消点击事件
			mImageView.setClickable(false);
			// 取消点击事件
			viewHolder.noticeImageId.setClickable(false);
        
			// A local file means no progress bar: the bitmap comes from the memory cache, or else
			// is decoded from that file.
			if (localFile.exists()) {
				mProgressBar.setVisibility(View.INVISIBLE);
				Bitmap bitmap = ImageOperationHelper.getBitmapFromImageCache(new StringBuilder(String.valueOf(picUrl)).append("@!96").toString());
				if (bitmap != null) {
					// The global layout listener removes itself on the first layout pass and does
					// nothing else.
					final ViewTreeObserver vto2 = viewHolder.noticeImageId.getViewTreeObserver();
					vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							mImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					});
					mImageView.setImageBitmap(bitmap);
				} else {
				    operationHelper.downloadLocalImageNew(
							localRelativeImagePath, new ImageOperationHelper.OnDownloadImageListener() {
								@Override
								public void downloadImage(String relativePath,Bitmap bitmap) {
									if (mImageView != null && bitmap != null
											&& boundPicUrl.equals(mImageView.getTag(R.id.noticeImageId))) {
										mImageView.setImageBitmap(bitmap);
										ImageOperationHelper.addBitmapToImageCache(picUrl, bitmap);
									}
								}
					}, true);
				}
			} else {
				// The progress bar is hidden when the download ends, if the row still shows this
				// picture.
				mProgressBar.setVisibility(View.VISIBLE);
				// With no local file, the "@!96" name is downloaded. The callback hides the
				// progress bar and sets the bitmap only if the view is still bound to boundPicUrl.
				operationHelper.downloadImageNew(
						new StringBuilder(String.valueOf(picUrl)).append("@!96")
								.toString(),
						new ImageOperationHelper.OnDownloadImageListener() {
							@Override
							public void downloadImage(String relativePath,Bitmap bitmap) {
								if (mImageView == null || !boundPicUrl.equals(mImageView.getTag(R.id.noticeImageId))) {
									return;
								}
								mProgressBar.setVisibility(View.INVISIBLE);
								if (bitmap != null) {
									mImageView.setImageBitmap(bitmap);
								}
							}
						}, true);
			}
		}  else {
            viewHolder.noticeImageLayout.setVisibility(View.GONE);
        }
        return convertView;
    }
    
    
    /**
     * One instance per row view. The position it deletes is whatever setPosition last stored, and
     * the dialog it builds goes into the adapter's shared dialog field.
     */
    class OnClick implements View.OnClickListener{
    	int position;
    	public void setPosition(int position){
    		this.position = position;
    	}
		@Override
		public void onClick(View v) {
			 dialog = new AlertDialog.Builder(context).create();
			  dialog.getWindow().setGravity(Gravity.BOTTOM);
			  dialog.setCancelable(false);
			  dialog.show();
			  // The custom layout is set after show(), because an AlertDialog installs its own
			  // content when first shown, which would otherwise replace it.
			  dialog.getWindow().setContentView(R.layout.dialog_dt_layout);
			  TextView dialog_text = (TextView) dialog.getWindow().findViewById(R.id.dialog_text);
			  dialog_text.setText("是否删除该条动态");
			  dialog.getWindow().findViewById(R.id.positive_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The item and its id are read on the main thread before the request. The id
					// comes from the "className" key.
					final Map<String, String> deletedItem = data.get(position);
					final String messageId = deletedItem.get("className");
					// The delete request runs off the main thread. The request sends messageId,
					// the adapter's msgType and the user's school code.
					new Thread() {
			            public void run() {
			                // 传递参数
			                Map<String, String> requestParams = new HashMap<String, String>();
			                // 消息id
			                requestParams.put("messageId", messageId);
			                // 消息类型
			                requestParams.put("messageType", msgType);
			                requestParams.put("schoolId",
			                		loginUser.getSchoolCode());
			                String deleteRemote =  RemoteServerTools.remoteServerVisited(context, new StringBuilder(String
					                .valueOf(context.getResources().getString(
					                        R.string.remoteAddress)))
					                .append(context.getResources().getString(
					                        R.string.deleteMessage)).toString(),
					                requestParams);
			                // The delete counts as successful only when the response is non-empty
			                // and does not contain "delete_error".
			                if (CommonTools.isNotEmpty(deleteRemote)
			    					&& deleteRemote.indexOf("delete_error") < 0) {
			    				// The removal and notifyDataSetChanged are posted to the main
			    				// thread, which is where the adapter must be changed and notified.
			        			handler.post(new Runnable() {
			    					@Override
			    					public void run() {
			    						// Removal is by object, not index, so the right entry goes
			    						// even if positions shifted while the request ran.
			    						data.remove(deletedItem);
			    						notifyDataSetChanged();
			    					}
			    				});
			    			} else {
			    				// Toast需在主线程显示
			    				handler.post(new Runnable() {
			    					@Override
			    					public void run() {
			    						Toast.makeText(context, "删除消息失败",Toast.LENGTH_SHORT).show();
			    					}
			    				});
			    			}
			            }
			        }.start();
					// The dialog closes as soon as the request thread starts, without waiting for
					// the result.
					dialog.dismiss();
					
				}
			});
			  dialog.getWindow().findViewById(R.id.negetive_btn).setOnClickListener(new View.OnClickListener() {
				  
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
    	
    }

    /**
     * 缓存总类
     */
    class ViewHolder {
        TextView noticeTime = null;
        TextView noticeTitle = null;
        TextView noticeContent = null;
        TextView sendUserName = null;
        TextView deleteBtn = null;
        ImageView noticeImageId = null;
        ProgressBar photoProgressTips = null;
        RelativeLayout noticeImageLayout = null;
        RelativeLayout noticeContentLayout = null;
    }

    /**
     * 构造函数
     * 
     * @param context
     *            上下文环境
     */
    public ClassStyleBaseAdapterNew(Context context, String msgType) {
        // msgType is sent with every delete request, and loginUser is the shared LoginUserToken
        // instance used for sender checks and the school code.
        this.context = context;
        this.msgType = msgType;
        operationHelper = new ImageOperationHelper(this.context);
        mInflater = LayoutInflater.from(this.context);
        loginUser = LoginUserToken.getInstance();
    }
}
