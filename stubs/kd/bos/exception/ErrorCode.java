/*
 * Stand-in for the platform's kd.bos.exception.ErrorCode, which no registry serves: a code and the
 * message pattern that KDException fills with its arguments.
 */
package kd.bos.exception;

public class ErrorCode {

	private String code;

	private String message;

	public ErrorCode(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
