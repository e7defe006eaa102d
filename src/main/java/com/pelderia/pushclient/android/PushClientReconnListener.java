/*
 * Adapts MINA's IoServiceListener so subclasses implement only sessionDestroyed; service
 * activation, deactivation and session creation are ignored. PushClient uses it to reconnect when
 * a session is destroyed.
 */
package com.pelderia.pushclient.android;

import java.net.SocketAddress;

import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoService;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoServiceListener;
import org.apache.mina.common.IoSession;

public abstract class PushClientReconnListener implements IoServiceListener {

	@Override
	public void serviceActivated(IoService service, SocketAddress serviceAddress, IoHandler handler,
			IoServiceConfig config) {
	}

	@Override
	public void serviceDeactivated(IoService service, SocketAddress serviceAddress, IoHandler handler,
			IoServiceConfig config) {
	}

	@Override
	public void sessionCreated(IoSession session) {
	}

	@Override
	public abstract void sessionDestroyed(IoSession session);

}
