/*
 * Single callback, connectCreatedSuccess, taking no arguments and returning nothing.
 */
package com.gardera.minaclient.android.custom;

public interface IConnectCreatedListener {
	public void connectCreatedSuccess();
}
