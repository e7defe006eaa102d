/*
 * Downloads the update package on a worker thread, shows progress both on the screen and in an
 * ongoing notification, and then hands the file to the system installer. The volatile canceled
 * flag is set by the cancel button on the main thread and stops the read loop at the next chunk.
 * All view and notification updates are posted through handler to the main thread. The
 * notification is cancelled on cancel, on failure and on completion.
 */
package com.dalletra.roseapp.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.util.ImageLoadUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 升级包下载页面：显示进度（页面与通知栏），下载完成后交给系统安装
 */
public class NotificationUpdateActivity extends Activity {

	private static final int NOTIFY_ID = 0;

	private ImageLoadUtil app;
	private ProgressBar progressBar;
	private TextView currentPos;
	private NotificationManager notificationManager;
	private Notification.Builder builder;
	private RemoteViews contentView;
	private Handler handler = new Handler();
	/**
	 * Written on the main thread and read in the worker's loop; volatile makes the change visible
	 * there.
	 */
	private volatile boolean canceled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update);
		app = (ImageLoadUtil) getApplication();
		final String forceupdate = getIntent().getStringExtra("forceupdate");
		((TextView) findViewById(R.id.tv_version)).setText("V " + getIntent().getStringExtra("httpver"));
		progressBar = (ProgressBar) findViewById(R.id.progressbar1);
		currentPos = (TextView) findViewById(R.id.currentPos);
		((Button) findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				canceled = true;
				app.setDownload(false);
				notificationManager.cancel(NOTIFY_ID);
				// 强制升级时取消即退出，否则继续进入登录页面
				if (!"1".equals(forceupdate)) {
					startActivity(new Intent(NotificationUpdateActivity.this, UserLoginActivity.class));
				}
				finish();
			}
		});

		// Assigned after the cancel listener is attached but before the thread starts; the
		// listener reads it only when clicked.
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		contentView = new RemoteViews(getPackageName(), R.layout.download_notification_layout);
		contentView.setTextViewText(R.id.name, getResources().getString(R.string.app_name));
		builder = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher).setContent(contentView)
				.setOngoing(true);
		// Started last, so builder and contentView exist before the first progress post.
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(app.downloadApkUrl);
			}
		}).start();
	}

	private void download(String apkUrl) {
		try {
			File apkFile = new File(getExternalCacheDir(), "roseapp.apk");
			HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
			conn.setConnectTimeout(10000);
			// getContentLength gives -1 when the size is unknown; progress then stays at 0 until
			// the final 100.
			int total = conn.getContentLength();
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(apkFile);
			byte[] buffer = new byte[4096];
			int count = 0;
			int len;
			// The flag is checked before each read, so a cancel stops the loop within one 4 KB
			// chunk.
			while (!canceled && (len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				count += len;
				// The multiply is done in long to avoid int overflow above about 21 MB; for
				// example 1,048,576 of 4,194,304 bytes gives 25.
				showProgress(total > 0 ? (int) (count * 100L / total) : 0);
			}
			fos.close();
			is.close();
			conn.disconnect();
			// Installs only when the loop ended at end of stream; after a cancel the file is left
			// unused.
			if (!canceled) {
				showProgress(100);
				installApk(apkFile);
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.post(new Runnable() {
				@Override
				public void run() {
					app.setDownload(false);
					notificationManager.cancel(NOTIFY_ID);
					Toast.makeText(NotificationUpdateActivity.this, "下载升级包失败", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	private void showProgress(final int percent) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				progressBar.setProgress(percent);
				currentPos.setText(percent + "%");
				contentView.setTextViewText(R.id.tv_progress, percent + "%");
				contentView.setProgressBar(R.id.progressbar, 100, percent, false);
				// Reusing NOTIFY_ID replaces the same notification on each update instead of
				// adding a new one.
				notificationManager.notify(NOTIFY_ID, builder.build());
			}
		});
	}

	/** 交给系统安装程序 */
	private void installApk(final File apkFile) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Resets the application's download flag before handing off to the installer.
				app.setDownload(false);
				notificationManager.cancel(NOTIFY_ID);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
				startActivity(intent);
				finish();
			}
		});
	}
}
