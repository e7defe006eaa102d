/*
 * Loads the user's classes from the server, keeps only entries whose isClosed field is "1", and
 * lists them; tapping one calls ClassCircleService.changeClass and opens ClassCircleActivity with
 * that class's details. InteractionAsyncTask fills the static classData list in the background and
 * hands that same list to the adapter. onItemClick later indexes into that list by position, so
 * the list and the adapter's rows must stay in the same order.
 */
package com.dalletra.roseapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.dalletra.roseapp.adapter.InteractionBaseAdapter;
import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.task.impl.ClassCircleService;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.CustomProgressDialog;
import com.dalletra.roseapp.util.WeakAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class InteractionSelectActivity extends AbstractCommonActivity implements  View.OnClickListener, AdapterView.OnItemClickListener{
	
	public LoginUserToken loginUser;
	private Button backBtn;
	private ListView classList;
	private  ClassCircleService service;
	/**
	 * Shared static list, written by InteractionAsyncTask.doInBackground and read by position in
	 * onItemClick.
	 */
	public static  List<ClassData> classData = new ArrayList<ClassData>();
	private InteractionBaseAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.initActivity(savedInstanceState, R.layout.interaction_select);
		
		// classList must already have been assigned by initComponent at this point, or setAdapter
		// hits a null field.
		adapter = new InteractionBaseAdapter(this);
		classList.setAdapter(adapter);
		
		Map<String ,String> params = new HashMap<String, String>();
		params.put("loginName", LoginUserToken.getInstance().getLoginName());
		params.put("userType",LoginUserToken.getInstance().getUserType());
		params.put("funcType", "90003");

		new InteractionAsyncTask(this).execute(params);
	
		
	}
	
	@Override
	public void initComponent() {
		this.backBtn = (Button)this.findViewById(R.id.backReturnBtn);
		this.classList = (ListView)this.findViewById(R.id.classAction);
		this.loginUser = LoginUserToken.getInstance();
		this.service = new ClassCircleService();
	}
	
	@Override
	public void bindingOperation() {
		this.backBtn.setOnClickListener(this);
		this.classList.setOnItemClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		finish();
		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// changeClass runs before the new screen starts, with the user's type and login name.
		this.service.changeClass(this,LoginUserToken.getInstance().getUserType(),LoginUserToken.getInstance().getLoginName());
		
		Intent intent = new Intent(this,ClassCircleActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("sender", this.loginUser.getLoginName());
		// position is the row index, read straight from classData, the list the adapter received
		// in onPostExecute.
		bundle.putString("classId", InteractionSelectActivity.classData.get(position).getClassId());
		bundle.putString("receiver",InteractionSelectActivity.classData.get(position).getClassUsers());
		bundle.putString("className",InteractionSelectActivity.classData.get(position).getClassName());
		bundle.putString("tag","fromActivity");
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	/**
	 * Inner (non-static) class, so onPostExecute can reach the enclosing activity's adapter field
	 * directly instead of going through target.
	 */
	private class InteractionAsyncTask extends
	WeakAsyncTask<Map<String, String>, Integer, List<ClassData>, InteractionSelectActivity> {

		private CustomProgressDialog progressTipsDialog = null;

		public InteractionAsyncTask(InteractionSelectActivity target) {
		super(target);
		}

		@Override
		protected void onPreExecute(InteractionSelectActivity context) {
		progressTipsDialog = CustomProgressDialog.createDialog(context)
		.setMessage(context.getResources().getString(R.string.loginProgressMsg));
		progressTipsDialog.show();
		}

		@Override
		protected List<ClassData> doInBackground(InteractionSelectActivity context,
		Map<String, String>... params) {
			List<ClassData> classDataUpDate = null;
			// Sent to remoteAddress plus getClassInfo with the params built in onCreate; the
			// classes come back under the "jsondata" key.
			String responseStrClass = RemoteServerTools.remoteServerVisited(context,context.getResources().getString(R.string.remoteAddress)+context.getResources().getString(R.string.getClassInfo), params[0]);
			boolean is = CommonTools.isNotEmpty(responseStrClass);
			
			try{
				if(is){
					JSONObject returnResultClass = new JSONObject(responseStrClass);
					JSONArray jsonArray = returnResultClass.getJSONArray("jsondata");
					// Cleared before the loop so a reload does not append to earlier entries.
					InteractionSelectActivity.classData.clear();
					for(int i =0; i < jsonArray.length();i++){
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						ClassData dto = new ClassData();
						dto.setClassId(jsonObject.getString("classId"));
						dto.setClassName(jsonObject.getString("className"));
						dto.setClassUsers(jsonObject.getString("classUser"));
						
						String isSuspend = jsonObject.getString("isClosed");
						// Only entries whose isClosed value is exactly "1" are kept: for three
						// entries with "1", "0" and "1", classData ends with two classes.
						if(isSuspend.equals("1")){
							InteractionSelectActivity.classData.add(dto);
						}
					}
					
					// Returns the static list itself, not a copy, so the adapter and onItemClick
					// work on the same object.
					classDataUpDate = InteractionSelectActivity.classData;
									
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
				return classDataUpDate;
		}

		@Override
		protected void onPostExecute(InteractionSelectActivity target,
				List<ClassData> result) {
			super.onPostExecute(target, result);
			// A null result (empty response or parse failure) keeps whatever the adapter already
			// showed; the progress dialog is closed in both cases.
			if(result!= null){
					adapter.setData(result);
					adapter.notifyDataSetChanged();
					}
			progressTipsDialog.dismiss();
		}
		
	}

}
