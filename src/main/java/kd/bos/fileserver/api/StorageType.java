package kd.bos.fileserver.api;

/**
 * The storage type
 */
public enum StorageType {
	/**
	 * Store to disk（default）
	 */
	disk,
	/**
	 * Store to hdfs
	 */
	hdfs
}
