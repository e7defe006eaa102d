// Stand-in for the Aliyun OSS (mbaas) SDK: "uploading" copies the local file to <system property oss.dir>/<objectKey>.
package com.aliyun.mbaas.oss.storage;

import com.aliyun.mbaas.oss.callback.SaveCallback;
import com.aliyun.mbaas.oss.model.OSSException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OSSFile {
    private final OSSBucket bucket;
    private final String objectKey;
    private String localPath;
    private String contentType;

    public OSSFile(OSSBucket bucket, String objectKey) {
        this.bucket = bucket;
        this.objectKey = objectKey;
    }

    /**
     * The content type and the bucket given to the constructor are kept but never used: the copy
     * lands under oss.dir whichever bucket is named, whereas the real SDK uploads the file to that
     * bucket.
     */
    public void setUploadFilePath(String localPath, String contentType) {
        this.localPath = localPath;
        this.contentType = contentType;
    }

    public void upload() throws FileNotFoundException, OSSException {
        copy(null);
    }

    public void uploadInBackground(final SaveCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    copy(callback);
                } catch (FileNotFoundException e) {
                    callback.onFailure(objectKey, new OSSException("local file not found: " + localPath, e));
                    return;
                } catch (OSSException e) {
                    callback.onFailure(objectKey, e);
                    return;
                }
                callback.onSuccess(objectKey);
            }
        }, "oss-upload-" + objectKey).start();
    }

    private void copy(SaveCallback progress) throws FileNotFoundException, OSSException {
        File source = localPath == null ? null : new File(localPath);
        if (source == null || !source.isFile()) throw new FileNotFoundException(String.valueOf(localPath));
        String dir = System.getProperty("oss.dir");
        if (dir == null || dir.isEmpty()) throw new OSSException("system property oss.dir is not set");
        if (objectKey == null || objectKey.isEmpty()) throw new OSSException("empty object key");
        File root = new File(dir).getAbsoluteFile();
        File target = new File(root, objectKey);
        if (!target.toPath().normalize().startsWith(root.toPath().normalize()))
            throw new OSSException("object key leaves the store: " + objectKey);
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new OSSException("cannot create " + parent);
        int total = (int) Math.min(Integer.MAX_VALUE, source.length());
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            int done = 0;
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                done = (int) Math.min(Integer.MAX_VALUE, (long) done + n);
                if (progress != null && total > 0) progress.onProgress(objectKey, Math.min(done, total), total);
            }
        } catch (FileNotFoundException e) {
            if (!source.isFile()) throw e;
            throw new OSSException("cannot write " + target, e);
        } catch (IOException e) {
            throw new OSSException("copy to " + target + " failed", e);
        }
    }
}
