/*
 * Lets the logged-in user change their relationship to the student. onCreate fetches the
 * relationship list on a worker thread and marks the row matching the stored relationship. The new
 * adapter is then posted onto the list through the main-thread Handler. Tapping a row moves the
 * single check mark, and Submit sends the checked relationship to the server on another worker
 * thread. On a reply counted as success, a dialog appears. Confirming it rewrites the cached
 * LoginUserToken's relationship id, relationship name and display name, and saves them through
 * LoginUserTokenManager.
 */
package com.dalletra.roseapp.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.R;
import com.dalletra.roseapp.adapter.ShipBaseAdapter;
import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.LoginUserTokenManager;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.dto.RelationShipDto;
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
 * 编辑学生关系信息
 */

public class EditStudentParentsRelationshipActivity extends AbstractCommonActivity {
	
	private ShipBaseAdapter adapter;
	private LoginUserToken loginUser;
	private TextView titleName;
	private Button returnButton = null;
	private ArrayList<RelationShipDto> relationData;
	private ListView shipListView;
	private Button submitButton = null;
	/**
	 * Created while the activity is built on the main thread, so runnables posted to it from the
	 * worker threads run on the UI thread, where views may be touched.
	 */
	private Handler handler = new Handler();
	/**
	 * Holds the row currently checked so a tap can uncheck it. It starts as a detached object,
	 * which is harmless to uncheck when no row matched the stored relationship.
	 */
	private RelationShipDto shipDtoTemp = new RelationShipDto();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, R.layout.edit_student_parents_relationship);
		
		loginUser = LoginUserToken.getInstance();
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				Map<String, String> parmas = new HashMap<String, String>();
				// The request sends no parameters; the URL is the remoteAddress string followed by
				// the getRelationShip path.
				String remoteStr = RemoteServerTools.remoteServerVisited(
						EditStudentParentsRelationshipActivity.this,
						EditStudentParentsRelationshipActivity.this.getResources().getString(R.string.remoteAddress)
										+ EditStudentParentsRelationshipActivity.this.getResources().getString(R.string.getRelationShip),
						parmas);
				// An empty reply or the exact string error_timeOut shows the time-out toast, but
				// the adapter is still created below over whatever relationData holds.
				if (!CommonTools.isNotEmpty(remoteStr) || remoteStr.equals("error_timeOut")) {
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(EditStudentParentsRelationshipActivity.this, EditStudentParentsRelationshipActivity.this.getResources().getString(R.string.
									requestTimeOut), Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					try {
						JSONObject jsonObject = new JSONObject(remoteStr);
						JSONArray array = jsonObject.getJSONArray("jsondata");
						// relationData is created in initComponent, which must have run before
						// this thread starts. A JSONException part-way through leaves the rows
						// parsed so far in the list.
						relationData.clear();
						for (int i = 0; i < array.length(); i++) {
							jsonObject = array.getJSONObject(i);
							RelationShipDto shipDto = new RelationShipDto();
							shipDto.setShipId(jsonObject.getString("shipId"));
							shipDto.setShipName(jsonObject.getString("shipName"));
							// Only the row whose shipId equals the stored relationship starts
							// checked and becomes shipDtoTemp.
							if (shipDto.getShipId().equals(loginUser.getStudentRelationship())) {
								shipDto.setChecked(true);
								shipDtoTemp = shipDto;
							}
							relationData.add(shipDto);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Posted in both branches, so the list always gets an adapter once the request
				// ends, even an empty one after a failure.
				handler.post(new Runnable() {

					@Override
					public void run() {
						adapter = new ShipBaseAdapter(EditStudentParentsRelationshipActivity.this, relationData);
						shipListView.setAdapter(adapter);
					}
				});
			}
		}).start();
	}
		
	@Override
	public void bindingOperation() {
		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditStudentParentsRelationshipActivity.this.finish();
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Submit does nothing until the first fetch has produced an adapter, and nothing
				// when no row is checked.
				if (adapter == null) {
					return;
				}
				final RelationShipDto shipDto = adapter.getCheckedShip();
				if (shipDto == null) {
					return;
				}
				new Thread(new Runnable() {

					@Override
					public void run() {
						Map<String, String> requestParams = new HashMap<String, String>();
						// The login name comes from the shared token singleton, the same object
						// held in loginUser.
						requestParams.put("loginName", LoginUserToken.getInstance().getLoginName());
						requestParams.put("shipId", shipDto.getShipId());
						String remoteStr = RemoteServerTools.remoteServerVisited(
								EditStudentParentsRelationshipActivity.this,
								EditStudentParentsRelationshipActivity.this.getResources().getString(R.string.remoteAddress)
												+ EditStudentParentsRelationshipActivity.this.getResources().getString(R.string.updateRelationShip),
								requestParams);
						// An empty reply, a reply containing "update_error" anywhere, or exactly
						// "error_timeOut", counts as a failure. Anything else counts as success.
						if (!CommonTools.isNotEmpty(remoteStr) || remoteStr.indexOf("update_error") >= 0 || remoteStr.equals("error_timeOut")) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(EditStudentParentsRelationshipActivity.this, EditStudentParentsRelationshipActivity.this.getResources().getString(R.string.
											requestTimeOut), Toast.LENGTH_SHORT).show();
								}
							});
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// This runs on the UI thread through the handler, so the
									// dialog can be built here.
									AlertDialog.Builder builder = new AlertDialog.Builder(EditStudentParentsRelationshipActivity.this);
									builder.setMessage("更改学生关系成功！");
									builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											//更新用户表
											CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(EditStudentParentsRelationshipActivity.this);
											LoginUserTokenManager loginManager = LoginUserTokenManager.getInstance();
											loginManager.setDb(dbHelper.getWritableDatabase());
											loginUser.setStudentRelationship(shipDto.getShipId());
											// realName is expected to hold the student name, then
											// 的, then the relationship name, and only the text
											// before the last 的 is kept. For example, A的B gives A
											// and becomes A的C after the change. A realName without
											// 的 makes substring throw
											// StringIndexOutOfBoundsException.
											String stuName = loginUser.getRealName().substring(0, loginUser.getRealName().lastIndexOf("的"));
											StringBuffer buffer = new StringBuffer(stuName);
											for (int i = 0; i < relationData.size(); i++) {
												RelationShipDto dto = relationData.get(i);
												if (dto.getShipId().equals(shipDto.getShipId())) {
													buffer.append("的");
													buffer.append(shipDto.getShipName());
													break;
												}
											}
											// The in-memory token is changed first, then handed to
											// the manager, whose database was set above, and
											// updateShip writes it.
											loginUser.setShipName(shipDto.getShipName());
											loginUser.setRealName(stuName + "的" + loginUser.getShipName());
											loginManager.setModel(loginUser);
											loginManager.updateShip();
											dialog.cancel();
										}
									});
									builder.show();
								}
							});
						}
					}
				}).start();		
			}
		});
		shipListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Unchecking the previous row before checking the tapped one keeps at most one row
				// checked at a time.
				shipDtoTemp.setChecked(false);
				adapter.notifyDataSetChanged();
				RelationShipDto shipDto = relationData.get(position);
				shipDtoTemp = shipDto;
				shipDto.setChecked(true);
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void initComponent() {
		titleName = (TextView) findViewById(R.id.titleName);
		returnButton = (Button) findViewById(R.id.returnButton);
		submitButton = (Button) findViewById(R.id.submitButton);
		
		shipListView = (ListView) findViewById(R.id.shipListView);
		
		// Created here rather than in onCreate because the fetch thread started in onCreate fills
		// this list and needs it to exist.
		relationData = new ArrayList<RelationShipDto>();
		
		//设置字体大小
		returnButton.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		titleName.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 6);
		submitButton.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
	}

	/** 
	 * 返回键关闭页面
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen and still passes the key on to the superclass; no result is set.
		if (keyCode ==KeyEvent.KEYCODE_BACK) {  
			finish();
		} 
		return super.onKeyDown(keyCode, event);
	}
}
