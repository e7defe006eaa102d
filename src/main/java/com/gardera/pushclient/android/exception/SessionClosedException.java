/*
 * Checked exception with the same four message-and-cause constructors as Exception.
 */
package com.gardera.pushclient.android.exception;

public class SessionClosedException extends Exception {

	/**
	 * An explicit id replaces a computed one, which would change with the class's structure.
	 */
	private static final long serialVersionUID = -4413932628801862163L;

	public SessionClosedException() {}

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
