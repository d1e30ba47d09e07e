/*
 * Singleton storage strategy that reads settings from ConfigUtils lazily and caches them in
 * fields, which setters can override. Extension and CORS lists are split from comma-separated
 * properties. Server paths come from a configured root directory, falling back to the web
 * application's upload folder or the JVM temp directory.
 */
package kd.bos.fileserver.api.impl;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import kd.bos.exception.KDException;
import kd.bos.fileserver.api.StorageStrategy;
import kd.bos.fileserver.api.StorageType;
import kd.bos.fileserver.util.ConfigUtils;
import kd.bos.fileserver.util.StringUtils;

public class DefaultStorageStrategy implements StorageStrategy {

	private long fileMaxSize;
	private String serverTempPath;
	private StorageType storageType;
	private List<String> allowExtensions;
	private List<String> forbiddenExtensions;
	private List<String> corsAllowdOrgins;
	public static final String DEFAULT_STORAGE_TYPE_KEY = "storageType";
	public static final String DEFUALT_FILE_MAX_SIZE_KEY = "fileMaxSize";
	public static final String DEFAULT_ALLOW_EXTENSION_KEY = "allowExtension";
	public static final String DEFAULT_FORBIDDEN_EXTENSION_KEY = "forbiddenExtension";
	public static final String DEFAULT_UPLOAD_TEMP_DIR_KEY = "uploadTempDir";
	public static final String CORS_ALLOWED_ORIGIN = "corsAllowedOrigin";
	public static final long DEFAULT_FILE_MAX_SIZE = 5 * 1024 * 1024;
	/**
	 * Splits on commas and absorbs the surrounding whitespace, so "jpg , png" becomes ["jpg",
	 * "png"].
	 */
	private Pattern commaPattern = Pattern.compile("\\s*,\\s*");
	public static final DefaultStorageStrategy instance = new DefaultStorageStrategy();

	@Override
	public StorageType getStorageType() {
		if (storageType == null) {
			// Enum valueOf throws IllegalArgumentException when the configured name matches no
			// constant; without a setting the type is disk.
			storageType = StorageType.valueOf(ConfigUtils.getProperty(DEFAULT_STORAGE_TYPE_KEY,
					StorageType.disk.toString()));
		}
		return storageType;
	}

	@Override
	public void setStorageType(StorageType type) {
		this.storageType = type;
	}

	private DefaultStorageStrategy() {
	}

	/**
	 * 
	 * 服务器全局允许上传的文件大小,优先读取配置文件,缺省为5MB<br>
	 * 
	 */
	@Override
	public long getFileMaxSize() {
		// Zero means not loaded, so the configured value, or the default of 5,242,880 bytes (5
		// MB), is read on first use.
		if (fileMaxSize == 0) {
			fileMaxSize = Long.parseLong(ConfigUtils.getProperty(DEFUALT_FILE_MAX_SIZE_KEY,
					Long.toString(DEFAULT_FILE_MAX_SIZE)));
		}
		return fileMaxSize;
	}

	@Override
	public void setFileMaxSize(long size) {
		// A zero or negative size falls back to the default rather than removing the limit.
		if (size <= 0) {
			fileMaxSize = DEFAULT_FILE_MAX_SIZE;
		} else {
			fileMaxSize = size;
		}
	}

	@Override
	public List<String> getAllowExtensions() {
		if (allowExtensions == null) {
			String value = ConfigUtils.getProperty(DEFAULT_ALLOW_EXTENSION_KEY, "");
			// An empty property leaves the list null, so it is read again on each call and check
			// treats it as no restriction.
			if (StringUtils.isNotEmpty(value)) {
				String[] exts = commaPattern.split(value);
				allowExtensions = Arrays.asList(exts);
			}
		}
		return allowExtensions;
	}

	@Override
	public void setAllowExtensions(List<String> exts) {
		allowExtensions = exts;
	}

	@Override
	public List<String> getForbiddenExtensions() {
		if (forbiddenExtensions == null) {
			String value = ConfigUtils.getProperty(DEFAULT_FORBIDDEN_EXTENSION_KEY, "");
			if (StringUtils.isNotEmpty(value)) {
				String[] exts = commaPattern.split(value);
				forbiddenExtensions = Arrays.asList(exts);
			}
		}
		return forbiddenExtensions;
	}

	@Override
	public void setForbiddenExtensions(List<String> exts) {
		forbiddenExtensions = exts;
	}

	@Override
	public List<String> getCORSAllowedOrigin() {
		if (corsAllowdOrgins == null) {
			String value = ConfigUtils.getProperty(CORS_ALLOWED_ORIGIN, "");
			if (StringUtils.isNotEmpty(value)) {
				String[] origins = commaPattern.split(value);
				corsAllowdOrgins = Arrays.asList(origins);
			}
		}
		return corsAllowdOrgins;
	}

	@Override
	public String getServerPath(StorageType type, String path, HttpServletRequest request) {
		// 暂不支持hdfs存储方式
		if (type.equals(StorageType.hdfs)) {
			throw new KDException("not supported StorageType:" + type);
		}

		String rootDir = ConfigUtils.getRootDir(path);
		// Without a configured root, the web app's /WEB-INF/upload real path is used; without a
		// request either, the temp directory is used, so "C:\Temp\" becomes "C:/Temp/upload".
		if (rootDir == null && request != null) {
			return request.getServletContext().getRealPath("/WEB-INF/upload");
		} else if (rootDir == null && request == null) {
			rootDir = System.getProperty("java.io.tmpdir");
			rootDir = rootDir.replaceAll("\\\\", "/");
			if (!rootDir.endsWith("/")) {
				rootDir = rootDir + "/upload";
			} else {
				rootDir = rootDir + "upload";
			}

			return rootDir;
		} else {
			return rootDir;
		}
	}

	@Override
	public String getServerTempPath(HttpServletRequest request) {
		if (serverTempPath == null) {
			// The request is not consulted, and the temp directory path is fixed after the first
			// call.
			String tempDir = System.getProperty("java.io.tmpdir") + "/upload";
			this.serverTempPath = tempDir;
		}
		return this.serverTempPath;
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		String property = ConfigUtils.getProperty(key);
		// Empty config values count as unset and yield defaultValue.
		if (StringUtils.isNotEmpty(property)) {
			return property;
		}
		return defaultValue;
	}

}
