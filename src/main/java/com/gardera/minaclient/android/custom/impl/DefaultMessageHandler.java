/*
 * IMessageHandler that only prints each received JSON message to standard output, ignoring the
 * session and cmdMsgId.
 */
package com.gardera.minaclient.android.custom.impl;

import com.gardera.minaclient.android.custom.IMessageHandler;

import org.apache.mina.common.IoSession;
import org.json.JSONObject;

public class DefaultMessageHandler implements IMessageHandler {
	@Override
	public void handlerMessage(IoSession session, JSONObject message, String cmdMsgId) {
		System.out.println("Receive Message From MinaServer : " + message);
	}
}
