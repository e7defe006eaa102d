/*
 * Shows one notice in detail: the sender's avatar, name and time, the text body with any attached
 * image grid, read/total counters and a filtered list of replies. onCreate reads the notice from
 * the launching Intent's extras and splits the body into text and image names, using one of two
 * separator schemes picked by a stored preference. It also starts two background threads that
 * fetch the read counts and the reply list, and they post results back through the main-thread
 * Handler. A broadcast receiver registered in onCreate and removed in onDestroy feeds newly
 * written replies into the same ReplyNoticeAdapter, and long presses open popups that copy the
 * text or save an image to the gallery.
 */
package com.dalletra.roseapp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.R;
import com.dalletra.roseapp.adapter.NoticeDetailBaseAdapter;
import com.dalletra.roseapp.adapter.ReplyNoticeAdapter;
import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.dto.ReplyNoticeDto;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.MyListView;
import com.dalletra.roseapp.util.NoScrollGridView;
import com.dalletra.roseapp.util.copyPicUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the return, read-count and reply areas, the long-click listener
 * for the notice text and the item long-click listener for the image grid; bindingOperation
 * attaches all of these.
 */
public class NoticeDetialActivity extends AbstractCommonActivity implements OnClickListener, OnLongClickListener,
		OnItemLongClickListener {

	private Button returnBtn;

	private ImageView headImg;
	private TextView notice;
	private TextView senderName;
	private TextView sendTime, totalNumText;
	private TextView noticeContent;
	private TextView readText;
	private TextView replyText;

	private RelativeLayout readBtn;
	private RelativeLayout replyBtn;

	private ArrayList<ReplyNoticeDto> addNoticeList;
	/**
	 * Built fresh on the reply thread and handed to the adapter only after the loop has finished
	 * filling it, via a post to the main thread.
	 */
	private ArrayList<ReplyNoticeDto> replyList;
	private ArrayList<ReplyNoticeDto> replyDatas;
	
	

	private LinearLayout schoolNoticeLayout;
	private NoScrollGridView photoGrid;
	// 右下角的回复数量
	private TextView allReplyNum, replyTextSize;
	/**
	 * Sender avatar path from the extras; only the part after the last slash is used to find the
	 * cached file.
	 */
	private String senderHeadpath;
	/**
	 * Cached avatar file name with "@!64" appended; also used as the avatar for fetched replies
	 * whose headphotoPath is empty, and stays null when the notice has no avatar path.
	 */
	private String headName;
	/**
	 * Image names parsed from the notice body; stays null when the body has no image part, and the
	 * grid's click and long-click handlers index into it by position.
	 */
	private ArrayList<String> imageList;
	private String imageUrl;
	private String imageUrl1;
	// 回复列表的listView
	private MyListView replyListView;
	private ReplyNoticeAdapter adapter;
	/**
	 * senderId is compared with the login name both to choose request parameters and to decide
	 * which replies are shown.
	 */
	private String senderId, id;
	private String loginName = "", userName;
	// 发件人Id用作回复的发送人
	private String senderIdreply;
	/**
	 * Key sent to both server calls and passed to the reader and reply screens.
	 */
	private String messageId;
	/**
	 * Created during field initialisation on the main thread, so it posts to the main looper; both
	 * worker threads update views only through it.
	 */
	private Handler handler = new Handler();
	// 登陆用户信息
	private LoginUserToken loginUser;
	private CustomDatabaseHelper dbHelper;
	private copyPicUtils saveImage;
	private String noticeContentCopy;
	

	/**
	 * Runs after onCreate has created adapter, so the footer shows however many replies the
	 * adapter holds at that moment, including any added by broadcasts while this screen was
	 * hidden.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// 刷新回复数量
		allReplyNum.setText("(" + adapter.getCount() + ")");
	

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		dbHelper = new CustomDatabaseHelper(this);
		loginUser = LoginUserToken.getInstance();
		// The view fields are dereferenced right after this call, so they must already be bound
		// when it returns.
		initActivity(savedInstanceState, R.layout.notice_detail);

		// 注册广播接收器addNotice
		IntentFilter intentFilter = new IntentFilter();
		// Both actions are handled by receiver, which stays registered until onDestroy, so
		// broadcasts arriving while this activity is stopped still reach the adapter.
		intentFilter.addAction("addNotice");
		intentFilter.addAction("replyNotice");
		registerReceiver(receiver, intentFilter);

		// 获取屏幕宽度
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		// Width in pixels sizes the image grid and is passed to the grid's adapter.
		int width = outMetrics.widthPixels;

		// 回复列表
		replyDatas = new ArrayList<ReplyNoticeDto>();

		Bundle bundle = getIntent().getExtras();

		String allContent = bundle.getString("allContent");
		String allTime = bundle.getString("allTime");
		userName = bundle.getString("userNameText");
		String noticeTitle = bundle.getString("noticeTitle");
		senderHeadpath = bundle.getString("senderHeadpath");
		id = bundle.getString("id");
		senderId = bundle.getString("senderId");
		loginName = LoginUserToken.getInstance().getLoginName();

		messageId = bundle.getString("messageId");
		adapter = new ReplyNoticeAdapter(this, messageId, senderId);

		replyListView.setAdapter(adapter);

		// 获取通知已读数和总数的线程
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread because the server call blocks; it sends the message id
				// and the user's school code.
				Map<String, String> requestParams = new HashMap<String, String>();
				requestParams.put("messageId", messageId);
				requestParams.put("schoolId", LoginUserToken.getInstance()
						.getSchoolCode());

				String remoteStr = RemoteServerTools.remoteServerVisited(
						NoticeDetialActivity.this, getResources().getString(
								R.string.remoteAddress)
								+ getResources().getString(
										R.string.getNotReadTotalNum),
						requestParams);

				// An empty response leaves the counters as laid out; only non-empty text is
				// parsed.
				if (CommonTools.isNotEmpty(remoteStr)) {
					try {
						JSONObject result = new JSONObject(remoteStr);

						JSONArray jsonArray = result.getJSONArray("jsondata");
						JSONArray jsonArray1;
						JSONObject temp;

						// Expects jsondata[0].datas[0] to hold readNum and totalNum; for example
						// {"jsondata":[{"datas":[{"readNum":"3","totalNum":"10"}]}]} shows "3" and
						// "/10". An empty array or missing key throws JSONException, which is only
						// printed.
						temp = (JSONObject) jsonArray.get(0);
						jsonArray1 = temp.getJSONArray("datas");
						temp = (JSONObject) jsonArray1.get(0);
						final String readNum = temp.getString("readNum");
						final String totalNum = temp.getString("totalNum");
						// Views may only be touched on the main thread, so the two strings are
						// posted through handler.
						handler.post(new Runnable() {

							@Override
							public void run() {

								readText.setText(readNum);
								totalNumText.setText("/" + totalNum);
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		}).start();

		// Takes the file name after the last slash, so ".../abc.jpg" becomes "abc.jpg@!64", and
		// decodes it from the localFile folder on external storage.
		if (CommonTools.isNotEmpty(senderHeadpath) && senderHeadpath.length() > 0) {
			// 获取发件人头像名头像名
			headName = senderHeadpath
					.substring(senderHeadpath.lastIndexOf("/") + 1) + "@!64";
			String headPath = Environment.getExternalStorageDirectory()
					.toString()
					+ this.getResources().getString(R.string.localFile)
					+ File.separator + headName;

			headImg.setImageBitmap(BitmapFactory.decodeFile(headPath));

		} else {

			headImg.setImageDrawable(this.getResources().getDrawable(
					R.drawable.mini_avatar));

		}

		senderName.setText(userName);
		sendTime.setText(allTime);
		// The preferences file is keyed by login name; isNewSeparators equal to "1" selects the
		// box-drawing separators, and any other value, including a missing one, selects "$" and
		// "#".
		SharedPreferences sharedPreferences=getSharedPreferences("schoolIdserviceIp"+LoginUserToken.getInstance().getLoginName(),Context.MODE_PRIVATE);
		String isNewSeparators=sharedPreferences.getString("isNewSeparators", "");
		//如果是新的分隔符
		if("1".equals(isNewSeparators)){
			// Each scheme first maps the other scheme's characters onto its own, so a body written
			// either way splits the same. Example: "Hello$a.jpg#b.jpg" becomes
			// "Hello┇a.jpg┋b.jpg", splits into "Hello" and "a.jpg┋b.jpg", and yields images a.jpg
			// and b.jpg.
			String allContentnew = allContent.replace("$", "┇");
			allContentnew = allContentnew.replace("#", "┋");
			
			String[] splitContent = allContentnew.split("[┇]");
			// 有图片
			if (splitContent.length > 1) {
				

				// The title in brackets is followed by the text before the first separator; only
				// the second part is read for images, and any later parts are ignored.
				noticeContent.setText("【" + noticeTitle + "】" + splitContent[0]);

				// 用做复制的数据
				noticeContentCopy = "【" + noticeTitle + "】"
						+ splitContent[0];

				String imagePath = splitContent[1];
				String[] imagePaths = imagePath.split("┋");

				imageList = new ArrayList<String>();

				for (int i = 0; i < imagePaths.length; i++) {
					String imgName = imagePaths[i];
					imageList.add(imgName);
				}
				// 根据图片数设置列数
				if (imageList.size() == 4) {
					// Exactly four images get two columns in a square half the screen wide; any
					// other count gets three columns in a square two-thirds wide. With width 1080
					// that is 540 or 720 pixels.
					photoGrid.setNumColumns(2);

					photoGrid.getLayoutParams().width = width / 2;
					photoGrid.getLayoutParams().height = width / 2;

				} else {

					photoGrid.setNumColumns(3);
					photoGrid.getLayoutParams().width = (width * 2) / 3;
					photoGrid.getLayoutParams().height = (width * 2) / 3;

				}

				// This is the only place the grid is made visible; without a separator it keeps
				// its layout visibility.
				photoGrid.setVisibility(View.VISIBLE);

				// 传递图片列表
				NoticeDetailBaseAdapter adapter = new NoticeDetailBaseAdapter(
						NoticeDetialActivity.this, imageList, width);
				photoGrid.setAdapter(adapter);

			}
			// 没有图片
			else {
				
				// With no separator the whole body follows the title.
				noticeContent.setText("【" + noticeTitle + "】" + splitContent[0]);
				

			
			}
		//不是新的分隔符	
		}else{
		
			//解析通知内容
			String allContentnew = allContent.replace("┇", "$");
			// 替换掉图片位置
			allContentnew = allContentnew.replace("┋", "#");
			// The dollar sign sits in a character class because split takes a regex, where a bare
			// "$" would match end of input instead of the character.
			String[] splitContent = allContentnew.split("[$]");
			// 有图片
			if (splitContent.length > 1) {

				noticeContent.setText("【" + noticeTitle + "】" + splitContent[0]);
				// 用做复制
				noticeContentCopy = "【" + noticeTitle + "】"
						+ splitContent[0];
			
				String imagePath = splitContent[1];
				String[] imagePaths = imagePath.split("#");

				imageList = new ArrayList<String>();

				for (int i = 0; i < imagePaths.length; i++) {
					String imgName = imagePaths[i];
					imageList.add(imgName);
				}
				// 根据图片数设置列数
				if (imageList.size() == 4) {
					photoGrid.setNumColumns(2);

					photoGrid.getLayoutParams().width = width / 2;
					photoGrid.getLayoutParams().height = width / 2;

				} else {

					photoGrid.setNumColumns(3);
					photoGrid.getLayoutParams().width = (width * 2) / 3;
					photoGrid.getLayoutParams().height = (width * 2) / 3;

				}

				photoGrid.setVisibility(View.VISIBLE);

				// 传递图片列表
				NoticeDetailBaseAdapter adapter = new NoticeDetailBaseAdapter(
						NoticeDetialActivity.this, imageList, width);
				photoGrid.setAdapter(adapter);

			}
			// 没有图片
			else {
			
				noticeContent.setText("【" + noticeTitle + "】" + splitContent[0]);
			
			}
		}

	
		// 拉取回复数据的线程
		new Thread(new Runnable() {

			@Override
			public void run() {

				Map<String, String> requestParams = new HashMap<String, String>();
				requestParams.put("messageId", messageId);
				requestParams.put("schoolId", LoginUserToken.getInstance()
						.getSchoolCode());
				// 设置角色身份
				requestParams.put("userType", LoginUserToken.getInstance()
						.getUserType());
				
				// 如果当前用户就是发件人
				if (senderId.equals(loginName)) {

					// When the viewer is the sender, loginName is sent empty; senderId is sent in
					// both cases.
					requestParams.put("loginName", "");
				} else {

					requestParams.put("loginName", loginName);
				}
				requestParams.put("senderId", senderId);

				replyList = new ArrayList<ReplyNoticeDto>();
	

				String replyNoticeRemote = RemoteServerTools.remoteServerVisited(
						NoticeDetialActivity.this, getResources().getString(
								R.string.remoteAddress)
								+ getResources().getString(
										R.string.getReplyNoticeList),
						requestParams);

				// The "error_timeOut" reply is treated like no response, and the else branch posts
				// a no-op, so the adapter keeps whatever it already had.
				if (CommonTools.isNotEmpty(replyNoticeRemote)&&!replyNoticeRemote.equals("error_timeOut")) {
					try {
						JSONObject result = new JSONObject(replyNoticeRemote);

						JSONArray jsonArray = result.getJSONArray("jsondata");
						JSONArray jsonArray1;
						JSONObject jsonObject2;
						JSONObject temp;
						// An empty jsondata or datas array still reaches the post below, which
						// then hands the adapter an empty list.
						if (jsonArray.length() > 0) {
							temp = (JSONObject) jsonArray.get(0);
							jsonArray1 = temp.getJSONArray("datas");
							// 判断是否大于0
							if (jsonArray1.length() > 0) {

								for (int i = 0; i < jsonArray1.length(); i++) {

									jsonObject2 = jsonArray1.getJSONObject(i);
									ReplyNoticeDto dto = new ReplyNoticeDto();

									// Empty fields fall back to the notice's own values:
									// headphotoPath to headName, replyPeopleName to the sender's
									// name and replyPeople to senderId.
									if ("".equals(jsonObject2
											.getString("headphotoPath"))) {

										dto.setHeadphotoPath(headName);

									} else {

										dto.setHeadphotoPath(jsonObject2
												.getString("headphotoPath"));
									}

									dto.setReplyContent(jsonObject2
											.getString("replyContent"));
									dto.setReplyDate(jsonObject2
											.getString("replyDate"));

									if ("".equals(jsonObject2
											.getString("replyPeopleName"))) {

										dto.setUserName(userName);
									} else {

										dto.setUserName(jsonObject2
												.getString("replyPeopleName"));
									}

									if ("".equals(jsonObject2
											.getString("replyPeople"))) {

										dto.setReplyPeople(senderId);
									} else {

										dto.setReplyPeople(jsonObject2
												.getString("replyPeople"));
									}

									dto.setReplyToPeople(jsonObject2
											.getString("toPeople"));
									dto.setReplyToName(jsonObject2
											.getString("toName"));
									// Fetched replies are marked senderId "0" and readStatus "0",
									// while the addNotice broadcast marks its entry "1".
									dto.setSenderId("0");
									dto.setReadStatus("0");
									dto.setSendName("回复" + userName + ":");

									// 判断是否显示该回复
									if (loginUser.getLoginName()
											.equals(senderId)) {
										// 1.登陆用户为发送人，显示所有回复

										replyList.add(dto);
									} else if (loginUser.getLoginName().equals(
											jsonObject2.getString("toPeople"))) {
										// 2.回复给登陆用户的回复

										replyList.add(dto);

									} else {
										// 3.其他回复：没有回复对象的显示，有回复对象的只显示登陆用户自己发的

										if (CommonTools.isNotEmpty(jsonObject2
												.getString("toPeople"))) {

											// Reaching this point means the viewer is neither the
											// sender nor the addressee. A reply addressed to
											// someone is kept only if the viewer wrote it, and one
											// without an addressee is kept for everyone. Example:
											// viewer u1 and sender s; a reply from u2 to u3 is
											// dropped, but a reply from u2 to nobody is kept.
											if (loginUser.getLoginName().equals(
													jsonObject2
															.getString("replyPeople"))) {

												replyList.add(dto);
											}

										} else {

											replyList.add(dto);
										}

									}
								}

							}

						}

						// Posted once after the loop, so the adapter receives the complete list on
						// the main thread and the footer count is refreshed from it.
						handler.post(new Runnable() {

							@Override
							public void run() {

								adapter.setReplyData(replyList);
								adapter.notifyDataSetChanged();
								// 设置底部回复数量
								allReplyNum.setText("("
										+ adapter.getCount() + ")");

							}
						});

					} catch (JSONException e) {
						// A malformed response skips the post, so neither the list nor the footer
						// changes.
						e.printStackTrace();
					}

				} else {

					handler.post(new Runnable() {

						@Override
						public void run() {

						}
					});
				}

			}

		}).start();

	}

	@Override
	public void initComponent() {
		returnBtn = (Button) this.findViewById(R.id.returnBtn);
		schoolNoticeLayout = (LinearLayout) this
				.findViewById(R.id.schoolNoticeLayout);

		headImg = (ImageView) this.findViewById(R.id.headImage);
		notice = (TextView) this.findViewById(R.id.notice);
		senderName = (TextView) this.findViewById(R.id.userName);
		sendTime = (TextView) this.findViewById(R.id.sendTime);
		noticeContent = (TextView) this.findViewById(R.id.noticeContent);
		photoGrid = (NoScrollGridView) this.findViewById(R.id.photoGrid);
		readBtn = (RelativeLayout) this.findViewById(R.id.readParentLayout);
		replyBtn = (RelativeLayout) this.findViewById(R.id.replyParentLayout);
		replyText = (TextView) this.findViewById(R.id.replyBtn);
		readText = (TextView) this.findViewById(R.id.alreadyRead);
		totalNumText = (TextView) this.findViewById(R.id.totalNum);
		replyListView = (MyListView) this.findViewById(R.id.replyListView);
		allReplyNum = (TextView) this.findViewById(R.id.allReplyNum);
		replyTextSize = (TextView) this.findViewById(R.id.replyText);

		// 设置字体大小
		int contentMsgSize = Constant.GET_BASE_SIZE_NUMBER;

		notice.setTextSize(contentMsgSize + 6);
		senderName.setTextSize(contentMsgSize + 4);
		sendTime.setTextSize(contentMsgSize - 2);
		noticeContent.setTextSize(contentMsgSize + 4);
		replyTextSize.setTextSize(contentMsgSize + 2);
		allReplyNum.setTextSize(contentMsgSize + 4);
		readText.setTextSize(contentMsgSize + 1);
		totalNumText.setTextSize(contentMsgSize + 1);
		replyText.setTextSize(contentMsgSize + 1);

	}

	@Override
	public void bindingOperation() {

		returnBtn.setOnClickListener(this);
		readBtn.setOnClickListener(this);
		replyBtn.setOnClickListener(this);
		photoGrid.setOnItemLongClickListener(this);
		noticeContent.setOnLongClickListener(this);
		// 单击查看大图使用
		photoGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Opens the viewer only when the "@!96" copy exists locally, so taps on uncached
				// images do nothing. The viewer also receives the name with "@!480a", the whole
				// list and the tapped position.
				imageUrl = Environment.getExternalStorageDirectory().toString()
						+ NoticeDetialActivity.this.getResources().getString(
								R.string.localFile)
						+ "/"
						+ imageList.get(position) + "@!96";
				imageUrl1 = imageList.get(position) + "@!480a";
				// 本地有该图片时才打开大图页面
				File file = new File(imageUrl);

				if (file.exists()) {
					Intent intent = new Intent(NoticeDetialActivity.this,
							WatchSingleHDPhotoNotice.class);
					intent.putExtra("imageUrl", imageUrl);
					intent.putExtra("imageUrl1", imageUrl1);
					intent.putStringArrayListExtra("picUrls", imageList);
					intent.putExtra("position", position);
					startActivity(intent);

				}
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate, ending the receiver's updates together with
		// the activity.
		unregisterReceiver(receiver);

	}

	// 广播接收器
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Builds an entry from the current user's icon and real name plus the extras and
			// passes a one-element list to setAddNoticeData. The senderId "1" and sendName set
			// after add still apply, because the list holds the same object.
			if (intent.getAction().equals("addNotice")) {

				// 处理添加通知回复
				ArrayList<ReplyNoticeDto> addNoticeList = new ArrayList<ReplyNoticeDto>();
				ReplyNoticeDto dto = new ReplyNoticeDto();
				String replyContent = intent.getStringExtra("replyContent");
				String replyDate = intent.getStringExtra("replyDate");
				senderIdreply = intent.getStringExtra("senderId");
				dto.setHeadphotoPath(LoginUserToken.getInstance().getUserIcon());
				dto.setReplyContent(replyContent);
				dto.setReplyDate(replyDate);
				dto.setUserName(LoginUserToken.getInstance().getRealName());

				addNoticeList.add(dto);

				dto.setSenderId("1");
				dto.setSendName("回复" + userName + ":");

				adapter.setAddNoticeData(addNoticeList);
				adapter.notifyDataSetChanged();

			} else if (intent.getAction().equals("replyNotice")) {
				// 处理回复通知回复
				ArrayList<ReplyNoticeDto> replyNoticeList = new ArrayList<ReplyNoticeDto>();
				// Handled like addNotice, except the entry is marked senderId "0" and goes through
				// setReplyData, the same setter the fetch thread uses for the full list.
				ReplyNoticeDto dto = new ReplyNoticeDto();

				String replyContent = intent.getStringExtra("replyContent");
				String replyDate = intent.getStringExtra("replyDate");

				dto.setHeadphotoPath(LoginUserToken.getInstance().getUserIcon());

				dto.setReplyContent(replyContent);
				dto.setReplyDate(replyDate);
				dto.setUserName(LoginUserToken.getInstance().getRealName());
				dto.setSenderId("0");
				dto.setSendName("回复" + userName + ":");
				// 广播收传值
				replyNoticeList.add(dto);

				adapter.setReplyData(replyNoticeList);
				adapter.notifyDataSetChanged();

			}

		}
	};

	// 点击事件处理
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// 返回键
		case R.id.returnBtn:

			// 通知取消红点提示
			Intent intentBro = new Intent("cancleNoticeRed");
			// The back key sends the same "cancleNoticeRed" broadcast before finishing, so both
			// exits behave alike.
			sendBroadcast(intentBro);
			this.finish();
			break;

		// 查看全部接收人
		case R.id.readParentLayout:
			// User type "7" ignores taps on the read counter entirely.
			if ("7".equals(LoginUserToken.getInstance().getUserType())) {
				return;
			}
			ConnectivityManager connectManager = (ConnectivityManager) this
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			// Checks only that an active network exists; without one, a toast is shown instead of
			// opening the reader list.
			if (connectManager.getActiveNetworkInfo() != null) {
				Intent intent = new Intent(NoticeDetialActivity.this,
						ReaderNumberActivity.class);
				intent.putExtra("messageId", messageId);
				startActivity(intent);

			} else {
				Toast.makeText(
						NoticeDetialActivity.this,
						this.getResources().getString(R.string.noNetState),
						Toast.LENGTH_SHORT).show();
			}

			break;

		case R.id.replyParentLayout:
			// 添加回复页面
			Intent intent = new Intent(NoticeDetialActivity.this,
					ReplyNoticeActivity.class);
			// The reply screen gets the sender id, the sender name and the message id.
			intent.putExtra("senderId", senderId);
			intent.putExtra("senderName", userName);
			intent.putExtra("messageId", messageId);

			startActivity(intent);

			break;

		default:
			break;
		}

	}

	// 侦听返回键，结束当前页面
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// After finishing, the event still goes to super, so the default back handling also runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 通知取消红点提示
			Intent intentBro = new Intent("cancleNoticeRed");
			sendBroadcast(intentBro);
			this.finish();

		}

		return super.onKeyDown(keyCode, event);
	}

	// 长按通知内容，展示复制功能
	@Override
	public boolean onLongClick(View view) {

		showPopupWindow(view);

		// Returning true consumes the long press, so no ordinary click follows it.
		return true;
	}

	// 文本复制到剪切板的功能
	private void showPopupWindow(View view) {

		// 一个自定义的布局，作为显示的内容
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.popitemnaoticetext, null);
		// The popup wraps its content in both directions (-2) and is focusable. Its button copies
		// the TextView's current text, which is the title plus the body, and then dismisses the
		// popup.
		TextView copyBtn = (TextView) contentView.findViewById(R.id.copyBtn);

		// 创建一个PopuWondow对象
		final PopupWindow popupWindow = new PopupWindow(contentView,
				-2, -2, true);

		// 复制按钮
		copyBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				String string = noticeContent.getText().toString();

				copy(string, getBaseContext());

				if (popupWindow.isShowing()) {

					popupWindow.dismiss();

				}
			}
		});

		// 设置PopupWindow的背景
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 设置PopupWindow是否能响应外部点击事件
		popupWindow.setOutsideTouchable(true);

		// 显示PopupWindow
		popupWindow.showAsDropDown(view);

	}

	// 添加到粘贴板
	public static void copy(String content, Context context) {

		// 得到剪贴板管理器
		ClipboardManager cmb = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// Leading and trailing whitespace is trimmed before the text is stored.
		cmb.setText(content.trim());

	}

	// 从粘贴板获得内容
	public static String paste(Context context) {

		ClipboardManager cmb = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);

		return cmb.getText().toString().trim();

	}

	// 长按图片保存图片复制功能
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Passes the tapped position on so the popup knows which image to save.
		showPopupWindow(view, position);
		return true;
	}

	// 图片保存功能
	private void showPopupWindow(View view, final int position) {
		// 一个自定义的布局，作为显示的内容
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.popitemnaotice, null);
		TextView copyBtn = (TextView) contentView.findViewById(R.id.copyBtn);
		// The button from the second popup layout is relabelled to mean saving the image.
		copyBtn.setText("收藏图片");

		// 创建一个PopuWondow对象
		final PopupWindow popupWindow = new PopupWindow(contentView,
				-2, -2, true);

		// 收藏按钮
		copyBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The download runs asynchronously, so the popup is dismissed right away without
				// waiting for it.
				String imageName = imageList.get(position);
				download1(imageName, position);

				if (popupWindow.isShowing()) {

					popupWindow.dismiss();

				}
			}
		});

		// 设置PopupWindow的背景
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 设置PopupWindow是否能响应外部点击事件
		popupWindow.setOutsideTouchable(true);

		// 显示PopupWindow
		popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);

	}

	/**
	 * Here imageList is a single image name and shadows the field. The image is downloaded from
	 * imageDownLoadAddress plus that name into the localFile folder under the same name, then
	 * saved to the gallery.
	 */
	private void download1(final String imageList, final int n) {
		HttpUtils http = new HttpUtils();

		String imagepath1 = Environment.getExternalStorageDirectory()
				.toString()
				+ this.getResources().getString(R.string.localFile)
				+ File.separator + imageList;
		File baseDir = new File(Environment.getExternalStorageDirectory()
				.toString()
				+ this.getResources().getString(R.string.localFile));
		// Names that resolve outside the local folder, such as "../x.jpg", stop here without any
		// download.
		if (!isInsideFolder(baseDir, new File(imagepath1))) {
			return;
		}
		// The start and failure callbacks are empty, so a failed download shows no message.
		http.download(
				this.getResources().getString(R.string.imageDownLoadAddress)
						+ imageList, imagepath1, true,
				// 如果目标文件存在，接着未完成的部分继续下载。服务器不支持RANGE时将从新下载。
				true,
				// 如果从请求返回信息中获取到文件名，下载完成后自动重命名。

				new RequestCallBack<File>() {

					@Override
					public void onStart() {

					}

					@Override
					public void onFailure(HttpException error, String msg) {

					}

					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {

						// Decodes the file at the same path given as the download target and
						// passes the bitmap to saveImageToGallery.
						Bitmap bitmap = BitmapFactory.decodeFile(Environment
								.getExternalStorageDirectory().toString()
								+ NoticeDetialActivity.this.getResources()
										.getString(R.string.localFile)
								+ File.separator + imageList);
						copyPicUtils.saveImageToGallery(
								NoticeDetialActivity.this, bitmap);

					}

				});

	}

	// 判断文件是否位于指定目录之内
	private static boolean isInsideFolder(File base, File target) {
		// Canonical paths resolve ".", ".." and symbolic links before comparing. A separator is
		// appended to the base so that "/sd/app" does not accept "/sd/apple/x". Example: base
		// /sd/app and target /sd/app/../b.jpg give /sd/b.jpg, which returns false; any IOException
		// also counts as outside.
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath
					: basePath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

}
