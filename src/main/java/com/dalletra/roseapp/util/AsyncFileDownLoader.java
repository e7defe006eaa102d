/*
 * Downloads a file over HTTP on a background thread, saves it under a directory on external
 * storage and reports the saved path on the caller's thread. downloadFile builds a Handler bound
 * to the calling thread and submits the work to a static pool shared by every instance. The worker
 * posts the local path to that Handler, which invokes the callback with the widget token. The
 * context is held weakly; if it has been collected, no download starts and the callback never
 * runs.
 */
package com.dalletra.roseapp.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalletra.roseapp.ui.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncFileDownLoader {
		
		public interface FileCallback {
			void fileDownLoaded(String token, String filePath);
		}
		private static final String TAG="AsyncFileDownLoader";
		/**
		 * Cached pool shared by all instances: each concurrent download gets a thread, and idle
		 * threads are reused.
		 */
		private static ExecutorService service = Executors.newCachedThreadPool();
		private static final int BUFFER_SIZE = 1024;
		private WeakReference<Context> mContext;
		
		public AsyncFileDownLoader(Context context) {
			mContext = new WeakReference<Context>(context);
		}
		
		/**
		 * Compares canonical paths, which resolve ".." and symbolic links, and appends a separator
		 * so a sibling such as /a/picsX is not taken as inside /a/pics. For example, dir /a/pics
		 * with name ../x resolves to /a/x, which lacks the /a/pics/ prefix and is rejected.
		 */
		private static boolean isInsideDirectory(File dir, File file) throws IOException {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		}
		
		public void downloadFile(final String widgetToken, final String remoteFileName, final String remoteFilePath, final FileCallback callback) {
			final Context context = mContext.get();
			if(context != null) {
				// The no-argument Handler binds to the calling thread's Looper, so downloadFile
				// must be called from a thread that has one; the callback then runs on that
				// thread.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						callback.fileDownLoaded(widgetToken, (String)msg.obj);
					}
				};
				service.execute(new Runnable() {
					@Override
					public void run() {
						ByteArrayOutputStream bos = null;
						FileOutputStream outStream = null;
						try {
							URL url = new URL(context.getResources().getString(R.string.remoteCSPicAddress) + remoteFilePath);
							bos = new ByteArrayOutputStream();
							byte[] buffer = new byte[BUFFER_SIZE];
							HttpURLConnection con = (HttpURLConnection) url.openConnection();
							InputStream is = con.getInputStream();
							int len = -1;
							// The whole response body is buffered in memory before anything is
							// written to disk.
							while ((len = is.read(buffer)) != -1) {
								bos.write(buffer, 0, len);
							}
							byte[] imgByte = bos.toByteArray();
							String localDir = Environment.getExternalStorageDirectory().toString() + context.getResources().getString(R.string.localFile);
							String localFileName = localDir + "/" + remoteFileName;
							// A rejected name throws into the catch below, so no file is written
							// and the callback is not called.
							if (!isInsideDirectory(new File(localDir), new File(localFileName))) {
								throw new IOException("Invalid file name: " + remoteFileName);
							}
							outStream = new FileOutputStream(localFileName);
							outStream.write(imgByte);
							outStream.flush();
							Message msg = handler.obtainMessage(0, localFileName);
							msg.sendToTarget();
						} catch(Exception e) {
							// Any failure is only logged, and the callback is not invoked, so
							// callers receive no error notice.
							Log.e(TAG, "下载远程文件异常");
						} finally {
							if(bos != null) {
								try {
									bos.close();
								} catch(IOException e) {}
							}
							if(outStream != null) {
								try {
									outStream.close();
								} catch(IOException e) {}
							}
						}
					}
				});
			}
		}
	}
