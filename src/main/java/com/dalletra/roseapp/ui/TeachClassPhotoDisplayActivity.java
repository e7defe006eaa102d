/*
 * Simulates a download with a progress dialog. The download button resets progressValue, shows the
 * dialog and starts a thread on this activity's run method. Each step of 20 is posted to handler,
 * which updates the dialog until the value reaches 100 and then dismisses it.
 */
package com.dalletra.roseapp.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;

import com.dalletra.roseapp.ui.common.AbstractCommonActivity;

public class TeachClassPhotoDisplayActivity extends AbstractCommonActivity
		implements Runnable {

	private ImageButton download;
	private int progressValue = 0;
	private ProgressDialog pdRef;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.initActivity(savedInstanceState, R.layout.teacher_class_photo_display);
	}

	@Override
	public void initComponent() {
		download = (ImageButton) findViewById(R.id.download);
	}

	@Override
	public void bindingOperation() {
		download.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Reset so that a second press counts up from 0 again.
				progressValue = 0;
				pdRef = new ProgressDialog(TeachClassPhotoDisplayActivity.this);
				pdRef.setTitle("正在下载");
				pdRef.show();
				Thread thread = new Thread(TeachClassPhotoDisplayActivity.this);
				thread.start();
			}

		});
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The value arrives as a string in the message bundle; 100 closes the dialog, and a
			// lower value sets the bar and shows the number as the message.
			if (Integer.parseInt(msg.getData().get("progressValue").toString()) >= 100) {
				pdRef.dismiss();
			} else {
				pdRef.setProgress(Integer.parseInt(msg.getData().getString("progressValue").toString()));
				pdRef.setMessage(msg.getData().getString("progressValue").toString());
			}
		}
	};

	public void run() {
		try {
			while (progressValue < 100) {
				// The loop makes five passes, 20, 40, 60, 80 and 100, each sent after a one-second
				// sleep, so the dialog closes about five seconds after the press.
				progressValue += 20;
				Bundle BundleRef = new Bundle();
				BundleRef.putString("progressValue", "" + progressValue);
				Message sendMessage = new Message();
				sendMessage.setData(BundleRef);

				Thread.sleep(1000);
				handler.sendMessage(sendMessage);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	

}
