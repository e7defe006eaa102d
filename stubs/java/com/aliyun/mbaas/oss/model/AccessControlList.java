// Stand-in for the Aliyun OSS (mbaas) SDK: object ACL values (only PUBLIC_READ is used).
package com.aliyun.mbaas.oss.model;

public enum AccessControlList { PUBLIC_READ }
