/*
 * Lists the signed-in user's card-swipe records fetched from the server. initComponent prepares
 * the views, the shared record list, today's date string and the login token. onCreate then starts
 * a worker thread that sends the school code, login name and that date, parses the reply into
 * SwingCardDto items, and hands the finished list to an adapter on the main thread through
 * handler. The return button closes the screen.
 */
package com.dalletra.roseapp.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.dalletra.roseapp.adapter.LastMonthSwipeCardAdapter;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.dto.SwingCardDto;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LastMonthSwingRecode extends AbstractCommonActivity implements View.OnClickListener {

	private Button returnBtn;
	private ListView recodeList;
	private LoginUserToken loginUser;
	private List<SwingCardDto> data;
	/**
	 * Formats a four-digit year, two-digit month and two-digit day joined by slashes; the result
	 * is the currentDate value sent to the server.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
	//当前日期
	private String date;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * where views may be touched.
	 */
	private Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, R.layout.lastmonth_swing_recode);
		// The worker reads loginUser, date and data, so initComponent must have set all three
		// before this thread starts.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> requestParams = new HashMap<String, String>();
				requestParams.put("schoolId", loginUser.getSchoolCode());
				requestParams.put("loginName", loginUser.getLoginName());
				requestParams.put("currentDate", date);
				String swipeRemote = RemoteServerTools.remoteServerVisited(LastMonthSwingRecode.this, getResources().getString(R.string.remoteAddress)+getResources().getString(R.string.lastMonthSwipeCard), requestParams);
				// An empty reply skips parsing, so the list never gets an adapter.
				boolean notEmpty = CommonTools.isNotEmpty(swipeRemote);
				JSONArray jsonArray;
				try {
					if (notEmpty) {
						JSONObject jsontemp = new JSONObject(swipeRemote);
						jsonArray = jsontemp.getJSONArray("jsondata");
						// Each element must carry studentName, swipeDate and swipeTime. A missing
						// key makes getString throw JSONException, which ends the loop and skips
						// the adapter.
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject object = jsonArray.getJSONObject(i);
							SwingCardDto swingCagedto = new SwingCardDto();
							swingCagedto.setStudentName(object.getString("studentName"));
							swingCagedto.setSwipeDate(object.getString("swipeDate"));
							swingCagedto.setSwipeTime(object.getString("swipeTime"));
							data.add(swingCagedto);
						}
						// The adapter is posted only after every item has been added, so the main
						// thread sees the complete list.
						handler.post(new Runnable() {
							@Override
							public void run() {
								LastMonthSwipeCardAdapter adapter = new LastMonthSwipeCardAdapter(LastMonthSwingRecode.this,data);
								recodeList.setAdapter(adapter);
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
		returnBtn = (Button) findViewById(R.id.returnBtn);
		recodeList= (ListView) findViewById(R.id.recodeList);
		date = dateFormat.format(new Date(System.currentTimeMillis()));
		data = new ArrayList<SwingCardDto>();
		loginUser = LoginUserToken.getInstance();
	}

	@Override
	public void bindingOperation() {
		returnBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		this.finish();
	}

}
