/*
 * Shared base for file-service implementations. It holds a replaceable storage strategy, which
 * supplies config properties, server paths and extension lists, plus a URL transformer and a VFS
 * file-system manager obtained at construction. buildDownloadUrl turns a BasicInfo's resolved
 * storage path into a full server path and a transformed download URL, and check enforces the
 * strategy's forbidden and allowed extensions. The remaining helpers resolve or create VFS paths,
 * inspect multipart requests and look up upload arguments by file name, while subclasses supply
 * delete.
 */
package kd.bos.fileserver.api.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileserver.api.Argument;
import kd.bos.fileserver.api.ExtentionChecker;
import kd.bos.fileserver.api.FileInfo;
import kd.bos.fileserver.api.PathTransformer;
import kd.bos.fileserver.api.RequestContext;
import kd.bos.fileserver.api.StorageStrategy;
import kd.bos.fileserver.api.StorageType;
import kd.bos.fileserver.util.StringUtils;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.VFS;

public abstract class AbstractServiceSupport implements ExtentionChecker {

	/**
	 * Defaults to the shared singleton strategy, so every instance reads the same configuration
	 * until setStorageStrategy swaps it.
	 */
	protected StorageStrategy storageStrategy = DefaultStorageStrategy.instance;

	protected PathTransformer transformer = new NginxUrlTransformerImpl();

	protected FileSystemManager fsManager;

	public AbstractServiceSupport() {
		try {
			// If the manager cannot be obtained, construction aborts with an upload-failed error,
			// because every path helper below depends on it.
			fsManager = VFS.getManager();
		} catch (FileSystemException e) {
			throw new KDException(e, BosErrorCode.uploadFailed, e.getMessage(), e);
		}
	}

	protected void buildDownloadUrl(RequestContext context, StringBuilder fullPath, BasicInfo fileInfo) {
		// An existing URL means the info was already resolved, so neither the path nor the URL is
		// rebuilt.
		if (StringUtils.isNotEmpty(fileInfo.getUrl())) {
			return;
		}
		String filePath = fileInfo.resovePath();
		String tempFullPath = fullPath.toString() + filePath;
		String newFileName = fileInfo.makeNewFileName();
		tempFullPath = tempFullPath.replaceAll("\\\\", "/");
		fullPath.delete(0, fullPath.length()).append(tempFullPath).append("/").append(newFileName);
		fileInfo.setPath(fullPath.toString());

		StringBuilder downLoadUrl = new StringBuilder();
		// A configured redirect_url replaces the strategy's server path as the URL base; the
		// request is passed only when a context exists.
		String redirectUrl = getProperty("redirect_url", null);
		// 优先读取配置文件
		downLoadUrl.append(redirectUrl == null ? getServerPath(fileInfo.getStorageType(), filePath,
				context != null ? context.getRequest() : null) : redirectUrl)
				.append("/file/getImage.do?path=").append(filePath).append("/").append(newFileName);
		// The setUrl below overwrites the URL that resovePath stored earlier with the transformed
		// download link.
		String transformedUrl = transform(downLoadUrl.toString());
		fileInfo.setUrl(transformedUrl);
	}

	protected FileObject resoveFileObject(RequestContext context, String fullPath, Argument argument, Boolean append)
			throws Throwable {
		return fsManager.resolveFile(fullPath);
	}

	protected boolean existsFileObject(RequestContext context, String fullPath, Argument argument, Boolean append)
			throws Throwable {
		return fsManager.resolveFile(fullPath).exists();
	}

	public void check(FileInfo fileInfo) throws KDException {

		String ext = fileInfo.getExtension();

		List<String> forbiddenExts = storageStrategy.getForbiddenExtensions();
		List<String> allowExts = storageStrategy.getAllowExtensions();

		// Forbidden entries are checked first and win, case-insensitively, so "JPG" is rejected
		// when "jpg" is forbidden even if it is also allowed.
		if (forbiddenExts != null && !forbiddenExts.isEmpty()) {
			for (String forbiddenExt : forbiddenExts) {
				if (forbiddenExt.equalsIgnoreCase(ext)) {
					throw new KDException(BosErrorCode.uploadExtentionNotAllowed,
							"Current file extenstion is forbidden. ext:'" + fileInfo.getExtension() + "'");
				}
			}
		}

		// A non-empty allow list acts as a whitelist; a null or empty one lets every extension
		// that is not forbidden pass.
		if (allowExts != null && !allowExts.isEmpty()) {
			boolean isAllowExt = false;
			for (String allowExt : allowExts) {
				if (allowExt.equalsIgnoreCase(ext)) {
					isAllowExt = true;
					break;
				}
			}
			if (!isAllowExt) {
				throw new KDException(BosErrorCode.uploadExtentionNotAllowed,
						"Current file extenstion is forbidden. ext:'" + fileInfo.getExtension() + "'");
			}
		}
	}

	protected void ensureFormSubmit(HttpServletRequest request) {
		if (!ServletFileUpload.isMultipartContent(request)) {
			throw new KDException(BosErrorCode.requestTypeNonMultipart,
					"request type is not multipart content, forgot enctype='multipart/form-data' ?");
		}
	}

	protected void ensureDirctoryExist(String uploadDir) throws FileSystemException {
		FileObject uploadRootDir = fsManager.resolveFile(uploadDir);
		if (!uploadRootDir.exists()) {
			try {
				uploadRootDir.createFolder();
			} catch (Exception ex) {
				// Any failure while creating the folder is rethrown as a createDirectoryFailed
				// error carrying the path.
				throw new KDException(BosErrorCode.createDirectoryFailed,
						"can't create directory, path:'" + uploadDir + "'", ex);
			}
		}
	}

	protected String getServerContextPath(HttpServletRequest request) {
		String relativeServerPath = request.getRequestURL().toString();
		String contextPath = request.getServletContext().getContextPath();
		relativeServerPath = relativeServerPath.substring(0,
				relativeServerPath.length() - request.getRequestURI().length()) + contextPath;
		return relativeServerPath;
	}

	/**
	 * Returns the first argument whose file name equals fileName exactly; a null argument list or
	 * no match yields null.
	 */
	protected Argument findArgument(RequestContext context, String fileName) {
		if (context.getArguments() != null) {
			for (Argument argument : context.getArguments()) {
				if (argument.getFileName() != null) {
					if (argument.getFileName().equals(fileName)) {
						return argument;
					}
				}
			}
		}
		return null;
	}

	public StorageStrategy getStorageStrategy() {
		return storageStrategy;
	}

	public void setStorageStrategy(StorageStrategy storageStrategy) {
		this.storageStrategy = storageStrategy;
	}

	protected String getServerTempPath(HttpServletRequest servletRequest) {
		return storageStrategy.getServerTempPath(servletRequest);
	}

	public String getProperty(String key, String defaultValue) {
		return storageStrategy.getProperty(key, defaultValue);
	}

	public abstract boolean delete(String path) throws Throwable;

	protected String getServerPath(StorageType type, String path, HttpServletRequest request) {
		return storageStrategy.getServerPath(type, path, request);
	}

	void close(InputStream in, OutputStream out) throws IOException {
		// The finally block makes sure the output stream is closed even when closing the input
		// throws.
		try {
			if (in != null) {
				in.close();
			}
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	protected boolean exist(String fullPath) throws Throwable {
		return fsManager.resolveFile(fullPath).exists();
	}

	public PathTransformer getTransformer() {
		return transformer;
	}

	public void setTransformer(PathTransformer transformer) {
		this.transformer = transformer;
	}

	protected String transform(String source) {
		return transformer.transform(source);
	}

}
