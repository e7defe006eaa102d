/*
 * Lets the logged-in user view their classes and submit which ones have the interaction circle
 * closed. onCreate starts a background thread that asks the server for the class list. It then
 * posts to the main-thread handler, which parses the JSON into classDatas and hands that same list
 * to CloseAttentionAdapter for attentionDataList. The submit button reads the isClosed values held
 * in those ClassData objects and joins them with the class IDs into two '#'-separated strings. It
 * sends them on another background thread, posting a success dialog or a timeout toast back to the
 * main thread.
 */
package com.dalletra.roseapp.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.R;
import com.dalletra.roseapp.adapter.CloseAttentionAdapter;
import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关闭互动圈功能
 */
public class CloseAttentionActivity extends AbstractCommonActivity {
    //页面标题
    private TextView titleName;
   
    /**
     * Filled with the class adapter only after the class request returns, so it must already have
     * been found by initComponent when that posted runnable runs.
     */
    private ListView attentionDataList;
    private CloseAttentionAdapter closeAttentionAdapter;
    //返回
    private Button schoolNoticeReturn = null;
    //登录用户
    private LoginUserToken loginUser;
    //开通
    public Drawable openDrawable = null;
    //关闭
    public Drawable closeDrawable = null;
    /**
     * Created while the activity is constructed, so runnables posted from the worker threads run
     * on the main thread, where views, toasts and dialogs may be touched.
     */
    private Handler handler = new Handler();
    /**
     * Null until the class list is parsed; the adapter is given this same list, so the submit
     * handler reads the isClosed values as they stand in these objects at the moment of the tap.
     */
    private List<ClassData> classDatas;
    private Button submit;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //初始化Activity相关设置
        initActivity(savedInstanceState, R.layout.close_attention_setting);
        //获得用户
        loginUser = LoginUserToken.getInstance();
        
        // The request runs off the main thread because remoteServerVisited blocks until the server
        // answers or times out; all view work is posted back through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 组装请求参数
                Map<String, String> params = new HashMap<String, String>();
                //登录名称
                params.put("loginName", loginUser.getLoginName());
                //用户类型
                params.put("userType", loginUser.getUserType());
                //功能类型编号
                params.put("funcType", "90003");
              
                // 连接远程服务
                String result = RemoteServerTools.remoteServerVisited(CloseAttentionActivity.this, 
                        getResources().getString(R.string.remoteAddress) + getResources().getString(R.string.getClassInfo) , params);
                
