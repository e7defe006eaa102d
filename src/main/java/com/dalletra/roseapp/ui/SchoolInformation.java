/*
 * Opens the URL passed as schoolUrl in an in-app WebView, titled from the title extra. Links to
 * http or https stay in the WebView, while other schemes go to the system. The back key steps
 * through the page history before closing the screen.
 */
package com.dalletra.roseapp.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.CommonTools;

/**
 * 校园资讯网页（广告、公共服务的链接在应用内打开）
 * 参数：schoolUrl 网址，title 标题
 */
public class SchoolInformation extends AbstractCommonActivity {

	/** 返回按钮 */
	private View schoolNoticeReturn;
	/** 标题 */
	private TextView titleName;
	/** 网页 */
	private WebView schoolWeb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, R.layout.school_info_web);
		String title = getIntent().getStringExtra("title");
		// Without a title extra, the title from the layout is kept.
		if (titleName != null && CommonTools.isNotEmpty(title)) {
			titleName.setText(title);
		}
		String url = getIntent().getStringExtra("schoolUrl");
		// With no URL the WebView stays blank.
		if (CommonTools.isNotEmpty(url)) {
			url = url.trim();
			// 没有协议头的地址按http处理
			if (!url.contains("://")) {
				url = "http://" + url;
			}
			schoolWeb.loadUrl(url);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void initComponent() {
		schoolNoticeReturn = findViewById(R.id.schoolNoticeReturn);
		titleName = (TextView) findViewById(R.id.titleName);
		schoolWeb = (WebView) findViewById(R.id.schoolWeb);
		schoolWeb.getSettings().setJavaScriptEnabled(true);
		schoolWeb.getSettings().setDefaultTextEncodingName("utf-8");
		if (titleName != null) {
			// The title size is six more than the shared base size held in Constant.
			titleName.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 6);
		}
		// 网页内的链接仍在本页打开，其他协议（电话、邮件等）交给系统处理
		schoolWeb.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading by itself, so http and https links
				// are loaded explicitly here.
				if (url.startsWith("http://") || url.startsWith("https://")) {
					view.loadUrl(url);
				} else {
					try {
						// A scheme that no app can open throws, which is caught so the page stays
						// as it is.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		});
	}

	@Override
	public void bindingOperation() {
		if (schoolNoticeReturn != null) {
			schoolNoticeReturn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	/** 返回键先后退网页，无可后退页面时关闭 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (schoolWeb.canGoBack()) {
				schoolWeb.goBack();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Pending loads are stopped before the activity is torn down.
		schoolWeb.stopLoading();
		super.onDestroy();
	}
}
