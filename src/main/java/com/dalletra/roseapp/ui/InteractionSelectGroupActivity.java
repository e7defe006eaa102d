/*
 * Fetches the user's groups on a background thread, then builds a GroupInfoBaseAdapter on the main
 * thread through a Handler. Tapping a group calls GroupCircleService.changeClass and opens
 * GroupCircleActivity with that group's id, members and name. groupData is replaced by the worker
 * thread and indexed by position in onItemClick, where it must match the adapter's rows.
 */
package com.dalletra.roseapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.dalletra.roseapp.adapter.GroupInfoBaseAdapter;
import com.dalletra.roseapp.dto.GroupInfoDto;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.task.impl.GroupCircleService;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InteractionSelectGroupActivity extends AbstractCommonActivity
		implements AdapterView.OnItemClickListener, View.OnClickListener {

	private Button backBtn;
	private ListView groupList;
	private LoginUserToken loginUser;
	private List<GroupInfoDto> groupData;
	private GroupCircleService service;
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted to it
	 * update the list view on that thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.initActivity(savedInstanceState, R.layout.interaction_select);

		// The worker reads loginUser, so initComponent must have assigned it before the thread
		// runs.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> requestParams = new HashMap<String, String>();
				requestParams.put("loginName", loginUser.getLoginName());
				requestParams.put("funcType", "90003");
				// The request goes to remoteAddress plus getUserGroupList with the login name, and
				// the groups come back under "jsondata".
				String groupRemote = RemoteServerTools.remoteServerVisited(
						InteractionSelectGroupActivity.this,
						getResources().getString(R.string.remoteAddress)
								+ getResources().getString(
										R.string.getUserGroupList),
						requestParams);
				boolean is = CommonTools.isNotEmpty(groupRemote);
				try {
					if (is) {
						JSONObject jsonGroup = new JSONObject(groupRemote);
						JSONArray jsonArray = jsonGroup
								.getJSONArray("jsondata");
						// A fresh list is built on every load; an empty array still gets an empty
						// adapter posted below.
						groupData = new ArrayList<GroupInfoDto>();
						if (jsonArray != null && jsonArray.length() > 0) {
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject groupInfo = jsonArray
										.getJSONObject(i);
								GroupInfoDto dto = new GroupInfoDto();
								dto.setGroupId(groupInfo.getString("groupId"));
								dto.setGroupName(groupInfo
										.getString("groupName"));
								dto.setGroupUser(groupInfo
										.getString("groupUser"));
								groupData.add(dto);
							}
						}

						// View changes are posted back because the list view may only be touched
						// from the main thread; nothing is posted on an empty response or a
						// JSONException, so the list then has no adapter.
						handler.post(new Runnable() {
							@Override
							public void run() {
								GroupInfoBaseAdapter adapter = new GroupInfoBaseAdapter(
										InteractionSelectGroupActivity.this,
										groupData);
								groupList.setAdapter(adapter);
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}).start();

	}

	@Override
	public void initComponent() {
		this.backBtn = (Button) this.findViewById(R.id.backReturnBtn);
		this.groupList = (ListView) this.findViewById(R.id.classAction);
		this.loginUser = LoginUserToken.getInstance();
		this.service = new GroupCircleService();
	}

	@Override
	public void bindingOperation() {
		this.backBtn.setOnClickListener(this);
		this.groupList.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// changeClass is called with the login name before GroupCircleActivity starts.
		this.service.changeClass(this, loginUser.getLoginName());

		Intent intent = new Intent(this, GroupCircleActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("sender", this.loginUser.getLoginName());
		// position indexes groupData, the same list given to the adapter in the posted runnable.
		bundle.putString("groupId", this.groupData.get(position).getGroupId());
		bundle.putString("receiver", this.groupData.get(position).getGroupUser());
		bundle.putString("groupName", this.groupData.get(position).getGroupName());
		bundle.putString("tag", "fromActivity");
		intent.putExtras(bundle);
		startActivity(intent);
	}

}
