/*
 * A checked exception with no extra state. Its four constructors pass a message, a cause, both or
 * neither straight to Exception, so callers must declare or catch it.
 */
package com.pelderia.pushclient.android.exception;

public class PushObjectConverterException extends Exception {

	private static final long serialVersionUID = -5376487554910145097L;

	public PushObjectConverterException() {
		super();
	}

	public PushObjectConverterException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public PushObjectConverterException(String detailMessage) {
		super(detailMessage);
	}

	public PushObjectConverterException(Throwable throwable) {
		super(throwable);
	}

}
