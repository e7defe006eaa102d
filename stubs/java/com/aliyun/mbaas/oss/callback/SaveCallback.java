// Stand-in for the Aliyun OSS (mbaas) SDK: callbacks of OSSFile.uploadInBackground (called on the upload thread).
package com.aliyun.mbaas.oss.callback;

import com.aliyun.mbaas.oss.model.OSSException;

public interface SaveCallback {
    void onSuccess(String objectKey);

    void onProgress(String objectKey, int byteCount, int totalSize);

    void onFailure(String objectKey, OSSException e);
}
