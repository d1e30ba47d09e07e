/*
 * Stand-in for the platform's kd.bos.exception.BosErrorCode, which no registry serves: only the
 * codes that the file server uses. {0} is filled with the exception's first argument.
 */
package kd.bos.exception;

public class BosErrorCode {

	public static final ErrorCode bOS = new ErrorCode("bos", "{0}");

	public static final ErrorCode uploadFailed = new ErrorCode("bos.uploadFailed", "upload failed: {0}");

	public static final ErrorCode uploadExtentionNotAllowed = new ErrorCode("bos.uploadExtentionNotAllowed", "{0}");

	public static final ErrorCode createDirectoryFailed = new ErrorCode("bos.createDirectoryFailed", "{0}");

	public static final ErrorCode requestTypeNonMultipart = new ErrorCode("bos.requestTypeNonMultipart", "{0}");

	public static final ErrorCode resoveParameterFailed = new ErrorCode("bos.resoveParameterFailed", "{0}");
}
