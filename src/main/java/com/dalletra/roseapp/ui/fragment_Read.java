package com.dalletra.roseapp.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.dalletra.roseapp.R;
import com.dalletra.roseapp.adapter.ReadStudentGridBaseAdapter;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.util.CommonTools;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class fragment_Read extends Fragment {
	
	private LoginUserToken loginUser;
	private GridView readedNameGrid;
	/**
	 * Bound to the looper of the thread that builds the fragment. Grid updates are posted back to
	 * it.
	 */
	private Handler handler = new Handler();
	private TextView tv;
	private String  messageId;
	
	/**
	 * 设置messageID参数
	 * @param messageId
	 */
	public void setMessageId( String messageId ){
		// Must be set before onActivityCreated starts the request. Otherwise "messageId" is sent
		// as null.
		this.messageId = messageId ;
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_notread, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		readedNameGrid = (GridView) getView().findViewById(R.id.readedName);
		loginUser = LoginUserToken.getInstance();
		final String readNameUrl = getResources().getString(R.string.remoteAddress)+
				getResources().getString(R.string.getReadNameList);
		final String notReadTotalUrl = getResources().getString(R.string.remoteAddress)+
				getResources().getString(R.string.getNotReadTotalNum);
		
		// Both requests run in turn off the main thread with the same params. The total request
		// uses the same getNotReadTotalNum endpoint as fragment_NotRead.
		new Thread( new Runnable() {
			
			@Override
			public void run() {
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("messageId", messageId );
				params.put("schoolId", loginUser.getSchoolCode());
				// 获取返回的信息
				final String remoteStr = RemoteServerTools.remoteServerVisited(getActivity(),
						readNameUrl
						,params);
				final String remoteTotal = RemoteServerTools.remoteServerVisited(getActivity(),
						notReadTotalUrl
						,params);
				// 判断是否为空
				if (CommonTools.isNotEmpty(remoteStr) && CommonTools.isNotEmpty(remoteTotal)) {
					// Posts only when both responses are non-empty. Otherwise the grid is left
					// blank.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							// Skips the update if the fragment was detached while the requests
							// ran.
							if (!isAdded()) {
								return;
							}
							// 将返回为转化为JSON
							try {
								JSONObject jsonObject = new JSONObject(remoteStr);
								// 获取数据集合
								JSONArray jsonArray = jsonObject.getJSONArray("jsondata");
								// Only the first entry of "jsondata" is read. An empty array or a
								// missing key throws JSONException, which skips the grid update.
								JSONObject object = (JSONObject) jsonArray.get(0);
								String nameStr = object.getString("name");
								// Comma-separated names, one grid cell each. An empty string still
								// yields one empty cell.
								String[] nameSplit = nameStr.split(",");
								int length = nameSplit.length;
								
								JSONObject jsonobjTotal = new JSONObject(remoteTotal);
								JSONArray jsonarryTotal = jsonobjTotal.getJSONArray("jsondata");
								JSONObject jsonobjTotalNum = (JSONObject) jsonarryTotal.get(0);
								JSONArray array = jsonobjTotalNum.getJSONArray("datas");
								JSONObject readobje = (JSONObject) array.get(0);
								// Both counts stay strings here, so non-numeric values do not stop
								// the grid from being filled.
								String readNum = readobje.getString("readNum");
								String totalNum = readobje.getString("totalNum");
								if (readNum.equals("null")) {
									
								}
								
								ReadStudentGridBaseAdapter adapter = new ReadStudentGridBaseAdapter(getActivity(),
										nameSplit);
								readedNameGrid.setAdapter(adapter);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		} ).start();
		
	}
}
