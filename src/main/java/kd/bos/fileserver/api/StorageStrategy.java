package kd.bos.fileserver.api;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * provide basic storage strategy
 */
public interface StorageStrategy {

	/**
	 * WebFileServiceFactory.getFileService() reads this once; later changes do not replace the
	 * service it has cached.
	 */
	StorageType getStorageType();

	void setStorageType(StorageType storageType);

	long getFileMaxSize();

	void setFileMaxSize(long fileMaxSize);

	String getServerTempPath(HttpServletRequest request);

	/**
	 * return the path in fileServer where file storage is .
	 * @param storageType      the type of the storage place.
	 * @param itemDirectory    the save place of the Item
	 * @param request          direct user request
	 * @return
	 */
	String getServerPath(StorageType storageType, String itemDirectory, HttpServletRequest request);
	
	/**
	 * get the settings in the configure file by the key:{@code key }
	 * @param key
	 * @return
	 */
	String getProperty(String key,String defaultValue);
	
	/**
	 * get the allowed extensions set in the configure file
	 * @return
	 */
	List<String> getAllowExtensions();

	/**
	 * Allowed and forbidden extension lists can be replaced at runtime through these setters.
	 */
	void setAllowExtensions(List<String> allowExtensions);

	/**
	 * get the forbidden extensions set in the configure file
	 * @return
	 */
	List<String> getForbiddenExtensions();

	void setForbiddenExtensions(List<String> forbiddenExtensions);
	
	/**
	 * get the CORS allowed origin set in the configure file
	 * @return
	 */
	List<String> getCORSAllowedOrigin();

}
