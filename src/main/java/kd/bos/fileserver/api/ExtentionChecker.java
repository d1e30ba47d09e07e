package kd.bos.fileserver.api;

import kd.bos.exception.KDException;

/**
 * check if a file type is allowed or not
 */
public interface ExtentionChecker {

	/**
	 *  check if a file type is allowed or not
	 * @param fileInfo
	 * @throws KDException
	 */
	void check(FileInfo fileInfo) throws KDException;
}
