/*
 * Callbacks that PushClientTemplate forwards from its PushClient; returning true from
 * onReceiveData makes the client acknowledge that push.
 */
package com.gardera.pushclient.android;

import com.gardera.pushclient.android.data.PushObject;

import org.apache.mina.common.IoSession;

public interface PushServiceRegistListener {
	public void onReconnSuccess(IoSession session, PushClient pushClient);
	public void onConnSuccess(IoSession session, PushClient pushClient);
	public boolean onReceiveData(String objectName, PushObject pushObject);
}
