// Stand-in for xUtils 2.x: a failed download (non-200 answer or IO error).
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
    public HttpException(String message) { super(message); }

    public HttpException(String message, Throwable cause) { super(message, cause); }
}
