/*
 * Shows one contact received as the serializable extra "classUserBean": the name, a head image
 * read from a local file, and the phone number. The image file name is the last path segment of
 * the contact's head path, placed under the external storage directory plus the localFile
 * resource. When the contact's phone is not public, the number is replaced by a placeholder and
 * the SMS and call buttons are greyed out and set non-clickable. The two buttons open the SMS
 * composer or the dialer with whatever text phoneNum shows.
 */
package com.dalletra.roseapp.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.dto.ClassUserBean;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;
import com.dalletra.roseapp.util.MyImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;

/**
 * 显示联系人详细信息的页面
 */
public class ContactsDetailActivity extends AbstractCommonActivity implements View.OnClickListener{
	private Button returnBtn;//返回按钮
	private ImageView headImg;//头像
	private TextView titleName;//显示“姓名”文本
	private TextView userName;//姓名
	private Button smsBtn;//短信按钮
	private Button telBtn;//电话按钮
	private TextView phoneText;//显示“手机号码”文本
	private TextView phoneNum;//显示手机号码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extra, its head path and its isPublic value must be non-null, or the calls below
		// throw.
		initActivity(savedInstanceState , R.layout.contact_detail);	
		//获取值
		ClassUserBean classUserBean = (ClassUserBean) getIntent().getSerializableExtra("classUserBean");
		//显示名字
		userName.setText(classUserBean.getUserName());
		//显示头像
		//截取图片路径的图片名称
		String headPath = classUserBean.getHeadPath();
		// 得到图片名称
		String headImageName = headPath.substring(headPath.lastIndexOf("/") + 1);
		String uri = ImageDownloader.Scheme.FILE.wrap(
				Environment.getExternalStorageDirectory().toString()
						+ getResources().getString(R.string.localFile) + File.separator + headImageName);
		// Only the local copy is loaded here; no download is started from this screen.
		MyImageLoader.loadHeadImg(uri, headImg);
		
		//判断是否公开
		if(classUserBean.getIsPublic().equals("1")){
			phoneNum.setText(classUserBean.getPhone());
		}else{
			// The placeholder replaces the number in phoneNum, which the SMS and call handlers
			// read.
			phoneNum.setText("未公开");
			smsBtn.setBackgroundResource(R.drawable.huise);
			telBtn.setBackgroundResource(R.drawable.huise);
			smsBtn.setTextColor(getResources().getColor(R.color.gray));
			telBtn.setTextColor(  getResources().getColor(R.color.gray));
			smsBtn.setClickable(false);
			telBtn.setClickable(false);
		}
	}

	@Override
	public void initComponent() {
		headImg = (ImageView) findViewById(R.id.headImg);
		returnBtn = (Button) findViewById(R.id.returnBtn);
		smsBtn = (Button) findViewById(R.id.smsBtn);
		telBtn = (Button) findViewById(R.id.telBtn);
		userName = (TextView) findViewById(R.id.userName);
		phoneNum = (TextView) findViewById(R.id.phoneNum);
		titleName = (TextView) findViewById(R.id.titleName);
		phoneText = (TextView) findViewById(R.id.phoneText);
		// Sizes are relative to Constant.GET_BASE_SIZE_NUMBER: the title gets +6, the other texts
		// +4.
		titleName.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 6);
		phoneText.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		phoneNum.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		userName.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		smsBtn.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
		telBtn.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
	}

	/**
	 * One listener serves all three buttons; onClick tells them apart by view id.
	 */
	@Override
	public void bindingOperation() {
		//返回按钮
		returnBtn.setOnClickListener(this);
		//短信按钮
		smsBtn.setOnClickListener(this);
		//电话按钮
		telBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.returnBtn:
			finish();
			break;
		case R.id.smsBtn:
			// A "smsto:" URI with ACTION_SENDTO opens an SMS app's compose screen for that number,
			// with an empty body.
			Uri uri = Uri.parse("smsto:"+phoneNum.getText()); 
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			intent.putExtra("sms_body", "" ); 
			startActivity(intent); 
			break;
		case R.id.telBtn:
			// ACTION_DIAL only fills in the dialer and places no call.
			uri = Uri.parse("tel:"+phoneNum.getText()); 
			intent = new Intent(Intent.ACTION_DIAL, uri); 
			startActivity(intent); 
			break;
		}

	}

	// 用户按下返回键回退之前的页面
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Finishes on Back, then still passes the key to the default handling.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}
			return super.onKeyDown(keyCode, event);
		}

}
