// Stand-in for xUtils 2.x: HttpUtils.download does a plain HTTP GET into the target file, callbacks on the main Looper.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
    public HttpUtils() {}

    /** autoResume and autoRename are ignored: the body always replaces the file exactly at target. */
    public void download(final String url, final String target, boolean autoResume, boolean autoRename,
                         final RequestCallBack<File> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        if (Looper.myLooper() == Looper.getMainLooper()) callback.onStart();
        else main.post(new Runnable() { @Override public void run() { callback.onStart(); } });
        // The library runs downloads on its own thread pool and returns a handler that can cancel
        // them; here each call starts a new thread and returns nothing to cancel.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File file = new File(target);
                HttpException error = null;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    int code = conn.getResponseCode();
                    // Only 200 counts as success here, whereas xUtils accepts any status below
                    // 300.
                    if (code != HttpURLConnection.HTTP_OK) {
                        error = new HttpException("HTTP " + code + " for " + url);
                    } else {
                        File parent = file.getAbsoluteFile().getParentFile();
                        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                            throw new IOException("cannot create " + parent);
                        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                            byte[] buf = new byte[8192];
                            // xUtils reports progress through onLoading while copying; this stub
                            // calls nothing until the copy ends.
                            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                        } catch (IOException e) {
                            file.delete();
                            throw e;
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    error = new HttpException(e.toString(), e);
                } finally {
                    if (conn != null) conn.disconnect();
                }
                final HttpException failure = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) callback.onSuccess(new ResponseInfo<File>(file));
                        else callback.onFailure(failure, failure.getMessage());
                    }
                });
            }
        }, "xutils-download").start();
    }
}
