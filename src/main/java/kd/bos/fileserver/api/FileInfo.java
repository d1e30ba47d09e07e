package kd.bos.fileserver.api;

import java.io.InputStream;

/**
 * file information type
 */
public interface FileInfo {
	/**
	 * getFileName
	 * 
	 * @return
	 */
	String getFileName();

	/**
	 * setFileName
	 * 
	 * @param fileName
	 */
	void setFileName(String fileName);

	/**
	 * getExtension
	 * 
	 * @return
	 */
	String getExtension();

	/**
	 * setExtension
	 * 
	 * @param
	 */
	void setExtension(String extension);

	/**
	 * resovePath
	 * 
	 * @return
	 */
	String resovePath();

	/**
	 * getPath
	 * 
	 * @return
	 */
	String getPath();

	/**
	 * setPath
	 * 
	 * @param path
	 */
	void setPath(String path);

	/**
	 * getUrl
	 * 
	 * @return
	 */
	String getUrl();

	/**
	 * setUrl
	 * 
	 * @param url
	 */
	void setUrl(String url);

	/**
	 * getInputStream
	 * 
	 * @return
	 */
	InputStream getInputStream();

	/**
	 * setInputStream
	 * 
	 * @param stream
	 */
	void setInputStream(InputStream stream);

	/**
	 * getIsolation
	 * 
	 * @return
	 */
	String getIsolation();

	/**
	 * setIsolation
	 * 
	 * @param isolation
	 */
	void setIsolation(String isolation);

	/**
	 * getStoreType
	 * 
	 * @return
	 */
	StorageType getStorageType();

	/**
	 * Storage type has only a getter in this interface, so implementations decide it themselves.
	 */
	void setLastModifiedTime(long sourceLastModified);

	/**
	 * Returns what setLastModifiedTime stored; no unit is fixed here, so readers and writers must
	 * agree on one.
	 */
	long getLastModifiedTime();

}
