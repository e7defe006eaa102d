package com.dalletra.roseapp.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.ui.R;
import com.dalletra.roseapp.ui.ReadedStudentActivity;
import com.dalletra.roseapp.ui.WatchHDPhotosActivity;
import com.dalletra.roseapp.util.CommonTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassNoticeBaseAdapterNew extends BaseAdapter implements  View.OnClickListener {
	private Context context;
	private LayoutInflater mInflater;
	private ArrayList<Map<String, String>> data;
	private ListView mListView;
	private int mFirstVisibleItem;
	private int mVisibleItemCount;// 当前可见的item个数
	private String studentNameStr = "";
	public List<Boolean> buttonStatus = new ArrayList<Boolean>();
	public List<String> currentReadStatus = new ArrayList<String>();
	public static List<Map<String, String>> imageList = new ArrayList<Map<String, String>>();
	
	private ImageOperationHelper operationHelper;

	private ClassNoticeBaseAdapterNew(Context context, ArrayList<Map<String, String>> data, ListView mListView) {
		this.context = context;
		this.data = data;
		this.mListView = mListView;
		mInflater = LayoutInflater.from(this.context);
		operationHelper = new ImageOperationHelper(context);
		for(int i=0;i<data.size();i++){
			buttonStatus.add(false);
		}
		for(int i=0;i<data.size();i++){
			currentReadStatus.add("0");
		}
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

	class ViewHolder {
		TextView userName; //发表该通知的用户名字
		TextView noticeContent;   //通知的内容
		TextView sendTime;    //通知的发布时间
		TextView returnNum;   //阅读人数/总人数
		TextView totalNum;
		Button deleteBtn;
		ImageView headImg;    
		RelativeLayout footReturnNum;
		GridView gridPhotos;
		RelativeLayout footReturn;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder=null;
		Map<String, String> dataInfo=data.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.class_style_data_list, null);
			holder = new ViewHolder();
			holder.userName=(TextView)convertView.findViewById(R.id.userNameText);
			holder.noticeContent=(TextView)convertView.findViewById(R.id.noticeContent);
			holder.sendTime=(TextView)convertView.findViewById(R.id.sendTimeText);
			holder.returnNum=(TextView)convertView.findViewById(R.id.returnNumText);
			holder.totalNum=(TextView)convertView.findViewById(R.id.returnTotalNumText);
			holder.deleteBtn=(Button)convertView.findViewById(R.id.deleteButton);
			holder.headImg=(ImageView)convertView.findViewById(R.id.headImageId);
			holder.footReturnNum=(RelativeLayout)convertView.findViewById(R.id.footReturnNumId);
			holder.gridPhotos=(GridView)convertView.findViewById(R.id.gridViewId);
			holder.footReturn = (RelativeLayout) convertView.findViewById(R.id.footReturnId);
			convertView.setTag(holder);
		}else {
			holder=(ViewHolder)convertView.getTag();
		}
		
		holder.userName.setText(dataInfo.get("userNameText"));
		// 消息的发送时间
		holder.sendTime.setText(dataInfo.get("sendTimeText"));
		// 通知内容
		holder.noticeContent.setText(dataInfo.get("noticeContent"));
		holder.returnNum.setTag(dataInfo.get("messageId"));
		
		//为显示高清照片和视频的GridView设置监听
		holder.gridPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 跳转到浏览高清图片和视频界面
				Intent intent = new Intent(context, WatchHDPhotosActivity.class);
				context.startActivity(intent);
			}
		});
		
		// 如果是已发送的通知，则加载显示阅读状态
		if ("0".equals(dataInfo.get("sendStatus"))) {
			if(buttonStatus.get(position)){
				if("0".equals(currentReadStatus.get(position))){
					holder.returnNum.setText("");
				}else{
					holder.returnNum.setText(currentReadStatus.get(position));
				}
				holder.deleteBtn.setOnClickListener(this);
				holder.footReturnNum.setOnClickListener(this);
				//footReturnId补丁点击监听
				holder.footReturn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
					}
				});
			}
		}else if ("1".equals(dataInfo.get("sendStatus"))) {
			//未发送的消息隐藏删除按钮，返回人次不可点击
			holder.deleteBtn.setVisibility(View.GONE);
			holder.footReturnNum.setClickable(false);
			//footReturnId补丁点击监听
			holder.footReturn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}
		
		//加载显示高清照片和视频的GridView的内容
		imageList.clear();
		for (int i = 0; i < 3; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("itemImage", "2130837785");
			imageList.add(map);
		}
		SimpleAdapter imageAdapter = new SimpleAdapter(context, imageList, R.layout.notice_image_data, new String[] { "itemImage" },
				new int[] { R.id.itemImage });
		holder.gridPhotos.setAdapter(imageAdapter);
		
		return convertView;
	}

	/**
	 * 为可见范围内已发送的通知从服务器加载阅读人数/总人数并显示
	 */
	@SuppressLint("HandlerLeak")
	private void loadReadCounts(int firstVisibleItem, int visibleItemCount) {
		for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
			final Map<String, String> dataInfo = data.get(i);
			final int j=i;
			if ("0".equals(dataInfo.get("sendStatus")) && !buttonStatus.get(i)) {
				// 返回阅读人次
				final TextView readNum=(TextView) mListView.findViewWithTag(dataInfo.get("messageId"));
				Map<String, String> params = new HashMap<String, String>();
				params.put("schoolCode", LoginUserToken.getInstance().getSchoolCode());
				params.put("messageId", dataInfo.get("serverMessageId"));
				final Handler handler = new Handler(){
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						if(msg.obj!=null){
							readNum.setText((String)msg.obj);
							readNum.setVisibility(View.VISIBLE);
							buttonStatus.set(j, true);
							currentReadStatus.set(j, (String)msg.obj);
							readNum.setOnClickListener(new View.OnClickListener() {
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
	 * 从服务器查询该通知的未阅读人员姓名
	 * 
	 * @param position 用户点击的是此数据集合中的第几个
	 */
	@SuppressLint("HandlerLeak")
	private void selectStudentName(int position){
		Map<String, String> dataInfo = data.get(position);
		Map<String, String> params = new HashMap<String, String>();
		params.put("schoolCode", LoginUserToken.getInstance().getSchoolCode());
		params.put("messageId", dataInfo.get("serverMessageId"));
		final Handler handler = new Handler(){
			@SuppressLint("HandlerLeak") 
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if( msg.obj!= null){
					studentNameStr = (String)msg.obj;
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
	
	public void onClick(View v) {
		switch (v.getId()) {
		//未阅读人数姓名列表按钮的点击监听
		case R.id.footReturnNumId:
			Intent intent = new Intent(context, ReadedStudentActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("peopleNotRead", studentNameStr);
			intent.putExtras(bundle);
			context.startActivity(intent);
			break;
			//删除按钮的点击监听
		case R.id.deleteButton:
			Toast.makeText(context, "删除按钮被点击啦", Toast.LENGTH_SHORT).show();
			break;
		}
	}	
}
