// Stand-in for the Aliyun OSS (mbaas) SDK: the signing callback the app implements (not called by this local store).
package com.aliyun.mbaas.oss.model;

public interface TokenGenerator {
    String generateToken(String httpMethod, String md5, String type, String date, String ossHeaders, String resource);
}
