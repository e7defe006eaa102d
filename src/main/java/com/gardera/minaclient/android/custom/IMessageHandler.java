/*
 * Receives code 6 frames from MinaClientHandler: the session, the parsed JSON body and the third
 * field.
 */
package com.gardera.minaclient.android.custom;

import org.apache.mina.common.IoSession;
import org.json.JSONObject;

public interface IMessageHandler {
	void handlerMessage(IoSession session, JSONObject message, String cmdMsgId);
}
