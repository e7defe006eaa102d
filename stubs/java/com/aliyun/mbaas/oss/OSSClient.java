// Stand-in for the Aliyun OSS (mbaas) SDK: OSSClient only remembers the global settings the app gives it.
package com.aliyun.mbaas.oss;

import android.content.Context;
import com.aliyun.mbaas.oss.model.AccessControlList;
import com.aliyun.mbaas.oss.model.TokenGenerator;

public class OSSClient {
    private static TokenGenerator tokenGenerator;
    private static AccessControlList acl;
    private static Context context;

    public static void setGlobalDefaultTokenGenerator(TokenGenerator generator) { tokenGenerator = generator; }

    public static void setGlobalDefaultACL(AccessControlList defaultAcl) { acl = defaultAcl; }

    public static void setApplicationContext(Context appContext) { context = appContext; }
}
