/*
 * Builds the "me" tab: it shows the logged-in user's name and head picture and sends taps on each
 * menu row to another screen. The head picture comes from the shared LoginUserToken. The code
 * first decodes a file under external storage. If that fails, it downloads the image by file name
 * and writes the bare name back into the token and the database through LoginUserTokenManager. A
 * broadcast receiver, registered in onActivityCreated and removed in onDestroy, repeats this
 * loading when the head picture changes. The green card row sends a request on a worker thread,
 * posts the answer back through the handler and opens a page chosen by the user type, while
 * manyClickFlag is shared between row handlers to block repeat taps.
 */
package com.dalletra.roseapp.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.db.IDbOperateManager;
import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.LoginUserTokenManager;
import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.util.CommonTools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentMe extends Fragment
{
	/** 根据筛选后的条件查询到的部分班级数据信息 **/
	public static List<ClassData>   classData               = new ArrayList<ClassData>();
	/** 是否是多次点击标识 **/
	private boolean                 manyClickFlag           = false;
	/** 当前登陆人账号信息 **/
	private LoginUserToken          loginUser;
	/** 当前时间 **/
	private String                  date;
	/** 日期格式化工具类 **/
	private SimpleDateFormat        dateFormat;
	/** 头像url地址 **/
	private Bitmap                  headUrl;
	/**
	 * Created on the thread that builds the fragment, normally the main thread, so runnables
	 * posted from the worker threads below run where views may be touched.
	 */
	private Handler                 handler                 = new Handler();
	/** 图片操作辅助类 **/
	private ImageOperationHelper    operationHelper;
	/***************************************************************
	 * PageTwoView
	 ***************************************************************/
	/** 标题 **/
	private TextView                tv;
	/**
	 * Shows the user's real name; it is set in onActivityCreated and again in every onResume, so
	 * it reflects the token's current name each time the tab comes back.
	 */
	private Button                  headBtn;
	// 绿豆卡
	private TextView                greenCard;
	// 切换当前登录人
	private TextView                changeLoginUserId;
	// 系统消息
	private TextView                systemNoticeId;
	// 系统设置
	private TextView                systemSettingId;
	private RelativeLayout          headButtonLayout        = null;
	private RelativeLayout          greenCardLayout         = null;
	private RelativeLayout          changeLoginUserLayout   = null;
	private RelativeLayout          systemNoticeLayout      = null;
	private RelativeLayout          systemSettingLayout     = null;
	private ImageView               headImageId             = null;
	public static final String      CHANGE_USER_NOTICE = "changeUserNotice";
	/**
	 * Registered on the host activity in onActivityCreated, so onReceive runs on the main thread
	 * and may set views directly.
	 */
	private BroadcastReceiver       receiver = new BroadcastReceiver()
	    {
		    @Override
		    public void onReceive(Context context, Intent intent)
		    {
			    // Only the head-change action is handled; the picture is reloaded from the current
			    // LoginUserToken, not from the loginUser field.
			    if (intent.getAction().equals("com.gardera.android.broadcast.changeuserhead"))
			    {
				    LoginUserToken loginUser = LoginUserToken.getInstance();
				    if (CommonTools.isNotEmpty(loginUser.getUserIcon()))
				    {
					    // This first attempt appends the stored icon value directly to the
					    // external storage root, with no localFile folder in between.
					    headUrl = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString()
					            + loginUser.getUserIcon());
					    if (headUrl != null)
					    {
						    headImageId.setImageBitmap(headUrl);
					    }
					    else
					    {
						    String relativeUrl = loginUser.getUserIcon();
						    // Keeps only the text after the last slash, e.g. "upload/head/a.jpg"
						    // gives "a.jpg"; with no slash lastIndexOf gives -1, so the whole
						    // value is kept.
						    String imageName = relativeUrl.substring(relativeUrl
						            .lastIndexOf("/") + 1);
						    String path = getResources().getString(R.string.localFile).substring(getResources()
						            .getString(R.string.localFile).indexOf("/")
						            + 1);
						    String relativeUrlNew = imageName;
						    // Fetches the picture by file name; whatever bitmap the helper passes
						    // to the listener is put straight into headImageId.
						    operationHelper.downloadImageNew(relativeUrlNew,
						            new ImageOperationHelper.OnDownloadImageListener()
							            {
								            @Override
								            public void downloadImage(String relativeUrl,
								                    Bitmap bitmap)
								            {
									            headImageId.setImageBitmap(bitmap);
								            }
							            }, true);
						    String localLogoUrl = getResources().getString(R.string.localFile)
						            + File.separator + imageName;
						    CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(
						            getActivity());
						    IDbOperateManager<LoginUserToken> loginUserTokenManager = LoginUserTokenManager
						            .getInstance();
						    // The bare file name replaces the stored icon value in the shared
						    // token, and the manager is given that token and a writable database
						    // before updateHeadPhoto is called to persist it.
						    loginUser.setUserIcon(imageName);
						    loginUserTokenManager.setModel(loginUser);
						    loginUserTokenManager.setDb(dbHelper.getWritableDatabase());
						    loginUserTokenManager.updateHeadPhoto();
						    // Second attempt reads the file from the localFile folder, e.g.
						    // localFile + "/a.jpg"; a null result falls back to the bundled
						    // mini_avatar bitmap.
						    headUrl = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString()
						            + localLogoUrl);
						    if (headUrl != null)
						    {
							    headImageId.setImageBitmap(headUrl);
						    }
						    else
						    {
							    headUrl = BitmapFactory.decodeResource(getResources(), R.drawable.mini_avatar);
						    }
					    }
				    }
				    else
				    {
					    // An empty icon value means no custom picture, so only the bundled avatar
					    // is decoded.
					    headUrl = BitmapFactory.decodeResource(getResources(), R.drawable.mini_avatar);
				    }
			    }
		    }
	    };
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Only inflates and looks up views; the title text, listeners and head picture are set
		// later in onActivityCreated, once the host activity exists.
		View parent = inflater.inflate(R.layout.fragment_me_main, container, false);
		tv = (TextView) parent.findViewById(R.id.titleTv);
		headImageId = (ImageView) parent.findViewById(R.id.headImageId);
		headButtonLayout = (RelativeLayout) parent.findViewById(R.id.headButtonLayout);
		headBtn = (Button) parent.findViewById(R.id.headButton);
		greenCardLayout = (RelativeLayout) parent.findViewById(R.id.greenCardLayout);
		changeLoginUserLayout = (RelativeLayout) parent
		        .findViewById(R.id.changeLoginUserLayout);
		systemNoticeLayout = (RelativeLayout) parent.findViewById(R.id.systemNoticeLayout);
		systemSettingLayout = (RelativeLayout) parent.findViewById(R.id.systemSettingLayout);
		greenCard = (TextView) parent.findViewById(R.id.greenCard);
		changeLoginUserId = (TextView) parent.findViewById(R.id.changeLoginUserId);
		systemNoticeId = (TextView) parent.findViewById(R.id.systemNoticeId);
		systemSettingId = (TextView) parent.findViewById(R.id.systemSettingId);
		// Sizes are offsets from the shared base size, so the title stays two units larger than
		// the menu rows whatever the base is.
		tv.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 6);
		headBtn.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		greenCard.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		changeLoginUserId.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		systemNoticeId.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		systemSettingId.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		return parent;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// loginUser is assigned in onActivityCreated, which the fragment lifecycle runs before
		// onResume, so it is already set here.
		headBtn.setText(loginUser.getRealName());
	}
	
	@SuppressLint("SimpleDateFormat")
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		operationHelper = new ImageOperationHelper(getActivity());
		// Formatted once when the activity is created, as year, month and day separated by
		// slashes, and later sent as currentDate by the user type "7" request.
		dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		date = dateFormat.format(new Date(System.currentTimeMillis()));
		tv.setText("我");
		tv.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 6);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.gardera.android.broadcast.changeuserhead");
		// Registered on the activity rather than the fragment, so onDestroy must unregister it
		// through getActivity() for the registration to end.
		getActivity().registerReceiver(receiver, filter);
		loginUser = LoginUserToken.getInstance();
		if (CommonTools.isNotEmpty(loginUser.getUserIcon()))
		{
			// Unlike the receiver, this path puts the localFile folder and a slash between the
			// storage root and the stored icon value.
			headUrl = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString()
			        + getResources().getString(R.string.localFile) + "/"
			        + loginUser.getUserIcon());
			if (headUrl != null)
			{
				headImageId.setImageBitmap(headUrl);
			}
			else
			{
				// Same recovery as in the receiver: download by the last path segment and write
				// the bare name back to token and database, but with no second local decode
				// afterwards.
				String relativeUrl = loginUser.getUserIcon();
				String imageName = relativeUrl.substring(relativeUrl.lastIndexOf("/") + 1);
				String path = getResources().getString(R.string.localFile).substring(getResources()
				        .getString(R.string.localFile).indexOf("/") + 1);
				String localLogoUrl = getResources().getString(R.string.localFile)
				        + File.separator + imageName;
				String relativeUrlNew = imageName;
				operationHelper.downloadImageNew(relativeUrlNew,
				        new ImageOperationHelper.OnDownloadImageListener()
					        {
						        @Override
						        public void downloadImage(String relativeUrl, Bitmap bitmap)
						        {
							        headImageId.setImageBitmap(bitmap);
						        }
					        }, true);
				CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(getActivity());
				IDbOperateManager<LoginUserToken> loginUserTokenManager = LoginUserTokenManager
				        .getInstance();
				loginUser.setUserIcon(imageName);
				loginUserTokenManager.setModel(loginUser);
				loginUserTokenManager.setDb(dbHelper.getWritableDatabase());
				loginUserTokenManager.updateHeadPhoto();
			}
		}
		else
		{
			headUrl = BitmapFactory.decodeResource(getResources(), R.drawable.mini_avatar);
		}
		headBtn.setText(loginUser.getRealName());
		headButtonLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Intent intent = new Intent(getActivity(), UserSettingActivity.class);
					startActivity(intent);
				}
			});
		greenCardLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					// manyClickFlag blocks repeat taps while a request is in flight. Every exit of
					// the posted runnable clears it again, and a user type other than "5" or "7",
					// which starts no request, clears it at once.
					if (!manyClickFlag)
					{
						manyClickFlag = true;
						// User type "5" asks the server for class information and hands the raw
						// response text to GreenBeanCardSelectClass as classJSON.
						if (loginUser.getUserType().equals("5"))
						{
							final String classInfoUrl = getResources().getString(R.string.remoteAddress)
							        + getResources().getString(R.string.getClassInfo);
							// The request call blocks, so it runs on its own thread; views, toasts
							// and startActivity are only touched inside the runnable posted to
							// handler.
							new Thread(new Runnable()
								{
									private String responseStr;
									
									@Override
									public void run()
									{
										Map<String, String> requestParams = new HashMap<String, String>();
										requestParams.put("loginName",
										        loginUser.getLoginName());
										requestParams.put("userType",
										        loginUser.getUserType());
										responseStr = RemoteServerTools.remoteServerVisited(
										        getActivity(), classInfoUrl, requestParams);
										handler.post(new Runnable()
											{
												@Override
												public void run()
												{
													// If the fragment was detached while the request
													// ran, getActivity() is null and resources are
													// unavailable, so the result is dropped here.
													if (!isAdded())
													{
														return;
													}
													// A reply counts as failed when
													// CommonTools.isNotEmpty rejects it or when it
													// equals the literal "error_timeOut"; both cases
													// show the network toast.
													if (CommonTools
													        .isNotEmpty(responseStr)
													        && !"error_timeOut"
													                .equals(responseStr))
													{
														Intent intent = new Intent();
														intent.setClass(getActivity(),
														        GreenBeanCardSelectClass.class);
														intent.putExtra("classJSON",
														        responseStr);
														startActivity(intent);
														// The flag is cleared only after startActivity, so a
														// second tap made while the reply was pending has
														// already been ignored.
														manyClickFlag = false;
													}
													else
													{
														manyClickFlag = false;
														Toast.makeText(getActivity(),
														        "当前网络状态不畅通，请稍后重试！",
														        Toast.LENGTH_SHORT).show();
													}
												}
											});
									}
								}).start();
						}
						else if (loginUser.getUserType().equals("7"))
						{
							// User type "7" fetches the card record for the user's own class and
							// the stored date, with cardUserType fixed to "1", and passes the
							// reply to GreenBeanCardDetailsStudent.
							final String cardUrl = getResources().getString(R.string.remoteAddress)
							        + getResources().getString(R.string.getGreenBeanSwingRecode);
							new Thread(new Runnable()
								{
									private String cardRemote;
									
									@Override
									public void run()
									{
										Map<String, String> requestParams = new HashMap<String, String>();
										// Each value is read from LoginUserToken.getInstance() on
										// the worker thread when the request is built, not from
										// the loginUser field.
										requestParams.put("personId",
										        LoginUserToken.getInstance()
										                .getPersonId());
										requestParams.put("schoolId",
										        LoginUserToken.getInstance()
										                .getSchoolCode());
										requestParams.put("loginName",
										        LoginUserToken.getInstance()
										                .getLoginName());
										requestParams.put("classId",
										        LoginUserToken.getInstance().getClassId());
										requestParams.put("currentDate", date);
										requestParams.put("cardUserType", "1");
										cardRemote = RemoteServerTools
										        .remoteServerVisited(
										                getActivity(), cardUrl, requestParams);
										handler.post(new Runnable()
											{
												@Override
												public void run()
												{
													if (!isAdded())
													{
														return;
													}
													if (CommonTools
													        .isNotEmpty(cardRemote)
													        && !"error_timeOut"
													                .equals(cardRemote))
													{
														Intent intent = new Intent(
														        getActivity(),
														        GreenBeanCardDetailsStudent.class);
														intent.putExtra("cardRemote",
														        cardRemote);
														startActivity(intent);
														manyClickFlag = false;
													}
													else
													{
														manyClickFlag = false;
														Toast.makeText(getActivity(),
														        "当前网络状态不畅通，请稍后重试！",
														        Toast.LENGTH_SHORT).show();
													}
												}
											});
									}
								}).start();
						}
						else
						{
							manyClickFlag = false;
						}
					}
				}
			});
		changeLoginUserLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					if (!manyClickFlag)
					{
						// startActivity returns without waiting, so the flag is held only during
						// this call; its effect is that a tap here is ignored while a green card
						// request still holds the flag.
						manyClickFlag = true;
						Intent intent = new Intent(getActivity(), ChangeUserActivity.class);
						startActivity(intent);
						manyClickFlag = false;
					}
				}
			});
		systemNoticeLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					// The notice and settings rows open their screens directly, with no repeat-tap
					// guard.
					Intent intent = new Intent(getActivity(), SystemNoticeActivity.class);
					startActivity(intent);
				}
			});
		systemSettingLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Intent intent = new Intent(getActivity(), SystemSettingActivity.class);
					startActivity(intent);
				}
			});
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registration in onActivityCreated and needs getActivity() to still return
		// the host activity when onDestroy runs.
		getActivity().unregisterReceiver(receiver);
	}
}
