/*
 * Adapter for MINA's IoServiceListener: serviceActivated, serviceDeactivated and sessionCreated do
 * nothing, and sessionDestroyed is redeclared abstract. A concrete subclass therefore only has to
 * define what happens when the service drops a session.
 */
package com.gardera.minaclient.android.core.impl.listener;

import java.net.SocketAddress;

import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoService;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoServiceListener;
import org.apache.mina.common.IoSession;

public abstract class MinaClientReconnectListener implements IoServiceListener {

	@Override
	public void serviceActivated(IoService service, SocketAddress serviceAddress, IoHandler handler, IoServiceConfig config) {
		
	}

	@Override
	public void serviceDeactivated(IoService service, SocketAddress serviceAddress, IoHandler handler, IoServiceConfig config) {
		
	}

	@Override
	public void sessionCreated(IoSession session) {
		
	}

	@Override
	public abstract void sessionDestroyed(IoSession session);
	
}
