/*
 * Loads the members of one class or group from the remote server on a worker thread, turns the
 * "jsondata" array into ClassUserBean objects, sorts them by sort key and counts how many fall
 * under each letter section. The worker passes the list to the main-thread handler in a message,
 * with what set to 1 for a class or 2 for a group, and writes counts just before sending it. The
 * handler builds the section indexer and the pinned-header adapter from that list and counts. The
 * "flag" extra chooses the branch at start-up and later chooses which list an item click reads
 * from. The A-Z blade turns a tapped letter into a list position through the same indexer.
 */
package com.dalletra.roseapp.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.dalletra.roseapp.adapter.ContactsListAdapter;
import com.dalletra.roseapp.dto.ClassUserBean;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.BladeView;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.MySectionIndexer;
import com.dalletra.roseapp.util.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人列表页面
 */
public class ContactsContentActivity extends AbstractCommonActivity implements AdapterView.OnItemClickListener{
	private Button returnBtn;//返回按钮
	private PinnedHeaderListView contactsListView;//联系人展示区域
	private TextView className;//班级或组的名称
	private BladeView bladeView;//右侧A-Z自定义view
	/**
	 * Built by the handler from sections and counts; it stays null until the first result arrives,
	 * and the blade click checks for that.
	 */
	private MySectionIndexer mIndexer;
	/**
	 * The 27 labels, with "#" first, in the same order as ALL_CHARACTER, so an index into one is
	 * the matching index into the other.
	 */
	private String[] sections = { "#", "A", "B", "C", "D", "E", "F", "G", "H","I","J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S","T","U", "V", "W", "X", "Y",
			"Z" };	
	/**
	 * Number of contacts per section: counts[k] is how many sort keys sit at index k of
	 * ALL_CHARACTER. The worker thread fills it before it sends the message that makes the handler
	 * read it.
	 */
	private int[] counts;
	private String flag;//用于判断是显示班级还是组
	protected static final String TAG = null;
	private ContactsListAdapter mAdapter;
	/**
	 * indexOf on this string gives a sort key's section index: "#" gives 0, "C" gives 3, "Z" gives
	 * 26.
	 */
	private static final String ALL_CHARACTER = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * Set by message 1; item clicks read it by position when flag is "class".
	 */
	private List<ClassUserBean> classUsers = new ArrayList<ClassUserBean>();
	/**
	 * Set by message 2; item clicks read it by position when flag is "group".
	 */
	private List<ClassUserBean> groupUsers = new ArrayList<ClassUserBean>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState , R.layout.contacts_list);
		
		//获取传递过来的flag
		flag=getIntent().getStringExtra("flag");	
		// The flag extra must be present, because a missing one makes equals throw here. A value
		// other than "class" or "group" starts no load, so the list stays empty.
		if(flag.equals("class")){//处理班级的逻辑
			className.setText(getIntent().getStringExtra("className"));
			// The network call runs off the main thread, and its result reaches the views only
			// through handler.
			Runnable task = new Runnable() {
				
				@Override
				public void run() {
					// 获取班级id
					String classId = getIntent().getStringExtra("classId");
					// funcType "1" asks for a class; groupOrClassId carries the class id from the
					// intent.
					Map<String, String> requestParams = new HashMap<String, String>();
					// 1：代表班级	
					requestParams.put("funcType", "1");
					requestParams.put("groupOrClassId", classId);
					// 返回远程回调
					String classRemote = RemoteServerTools.remoteServerVisited(ContactsContentActivity.this,
							getResources().getString(R.string.remoteAddress) + getResources().getString(R.string.getContactsDetails),
							requestParams);
					// An empty response posts no message, so the list stays empty and nothing is
					// reported.
					boolean notEmpty = CommonTools.isNotEmpty(classRemote);	
					try {
						if(notEmpty){//远程调用成功
							List<ClassUserBean> userList = new ArrayList<ClassUserBean>();
							// A reply without "jsondata" throws JSONException, which is caught
							// below, so no message is sent.
							JSONArray jsonArray = new JSONObject(classRemote).getJSONArray("jsondata");
							// An empty array skips sorting and counting but still posts the empty
							// list.
							if(jsonArray!=null&&jsonArray.length()>0){
								//遍历jsonArray
								for(int i=0;i<jsonArray.length();i++){
									JSONObject object = jsonArray.getJSONObject(i);
									ClassUserBean classUser = new ClassUserBean();
									// getString throws if any of the four keys is missing, which
									// drops the whole list, not just that entry.
									classUser.setHeadPath(object.getString("headPhotoPath"));
									classUser.setIsPublic(object.getString("isPublicPhone"));
									classUser.setPhone(object.getString("phone"));
									classUser.setUserName(object.getString("realName"));
									userList.add(classUser);
								}
								// Sorting by sort key puts each letter's contacts in one run, in
								// the same order as the per-section counts taken next.
								Collections.sort(userList, new MyComparator());
								// A fresh array for each load, so counts never carry over from an
								// earlier result.
								counts = new int[sections.length];
								for(ClassUserBean classUserBean:userList){
									String firstChar = classUserBean.getSortKey();
									// For a sort key of "L", indexOf gives 12, so counts[12] grows
									// by one. A key not found gives -1 and is counted under "#" at
									// index 0.
									int index = ALL_CHARACTER.indexOf(firstChar);
									//不在A-Z范围内的归入#
									if(index<0){
										counts[0]++;
									}else{
										counts[index]++;
									}
								}
							}
							
							// what = 1 tells the handler to treat the list as class members.
							Message message = handler.obtainMessage();
							message.what = 1;
							message.obj = userList;
							handler.sendMessage(message);
							
						}
					} catch (JSONException e) {
						// A parse failure is only printed; the screen shows no error.
						e.printStackTrace();
					}
				}};
				//开启子线程获取数据
				new Thread(task).start();	
		}else if(flag.equals("group")){//处理组的逻辑
			// Same flow as the class branch, except funcType is "2" and the message's what is 2.
			className.setText(getIntent().getStringExtra("groupName"));
			Runnable task = new Runnable() {
				
				@Override
				public void run() {
					// 获取组id
					String groupId = getIntent().getStringExtra("groupId");
					Map<String, String> requestParams = new HashMap<String, String>();
					//groupId
					requestParams.put("groupOrClassId", groupId);
					// 2：代表组
					requestParams.put("funcType", "2");
					// 返回远程回调
					String groupRemote = RemoteServerTools.remoteServerVisited(ContactsContentActivity.this,
							getResources().getString(R.string.remoteAddress) + getResources().getString(R.string.getContactsDetails),
							requestParams);
					// Same rule as above: an empty response sends nothing.
					if(CommonTools.isNotEmpty(groupRemote)){//远程调用成功
						List<ClassUserBean> groupUserList = new ArrayList<ClassUserBean>();
						try {
							JSONArray jsonArray = new JSONObject(groupRemote).getJSONArray("jsondata");
							if(jsonArray!=null&&jsonArray.length()>0){
								for(int i=0;i<jsonArray.length();i++){
									JSONObject object = jsonArray.getJSONObject(i);
									ClassUserBean groupUserBean = new ClassUserBean();
									groupUserBean.setHeadPath(object.getString("headPhotoPath"));
									groupUserBean.setIsPublic(object.getString("isPublicPhone"));
									groupUserBean.setPhone(object.getString("phone"));
									groupUserBean.setUserName(object.getString("realName"));
									groupUserList.add(groupUserBean);
								}
								Collections.sort(groupUserList, new MyComparator());
								counts = new int[sections.length];
								for(ClassUserBean groupUserBean:groupUserList){
									String firstChar = groupUserBean.getSortKey();
									int index = ALL_CHARACTER.indexOf(firstChar);
									//不在A-Z范围内的归入#
									if(index<0){
										counts[0]++;
									}else{
										counts[index]++;
									}
								}
							}						
							// obtainMessage(2) sets what to 2, so the handler takes the group
							// branch.
							Message message = handler.obtainMessage(2);
							message.obj = groupUserList;
							handler.sendMessage(message);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
				}};
				//开启子线程获取数据
				new Thread(task).start();
		}
		
	}

	/**
	 * Created while the activity is being built on the main thread, so handleMessage runs there
	 * and can touch the views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// The first result of either kind creates the indexer and the adapter, then wires the
			// adapter as the scroll listener and sets the pinned header. Any later result only
			// calls notifyDataSetChanged.
			if(msg.what==1){
				classUsers =  (List<ClassUserBean>) msg.obj;
				if(mAdapter ==null){
					//自定义索引查找对象
					mIndexer = new MySectionIndexer(sections, counts);
					//自定义适配器
					mAdapter = new ContactsListAdapter(classUsers, mIndexer,ContactsContentActivity.this);
					contactsListView.setAdapter(mAdapter);
					contactsListView.setOnScrollListener(mAdapter);
					// Inflating with the list as parent and attachToRoot false gives the header
					// the list's layout params without adding it as a child.
					contactsListView.setPinnedHeaderView(LayoutInflater.from(
							ContactsContentActivity.this).inflate(R.layout.pinned_head,
							contactsListView, false));
				}else if(mAdapter!=null){
					mAdapter.notifyDataSetChanged();
				}
				
			}else if(msg.what==2){
				// Group counterpart of the branch above; groupUsers becomes the list that item
				// clicks read.
				groupUsers = (List<ClassUserBean>) msg.obj;
				if(mAdapter ==null){
					//自定义索引查找对象
					mIndexer = new MySectionIndexer(sections, counts);
					//自定义适配器
					mAdapter = new ContactsListAdapter(groupUsers, mIndexer,ContactsContentActivity.this);
					contactsListView.setAdapter(mAdapter);
					contactsListView.setOnScrollListener(mAdapter);
					contactsListView.setPinnedHeaderView(LayoutInflater.from(
							ContactsContentActivity.this).inflate(R.layout.pinned_head,
							contactsListView, false));
				}else if(mAdapter!=null){
					mAdapter.notifyDataSetChanged();
				}
			}
		}
		
	};
	/**
	 * Binds the views that onCreate and the listeners use.
	 */
	@Override
	public void initComponent() {
		returnBtn = (Button) findViewById(R.id.returnBtn);
		contactsListView = (PinnedHeaderListView) findViewById(R.id.contactsList);
		className = (TextView) findViewById(R.id.className);
		bladeView = (BladeView) findViewById(R.id.bladeView);
	}

	@Override
	public void bindingOperation() {
		//返回
		returnBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//A-Z点击事件
		bladeView.setOnItemClickListener(new BladeView.OnItemClickListener() {
			
			@Override
			public void onItemClick(String s) {
				// Letters tapped before the first load are ignored, since mIndexer is still null.
				if (s != null && mIndexer != null) {
					// For a tapped "B", section is 2, and the indexer returns the list position of
					// the first contact under that section.
					int section = ALL_CHARACTER.indexOf(s);
					int position = mIndexer.getPositionForSection(section);
					Log.i(TAG, "s:" + s + ",section:" + section + ",position:" + position);
					// A position of -1 leaves the list where it is.
					if (position != -1) {
						contactsListView.setSelection(position);
					}
				}
			}
		});
		//联系人Item点击事件
		contactsListView.setOnItemClickListener(this);
	}
	//联系人Item点击事件
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		//启动联系人详情页面
		Intent intent = new Intent(this,ContactsDetailActivity.class);
		// position indexes the same list that was handed to the adapter, chosen by flag as in
		// onCreate.
		if(flag.equals("class")){
			ClassUserBean classUserBean = classUsers.get(position);
			Bundle bundle = new Bundle();
			// Both branches use the key "classUserBean", which ContactsDetailActivity reads back.
			bundle.putSerializable("classUserBean", classUserBean);
			intent.putExtras(bundle);
		}else if(flag.equals("group")){
			ClassUserBean groupUserBean = groupUsers.get(position);
			Bundle bundle = new Bundle();
			bundle.putSerializable("classUserBean", groupUserBean);
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}
	/**
	 * Orders contacts by getSortKey with String.compareTo, so "#" (0x23) comes before the capital
	 * letters. A null sort key would throw during sorting.
	 */
	public class MyComparator implements Comparator<ClassUserBean> {

		@Override
		public int compare(ClassUserBean lhs, ClassUserBean rhs) {
			return lhs.getSortKey().compareTo(rhs.getSortKey());
		}

	}
}
