/*
 * Lets the user pick the classes that a notice is sent to. onCreate records the message type and
 * class id from the extras, then starts a ClassInfoTask that fetches the user's classes into list.
 * It also fills the static ClassInfoAdapter.classBgSelectedList with one background per row. Each
 * row tap toggles the class in the temporary id, name and member lists and flips the row's
 * background. Submit copies the temporary lists into the selected lists, joins them into strings
 * and opens AddClassStyleActivity. Return clears the temporary state and the shared background
 * list.
 */
package com.dalletra.roseapp.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.dalletra.roseapp.adapter.ClassInfoAdapter;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.CustomProgressDialog;
import com.dalletra.roseapp.util.WeakAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送通知消息，发布到班级  视图
 */
public class NoticeSendScopeActivity extends AbstractCommonActivity {
	
	private Button sendClassReturn = null;
	
	private Button allSelectSendClassBtn = null;
	
	private ListView sendClassDataList = null;
	private Button submitButton = null;
	private ClassInfoAdapter simpleAdapter = null;
	public static String buttonName = "";
	/**选中的背景图片*/
	public Drawable classSelectedDrawable = null;
	/**没有选中的背景图片*/
	public Drawable classUnselectedDrawable = null;
	/**发送通知班级ID临时集合*/
	public List<String> tmpSelectedClassIds = new ArrayList<String>();
	/**发送通知班级名称临时集合*/
	public List<String> tmpSelectedClassNames = new ArrayList<String>();
	/**发送通知班级成员*/
	public List<String> tmpSelectedClassUsers = new ArrayList<String>();
	/**提交服务器的班级ID集合*/
	public List<String> selectedClassIds = new ArrayList<String>();
	/**提交服务器的班级名称集合*/
	public List<String> selectedClassNames = new ArrayList<String>();
	/**提交服务器的班级成员集合*/
	public List<String> selectedClassUsers = new ArrayList<String>();
	/**
	 * Rows behind the list view; each map holds classId, className and classUser. ClassInfoTask
	 * fills it, and Return clears it.
	 */
	public List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private StringBuffer classIdBuffer;
	private StringBuffer classNameBuffer;
	private StringBuffer classUserBuffer;
	/**传入的班级ID*/
	private static String selectClassId = "";
	/**消息的类型*/
	private static String msgType = "";
	private static String msgKindId = "";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	initActivity(savedInstanceState, R.layout.notice_send_scope);
    	
    	Button button = (Button) findViewById(R.id.sendClassReturn);   	
    	
    	Bundle meacsBundle = getIntent().getExtras();
    	// Stored in static fields and forwarded unchanged by submit; the launching intent must
    	// carry extras, or getString is called on null.
    	msgType = meacsBundle.getString("msgType");
    	selectClassId = meacsBundle.getString("classId");
    	
    	//通过传递的参数，得到班级信息	
    	LoginUserToken loginUser = LoginUserToken.getInstance();
    	Map<String, String> requestParams = new HashMap<String, String>();
    	requestParams.put("userType", loginUser.getUserType());
		requestParams.put("loginName", loginUser.getLoginName());
		// The class lookup is made for the logged-in user's type and login name, with request code
		// 90002.
		requestParams.put("funcType", "90002");
    	
		// The submit lists are cleared here and again at each submit, so a second submit on the
		// same page sends only the new picks.
		selectedClassIds.clear();
		selectedClassNames.clear();
		selectedClassUsers.clear();
		
		// onItemClick tells the two states apart by comparing a row background's ConstantState
		// with classSelectedDrawable's, so these two must stay distinct drawables.
		classSelectedDrawable = getResources().getDrawable(R.drawable.select_send_class_btn_unfoucs_new);
		classUnselectedDrawable = getResources().getDrawable(R.drawable.select_send_class_btn_foucs_new);
		
