/*
 * Shows a green bean card record page in a WebView, loaded from the remote server with the school,
 * class, current date, user type and login name from the shared LoginUserToken. The intent's
 * "flag" extra picks the mode. With "5", a class and the class list come from parcelable extras
 * and a popup lets the user switch class; with any other value the page loads with an empty class
 * id in student mode. JavaScript alerts and confirms from the page appear as native dialogs. Links
 * to the server host stay in the WebView, other links go to outside apps, and the page can call
 * back in through the "android" object.
 */
package com.dalletra.roseapp.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalletra.roseapp.adapter.GreenBeanCardAdapter;
import com.dalletra.roseapp.dto.ClassData;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.ScreenTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class GreenBeanCardDetailsActivity extends AbstractCommonActivity implements
        View.OnClickListener
{
	/** 青豆卡详情 **/
	private WebView                   cardWeb;
	/** 返回 **/
	private Button                    returnBtn;
	private TextView                  className;
	/** 班级id **/
	private String                    classId;
	private String                    url;
	/**
	 * Dash-separated year, month and day; it is formatted again at load and each time the popup
	 * opens, so each request carries the date of that moment.
	 */
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat          dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private Handler                   handler    = new Handler();
	/** 0 为老师用户 1 为学生 **/
	private String                    userType;
	private LoginUserToken            loginUser;
	
	private ArrayList<ClassData>      classInfos;
	private LinearLayout              selectClassLayout;
	// 弹窗部件
	private ImageView                 popIndicator;
	private PopupWindow               popupWindow;
	private ListView                  popListView;
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState)
	{
		initActivity(savedInstanceState, R.layout.greencard_web);
		// The "flag" extra is required: getStringExtra returns null when it is absent, and equals
		// would then throw.
		if (getIntent().getStringExtra("flag").equals("5"))
		{
			ClassData classData = (ClassData) getIntent().getExtras().getParcelable(
			        "classData");
			classInfos = getIntent().getExtras().getParcelableArrayList("classList");
			classId = classData.getClassId();
			userType = "0";
			// className is looked up in initComponent, so this line relies on initActivity having
			// run it first.
			className.setText(classData.getClassName());
		}
		else
		{
			classId = "";
			userType = "1";
			className.setText("青豆卡");
		}
		String date = dateFormat.format(new Date(System.currentTimeMillis()));
		cardWeb.getSettings().setJavaScriptEnabled(true);
		cardWeb.getSettings().setDefaultTextEncodingName("utf-8");
		cardWeb.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		cardWeb.requestFocus();
		cardWeb.setWebChromeClient(new WebChromeClient()
			{
				// The JsResult is confirmed right after the dialog is shown, so the page's alert()
				// returns at once instead of waiting for the button.
				@Override
				public boolean onJsAlert(WebView view, String url, String message,
				        JsResult result)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(
					        GreenBeanCardDetailsActivity.this);
					builder.setMessage(message);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.cancel();
							}
						});
					builder.setCancelable(false);
					builder.create();
					builder.show();
					result.confirm();
					return true;
				}
				
				// Here the JsResult is settled only from a button; the dialog is not cancelable,
				// so back or outside taps cannot leave the page's confirm() without an answer.
				@Override
				public boolean onJsConfirm(WebView view, String url, String message,
				        final JsResult result)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(
					        GreenBeanCardDetailsActivity.this);
					builder.setMessage(message);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								result.confirm();
								dialog.cancel();
							}
						});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								result.cancel();
								dialog.cancel();
							}
						});
					builder.setCancelable(false);
					builder.create();
					builder.show();
					return true;
				}
			});
		cardWeb.addJavascriptInterface(new DemoJavaScriptInterface(), "android");
		// Query values are appended as they are, with classId empty in student mode and userType
		// "0" or "1" as chosen above.
		url = getResources().getString(R.string.remoteAddress)
		        + getResources().getString(R.string.getGreenBeanSwingRecode)
		        + "&schoolId=" + loginUser.getSchoolCode() + "&classId=" + classId
		        + "&currentDate=" + date + "&cardUserType=" + userType + "&loginName="
		        + loginUser.getLoginName();
		cardWeb.loadUrl(url);
		cardWeb.setWebViewClient(new WebViewClient()
			{
				// Returns true on every path, so the WebView never follows a link by itself:
				// server links are loaded into this view, and all others go to an ACTION_VIEW
				// intent that is silently dropped when no app handles it.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					if (isRemoteServerUrl(url))
					{
						view.loadUrl(url);
						return true;
					}
					try
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
					catch (ActivityNotFoundException e)
					{
						// 没有可以打开该链接的应用
					}
					return true;
				}
			});
	}
	
	/**
	 * Compares only the host, ignoring case, and requires an http or https scheme; port and path
	 * are not checked. For example, an https link on the host of remoteAddress passes, while a
	 * tel: link or a link to another host fails. Every link fails if remoteAddress parses with no
	 * host.
	 */
	private boolean isRemoteServerUrl(String target)
	{
		if (target == null)
		{
			return false;
		}
		Uri base = Uri.parse(getResources().getString(R.string.remoteAddress));
		Uri uri = Uri.parse(target);
		String scheme = uri.getScheme();
		return base.getHost() != null && base.getHost().equalsIgnoreCase(uri.getHost())
		        && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
	}
	
	class DemoJavaScriptInterface
	{
		@JavascriptInterface
		public void clickOnAndroid()
		{
			// Bridge calls arrive on a WebView background thread, so the call into the page's
			// onJsAndroid() is posted to the main thread, where WebView methods must run.
			handler.post(new Runnable()
				{
					public void run()
					{
						cardWeb.loadUrl("javascript:onJsAndroid()");
					}
				});
		}
	}
	
	@Override
	public void initComponent()
	{
		className = (TextView) findViewById(R.id.className);
		cardWeb = (WebView) findViewById(R.id.card_web);
		returnBtn = (Button) findViewById(R.id.returnButton);
		selectClassLayout = (LinearLayout) findViewById(R.id.selectClassLayout);
		// Captured here so onCreate can read the school code and login name when it builds the
		// first URL right after initActivity.
		loginUser = LoginUserToken.getInstance();
		popIndicator = (ImageView) findViewById(R.id.popIndicator);
	}
	
	@Override
	public void bindingOperation()
	{
		returnBtn.setOnClickListener(this);
		selectClassLayout.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.selectClassLayout:
			// Shows the class popup and flips the indicator up; the popup's dismiss listener flips
			// it back down.
			showPopupWindow(v);
			popIndicator.setImageDrawable(getResources().getDrawable(
			        R.drawable.popup_window_up_image));
			break;
		case R.id.returnButton:
			finish();
			break;
		}
	}
	
	/**
	 * 当navigation点击弹出菜单功能列表弹出窗口
	 */
	public void showPopupWindow(View view)
	{
		// A new popup and adapter are built on each open, over the class list read from the intent
		// in mode "5".
		View contentView = LayoutInflater.from(this).inflate(
		        R.layout.classcircle_pop_layout, null);
		popListView = (ListView) contentView.findViewById(R.id.pop_listview);
		GreenBeanCardAdapter adapter = new GreenBeanCardAdapter(this);
		adapter.setData(classInfos);
		popListView.setAdapter(adapter);
		// The last argument makes the popup focusable; with the background drawable set below,
		// back or a tap outside dismisses it and fires the dismiss listener.
		popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT,
		        LinearLayout.LayoutParams.WRAP_CONTENT, true);
		final String date = dateFormat.format(new Date(System.currentTimeMillis()));
		popListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
				        long id)
				{
					final ClassData classData = classInfos.get(position);
					// Picking the class already shown does not reload; a different class reloads
					// with cardUserType 0 plus personId, and classId is updated so later picks are
					// compared with it.
					if (!classData.getClassId().equals(classId))
					{
						url = getResources().getString(R.string.remoteAddress)
						        + getResources().getString(R.string.getGreenBeanSwingRecode)
						        + "&schoolId=" + loginUser.getSchoolCode() + "&classId="
						        + classData.getClassId() + "&currentDate=" + date
						        + "&cardUserType=" + 0 + "&loginName="
						        + loginUser.getLoginName() + "&personId="
						        + loginUser.getPersonId();
						cardWeb.loadUrl(url);
						classId = classData.getClassId();
					}
					// The title changes and the popup closes only while it is still showing.
					if (popupWindow.isShowing())
					{
						className.setText(classData.getClassName());
						popupWindow.dismiss();
					}
				}
			});
		// 令popWindow可以响应触摸事件
		popupWindow.setTouchable(true);
		// 当popupWindow点击其他地方被隐藏时，运行此方法,恢复popindicator状态图片
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
			{
				public void onDismiss()
				{
					popIndicator.setImageResource(R.drawable.popup_window_down_image);
				}
			});
		popupWindow.setTouchInterceptor(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Returning false lets every touch go on to the popup's own handling.
					return false;
				}
			});
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
		        R.drawable.select_class));
		WindowManager systemService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Example: a 1080 px wide screen and a 300 px wide title give 540 - 300 = 240 px, which
		// px2dip converts before the value is negated to shift the popup left of the anchor.
		int xoffInPixels = ScreenTools.instance(this).getScreenWidth() / 2
		        - className.getWidth();
		int xoffInDip = ScreenTools.instance(this).px2dip(xoffInPixels);
		popupWindow.showAsDropDown(view, -xoffInDip, 0); // 第一个参数是获取当前主窗体的一个View
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back finishes the activity, and the event is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
