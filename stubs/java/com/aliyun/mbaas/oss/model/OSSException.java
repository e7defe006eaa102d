// Stand-in for the Aliyun OSS (mbaas) SDK: upload failure (a plain checked exception, deliberately not an IOException).
package com.aliyun.mbaas.oss.model;

public class OSSException extends Exception {
    public OSSException(String message) { super(message); }

    public OSSException(String message, Throwable cause) { super(message, cause); }
}
