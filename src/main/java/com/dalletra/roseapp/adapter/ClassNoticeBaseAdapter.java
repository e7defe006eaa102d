package com.dalletra.roseapp.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.ui.ClassNoticeActivity;
import com.dalletra.roseapp.ui.R;
import com.dalletra.roseapp.ui.ReadedStudentActivity;
import com.dalletra.roseapp.util.CommonTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassNoticeBaseAdapter extends BaseAdapter implements AbsListView.OnScrollListener, View.OnClickListener {
	
	private Context context;
	private LayoutInflater mInflater;
	private List<Map<String, String>> data;
	private ListView mListView;
	private int mFirstVisibleItem;
	private int mVisibleItemCount;// 当前可见的item个数
	private boolean isFirstLoaded = true;// 第一次加载的标志
	private String studentNameStr = "";
	public List<Boolean> buttonStatus = new ArrayList<Boolean>();
	public List<String> currentReadStatus = new ArrayList<String>();
	public static List<Map<String, String>> imageList = new ArrayList<Map<String, String>>();
	public SimpleAdapter imageAdapter = null;
	
	private ImageOperationHelper operationHelper;

	public ClassNoticeBaseAdapter(List<Map<String, String>> data, Context context, ListView mListView) {
		this.data = data;
		this.context = context;
		this.mListView = mListView;
		operationHelper = new ImageOperationHelper(context);
		mInflater = LayoutInflater.from(this.context);
		this.mListView.setOnScrollListener(this);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	private ImageView noticeRed;
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;
		Map<String, String> dataInfo = data.get(position);

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.class_style_data_list, null);
			viewHolder = new ViewHolder();
			viewHolder.headImageId = (ImageView) convertView.findViewById(R.id.headImageId);
			viewHolder.userNameText = (TextView) convertView.findViewById(R.id.userNameText);
			viewHolder.sendTimeText = (TextView) convertView.findViewById(R.id.sendTimeText);
			viewHolder.deleteButton = (Button) convertView.findViewById(R.id.deleteButton);
			viewHolder.noticeContent = (TextView) convertView.findViewById(R.id.noticeContent);
			viewHolder.gridViewId = (GridView) convertView.findViewById(R.id.gridViewId);
			viewHolder.footReturnNum = (RelativeLayout) convertView.findViewById(R.id.footReturnNumId);
			viewHolder.returnText = (TextView) convertView.findViewById(R.id.returnText);
			viewHolder.noticeRed = (ImageView) convertView.findViewById(R.id.rednotice);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.userNameText.setText(dataInfo.get("publishMan"));
		// 消息的发送时间
		viewHolder.sendTimeText.setText(dataInfo.get("weekOrTimeText"));
		// 通知内容
		viewHolder.noticeContent.setText(dataInfo.get("noticeContent"));
		// loadReadCounts按消息ID找到阅读人数、进度条和提示文字
		convertView.findViewById(R.id.returnNumText).setTag(dataInfo.get("messageId"));
		convertView.findViewById(R.id.progressBar).setTag(dataInfo.get("messageId") + "progress");
		convertView.findViewById(R.id.returnTotalNumText).setTag(dataInfo.get("messageId") + "notice");
		// footReturnNumId点击监听
		viewHolder.footReturnNum.setOnClickListener(this);
		// 补充按钮点击监听
		viewHolder.returnText.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Toast.makeText(context, "补充按钮被点击了", Toast.LENGTH_SHORT).show();
			}
		});
		// 显示高清照片GridView
		imageList.clear();
		for (int i = 0; i < 3; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("itemImage", "2130837785");
			imageList.add(map);
		}
		imageAdapter = new SimpleAdapter(context, imageList, R.layout.notice_image_data, new String[] { "itemImage" },
				new int[] { R.id.itemImage });
		viewHolder.gridViewId.setAdapter(imageAdapter);

		return convertView;
	}

	static class ViewHolder {
		ImageView noticeRed = null;
		ImageView headImageId = null;
		TextView userNameText = null;
		TextView sendTimeText = null;
		Button deleteButton = null;
		TextView noticeContent = null;
		GridView gridViewId = null;
		RelativeLayout footReturnNum = null;
		TextView returnText = null;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			loadReadCounts(mFirstVisibleItem, mVisibleItemCount);
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		mFirstVisibleItem = firstVisibleItem;
		mVisibleItemCount = visibleItemCount;
		// 第一次显示出通知时加载阅读人数
		if (isFirstLoaded && visibleItemCount > 0) {
			loadReadCounts(mFirstVisibleItem, mVisibleItemCount);
			isFirstLoaded = false;
		}
	}

	/**
	 * 为可见范围内已发送的通知从服务器加载阅读人数/总人数并显示
	 */
	@SuppressLint("HandlerLeak")
	private void loadReadCounts(int firstVisibleItem, int visibleItemCount) {
		for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
			final Map<String, String> dataInfo = data.get(i);
			// 如果是已发送的通知，则加载显示阅读状态
			final int j=i;
			if ("0".equals(dataInfo.get("sendStatus")) && !buttonStatus.get(i)) {
				final TextView mTextView=(TextView) mListView.findViewWithTag(dataInfo.get("messageId"));
				final ProgressBar mProgressBar = (ProgressBar) mListView.findViewWithTag(dataInfo.get("messageId") + "progress");
				final TextView mTextTitle=(TextView) mListView.findViewWithTag(dataInfo.get("messageId") + "notice");
				Map<String, String> params = new HashMap<String, String>();
				params.put("schoolCode", LoginUserToken.getInstance().getSchoolCode());
				params.put("messageId", dataInfo.get("serverMessageId"));
				final Handler handler = new Handler(){
					@SuppressLint("HandlerLeak") public void handleMessage(Message msg) {
						super.handleMessage(msg);
						if(msg.obj!=null){
							mTextView.setText((String)msg.obj);
							mProgressBar.setVisibility(View.INVISIBLE);
							mTextView.setVisibility(View.VISIBLE);
							buttonStatus.set(j, true);
							currentReadStatus.set(j, (String)msg.obj);
							mTextView.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									selectStudentName(j);
								} 
							});
							mTextTitle.setOnClickListener(new android.view.View.OnClickListener() {
								public void onClick(View v) {
									selectStudentName(j);
								}
							});
						}
					}
				};
				operationHelper.getTaskThreadPool().execute(new Runnable() {
					public void run() {
						try {
							StringBuffer remoteAddressBuffer = new StringBuffer(context.getResources().getString(
									R.string.remoteAddress));
							remoteAddressBuffer.append(context.getResources().getString(R.string.getReadRateTotalNumberAction));
							// 需要从服务器加载数据
							String str = null;
							String responseContext = RemoteServerTools.remoteServerVisited(context, remoteAddressBuffer
									.toString(), params);
							if (CommonTools.isNotEmpty(responseContext)) {
								JSONObject jsonObject;
								try {
									jsonObject = new JSONObject(responseContext);
									 str = jsonObject.getString("readNumber") + "/" + jsonObject.getString("totalNumber");
								} catch (JSONException e) { }
							}
							handler.obtainMessage(0, str).sendToTarget();
						} catch (Exception e) {
						}
					}
				});
			}
		}
	}

	/**
	 * 停止服务中的异步线程
	 */
	public void stopTask() {
		operationHelper.stopTask();
	}

	/**
	 * 重置初次加载标记
	 */
	public void resetFirstLoadedStatus() {
		isFirstLoaded = true;
	}

	@SuppressLint("HandlerLeak")
	private void selectStudentName(int position){
		Map<String, String> dataInfo = data.get(position);
		Map<String, String> params = new HashMap<String, String>();
		params.put("schoolCode", LoginUserToken.getInstance().getSchoolCode());
		params.put("messageId", dataInfo.get("serverMessageId"));
		final Handler handler = new Handler(){
			
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if( msg.obj!= null){
					studentNameStr = (String)msg.obj;
					createDialog();
				}
			}
		};
		operationHelper.getTaskThreadPool().execute(new Runnable() {
			public void run() {
				try {
					StringBuffer remoteAddressBuffer = new StringBuffer(context.getResources().getString(
							R.string.remoteAddress));
					remoteAddressBuffer.append(context.getResources().getString(R.string.getNotReadPeopleNameAction));
					// 需要从服务器加载数据
					String str = null;
					String responseContext = RemoteServerTools.remoteServerVisited(context, remoteAddressBuffer
							.toString(), params);
					if (CommonTools.isNotEmpty(responseContext)) {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(responseContext);
							str = jsonObject.getString("result");
						} catch (JSONException e) { }
					}
					handler.obtainMessage(0,str).sendToTarget();
				} catch (Exception e) {
				}
			}
		});
	}
	
	public void createDialog() {
		final Dialog dialog = new Dialog(context, R.style.CustomProgressDialog);
		View view = LayoutInflater.from(context).inflate(R.layout.student_name_dialog, null);
		dialog.setContentView(view);
		TextView studentNameTextValue = (TextView) dialog.findViewById(R.id.studentName);
		studentNameTextValue.setText(studentNameStr);
		Display d = ((ClassNoticeActivity) context).getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
		p.height = (int) (d.getHeight() * 0.3);
		p.width = (int) (d.getWidth() * 0.8);
		dialog.getWindow().setAttributes(p);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.footReturnNumId:
			Intent intent = new Intent(context, ReadedStudentActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("messageId", data.get(mListView.getPositionForView(v)).get("serverMessageId"));
			intent.putExtras(bundle);
			context.startActivity(intent);
			break;
		case R.id.deleteButton:
			Toast.makeText(context, "删除按钮被点击了", Toast.LENGTH_SHORT).show();
			break;
		}
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("noticeRed")) { 
				noticeRed.setVisibility(View.VISIBLE); 
			}else if(intent.getAction().equals("cancleNoticeRed")){ 
				noticeRed.setVisibility(View.INVISIBLE);
			}
		}

	};

}
