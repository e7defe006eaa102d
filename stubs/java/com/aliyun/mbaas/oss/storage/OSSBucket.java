// Stand-in for the Aliyun OSS (mbaas) SDK: a bucket only holds its settings; objects go to the local folder oss.dir.
package com.aliyun.mbaas.oss.storage;

import com.aliyun.mbaas.oss.model.AccessControlList;
import com.aliyun.mbaas.oss.model.TokenGenerator;

public class OSSBucket {
    private final String bucketName;
    private AccessControlList acl;
    private String hostId;
    private TokenGenerator tokenGen;

    public OSSBucket(String bucketName) { this.bucketName = bucketName; }

    public void setBucketACL(AccessControlList acl) { this.acl = acl; }

    public void setBucketHostId(String hostId) { this.hostId = hostId; }

    public void setBucketTokenGen(TokenGenerator tokenGen) { this.tokenGen = tokenGen; }
}