		// Loads asynchronously; list stays empty and rows cannot be tapped until onPostExecute
		// fills it.
		new ClassInfoTask(NoticeSendScopeActivity.this).execute(requestParams);
    }
	
	@Override
	public void bindingOperation() {	
		sendClassReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tmpSelectedClassIds.clear();
				tmpSelectedClassNames.clear();
				tmpSelectedClassUsers.clear();
				list.clear();
				// classBgSelectedList is static and outlives this activity, so it is cleared here
				// to keep stale backgrounds out of the next visit.
				ClassInfoAdapter.classBgSelectedList.clear();
				NoticeSendScopeActivity.this.finish();
			}
		});
		
		sendClassDataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter item is one of the maps that ClassInfoTask put into list.
				Map<String, String> selectedItem = (Map<String, String>)simpleAdapter.getItem(position);
				String classId = selectedItem.get("classId");
				String className = selectedItem.get("className");
				// The member value is suffixed with the class id; for example a classUser of "u"
				// in class "7" becomes "u_7", which keeps members of different classes apart.
				String classUser = selectedItem.get("classUser") + "_" + classId;
			    
				// Id, name and member are toggled each on their own: a second tap removes what the
				// first added. The name follows the id, so two classes with the same name keep one
				// name entry each.
				if (tmpSelectedClassIds.contains(classId)) {
					tmpSelectedClassIds.remove(classId);
				} else {
					tmpSelectedClassIds.add(classId);
				}
				
				if (!tmpSelectedClassIds.contains(classId)) {
					tmpSelectedClassNames.remove(className);
				} else {
					tmpSelectedClassNames.add(className);
				}
				
				if (tmpSelectedClassUsers.contains(classUser)) {
					tmpSelectedClassUsers.remove(classUser);
				} else {
					tmpSelectedClassUsers.add(classUser);
				}
				
				// Flips the row's background and records the new one at the same position in the
				// static list, which was filled with one entry per row when the data loaded.
				if (view.findViewById(R.id.classNameBackground).getBackground().getConstantState()
						.equals(classSelectedDrawable.getConstantState())) {
					view.findViewById(R.id.classNameBackground).setBackgroundDrawable(classUnselectedDrawable);
					ClassInfoAdapter.classBgSelectedList.set(position, classUnselectedDrawable);
				} else {
					view.findViewById(R.id.classNameBackground).setBackgroundDrawable(classSelectedDrawable);
					ClassInfoAdapter.classBgSelectedList.set(position, classSelectedDrawable);
				}
			}
		});
		
	    submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Names are added only while their id is selected, so an empty name list means no
				// class is chosen; a toast is shown instead.
				if ((tmpSelectedClassNames != null) && (tmpSelectedClassNames.size() > 0)) {
					// The selected lists are rebuilt from the temporary ones at every submit, so a
					// later submit never keeps earlier picks.
					selectedClassIds.clear();
					selectedClassNames.clear();
					selectedClassUsers.clear();
                    if ((tmpSelectedClassIds != null) && (tmpSelectedClassIds.size() > 0)) {
                    	for (int i = 0; i < tmpSelectedClassIds.size(); i++) {
							selectedClassIds.add(tmpSelectedClassIds.get(i));
						}
                    }
                    
                    if ((tmpSelectedClassNames != null) && (tmpSelectedClassNames.size() > 0)) {
                    	for (int j = 0; j < tmpSelectedClassNames.size(); j++) {
                    		selectedClassNames.add(tmpSelectedClassNames.get(j));
						}
                    }
                    
                    if ((tmpSelectedClassUsers != null) && (tmpSelectedClassUsers.size() > 0)) {
                    	for (int i = 0; i < tmpSelectedClassUsers.size(); i++) {
							selectedClassUsers.add(tmpSelectedClassUsers.get(i));
						}
                    }
                    
					// 拼接班级数据并提交
					classIdBuffer = new StringBuffer();
					classNameBuffer = new StringBuffer();
					classUserBuffer = new StringBuffer();
					// The separator test uses indexOf, which finds the first copy of a value:
					// [A,B,C] gives "A;B;C", but with a repeated name [A,B,A] each A is followed
					// by ";", giving "A;B;A;".
					for (String className : selectedClassNames) {
						classNameBuffer.append(className);
						if (selectedClassNames.indexOf(className) 
								!= (selectedClassNames.size() - 1)) {
							classNameBuffer.append(";");
						}
					}
					
					for (String classUser : selectedClassUsers) {
						classUserBuffer.append(classUser);
						if (selectedClassUsers.indexOf(classUser) 
								!= (selectedClassUsers.size() - 1)) {
							classUserBuffer.append(";");
						}
					}
					
					// Ids are joined with "#" while names and members use ";"; for example ids 3
					// and 5 give "3#5".
					for (String classIds : selectedClassIds) {
						classIdBuffer.append(classIds);
						if (selectedClassIds.indexOf(classIds) 
								!= (selectedClassIds.size() - 1)) {
							classIdBuffer.append("#");
						}
					}

                    Intent intent = new Intent(NoticeSendScopeActivity.this, AddClassStyleActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("classNames", classNameBuffer.toString());
                    bundle.putString("classUseres", classUserBuffer.toString());
                    bundle.putString("msgType", msgType);
                    bundle.putString("classIds", classIdBuffer.toString());
                    bundle.putString("selectClassId", selectClassId);
                    intent.putExtras(bundle);
                    // This page stays open under AddClassStyleActivity with its selections intact.
                    startActivity(intent);
				} else {
					Toast.makeText(NoticeSendScopeActivity.this, getResources().getString(R.string.selectClassMsg),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void initComponent() {
		sendClassReturn = (Button) findViewById(R.id.sendClassReturn);
		sendClassDataList = (ListView) findViewById(R.id.sendClassDataList);
		submitButton = (Button) findViewById(R.id.submitButton);
		
		classUserBuffer = new StringBuffer();
		classNameBuffer = new StringBuffer();
		classIdBuffer = new StringBuffer();
		// Only classId and className are bound to views; classUser stays in each row map for use
		// at submit time.
		simpleAdapter = new ClassInfoAdapter(this, 
				list,
				R.layout.send_class_data_list,
				new String[] { "classId", "className" },
				new int[] { R.id.classId, R.id.className });
		sendClassDataList.setAdapter(simpleAdapter);
	}
	
	
	/**
	 * Static task that posts the request map and returns the raw class list response, with the
	 * activity passed into each callback.
	 */
	private static class ClassInfoTask extends WeakAsyncTask<Map<String ,String>,Integer,String, NoticeSendScopeActivity> {
		
		public ClassInfoTask(NoticeSendScopeActivity activity) {
			super(activity);
		}
		
		private CustomProgressDialog progressTipsDialog = null;
		
		@Override
		protected void onPreExecute(NoticeSendScopeActivity activity) {
			progressTipsDialog = CustomProgressDialog.createDialog(activity)
					.setMessage(activity.getResources().getString(R.string.loginProgressMsg));
			progressTipsDialog.show();
        }
		
		@Override
		protected void onPostExecute(NoticeSendScopeActivity activity, String result) {
			if (CommonTools.isNotEmpty(result)) {
				JSONObject classResult;	
			
				try {
					classResult = new JSONObject(result);
					if (classResult != null) {
						JSONArray classList = classResult.getJSONArray("jsondata");
						if (classList != null) {
							// The rows, the scroll position and the static background list are
							// reset before refilling. Afterwards the background list has one
							// unselected entry per row, so positions match those used in
							// onItemClick.
							activity.list.clear();
							activity.sendClassDataList.setSelection(0);
							ClassInfoAdapter.classBgSelectedList.clear();
							
							for (int i = 0; i < classList.length(); i++) {
								JSONObject jsonObject = classList.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								map.put("classId", jsonObject.getString("classId"));
								map.put("className", jsonObject.getString("className"));
								map.put("classUser", jsonObject.getString("classUser"));
								activity.list.add(map);
							}
							
							for (int j = 0; j < classList.length(); j++) {
								ClassInfoAdapter.classBgSelectedList.add(activity.classUnselectedDrawable);
							}
							
							activity.simpleAdapter.notifyDataSetChanged();
						}
					}
				} catch (JSONException e) {
					// A JSON error is only logged; if it happens inside the loop, list is left
					// partly filled and classBgSelectedList is still empty.
					e.printStackTrace();
				}
			}
			else {
				Toast.makeText(activity, activity.getResources().getString(R.string.classInfoError), Toast.LENGTH_SHORT).show();
			}
			// Dismissed on every path, after both the success case and the error toast.
			progressTipsDialog.dismiss();
			progressTipsDialog = null;
		}
		
		@Override
		protected String doInBackground(NoticeSendScopeActivity activity, Map<String ,String>... params) {
			// 根据网址请求远程服务器返回班级信息
			String responseStr = RemoteServerTools.remoteServerVisited(activity,
					activity.getResources().getString(R.string.remoteAddress) 
					+ activity.getResources().getString(R.string.getClassInfo), params[0]);
			
			// An empty response is passed to onPostExecute as null.
			if (!CommonTools.isNotEmpty(responseStr)){
				responseStr = null;
			}
			return responseStr;
		}
		
	}
}
