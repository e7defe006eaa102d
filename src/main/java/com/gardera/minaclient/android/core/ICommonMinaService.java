/*
 * Two-call lifecycle for a client service: start may throw, stop cannot.
 */
package com.gardera.minaclient.android.core;

public interface ICommonMinaService {

	/**
	 * 启动
	 */
	void start() throws Exception;

	/**
	 * 停止
	 */
	void stop();

}
