/*
 * Callbacks that PushClientTemplate forwards to: a true from onReceiveData triggers the receipt
 * ack, and the success callbacks fire after connecting or reconnecting with the appId registered.
 */
package com.pelderia.pushclient.android;

import com.pelderia.pushclient.android.data.PushObject;

import org.apache.mina.common.IoSession;

public interface PushServiceRegistListener {

	/**
	 * 接收数据
	 * @param objectName
	 * @param pushObject
	 * @return
	 */
	boolean onReceiveData(String objectName, PushObject pushObject);
	
	void onConnSuccess(IoSession session, PushClient pushClient);
	
	void onReconnSuccess(IoSession session, PushClient pushClient);
}
