/*
 * Fetches card swipe statistics from the server and shows them as a bar chart with the first and
 * last swipe times. onCreate sets up the views and starts GreenBeansTask with the school code,
 * login name and request fields. The task shows a progress dialog and fetches the reply in
 * doInBackground. Its onPostExecute then parses the reply, fills the chart and labels, and closes
 * the dialog. The task reaches the views through static fields that initComponent assigns.
 */
package com.dalletra.roseapp.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.dto.SwipeingCardRecordDto;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.BarChartUtil1;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.CustomProgressDialog;
import com.dalletra.roseapp.util.WeakAsyncTask;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.achartengine.GraphicalView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 刷卡查询页面
 */
@SuppressLint("SimpleDateFormat")
public class GreenBeansCardActivity extends AbstractCommonActivity {

	// 上下午图表展示UI
	private static FrameLayout barChart = null;
	private static FrameLayout barChartAfternoon = null;
	// 返回对象数据类
	private static SwipeingCardRecordDto swipeingDto = null;
	// 图表名称
	private static TextView morningName = null;
	private static TextView afternoonName = null;

	// 最早值 最晚值
	private static TextView earlyValues = null;
	private static TextView lastesValues = null;
	/**
	 * Parses the HH:mm:ss swipe times; being static, one formatter is shared by every instance of
	 * this activity.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");

	// 刷卡时间集合
	private static List<Map<String, String>> swingCardList = new ArrayList<Map<String, String>>();
	private static SimpleAdapter swingCardSimpleAdapter = null;
	// 早上刷卡时间段
	private static String[] morningTime = { "6:00及以前", "6:00-6:20", "6:20-6:40",
			"6:40-7:00", "7:00-7:20", "7:20-7:40", "7:40-8:00", "8:00-8:20",
			"8:20-8:40", "8:40-9:00", "9:00-9:20", "9:20-9:40", "9:40-10:00",
			"10:00-10:20", "10:20-10:40", "10:40-11:00", "11:00-11:20",
			"11:20-11:40", "11:40-12:00" };
	// 下午刷卡时间段
	private static String[] afternoonTime = { "12:00-12:20", "12:20-12:40",
			"12:40-13:00", "13:00-13:20", "13:20-13:40", "13:40-14:00",
			"14:00-14:20", "14:20-14:40", "14:40-15:00", "15:00-15:20",
			"15:20-15:40", "15:40-16:00", "16:00-16:20", "16:20-16:40",
			"16:40-17:00", "17:00-17:20", "17:20-17:40", "17:40-18:00",
			"18:00及以后" };

	// 控件Button
	private Button schoolNoticeDetialReturn = null;
	private Button earlyButton = null;
	private Button lastesButton = null;
	private ListView swingCardDataList = null;// 打卡时间段List

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 加载的Xml **加载初始化方法
		initActivity(savedInstanceState, R.layout.green_beans_card_data_new);

		// The school code and login name come from the shared login token; currentDate is sent
		// empty and userType is fixed at "1".
		Map<String, String> params = new HashMap<String, String>();
		params.put("schoolCode", LoginUserToken.getInstance().getSchoolCode());
		params.put("loginName", LoginUserToken.getInstance().getLoginName());
		params.put("currentDate", "");
		params.put("userType", "1");
		new GreenBeansTask(this).execute(params);
	}

	@Override
	public void bindingOperation() {
		schoolNoticeDetialReturn
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GreenBeansCardActivity.this.finish();
					}
				});

		// The earliest and latest buttons both open the same SwingCardInfoActivity with no extras.
		earlyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GreenBeansCardActivity.this,
						SwingCardInfoActivity.class);
				startActivity(intent);

			}
		});

		lastesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GreenBeansCardActivity.this,
						SwingCardInfoActivity.class);
				startActivity(intent);

			}
		});

	}

	@Override
	public void initComponent() {
		// 初始化控件
		schoolNoticeDetialReturn = (Button) findViewById(R.id.schoolNoticeDetialReturn);
		earlyButton = (Button) findViewById(R.id.earlyButton);
		lastesButton = (Button) findViewById(R.id.lastesButton);
		// barChart, morningName, earlyValues and lastesValues are the views onPostExecute writes
		// to, so they must be assigned before the task finishes; the buttons must be set before
		// bindingOperation wires them.
		barChart = (FrameLayout) findViewById(R.id.barChart);
		morningName = (TextView) findViewById(R.id.morningName);
		earlyValues = (TextView) findViewById(R.id.earlyValues);
		lastesValues = (TextView) findViewById(R.id.lastesValues);
	}

	/**
	 * Each hook receives the activity passed to the constructor as its first argument.
	 */
	private static class GreenBeansTask
			extends
			WeakAsyncTask<Map<String, String>, Integer, String, GreenBeansCardActivity> {

		/**
		 * Created in onPreExecute, then dismissed and cleared at the end of onPostExecute.
		 */
		private CustomProgressDialog progressTipsDialog = null;

		public GreenBeansTask(GreenBeansCardActivity target) {
			super(target);
		}

		@Override
		protected void onPreExecute(GreenBeansCardActivity context) {
			progressTipsDialog = CustomProgressDialog
					.createDialog(context)
					.setMessage(
							context.getResources().getString(
									R.string.loginProgressMsg));
			progressTipsDialog.show();
		}

		@Override
		protected void onPostExecute(GreenBeansCardActivity context,
				String response) {
			JSONArray jsonArray = null;
			// A null response, which doInBackground also produces for an empty reply, skips
			// parsing and shows the load-error toast.
			if (CommonTools.isNotEmpty(response)) {
				// 清空集合
				swingCardList.clear();
				try {
					JSONObject swipingResult = new JSONObject(response);

					// getJSONArray throws when "result" is missing or not an array, which lands in
					// the JSONException branch below.
					jsonArray = swipingResult.getJSONArray("result");

					if (null != jsonArray && jsonArray.length() > 0) {
						// Only the first element of the result array is drawn; any later ones are
						// ignored.
						JSONObject dto = (JSONObject) jsonArray.get(0);
						List<Double[]> allValues = new ArrayList<Double[]>();
						List<Double[]> afterValues = new ArrayList<Double[]>();

						// 签到,放学打卡时间点
						String allSwipe = dto.getString("allSwipe");
						String[] info = null;
						if (CommonTools.isNotEmpty(allSwipe)) {
							// Morning and afternoon parts are split on '#', each a '-' separated
							// list of numbers. For "0-2-5#1-3", morningArray is [0, 2, 5],
							// afternoonArray is [1, 3] and allTimeArray is [0, 2, 5, 1, 3]. A
							// value without '#', or with a non-numeric piece, throws
							// ArrayIndexOutOfBoundsException or NumberFormatException, which
							// neither catch block handles.
							info = allSwipe.split("#");
							Double[] morningArray = new Double[info[0]
									.split("-").length];

							Double[] afternoonArray = new Double[info[1]
									.split("-").length];
							Double[] allTimeArray = new Double[info[0].split(
									"-").length
									+ info[1].split("-").length];
							for (int i = 0; i < info[0].split("-").length; i++) {
								morningArray[i] = Double.valueOf(info[0].split(
										"-")[i]);
								allTimeArray[i] = Double.valueOf(info[0].split(
										"-")[i]);
							}

							for (int i = 0; i < info[1].split("-").length; i++) {
								afternoonArray[i] = Double
										.valueOf(info[1].split("-")[i]);
								// Afternoon item i lands after all morning values, at the morning
								// length plus i.
								allTimeArray[info[0].split("-").length + i] = Double
										.valueOf(info[1].split("-")[i]);
							}

							// The joined array is charted as a single series and added to
							// barChart.
							allValues.add(allTimeArray);
							GraphicalView gv = BarChartUtil1.getInstance()
									.getBarChart(context, allValues);
							barChart.addView(gv, new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.WRAP_CONTENT));
							// This try catches only ParseException. A missing firstSwipe or
							// lastSwipe key raises JSONException, which jumps to the outer catch
							// after the chart has already been added.
							try {
								Calendar ca1 = Calendar.getInstance();
								if (CommonTools.isNotEmpty(dto
										.getString("firstSwipe")
										+ "")) {

									// For "07:05:30" the hour 7 is below 12, giving "AM 7:05".
									// "13:40:00" gives "PM 13:40", because the hour stays in
									// 24-hour form and only minutes under 10 get a leading zero.
									Date date = dateFormat.parse(dto
											.getString("firstSwipe") + "");

									ca1.setTime(date);
									if (date.getHours() >= 12) {
										earlyValues
												.setText("PM "
														+ ca1
																.get(Calendar.HOUR_OF_DAY)
														+ ":"
														+ (ca1.get(Calendar.MINUTE) < 10 ? "0"
																+ ca1
																		.get(Calendar.MINUTE)
																: ca1
																		.get(Calendar.MINUTE)));
									} else {
										earlyValues
												.setText("AM "
														+ ca1
																.get(Calendar.HOUR_OF_DAY)
														+ ":"
														+ (ca1.get(Calendar.MINUTE) < 10 ? "0"
																+ ca1
																		.get(Calendar.MINUTE)
																: ca1
																		.get(Calendar.MINUTE)));
									}
								}
								// The last swipe goes through the same formatting into
								// lastesValues, reusing ca1.
								if (CommonTools.isNotEmpty(dto
										.getString("lastSwipe")
										+ "")) {
									Date date = dateFormat.parse(dto
											.getString("lastSwipe") + "");
									ca1.setTime(date);
									if (date.getHours() >= 12) {
										lastesValues
												.setText("PM "
														+ ca1
																.get(Calendar.HOUR_OF_DAY)
														+ ":"
														+ (ca1.get(Calendar.MINUTE) < 10 ? "0"
																+ ca1
																		.get(Calendar.MINUTE)
																: ca1
																		.get(Calendar.MINUTE)));
									} else {
										lastesValues
												.setText("AM "
														+ ca1
																.get(Calendar.HOUR_OF_DAY)
														+ ":"
														+ (ca1.get(Calendar.MINUTE) < 10 ? "0"
																+ ca1
																		.get(Calendar.MINUTE)
																: ca1
																		.get(Calendar.MINUTE)));
									}
								}
							} catch (ParseException e) {

								e.printStackTrace();
							}

							// The title is set only when allSwipe is non-empty; an empty allSwipe
							// leaves chart, times and title as they were and shows no toast.
							morningName.setText(dto.getString("className")
									+ "今日刷卡统计");
						}// 数据不为空

					} else {// end jsonArray.len
						// An empty result array clears any drawn chart and the title before
						// telling the user there is no swipe data.
						barChart.removeAllViews();
						morningName.setText("");
						// 亲，打卡信息为空
						Toast.makeText(context,
								context.getResources().getString(R.string.greenCardInfoNull),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// Any JSON failure, including a missing className or swipe key, shows the same
					// error toast as an empty response.
					e.printStackTrace();
					// 亲, 加载失败.对不起, 请稍后再试
					Toast.makeText(context,
							context.getResources().getString(R.string.greenCardError),
							Toast.LENGTH_SHORT).show();
				}

			} else {
				// 亲, 加载失败.对不起, 请稍后再试
				Toast.makeText(context,
						context.getResources().getString(R.string.greenCardError),
						Toast.LENGTH_SHORT).show();
			}
			// Every handled branch above falls through to here, so the dialog closes whether data,
			// no data or an error was shown.
			progressTipsDialog.dismiss();
			progressTipsDialog = null;
		}

		@Override
		protected String doInBackground(GreenBeansCardActivity context,
				Map<String, String>... params) {
			// Only the first map given to execute is sent, to the remote address joined with the
			// swipe record action.
			String responseStr = RemoteServerTools.remoteServerVisited(context,
					context.getResources().getString(R.string.remoteAddress)
							+ context.getResources().getString(
									R.string.getSwipingCardRecordAction),
					params[0]);
			// An empty reply becomes null, which onPostExecute treats as a load failure.
			if (!CommonTools.isNotEmpty(responseStr)) {
				responseStr = null;
			}
			return responseStr;
		}

	}

}
