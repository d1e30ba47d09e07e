/*
 * Mutable bean carrying the options that go with a file save: where and under what name to store
 * it, which storage type and tenant isolation to use, and how to handle name clashes or cache
 * uploads. Most flags are Boolean objects that start as null. The cache-upload flag is a primitive
 * that starts false. It has two accessor pairs, and getIsUploadCache/setIsUploadCache delegate to
 * isUploadCache/setUploadCache, so both pairs read and write one field.
 */
package kd.bos.fileserver.api;

/**
 * The argument of KDFileService interface
 */
public class Argument {
	/**
	 * Whether to overwrite files
	 */
	private Boolean isOverride;
	/**
	 * filename for upload
	 */

	private String fileName;
	/**
	 * file path for upload
	 */

	private String path;
	/**
	 * file storage type
	 */

	private StorageType storageType;

	/**
	 * isolation flag for this tenant
	 */
	private String isolation;

	private String url;

	private Boolean isDone;

	private Boolean createNewFileWhenExists;

	/**
	 * Primitive, so unlike the Boolean flags above it is false, never null, until set.
	 */
	private boolean isUploadCache;
	private String cacheId;
	
	/**
	 * Returns the boxed value, so a caller that unboxes it must handle null when it was never set.
	 */
	public Boolean getIsOverride() {
		return isOverride;
	}

	public void setIsOverride(Boolean isOverride) {
		this.isOverride = isOverride;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public StorageType getStorageType() {
		return storageType;
	}

	public void setStorageType(StorageType storageType) {
		this.storageType = storageType;
	}

	public Boolean getIsDone() {
		return isDone;
	}

	public void setIsDone(Boolean isDone) {
		this.isDone = isDone;
	}

	public String getIsolation() {
		return isolation;
	}

	public void setIsolation(String isolation) {
		this.isolation = isolation;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		// Only fileName, path and storageType are printed; the flags, isolation, url and cacheId
		// are left out.
		return "Argument [fileName=" + fileName + ", path=" + path + ", storageType=" + storageType + "]";
	}

	/**
	 * 文件重名时是否新建一个文件
	 * 
	 * @return
	 */
	public Boolean getCreateNewFileWhenExists() {
		// Boxed like the other flags, so null is returned when no value was set.
		return createNewFileWhenExists;
	}

	public void setCreateNewFileWhenExists(Boolean createNewFileWhenExists) {
		this.createNewFileWhenExists = createNewFileWhenExists;
	}
	
	/**
	 * 是否是上传到缓存
	 * @return
	 */
	public boolean getIsUploadCache() {
		// Reads the same field as isUploadCache, so the two getter names always agree.
		return this.isUploadCache();
	}

	public void setIsUploadCache(boolean isUploadCache) {
		// Writes through setUploadCache, so either setter changes the one shared field.
		this.setUploadCache(isUploadCache);
	}

	/**
	 * 通过缓存ID获取参数
	 * @return
	 */
	public String getCacheId() {
		return cacheId;
	}
	public void setCacheId(String cacheId) {
		this.cacheId = cacheId;
	}

	public boolean isUploadCache() {
		return isUploadCache;
	}

	public void setUploadCache(boolean isUploadCache) {
		this.isUploadCache = isUploadCache;
	}
	
}
