/*
 * A checked exception with the same four constructors passed straight to Exception. The fixed
 * serialVersionUID keeps its serialized form stable across builds.
 */
package com.pelderia.pushclient.android.exception;

public class SessionClosedException extends Exception {

	private static final long serialVersionUID = -4413932628801862163L;

	public SessionClosedException() {
		super();
	}

	public SessionClosedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public SessionClosedException(String detailMessage) {
		super(detailMessage);
	}

	public SessionClosedException(Throwable throwable) {
		super(throwable);
	}

}
