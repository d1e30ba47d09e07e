/*
 * Stand-in for the platform's kd.bos.exception.KDException, which no registry serves. Its message
 * is the error code's message with the arguments filled in, or the plain message it was given.
 */
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KDException(String message) {
		super(message);
	}

	public KDException(ErrorCode errorCode, Throwable cause) {
		super(errorCode.getMessage(), cause);
	}

	public KDException(ErrorCode errorCode, Object... args) {
		super(MessageFormat.format(errorCode.getMessage(), args));
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(MessageFormat.format(errorCode.getMessage(), args), cause);
	}
}
