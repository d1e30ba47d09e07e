/*
 * File metadata for uploads and downloads that derives a storage directory from the file name,
 * isolation and storage type. resovePath caches its result until a setter for name, extension,
 * path, isolation or storage type marks the object changed. setUrl and setInputStream leave the
 * cache alone. Only url takes part in JSON output, and it is dropped when empty.
 */
package kd.bos.fileserver.api.impl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import kd.bos.fileserver.api.FileInfo;
import kd.bos.fileserver.api.StorageType;
import kd.bos.fileserver.util.StringUtils;

@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class BasicInfo implements FileInfo {

	// 文件原始名称
	@JsonIgnore
	private String fileName;

	// 扩展名
	@JsonIgnore
	private String extension;

	// 存储路径
	@JsonIgnore
	private String resovePath;

	// 服务器上文件绝对路径
	@JsonIgnore
	private String path;

	// 图片路径,相对地址
	private String url;

	@JsonIgnore
	private InputStream in;

	@JsonIgnore
	private String isolation;
	// 存储类型
	@JsonIgnore
	private StorageType storageType;

	/**
	 * Starts true so the first resovePath call always computes a path.
	 */
	@JsonIgnore
	private boolean isChanged = true;

	@JsonIgnore
	private long lastModifiedTime;

	public BasicInfo() {
		this(null);
	}

	public BasicInfo(String fileName) {
		this(fileName, null);
	}

	public BasicInfo(String fileName, String path) {
		this(fileName, path, null);
	}

	public BasicInfo(String fileName, String path, InputStream in) {
		this(fileName, path, in, null);
	}

	public BasicInfo(String fileName, String path, InputStream in, String isolation) {
		this.fileName = fileName;
		this.path = path;
		this.in = in;
		this.isolation = isolation;
		isChanged = true;

	}

	public BasicInfo(String fileName, String path, StorageType storageType, String isolation) {
		this.fileName = fileName;
		this.path = path;
		this.storageType = storageType;
		this.isolation = isolation;
	}

	public String getFileName() {
		return fileName;
	}

	public String getExtension() {
		// The extension is recomputed from fileName on every call, replacing any value passed to
		// setExtension: "a.tar.gz" gives "gz", a name without a dot such as "readme" gives the
		// whole name, and an empty or null name gives "".
		String fileName = getFileName();
		if (StringUtils.isEmpty(fileName)) {
			extension = "";
			return extension;
		}

		extension = fileName;

		int index = fileName.lastIndexOf(".");
		if (index >= 0)
			extension = fileName.substring(index + 1);
		return extension;
	}

	public String resovePath() {

		if (!isChanged) {
			return resovePath;
		}
		isChanged = false;
		StringBuilder sb = new StringBuilder(64);

		// A URL that is already present is reused as the storage path: backslashes become slashes,
		// everything up to the last colon is dropped and a leading slash is ensured, so "C:\a\b"
		// becomes "/a/b".
		String path = getUrl();
		if (StringUtils.isNotEmpty(path)) {
			path = path.replaceAll("\\\\", "/");
			int index = -1;
			if ((index = path.lastIndexOf(":")) != -1) {
				path = path.substring(index + 1);
			}

			if (path.startsWith("/")) {
				sb.append(path);
			} else {
				sb.append("/").append(path);
			}

			// Both branches also store the result as url, so a recompute after a later change
			// takes this URL branch and keeps the same directory.
			String s = sb.toString();
			this.resovePath = s;
			this.url = s;
			return s;
		}

		String isolation = getIsolation();
		if (StringUtils.isNotEmpty(isolation)) {
			sb.append("/").append(isolation);
		}

		// The name, isolation and storage type hashes are mixed into one int whose two low hex
		// digits choose the last two directory levels.
		int prime = 31;
		int h = 1;
		h = prime * h + ((fileName == null) ? 0 : fileName.hashCode());
		h = prime * h + ((isolation == null) ? 0 : isolation.hashCode());
		h = prime * h + ((storageType == null) ? 0 : storageType.hashCode());
		h += h << 15 ^ 0xffffcd7d;
		h ^= (h >>> 10);
		h += h << 3;
		h ^= (h >>> 6);
		h += (h << 2) + (h << 14);
		// For a hash ending in 0x3A, parent is 3 and child is 10, which become "03/0a" after the
		// zero padding below.
		int child = h & 0xF;
		int parent = (h & 0xF0) >>> 4;

		String childDir = Long.toHexString(child);
		String parentDir = Long.toHexString(parent);

		path = "";

		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		// The date folder and the first four UUID characters differ from call to call, which is
		// why the result is cached.
		String uuid = UUID.randomUUID().toString();
		sb.append("/").append(format.format(new Date())).append("/").append(uuid.substring(0, 4)).append("/");

		path += (parentDir.length() == 1 ? "0" + parentDir : parentDir) + "/"
				+ (childDir.length() == 1 ? "0" + childDir : childDir);

		sb.append(path);

		String s = sb.toString();
		this.resovePath = s;
		this.url = s;
		return s;
	}

	public String getPath() {
		return path;
	}

	public InputStream getInputStream() {
		return this.in;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
		setChanged();
	}

	public void setExtension(String ext) {
		this.extension = ext;
		setChanged();
	}

	public void setPath(String path) {
		this.path = path;
		setChanged();
	}

	@Override
	public String toString() {
		return "ImageInfo [fileName=" + fileName + ", resovePath=" + resovePath + "]";
	}

	public String getIsolation() {
		return isolation;
	}

	public void setIsolation(String isolation) {
		this.isolation = isolation;
		setChanged();
	}

	public StorageType getStorageType() {
		return storageType;
	}

	public void setStorageType(StorageType storageType) {
		this.storageType = storageType;
		setChanged();
	}

	private void setChanged() {
		this.isChanged = true;
	}

	@Override
	public void setInputStream(InputStream in) {
		this.in = in;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Builds a 32-character hex name from a random UUID and appends the original extension with
	 * its dot, so "a.png" keeps ".png"; fileName must be non-null.
	 */
	public String makeNewFileName() {
		// 无扩展名的文件不追加后缀
		int dotIndex = fileName.lastIndexOf('.');
		String ext = dotIndex >= 0 ? fileName.substring(dotIndex) : "";
		return UUID.randomUUID().toString().replace("-", "") + ext;
	}

	@Override
	public long getLastModifiedTime() {
		return lastModifiedTime;
	}

	@Override
	public void setLastModifiedTime(long lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}
}
