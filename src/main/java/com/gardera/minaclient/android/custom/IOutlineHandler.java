/*
 * Called with no arguments when MinaClientHandler receives a code 5 frame.
 */
package com.gardera.minaclient.android.custom;

public interface IOutlineHandler {
	void handlerOutline();
}
