/*
 * Loads a list of module entries from the server on a background thread and shows them in a grid
 * sized by the screen width. onCreate records the display width and starts the request. The worker
 * parses the reply into pubImageAll and posts back through handler, which builds a new adapter
 * over that list and the width. An empty reply shows the request-timeout toast instead. The return
 * button and the back key both close the screen.
 */
package com.dalletra.roseapp.ui;

import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.R;
import com.dalletra.roseapp.adapter.PublicModBaseAdapter;
import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.dto.PopTopPublicDto;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更多通用模块
 */
public class PublicMoreActivity extends AbstractCommonActivity {
	private Button returnBtn; 
	private TextView layoutName; 
	/**
	 * Created with the activity on the main thread, so runnables posted from the worker run on the
	 * UI thread, where views may be touched.
	 */
	private Handler handler = new Handler(); 
	private GridView pubModGrid = null;
	private PublicModBaseAdapter adapter;
	/**
	 * Filled by the worker thread and read by the adapter built on the UI thread.
	 */
	private ArrayList<PopTopPublicDto> pubImageAll = new ArrayList<PopTopPublicDto>();  
	private int width;
	
    @Override   
	protected void onCreate(Bundle savedInstanceState) {
    	super.initActivity(savedInstanceState, R.layout.public_list_data_new); 
    	DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The width is read before the request starts because the posted runnable hands it to the
		// adapter.
		width = dm.widthPixels;
    	getAllPublicModule();
	}

	@Override 
	public void initComponent() {
		returnBtn = (Button) this
				.findViewById(R.id.returnBtn);
		layoutName = (TextView) this
		.findViewById(R.id.layoutName);
		pubModGrid = (GridView) this.findViewById(R.id.pubModGrid);
		layoutName.setText("课外天地"); // 设置图层name
		layoutName.setTextSize(Constant.GET_BASE_SIZE_NUMBER+6);
	}

	@Override
	public void bindingOperation() {
		pubModGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
            @Override  
            public void onItemClick(AdapterView<?> parent, View view,  
                    int position, long id) {  
            } 
        });
		
		returnBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	} 

	@Override
	public boolean onKeyDown(int code, KeyEvent event) {
		if (code == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(code, event);
	}
	
	private void getAllPublicModule() { 
		new Thread(new Runnable() {  
			@Override
			public void run() {
				try {
					Map<String, String> param = new HashMap<String, String>();    
					//向服务器发送请求 
					String rs =   RemoteServerTools.remoteServerVisited(PublicMoreActivity.this, getResources().getString(R.string.remoteAddress) + getResources().getString(R.string.getAllPublicModule), param);
					if (CommonTools.isNotEmpty(rs)) {  
						JSONObject json = new JSONObject(rs);
						JSONArray jsonArray = json.getJSONArray("jsondata");
						if (jsonArray.length() > 0) {
							// Cleared only when the reply holds at least one entry, so an empty
							// jsondata array keeps the previous entries and shows them again.
							pubImageAll.clear();
							PopTopPublicDto publicDto ;
							for (int i = 0; i < jsonArray.length(); i++) {
								publicDto = new PopTopPublicDto();
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								// getString throws JSONException if a key is missing, which
								// abandons the whole parse: entries added so far stay in the list,
								// nothing is posted and no toast is shown.
								publicDto.setIdx(jsonObject.getString("idx"));
								publicDto.setTitle(jsonObject.getString("title"));
								publicDto.setImage(jsonObject.getString("image"));
								publicDto.setUrl(jsonObject.getString("url"));
								publicDto.setIs_pop_top(jsonObject.getString("is_pop_top"));
								publicDto.setIs_used(jsonObject.getString("is_used"));
								pubImageAll.add(publicDto);
							}
						}
						// Runs even when the array was empty, giving a grid over whatever
						// pubImageAll already holds. It assumes initComponent has already set
						// pubModGrid.
						handler.post(new Runnable() {
							@Override
							public void run() {
								adapter = new PublicModBaseAdapter(PublicMoreActivity.this,pubImageAll,width);
								pubModGrid.setAdapter(adapter);
								adapter.notifyDataSetChanged();
							} 
						});
					} else { 
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(PublicMoreActivity.this, getResources().getString(R.string.requestTimeOut), Toast.LENGTH_SHORT).show(); 
							} 
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();    
	} 
}
