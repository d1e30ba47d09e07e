package kd.bos.fileserver.api;

/**
 * fileserver API
 */
public interface FileServer {
	/**
	 * start
	 */
	void start();

	/**
	 * stop
	 */
	void stop();
}
