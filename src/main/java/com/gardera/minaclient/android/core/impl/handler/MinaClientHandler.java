/*
 * MINA handler for a text protocol in which each message is a String of fields joined by "@@",
 * with a numeric code as the first field. Codes 5, 6 and 11 go to the outline, message and
 * reconnect callbacks given to the constructor, and other codes are ignored. sessionOpened sets
 * the idle time, and "2" is written whenever the session goes idle in both directions.
 * exceptionCaught closes the session.
 */
package com.gardera.minaclient.android.core.impl.handler;

import com.gardera.minaclient.android.custom.IMessageHandler;
import com.gardera.minaclient.android.custom.IOutlineHandler;
import com.gardera.minaclient.android.custom.IReconnectListener;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.json.JSONObject;

public class MinaClientHandler extends IoHandlerAdapter {
	private int sessionIdleTime;
	private IMessageHandler messageHandler;
	private IOutlineHandler outlineHandler;
	private IReconnectListener reconnectListener;

	public MinaClientHandler(int sessionIdleTime, IMessageHandler messageHandler, IOutlineHandler outlineHandler,
			IReconnectListener reconnectListener) {
		this.sessionIdleTime = sessionIdleTime;
		this.messageHandler = messageHandler;
		this.outlineHandler = outlineHandler;
		this.reconnectListener = reconnectListener;
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		session.close();
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		// Assumes the codec delivers Strings; a null or empty message is skipped without any
		// callback.
		String msg = (String) message;
		if (msg != null && msg.length() > 0) {
			String[] msgArray = msg.split("@@");
			// Example: "6@@{\"k\":1}@@abc" yields code 6, the JSON body {"k":1} and cmdMsgId
			// "abc"; a non-numeric first field makes parseInt throw out of this method.
			switch (Integer.parseInt(msgArray[0])) {
				case 5:
					this.outlineHandler.handlerOutline();
					break;
				case 6:
					JSONObject jsonObject = new JSONObject(msgArray[1]);
					this.messageHandler.handlerMessage(session, jsonObject, msgArray[2]);
					break;
				case 11:
					reconnectListener.reconnectResponseSuccess(session);
			}
		}
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		session.close();
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		if (status == IdleStatus.BOTH_IDLE) {
			session.write("2");
		}
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		// Applied to every opened session, so the "2" above goes out after sessionIdleTime seconds
		// without reads or writes.
		session.setIdleTime(IdleStatus.BOTH_IDLE, this.sessionIdleTime);
	}
}
