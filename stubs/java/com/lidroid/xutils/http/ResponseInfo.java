// Stand-in for xUtils 2.x: the result of a finished request (here the downloaded File).
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
    public final T result;

    public ResponseInfo(T result) { this.result = result; }
}
