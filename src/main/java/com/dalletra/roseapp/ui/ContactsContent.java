/*
 * Shows the members of one class or one group in a list with sticky letter headers and an A-Z bar
 * for jumping to a letter. The intent's flag extra ("class" or "group") selects which ID and name
 * extras are read and which funcType is sent. A background thread fetches the members, parses and
 * sorts them, and sends them to handler as message 1 or 2, or sends message 0 on failure. handler
 * keeps the list in classUsers or groupUsers, builds the adapter and closes the progress dialog.
 * Tapping a member opens ContactsDetailActivity with that member, but only if the logged-in user's
 * own phone is public.
 */
package com.dalletra.roseapp.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.R;
import com.dalletra.roseapp.adapter.ContactContentAdapter;
import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.dto.ClassUserBean;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.BladeView;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.CustomProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**   
 * 通讯录子节点查看
 * se.emilsjolander.stickylistheaders.StickyListHeadersListView 粘性列表
 */
@SuppressLint("NewApi")
public class ContactsContent extends AbstractCommonActivity implements AdapterView.OnItemClickListener,
                    StickyListHeadersListView.OnStickyHeaderChangedListener, 
                    StickyListHeadersListView.OnStickyHeaderOffsetChangedListener, View.OnClickListener,
                    BladeView.OnItemClickListener{
    
    //返回按钮
    private Button returnBtn;
    private StickyListHeadersListView contactsListView;
    private TextView className;
    private ContactContentAdapter mAdapter;
    /**
     * Turns on header fading in onStickyHeaderOffsetChanged; it is true from its initializer and
     * nothing in this class changes it.
     */
    private boolean fadeHeader = true;
    /**
     * Rebuilt from the adapter's sections on each letter-bar tap.
     */
    private Character[] mSectionLetters;
    //A-Z快速定位
    private BladeView bladeView;
  //旋转窗体
    private CustomProgressDialog progressDialog;
    //用户集合
    private List<ClassUserBean> classUsers = new ArrayList<ClassUserBean>();
    /**
     * Holds the members when flag is "group", while classUsers holds them for "class"; onItemClick
     * indexes whichever list matches flag.
     */
    private List<ClassUserBean> groupUsers = new ArrayList<ClassUserBean>();
    /**
     * Intent extra read in onCreate; compared with "class" and "group" there and again when a
     * member is tapped.
     */
    private String flag ;
    
    /**
     * Runs on the main thread it was created on; its messages come from the worker threads started
     * in onCreate.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Stores the list in the field that onItemClick reads, then builds a new adapter
                // from that same list, so list positions map straight to list indexes.
                case 1:
                	classUsers = (List<ClassUserBean>)msg.obj;
                	mAdapter = new ContactContentAdapter(ContactsContent.this, classUsers);
                    contactsListView.setAdapter(mAdapter);
                    break;
                case 2:
                	groupUsers = (List<ClassUserBean>)msg.obj;
                	mAdapter = new ContactContentAdapter(ContactsContent.this, groupUsers);
                    contactsListView.setAdapter(mAdapter);
                    break;
                // Message 0 (empty result or JSON error) changes nothing here but still reaches
                // the dismiss below, so the spinner is closed after a failed request too.
                default:
                    break;
            }
            //去除旋转窗体
            progressDialog.dismiss();
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 //初始化Activity相关设置
        initActivity(savedInstanceState, R.layout.contacts_content);
        //旋转窗体
        progressDialog = CustomProgressDialog.createDialog(ContactsContent.this)
                .setMessage(this.getResources().getString(R.string.loginProgressMsg));
        
        // When getActiveNetworkInfo returns null, no thread starts and the dialog is not shown, so
        // the list stays empty with no message.
        ConnectivityManager connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any value other than "class" or "group" starts no request.
        flag = getIntent().getStringExtra("flag");
        if(flag.equals("class")){
        	className.setText(getIntent().getStringExtra("className"));
        	Runnable longin = new Runnable() {
        	    @Override
        	    public void run() {
        	    	String classId = getIntent().getStringExtra("classId");
        	    	// 组装需要传递的参数
					Map<String, String> params = new HashMap<String, String>();
					// funcType 1 asks for class members by the ID in groupOrClassId; the group
					// branch sends 2 with the group ID.
					params.put("funcType", "1");
					params.put("groupOrClassId", classId);
					
					String requestResult = RemoteServerTools.remoteServerVisited(ContactsContent.this,
							getResources().getString(R.string.remoteAddress) + getResources().getString(R.string.getContactsDetails), params);
					    // This local flag shadows the field of the same name and only tells
					    // whether the response had any text.
					    boolean flag = CommonTools.isNotEmpty(requestResult);
						try {
            	            if(flag){
                                // 创建JSON对象
                                JSONObject jsonObj = new JSONObject(requestResult);
                                // Each jsondata entry must have headPhotoPath, isPublicPhone,
                                // phone and realName; a missing key or bad body throws
                                // JSONException and sends message 0 instead of a partial list.
                                JSONArray jsonArray = jsonObj.getJSONArray("jsondata");
                                List<ClassUserBean> classUserList = new ArrayList<ClassUserBean>();
                                ClassUserBean classUserBean = null;
                                // An empty array still sends message 1 with an empty list, so the
                                // adapter is set and the dialog closes.
                                if(jsonArray != null && jsonArray.length() > 0) {
                                    for(int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject rowsJson = jsonArray.getJSONObject(i);
                                        classUserBean = new ClassUserBean();
                                        classUserBean.setHeadPath(rowsJson.getString("headPhotoPath"));
                                        classUserBean.setIsPublic(rowsJson.getString("isPublicPhone"));
                                        classUserBean.setPhone(rowsJson.getString("phone"));
                                        classUserBean.setUserName(rowsJson.getString("realName"));
                                        classUserList.add(classUserBean);
                                    }
                                    //首字母排序
                                    Collections.sort(classUserList, new MyComparator());
                                }
                				// The list is sent already sorted by each member's sort key; what
                				// 1 routes it into classUsers.
                				Message msg = handler.obtainMessage();
                				msg.what = 1;
                				msg.obj = classUserList;
                				handler.sendMessage(msg);
                				}else{
                				    handler.sendEmptyMessage(0);
                				}
                		} catch (JSONException e) {
                		    e.printStackTrace();
                		    handler.sendEmptyMessage(0);
                		}
            	    }
        	    };
        	    
        	    NetworkInfo wifiInfo = connectManager.getActiveNetworkInfo();
                if(wifiInfo != null) {
                	progressDialog.show();
                    new Thread(longin).start();
                }
            }else if(flag.equals("group")){
            	className.setText(getIntent().getStringExtra("groupName"));
            	Runnable longin = new Runnable() {
        	    @Override
        	    public void run() {
        	    String groupId = getIntent().getStringExtra("groupId");
        	    Map<String, String> params = new HashMap<String, String>();
				 //群组ID
				 params.put("groupOrClassId", groupId);
				//查询类型
                params.put("funcType", "2");
                
				// Same request as the class branch but with funcType 2; here the empty-response
				// check comes before the try.
				String requestResult = RemoteServerTools.remoteServerVisited(ContactsContent.this,
						getResources().getString(R.string.remoteAddress) + getResources().getString(R.string.getContactsDetails), params);
				    if(CommonTools.isNotEmpty(requestResult)){
                        try {
                            JSONObject jsonObj = new JSONObject(requestResult);
                            JSONArray jsonArray = jsonObj.getJSONArray("jsondata");
                            
                            List<ClassUserBean> classUserList = new ArrayList<ClassUserBean>();
                            ClassUserBean classUserBean = null;
                            if(jsonArray != null && jsonArray.length() > 0) {
                                for(int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject rowsJson = jsonArray.getJSONObject(i);
                                    classUserBean = new ClassUserBean();
                                    classUserBean.setHeadPath(rowsJson.getString("headPhotoPath"));
                                    classUserBean.setIsPublic(rowsJson.getString("isPublicPhone"));
                                    classUserBean.setPhone(rowsJson.getString("phone"));
                                    classUserBean.setUserName(rowsJson.getString("realName"));
                                    classUserList.add(classUserBean);
                                }
                                //首字母排序
                                Collections.sort(classUserList, new MyComparator());
                            }
                            // what 2 routes the sorted list into groupUsers.
                            Message msg = handler.obtainMessage();
                            msg.what=2;
                            msg.obj = classUserList;
                            handler.sendMessage(msg);
        				} catch (JSONException e1) {
        				     e1.printStackTrace();
        				     handler.sendEmptyMessage(0);
        				}
        	        }else{
        	            handler.sendEmptyMessage(0);
        	        }
        	    }
        	    };
        	    
        	    NetworkInfo wifiInfo = connectManager.getActiveNetworkInfo();
                if(wifiInfo != null) {
                	progressDialog.show();
                    new Thread(longin).start();
                 }
            }
	}

	/**
     * 页面控件初始化
     */
	@Override
	public void initComponent() {
		returnBtn = (Button)findViewById(R.id.returnBtn);
		contactsListView = (StickyListHeadersListView)findViewById(R.id.contactsList);
		className = (TextView) findViewById(R.id.className);
		bladeView = (BladeView) findViewById(R.id.bladeView);
		
		//文字大小设置
		className.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 6);
	}
	
	/**
     * 绑定相关操作
     */
	@Override
	public void bindingOperation() {
		contactsListView.setOnItemClickListener(this);
		contactsListView.setOnStickyHeaderChangedListener(this);
		contactsListView.setOnStickyHeaderOffsetChangedListener(this);
		// Headers stay pinned at the top and list rows are drawn under the pinned header.
		contactsListView.setAreHeadersSticky(true);
		contactsListView.setDrawingListUnderStickyHeader(true);
		
		// The activity handles the return button through onClick and the letter bar through
		// onItemClick(String).
		returnBtn.setOnClickListener(this);
		bladeView.setOnItemClickListener(this);
	}

	/**
	 * 
     * 查看联系人详情
     * @param parent
     * @param view
     * @param position
     * @param id
     */  
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		 //权限设置
        LoginUserToken  loginUser = LoginUserToken.getInstance();
        // Only a user whose own isPublicPhone is "1" may open a member's details; others get a
        // toast asking them to make their number public.
        if(loginUser.getIsPublicPhone().equals("1")){
            //创建Intent，指定启动的Activity
            Intent intent = new Intent(this, ContactsDetailActivity.class);
            //用户Bean
            ClassUserBean userBean = null;
            // position indexes the list that matches flag, the same list the current adapter was
            // built from.
            if(flag.equals("class")){
            	  //得到相应对象
        		userBean = classUsers.get(position);
        		//由于使用"属性=属性值"的形式传递对象，所以需要对象实现Serializable接口
        		Bundle bundle = new Bundle();
        		//由于put对象的形式比较多，所以需要调用putSerializable方法
        		bundle.putSerializable("classUserBean", userBean);
        		//使用intent传递bundle对象。
        		intent.putExtras(bundle);
            }else if(flag.equals("group")){
            	//得到相应对象
        		userBean = groupUsers.get(position);
        		//由于使用"属性=属性值"的形式传递对象，所以需要对象实现Serializable接口
        		Bundle bundle = new Bundle();
        		//由于put对象的形式比较多，所以需要调用putSerializable方法
        		bundle.putSerializable("classUserBean", userBean);
        		//使用intent传递bundle对象。
        		intent.putExtras(bundle);
            }
	        //启动intent对应的Activity
	        startActivity(intent);
        }else{
        	Toast.makeText(ContactsContent.this, "请公开您的手机号码后查看", Toast.LENGTH_SHORT).show();
        }
	}
	
	/**
	 * 粘性头部菜单设置
	 */
	@Override
	public void onStickyHeaderChanged(StickyListHeadersListView l, View header,int itemPosition, long headerId) {
		// A newly pinned header starts fully opaque, undoing any fade left on it by the offset
		// callback.
		header.setAlpha(1);
	}
	
	/**
	 * 粘性头菜单设置
	 */
	@SuppressLint("NewApi")
    @Override
	public void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header, int offset){
        if (Build.VERSION.SDK_INT >= 11 && fadeHeader) {  
            // Alpha falls in proportion to the offset: a header 40 px tall at offset 10 gets 1 -
            // 10/40 = 0.75. The SDK check limits setAlpha to API level 11 and above.
            header.setAlpha(1.f - (offset / (float) header.getMeasuredHeight()));  
        }  
	}
   
    /**
     * 点击事件监听
     */
	@Override
	public void onClick(View v) {
		// returnBtn is the only view given this listener here, so any click closes the screen.
		finish();
	}

	@Override
	public void onItemClick(String s) {
		    String letters = "";
		    // mAdapter is only set once the member list arrives, so a tap on the letter bar before
		    // that is ignored.
		    if (mAdapter == null) {
		        return;
		    }
		    // Joins the section characters into one string so a letter's index in it is its
		    // section index; with sections A, C, L and s "C", letters is "ACL", the index is 1,
		    // and the list jumps to the first row of section C.
		    mSectionLetters = (Character[]) mAdapter.getSections();
			for (int i = 0; i < mSectionLetters.length; i++) {
				letters += mSectionLetters[i];
			}
			if (s != null) {
				int sectionPosition = letters.indexOf(s);
				int position = mAdapter.getPositionForSection(sectionPosition);
				// A position of -1 leaves the list where it is.
				if (position != -1) {
					contactsListView.setSelection(position);
				}
			}
	}
	
	
    /**
     * back键监听
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen, and the event still goes to the superclass for its own
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    
    //实现比较器进行排序
    public class MyComparator implements Comparator<ClassUserBean> {
        @Override
        public int compare(ClassUserBean lhs, ClassUserBean rhs) {
            // Orders members by their sort key's natural order; both the class and the group lists
            // are sorted with it before they reach handler.
            return lhs.getSortKey().compareTo(rhs.getSortKey());
        }  
    }
    
}
