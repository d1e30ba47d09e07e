package kd.bos.fileserver.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.fileserver.api.impl.DefaultStorageStrategy;
import kd.bos.fileserver.api.impl.FileDiskServiceImpl;

/**
 * It provides instances of WebFileServiceFacory for developments.
 */
public class WebFileServiceFactory {

	/**
	 * getFileService() sets this lazily, and every findServiceImpl call also overwrites it, so the
	 * no-argument getter returns the instance created last.
	 */
	private static WebFileService service;

	/**
	 * Holds one service per storage type after its first request.
	 */
	private static Map<StorageType, WebFileService> cachedService = new HashMap<>(2);

	/**
	 * Return the implement of WebFileService dynamically by storage strategy code
	 * 
	 * @return
	 */
	public static WebFileService getFileService() {
		if (service != null) {
			return service;
		}
		StorageStrategy instance = DefaultStorageStrategy.instance;
		StorageType storageType = instance.getStorageType();
		service = findServiceImpl(storageType);
		return service;

	}

	/**
	 * Return the implement of WebFileService statically according to parameter
	 * -- StorageType
	 * 
	 * @param storageType
	 * @return
	 */
	public static WebFileService getFileService(StorageType storageType) {

		WebFileService service = cachedService.get(storageType);
		if (service != null) {
			return service;
		}
		service = findServiceImpl(storageType);
		cachedService.put(storageType, service);
		return service;
	}

	protected static WebFileService findServiceImpl(StorageType storageType) {
		// Only disk is mapped; hdfs throws UnsupportedOperationException, and a null storageType
		// throws NullPointerException from the switch.
		switch (storageType) {
		case disk:
			service = new FileDiskServiceImpl();
			break;
		default:
			throw new UnsupportedOperationException(
					"current storage type not support, storeType:'" + storageType + "'");
		}
		return service;
	}

}
