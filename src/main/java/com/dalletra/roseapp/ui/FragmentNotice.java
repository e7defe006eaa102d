/*
 * Notice tab that lists the logged-in user's notices from the local message table and opens one on
 * tap. loadNotices rebuilds the shared data list that the adapter displays. It is called on
 * resume, on pull-to-refresh, on reaching the last row after pageCount grows, and on each of three
 * broadcasts. openNotice marks a first-time notice as read locally and sets a per-notice
 * preference flag. For a first read it also reports the read to the server on a worker thread
 * before starting the detail screen. The receiver is registered in onCreate and removed in
 * onDestroy, so it can fire before the view exists.
 */
package com.dalletra.roseapp.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalletra.roseapp.adapter.NoticeAdapter;
import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.MessageDataManager;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.dto.MessageDto;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主页面的通知标签：分页列出当前登录人收到的通知（本地MESSAGE表），下拉刷新、滑到底加载更多，点击打开通知详情；
 * 收到noticeRed、cancleNoticeRed、replyNoticered广播时刷新
 */
public class FragmentNotice extends Fragment {

	private PullToRefreshListView pullListView;
	private NoticeAdapter adapter;
	/**
	 * Owned by this fragment and handed to the adapter once; loadNotices clears and refills this
	 * same list in place, so the adapter always sees the current rows.
	 */
	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
	/** 已加载的页数 */
	private int pageCount = 1;
	/** 当前登录人的通知总数 */
	private int totalCount = 0;

	/**
	 * Every registered action triggers the same full reload; the broadcast's extras are not read.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadNotices();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.NOTICE_RED_POINT);
		filter.addAction(Constant.NOTICE_RED_POINT_CANCLE);
		filter.addAction(Constant.REPLY_NOTICE_RED);
		// Registered here rather than in onCreateView, so a broadcast may arrive before the
		// adapter exists; loadNotices guards against that.
		getActivity().registerReceiver(receiver, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.fragment_notice_main, container, false);
		pullListView = (PullToRefreshListView) parent.findViewById(R.id.pull_listview);
		adapter = new NoticeAdapter(getActivity());
		adapter.setData(data);
		pullListView.setAdapter(adapter);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadNotices();
				// Completion is posted rather than called inline, so it runs after this callback
				// has returned and the pull header can close.
				pullListView.post(new Runnable() {
					@Override
					public void run() {
						pullListView.onRefreshComplete();
					}
				});
			}
		});
		pullListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Loads more only while the list holds fewer rows than the owner's total; once
				// data.size() reaches totalCount, scrolling to the end again does nothing.
				if (data.size() < totalCount) {
					pageCount++;
					loadNotices();
				}
			}
		});
		pullListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
				// 列表带有下拉头，按位置从适配器视图取数据
				Object item = parentView.getItemAtPosition(position);
				if (item instanceof Map) {
					openNotice((Map<String, String>) item);
				}
			}
		});
		// 教师可从这里新建班级通知
		View addNotice = parent.findViewById(R.id.addNotice);
		if (addNotice != null) {
			if ("5".equals(LoginUserToken.getInstance().getUserType())) {
				addNotice.setVisibility(View.VISIBLE);
				addNotice.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getActivity(), EditClasslNoticeCameraActivity.class));
					}
				});
			} else {
				addNotice.setVisibility(View.GONE);
			}
		}
		return parent;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadNotices();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(receiver);
	}

	/**
	 * 从本地MESSAGE表重新读取已加载页数内的通知（不含系统通知），新的在前
	 */
	private void loadNotices() {
		// Returns silently when detached, or when a broadcast arrives before onCreateView has
		// created the adapter.
		if (getActivity() == null || adapter == null) {
			return;
		}
		MessageDto model = new MessageDto();
		model.setMsgOwner(nz(LoginUserToken.getInstance().getLoginName()));
		CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(getActivity());
		MessageDataManager manager = new MessageDataManager(dbHelper.getWritableDatabase());
		manager.setModel(model);
		// totalCount is refreshed on every reload, so the load-more check compares against the
		// current count.
		totalCount = manager.getCount();
		manager.setDb(dbHelper.getWritableDatabase());
		// Reads from page 1 with a size of pageCount times the page size, so each reload returns
		// all loaded pages at once; with a page size of 10 and pageCount 3 it asks for 30 rows.
		List<MessageDto> rows = manager.findAllInfo(1, pageCount * Constant.ISSUED_PAPER_PAGE_SIZE, 0);
		// The list is replaced, not appended to, which keeps the order and avoids duplicate rows
		// on reload.
		data.clear();
		for (MessageDto dto : rows) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("id", nz(dto.getMsgId()));
			map.put("messageId", nz(dto.getMessageId()));
			map.put("noticeTitle", nz(dto.getMsgTitle()));
			map.put("allContent", nz(dto.getMsgContent()));
			map.put("allTime", nz(dto.getSorTime()));
			map.put("userNameText", nz(dto.getMsgSenderRealname()));
			map.put("senderId", nz(dto.getSenderId()));
			map.put("senderHeadpath", nz(dto.getMsgSenderHeadImage()));
			map.put("readStatus", nz(dto.getReadStatus()));
			data.add(map);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * 标为已读、清除留言标记后打开通知详情
	 */
	private void openNotice(Map<String, String> map) {
		String messageId = map.get("messageId");
		String loginName = nz(LoginUserToken.getInstance().getLoginName());
		// Only a notice whose readStatus is "0" counts as a first read; only then is it updated in
		// the database and reported to the server.
		final boolean firstRead = "0".equals(map.get("readStatus"));
		if (firstRead) {
			MessageDataManager manager = new MessageDataManager(
					new CustomDatabaseHelper(getActivity()).getWritableDatabase());
			manager.updateReadStatus(messageId, "1");
			// The row's own map is changed too, so the row shows as read without a reload.
			map.put("readStatus", "1");
		}
		// The preference file name joins the message id and login name, so each notice has its own
		// flag per user.
		SharedPreferences.Editor editor = getActivity().getSharedPreferences(messageId + loginName,
				Context.MODE_PRIVATE).edit();
		editor.putString("noticeNored", "1");
		editor.commit();
		adapter.notifyDataSetChanged();

		// The activity is captured before the thread starts, so the callback never calls
		// getActivity after the fragment may have detached.
		final Activity activity = getActivity();
		final Intent intent = new Intent(activity, NoticeDetialActivity.class);
		// Every map entry becomes a string extra, so the detail screen gets the same keys as the
		// row, with readStatus already "1".
		for (Map.Entry<String, String> entry : map.entrySet()) {
			intent.putExtra(entry.getKey(), entry.getValue());
		}
		if (!firstRead) {
			startActivity(intent);
			return;
		}
		// 第一次打开时先告知服务器此通知已读（发送人可查看已读名单），再打开详情
		final Map<String, String> params = new HashMap<String, String>();
		params.put("messageId", messageId);
		params.put("loginName", loginName);
		params.put("schoolId", nz(LoginUserToken.getInstance().getSchoolCode()));
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The detail screen opens only after this request returns, whatever its result.
				RemoteServerTools.remoteServerVisited(activity, activity.getResources().getString(R.string.remoteAddress)
						+ activity.getResources().getString(R.string.updateNoticeReadStatus), params);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.startActivity(intent);
					}
				});
			}
		}).start();
	}

	/**
	 * Maps null to an empty string, so map values and the preference name never hold null.
	 */
	private static String nz(String value) {
		return value == null ? "" : value;
	}
}
