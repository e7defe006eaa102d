/*
 * Lists notices with their read counts, fetching each count only when the list stops scrolling or
 * first shows rows. The adapter listens to its own ListView's scrolling: onScroll records the
 * visible range and triggers the first load, and onScrollStateChanged loads on idle and stops
 * pending tasks otherwise. loadReadCounts runs requests on the helper's thread pool and posts the
 * "read/total" text back through a Handler. The result is cached in buttonStatus and
 * currentReadStatus by position, and getView reads that cache. Clicking a count fetches the names
 * for that notice and shows them in a dialog.
 */
package com.dalletra.roseapp.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.ui.ClassStyleActivity;
import com.dalletra.roseapp.ui.R;
import com.dalletra.roseapp.util.CommonTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 班级风采列表数据适配器
 */
public class ClassStyleBaseAdapter extends BaseAdapter implements
		AbsListView.OnScrollListener {

	/**
	 * Views of one notice row, kept as the row's tag so recycled rows skip the lookups.
	 */
	static class ViewHolder {

		TextView weekOrTimeText = null;
		TextView noticeTime = null;
		TextView noticeTitle = null;
		TextView noticeContent = null;
		TextView readNumber = null;
		ProgressBar progressTips = null;
		TextView tipsNotice = null;
	};

	/**
	 * The two status lists are filled with one entry per notice present at construction, indexed
	 * by row position.
	 */
	public ClassStyleBaseAdapter(List<Map<String, String>> data, Context context,
			ListView mListView) {
		this.data = data;
		this.context = context;
		this.mListView = mListView;
		this.operationHelper = new ImageOperationHelper(this.context);
		mInflater = LayoutInflater.from(this.context);

		// 方便于ListView刷新控制进度条状态，界面效果默认进度条显示
		for (int i = 0; i < data.size(); i++) {
			this.buttonStatus.add(false);
		}

		// "0" means no count yet; after a successful load the entry holds the "read/total" text
		// instead.
		for (int i = 0; i < data.size(); i++) {
			this.currentReadStatus.add("0");
		}

		// Registering here lets the first onScroll call that reports visible rows start the
		// initial load.
		this.mListView.setOnScrollListener(this);
	}

	private Context context;
	/** 公告数据 */
	private List<Map<String, String>> data;
	/** 布局加载器 */
	private LayoutInflater mInflater;
	/** 是否第一次加载 */
	private boolean isFirstLoaded = true;

	/** 本地操作辅助类 */
	private ImageOperationHelper operationHelper;
	/** ListView引用对象 */
	private ListView mListView;

	/** 学生姓名字符串 */
	private String studentNameStr = "";

	/** 按钮的状态（true为显示已阅该条公告的学生总数，false显示正在读取数据的进度状态条） */
	public List<Boolean> buttonStatus = new ArrayList<Boolean>();

	/** 记录当前已阅人数 */
	public List<String> currentReadStatus = new ArrayList<String>();

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/** ITEM位置 */
	private int mFirstVisibleItem;
	/** ITEM个数 */
	private int mVisibleItemCount;

	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;
		// The position indexes data and both status lists in step.
		final Map<String, String> dataInfo = this.data.get(position);
		final int itemPosition = position;

		if (convertView == null) {

			convertView = this.mInflater.inflate(
					R.layout.class_style_data_list, null);
			viewHolder = new ViewHolder();

			viewHolder.weekOrTimeText = (TextView) convertView
					.findViewById(R.id.weekOrTimeText);
			viewHolder.noticeTime = (TextView) convertView
					.findViewById(R.id.noticeTime);
			viewHolder.noticeTitle = (TextView) convertView
					.findViewById(R.id.noticeTitle);
			viewHolder.noticeContent = (TextView) convertView
					.findViewById(R.id.noticeContent);
			viewHolder.readNumber = (TextView) convertView
					.findViewById(R.id.returnNumText);
			viewHolder.progressTips = (ProgressBar) convertView
					.findViewById(R.id.progressBar);
			viewHolder.tipsNotice = (TextView) convertView
					.findViewById(R.id.returnTotalNumText);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// 设置公告显示的值
		viewHolder.weekOrTimeText.setText(dataInfo.get("weekOrTimeText"));
		viewHolder.noticeTime.setText(dataInfo.get("noticeTime"));
		viewHolder.noticeTitle.setText(dataInfo.get("noticeTitle"));
		viewHolder.noticeContent.setText(dataInfo.get("noticeContent"));

		// 以消息ID作为标记，便于异步查询后找到对应控件
		viewHolder.readNumber.setTag(dataInfo.get("messageId"));
		// loadReadCounts finds these two views by these tags, so both tags must stay derived from
		// messageId in this same way.
		viewHolder.progressTips.setTag(dataInfo.get("messageId") + "progress");

		// 只对已发送的公告进行处理
		if ("0".equals(dataInfo.get("sendStatus"))) {

			// Once a count is cached, the row shows it from memory and no new request is made for
			// it.
			if (this.buttonStatus.get(position)) {

				// 公告查看总人数和选择已阅人员按钮可见
				viewHolder.tipsNotice.setVisibility(View.VISIBLE);

				// 本地显示
				final String currentRead = this.currentReadStatus.get(position);

				// The placeholder "0" is shown as empty text rather than as a count.
				if ("0".equals(currentRead)) {

					viewHolder.readNumber.setText("");
				} else {

					viewHolder.readNumber.setText(this.currentReadStatus
							.get(position));
				}

				viewHolder.readNumber.setVisibility(View.VISIBLE);
				viewHolder.progressTips.setVisibility(View.INVISIBLE);

				// Clicking a loaded count asks the server for the names behind it.
				viewHolder.readNumber
						.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {

								selectStudentName(itemPosition);
							}

						});
			} else {

				// 已阅人数尚未获取，显示进度条
				viewHolder.tipsNotice.setVisibility(View.VISIBLE);
				// The count slot stays hidden behind a spinner until loadReadCounts reports a
				// value for this row.
				viewHolder.readNumber.setVisibility(View.INVISIBLE);
				viewHolder.progressTips.setVisibility(View.VISIBLE);
			}
		} else if ("1".equals(dataInfo.get("sendStatus"))) {

			// 草稿箱公告不显示已阅人数和进度条
			viewHolder.tipsNotice.setVisibility(View.GONE);
			// Draft notices ("1") have no readers, so the count area is removed entirely.
			viewHolder.readNumber.setVisibility(View.GONE);
			viewHolder.progressTips.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * On idle, the range last recorded by onScroll is loaded; any other state cancels queued
	 * queries so a fast fling does not pile up requests.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// 仅当ListView处于空闲状态时,才查询已阅人数
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

			loadReadCounts(mFirstVisibleItem, mVisibleItemCount);
		} else {

			stopTask(); // 停止所有查询任务
		}
	}

	/**
	 * Called often while scrolling, so it only records the range; it loads directly only while
	 * isFirstLoaded is set, which resetFirstLoadedStatus sets again.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		this.mFirstVisibleItem = firstVisibleItem;
		this.mVisibleItemCount = visibleItemCount;

		// 仅在第一次初始化时进行查询
		if (this.isFirstLoaded && visibleItemCount > 0) {

			loadReadCounts(mFirstVisibleItem, mVisibleItemCount);
			this.isFirstLoaded = false;
		}
	}

	/** 异步查询可见公告的已阅人数 */
	@SuppressLint("HandlerLeak")
	private void loadReadCounts(int mStart, int mVisibleItemCount) {

		// Covers only visible rows; for example first 3 and count 5 visits positions 3 to 7.
		for (int i = mStart; i < mStart + mVisibleItemCount; i++) {

			final Map<String, String> dataInfo = this.data.get(i);
			
			// Skips drafts and rows already loaded; a row whose request failed stays false and is
			// requested again on the next idle.
			if ("0".equals(dataInfo.get("sendStatus")) && !this.buttonStatus.get(i)) {
				
				// The views found now are the ones the handler later updates, matched by the tags
				// set in getView.
				final TextView mTextView = (TextView) this.mListView.findViewWithTag(dataInfo.get("messageId"));

				final ProgressBar mProgressBar = (ProgressBar) this.mListView.findViewWithTag(dataInfo.get("messageId") + "progress");
				
				final int index = i;
				
				final Map<String, String> params = new HashMap<String, String>();
				
				params.put("schoolCode",
						LoginUserToken.getInstance().getSchoolCode());
				
				params.put("messageId", dataInfo.get("serverMessageId"));

				// 获取已阅读通知的总数和未阅读通知才的总数
				Handler handler = new Handler() {

					@SuppressLint("HandlerLeak")
					public void handleMessage(Message msg) {
						
						super.handleMessage(msg);
						// A null result means an empty or unparsable response; the spinner stays
						// and buttonStatus stays false.
						if (msg.obj != null) {

							mTextView.setText((String) msg.obj);
							mProgressBar.setVisibility(View.INVISIBLE);
							mTextView.setVisibility(View.VISIBLE);

							// Caching the text lets getView show it again after the row is
							// recycled.
							buttonStatus.set(index, true);
							currentReadStatus.set(index, (String)msg.obj);

							mTextView.setOnClickListener(new View.OnClickListener() {
								
								public void onClick(View v) {

									selectStudentName(index);
								}
							});
						}
					}
				};

				// Runs on the helper's pool, which stopTask shuts down during scrolling.
				this.operationHelper.getTaskThreadPool().execute(new Runnable() {

					public void run() {

						try {

							// Endpoint is the remoteAddress string followed by the action string.
							StringBuffer remoteAddress = new StringBuffer(
									context.getResources().getString(R.string.remoteAddress));
							remoteAddress
									.append(context.getResources().getString(R.string.getReadRateTotalNumberAction));

							String responseContext = RemoteServerTools
									.remoteServerVisited(context, remoteAddress.toString(), params);

							String result = null;

							if (CommonTools.isNotEmpty(responseContext)) {

								JSONObject jsonObject;

								try {

									jsonObject = new JSONObject(responseContext);
									// For example readNumber 12 and totalNumber 30 give "12/30".
									result = jsonObject.getString("readNumber")
											+ "/"
											+ jsonObject
													.getString("totalNumber");

								} catch (JSONException e) {

									// 格式化封装信息出错...
								}
							}

							// A null result is still sent; an exception thrown before here sends
							// nothing, so the spinner stays.
							handler.obtainMessage(0, result).sendToTarget();

						} catch (Exception e) {

							// 网络连接不稳定...
						}

					}

				});
			}
		}
	}

	/** 停止任务 */
	public void stopTask() {

		// Stops the helper's tasks, both count queries and name queries.
		this.operationHelper.stopTask();
	}

	// 重置第一次加载状态
	public void resetFirstLoadedStatus() {

		// Makes the next onScroll that reports visible rows load counts immediately, without
		// waiting for an idle state.
		this.isFirstLoaded = true;
	}

	/** 查询已阅读消息未阅读人员姓名列表 */
	@SuppressLint("HandlerLeak")
	private void selectStudentName(int itemPosition) {

		// Uses the same parameters as the count query but a different action; the reply's "result"
		// string goes into studentNameStr and then into the dialog.
		final Map<String, String> dataInfo = this.data.get(itemPosition);
		// 获取已阅读通知的总数和未阅读通知才的总数
		final Map<String, String> params = new HashMap<String, String>();
		params.put("schoolCode", LoginUserToken.getInstance().getSchoolCode());
		params.put("messageId", dataInfo.get("serverMessageId"));

		Handler handler = new Handler() {

			@SuppressLint("HandlerLeak")
			public void handleMessage(Message msg) {

				super.handleMessage(msg);
				// With no result no dialog opens.
				if (msg.obj != null) {

					// 获取学生姓名拼接字符串
					studentNameStr = (String) msg.obj;

					// 创建未阅读消息学生姓名列表对话框
					createDialog();
				}
			}
		};

		// 从服务器端获取姓名列表
		this.operationHelper.getTaskThreadPool().execute(new Runnable() {

			public void run() {

				try {

					StringBuffer remoteAddress = new StringBuffer(
							context.getResources().getString(R.string.remoteAddress));
					remoteAddress.append(context.getResources().getString(R.string.getNotReadPeopleNameAction));

					String responseContext = RemoteServerTools
							.remoteServerVisited(context, remoteAddress.toString(), params);

					String result = null;

					if (CommonTools.isNotEmpty(responseContext)) {

						JSONObject jsonObject;

						try {

							jsonObject = new JSONObject(responseContext);

							result = jsonObject.getString("result");

						} catch (JSONException e) {

							// 格式化封装信息出错...
						}
					}

					handler.obtainMessage(0, result).sendToTarget();

				} catch (Exception e) {

					// 网络连接不稳定...
				}

			}

		});
	}

	// 创建未阅读同学姓名对话框
	public void createDialog() {
		// Each call builds a new dialog showing studentNameStr as it stands at that moment.
		Dialog dialog = new Dialog(context, R.style.CustomProgressDialog);

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.student_name_dialog, null);

		// 设置对话框使用布局
		dialog.setContentView(view);

		TextView studentNameTextValue = (TextView) dialog
				.findViewById(R.id.studentName);
		studentNameTextValue.setText(this.studentNameStr);

		// The context must be a ClassStyleActivity, or this cast throws ClassCastException.
		Display display = ((ClassStyleActivity) context).getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// Size is relative to the display; a 1080×1920 portrait screen gives a height of 576 and a
		// width of 864.
		lp.height = (int) (display.getHeight() * 0.3);
		lp.width = (int) (display.getWidth() * 0.8);
		dialog.getWindow().setAttributes(lp);

		// 点击对话框外部时关闭对话框
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
}
