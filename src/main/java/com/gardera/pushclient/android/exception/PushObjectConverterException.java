/*
 * Checked exception whose four constructors pass an optional message and cause straight to
 * Exception.
 */
package com.gardera.pushclient.android.exception;

public class PushObjectConverterException extends Exception {

	/**
	 * A fixed serial version keeps serialized instances compatible across builds.
	 */
	private static final long serialVersionUID = -5376487554910145097L;

	public PushObjectConverterException() {}

	public PushObjectConverterException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

	public PushObjectConverterException(String detailMessage) {
		super(detailMessage);
	}

	public PushObjectConverterException(Throwable throwable) {
		super(throwable);
	}

}
