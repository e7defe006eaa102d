/*
 * Checked exception for a voice file that cannot be found, offering the four standard Exception
 * constructors that pass message and cause to the superclass.
 */
package com.dalletra.roseapp.task.helper.exception;

/**
 * 语音文件没有找到异常
 */
public class VoiceFileNotFoundException extends Exception {

	/**
	 * A fixed serialization id keeps serialized instances of this exception readable after the
	 * class is recompiled.
	 */
	private static final long serialVersionUID = -2880796140632800241L;

	
	public VoiceFileNotFoundException() {
        super();
    }

    public VoiceFileNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public VoiceFileNotFoundException(String message) {
        super(message);
    }

    public VoiceFileNotFoundException(Throwable cause) {
        super(cause);
    }
}
