/*
 * Session callbacks; MinaClientHandler calls reconnectResponseSuccess when a code 11 frame
 * arrives.
 */
package com.gardera.minaclient.android.custom;

import org.apache.mina.common.IoSession;

public interface IReconnectListener {
	public void reconnectRequestSuccess(IoSession session);
	public void reconnectResponseSuccess(IoSession session);
}
