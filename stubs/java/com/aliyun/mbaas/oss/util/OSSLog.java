// Stand-in for the Aliyun OSS (mbaas) SDK: logging switch (only remembered).
package com.aliyun.mbaas.oss.util;

public class OSSLog {
    private static boolean enabled;

    public static void enableLog(boolean enable) { enabled = enable; }
}
