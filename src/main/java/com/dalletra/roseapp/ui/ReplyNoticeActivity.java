/*
 * Sends a reply either to a notice or to another person's reply under it. onCreate reads the
 * extras, turning nulls into empty strings through nz, and decides whether this is a reply to a
 * reply. onClick checks the text, builds the parameter map with the current time and starts
 * ReplyTask. On success the task broadcasts the content, date and senderId and closes the screen.
 * contentValue and replyDate are kept on the activity so the task can put them into that
 * broadcast.
 */
package com.dalletra.roseapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.CustomProgressDialog;
import com.dalletra.roseapp.util.WeakAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 回复通知或回复别人的留言；提交成功后广播addNotice（回复通知）或replyNotice（回复留言），通知详情页据此显示新回复
 */
public class ReplyNoticeActivity extends AbstractCommonActivity implements OnClickListener {

	private View cancleBtn;
	private View sendBtn;
	private TextView barText;
	private EditText replyContent;

	// 通知发件人账号、姓名和通知ID
	private String senderId = "";
	private String senderName = "";
	private String messageId = "";
	// 回复留言时：留言人的账号和姓名
	private String replyPeople = "";
	private String replyerName = "";
	// 是否回复别人的留言
	private boolean toReply = false;
	private String contentValue = "";
	private String replyDate = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, R.layout.reply_layout);
		Intent intent = getIntent();
		// Every extra goes through nz so later equals calls and map values never see null.
		senderId = nz(intent.getStringExtra("senderId"));
		senderName = nz(intent.getStringExtra("senderName"));
		messageId = nz(intent.getStringExtra("messageId"));
		replyPeople = nz(intent.getStringExtra("replyPeople"));
		replyerName = nz(intent.getStringExtra("replyerName"));
		// 从回复列表点别人的留言进入时带有留言人
		toReply = intent.hasExtra("replyerName") && CommonTools.isNotEmpty(replyPeople)
				&& !replyPeople.equals(LoginUserToken.getInstance().getLoginName());
		// The bar title names whoever the reply goes to.
		barText.setText("回复" + (toReply ? replyerName : senderName));
	}

	@Override
	public void initComponent() {
		cancleBtn = findViewById(R.id.cancleBtn);
		sendBtn = findViewById(R.id.send_btn);
		barText = (TextView) findViewById(R.id.barText);
		replyContent = (EditText) findViewById(R.id.replyContent);
	}

	@Override
	public void bindingOperation() {
		cancleBtn.setOnClickListener(this);
		sendBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancleBtn:
			finish();
			break;
		case R.id.send_btn:
			// Trimmed first, so text made only of spaces is rejected as empty.
			contentValue = replyContent.getText().toString().trim();
			if (CommonTools.isEmpty(contentValue)) {
				Toast.makeText(this, "回复内容不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			LoginUserToken loginUser = LoginUserToken.getInstance();
			String loginName = nz(loginUser.getLoginName());
			// Uses the device's local time; the same string is sent and then broadcast.
			replyDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			Map<String, String> params = new HashMap<String, String>();
			params.put("messageId", messageId);
			params.put("schoolId", nz(loginUser.getSchoolCode()));
			params.put("senderId", senderId);
			params.put("userType", nz(loginUser.getUserType()));
			params.put("replyPeople", loginName);
			params.put("replyPeopleName", nz(loginUser.getRealName()));
			params.put("headphotoPath", nz(loginUser.getUserIcon()));
			params.put("replyContent", contentValue);
			params.put("replyDate", replyDate);
			// 回复留言发给留言人；回复通知发给发件人，发件人自己回复时发给全部接收人
			if (toReply) {
				params.put("toPeople", replyPeople);
				params.put("toName", replyerName);
			} else {
				// Compares the logged-in account with the notice sender, e.g. loginName "t01" and
				// senderId "t01" gives empty toPeople and toName.
				boolean self = loginName.equals(senderId);
				params.put("toPeople", self ? "" : senderId);
				params.put("toName", self ? "" : senderName);
			}
			// Only the map built here is passed, and doInBackground reads just params[0].
			new ReplyTask(this).execute(params);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private static String nz(String value) {
		return value == null ? "" : value;
	}

	/**
	 * 提交回复，成功后广播新回复并关闭页面
	 */
	private static class ReplyTask extends WeakAsyncTask<Map<String, String>, Integer, String, ReplyNoticeActivity> {
		private CustomProgressDialog progressTipsDialog = null;

		public ReplyTask(ReplyNoticeActivity target) {
			super(target);
		}

		@Override
		protected void onPreExecute(ReplyNoticeActivity target) {
			progressTipsDialog = CustomProgressDialog.createDialog(target)
					.setMessage(target.getString(R.string.progressMsg));
			progressTipsDialog.show();
		}

		@Override
		protected String doInBackground(ReplyNoticeActivity target, Map<String, String>... params) {
			return RemoteServerTools.remoteServerVisited(target, target.getString(R.string.remoteAddress)
					+ target.getString(R.string.replyNotice), params[0]);
		}

		@Override
		protected void onPostExecute(ReplyNoticeActivity target, String result) {
			progressTipsDialog.dismiss();
			// An empty reply or the literal "error_timeOut" both count as a timeout.
			if (CommonTools.isEmpty(result) || "error_timeOut".equals(result)) {
				Toast.makeText(target, target.getString(R.string.requestTimeOut), Toast.LENGTH_SHORT).show();
			} else if (result.indexOf("send_error") >= 0) {
				Toast.makeText(target, target.getString(R.string.sendMessageError), Toast.LENGTH_SHORT).show();
			} else {
				// The broadcast action follows toReply, so the detail page can tell a reply to a
				// reply from a reply to the notice.
				Intent intent = new Intent(target.toReply ? Constant.REPLY_NOTICE : Constant.ADD_NOTICE);
				intent.putExtra("replyContent", target.contentValue);
				intent.putExtra("replyDate", target.replyDate);
				intent.putExtra("senderId", target.senderId);
				target.sendBroadcast(intent);
				Toast.makeText(target, "回复成功", Toast.LENGTH_SHORT).show();
				target.finish();
			}
		}
	}
}
