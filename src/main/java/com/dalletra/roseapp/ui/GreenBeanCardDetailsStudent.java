/*
 * Loads a server page for the logged-in student into a WebView. initComponent looks up the views,
 * reads the login token, stamps today's date and enables JavaScript. onCreate then joins those
 * values into a request URL and loads it. Followed links stay in the same view, page alerts become
 * native dialogs, and the return button closes the activity.
 */
package com.dalletra.roseapp.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GreenBeanCardDetailsStudent extends AbstractCommonActivity implements View.OnClickListener {
	
	private Button returnBtn;
	private TextView qingdouCardtitle;
	private LoginUserToken loginUser;
	private String classId;
	
	private WebView cardWeb;
	
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	private String date;
	private String url;
	private String userType;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The lines below read loginUser, date and cardWeb, which are assigned only in
		// initComponent, so they must be set by the time this call returns.
		this.initActivity(savedInstanceState,R.layout.green_card_student);
		
		classId = loginUser.getClassId();
		userType = "1";
		
		// Each parameter is appended with a leading '&', so the two joined resource strings must
		// already open a query string.
		url=getResources().getString(R.string.remoteAddress)+getResources().getString(R.string.getGreenBeanSwingRecode)
				+"&schoolId="+loginUser.getSchoolCode()
				+"&classId="+classId
				+"&currentDate="+date
				+"&cardUserType="+userType
				+"&loginName="+loginUser.getLoginName()
				+"&personId="+loginUser.getPersonId();
		
		cardWeb.loadUrl(url);
		
		// Loading the URL in the same view and returning true keeps followed links inside this
		// WebView instead of handing them to another app.
		cardWeb.setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        view.loadUrl(url);
		        return true;
		    }
		});
		
		cardWeb.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     JsResult result) {
                AlertDialog.Builder b = new AlertDialog.Builder(GreenBeanCardDetailsStudent.this);
                b.setMessage(message);
                b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                // With setCancelable(false), back presses and outside taps are ignored, so only
                // the OK button closes the dialog.
                b.setCancelable(false);
                b.create();
                b.show();

                // Confirming at once lets the page's script go on without waiting for the user to
                // tap OK.
                result.confirm();
                return true;
            }

        });
		
		

	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void initComponent() {
		
		returnBtn = (Button) findViewById(R.id.returnBtn);
		qingdouCardtitle = (TextView) findViewById(R.id.qingdouCardtitle);
		
		loginUser = LoginUserToken.getInstance();
		
		date=dateFormat.format(new Date(System.currentTimeMillis()));
		
		cardWeb = (WebView)findViewById(R.id.cardWeb);
		cardWeb.getSettings().setJavaScriptEnabled(true);
		cardWeb.getSettings().setDefaultTextEncodingName("utf-8");
		
		qingdouCardtitle.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 6);
		
	}

	@Override
	public void bindingOperation() {
		returnBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only returnBtn is registered with this listener, so its id is the one case handled.
		switch(v.getId()){
			case R.id.returnBtn:
				this.finish();
				break; 
		}
	}
}