                // A null or empty result and the literal error_timeOut both lead to the timeout
                // toast; any other text is treated as a JSON body.
                if(CommonTools.isNotEmpty(result) && !result.equals("error_timeOut")) {
                    final String remoteClass = result;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Expects an object whose jsondata array holds one entry per class
                                // with classId, className and isClosed; a missing key or malformed
                                // body throws JSONException, which is only printed, and the
                                // adapter is then not set.
                                JSONObject jsonObj = new JSONObject(remoteClass);
                                JSONArray jsonData = jsonObj.getJSONArray("jsondata");
                                // A fresh list replaces classDatas on each successful response
                                // rather than adding to the old one.
                                classDatas = new ArrayList<ClassData>();
                                for(int i = 0; i < jsonData.length(); i++){
                                    JSONObject json = jsonData.getJSONObject(i);
                                    ClassData classDto = new ClassData();
                                    classDto.setClassId(json.getString("classId"));//班级ID
                                    classDto.setClassName(json.getString("className"));//班级名称
                                    classDto.setIsClosed(json.getString("isClosed"));//是否关闭
                                    classDatas.add(classDto);
                                }
                                closeAttentionAdapter = new CloseAttentionAdapter(CloseAttentionActivity.this, classDatas);
                                attentionDataList.setAdapter(closeAttentionAdapter); 
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });    
                }else{
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(CloseAttentionActivity.this,getResources().getString(R.string.requestTimeOut),Toast.LENGTH_SHORT).show(); 
                        }
                    });
                }
            }
        }).start(); 
    }
    
    /**
     * 绑定操作
     */
    public void bindingOperation(){
        //返回
        schoolNoticeReturn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        //关闭互动圈提交
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until the class list has loaded there is nothing to submit.
                List<ClassData> data = classDatas;
                if (data == null) {
                    return;
                }
				// Builds two parallel strings in list order, joined by '#' with no trailing
				// separator; for classes A (isClosed "1"), B ("") and C ("0") the result is
				// classIds "A#B#C" and isClosedStatus "1#0#0".
				StringBuffer classId = new StringBuffer();
                StringBuffer isClosedStatus = new StringBuffer();
                for(int i = 0; i < data.size(); i++){
                	String flag = data.get(i).getIsClosed();
                	// An empty isClosed is sent as 0, so every class has a status and both strings
                	// keep the same number of fields.
                	if(flag.equals("")){
                		flag = "0";
                	}
                	// Only the last element skips the separator; an empty list leaves both strings
                	// empty and the request is still sent.
                	if(i != data.size()-1){
                    classId.append(data.get(i).getClassId());
                    classId.append("#");
                    isClosedStatus.append(flag);
                    isClosedStatus.append("#");
                	}else{
                	classId.append(data.get(i).getClassId());
                	isClosedStatus.append(flag);
                	}
                }
             // 组装请求参数
                final Map<String, String> params = new HashMap<String, String>();
                //班级ID列表
                params.put("classIds", classId.toString());
                //开启关闭标识列表
                params.put("isClosedStatus", isClosedStatus.toString());
                //登陆名称
                params.put("loginName", loginUser.getLoginName());
                
                // The parameters are built on the main thread and captured as a final map; only
                // the network call runs on the worker thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 连接远程服务
                        String result = RemoteServerTools.remoteServerVisited(CloseAttentionActivity.this,
                                getResources().getString(R.string.remoteAddress)+ getResources().getString(R.string.closeInteraction) , params);
                        if(CommonTools.isNotEmpty(result) && !result.equals("error_timeOut")) {
                        	// A response containing update_error shows neither the dialog nor the
                        	// toast; any other non-timeout response is treated as success.
                        	if(result.indexOf("update_error") < 0){
	                            handler.post(new Runnable() {
	                                public void run() {
	                                	// A screen left while the request ran has no window for the dialog.
	                                	if (isFinishing()) {
	                                		return;
	                                	}
	                                	//提示操作成功
	                                    AlertDialog.Builder builder = new AlertDialog.Builder(CloseAttentionActivity.this);
	                                    builder.setMessage("操作成功");
	                                    // The OK button only dismisses the dialog; the screen
	                                    // stays open with the current selections.
	                                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	                                             public void onClick(DialogInterface dialog, int id) {
	                                                  dialog.cancel();
	                                             }
	                                     }); 
	                                    builder.show();
	                                }
	                            });
                        	}
	                    }else{
	                        // Same timeout toast as the class-list load, shown for an empty result
	                        // or error_timeOut.
	                        handler.post(new Runnable() {
	                            public void run() {
	                                Toast.makeText(CloseAttentionActivity.this,getResources().getString(R.string.requestTimeOut),Toast.LENGTH_SHORT).show(); 
	                            }
	                        });
	                    }
                    }
                 }).start();
            }
        });
    }
    
    /**
     * 页面控件初始化
     */
	@Override
	public void initComponent() {
		// 页面标题
        titleName = (TextView) findViewById(R.id.titleName);
        //返回
        schoolNoticeReturn = (Button) findViewById(R.id.schoolNoticeReturn);
        attentionDataList = (ListView) findViewById(R.id.attentionDataList);
        submit = (Button) findViewById(R.id.submitBtn);
        
        // Text sizes are offsets from the shared base size in Constant, so the title and the
        // button scale together with it.
        titleName.setTextSize(Constant.GET_BASE_SIZE_NUMBER+6);
        submit.setTextSize(Constant.GET_BASE_SIZE_NUMBER+4);
	}
	
	/**
     * back键监听
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen, and the event is still passed to the superclass so its
        // handling and return value apply.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}
