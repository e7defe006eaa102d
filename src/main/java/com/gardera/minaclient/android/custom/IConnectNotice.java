/*
 * Deprecated single-method callback that takes a session and returns a boolean.
 */
package com.gardera.minaclient.android.custom;

import org.apache.mina.common.IoSession;

@Deprecated
public interface IConnectNotice {
	boolean notice(IoSession session);
}
