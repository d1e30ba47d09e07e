package kd.bos.fileserver.api;

import java.io.InputStream;
import java.util.List;

/**
 * webfile service API layer file uploading,downloading,preview and deleting. A
 * basic method of file processing includes uploading, downloading, previewing
 * and deleting based detail plugin implemention.
 */
public interface WebFileService {

	/**
	 * if the file specified by {@code fileInfo} exist.
	 * 
	 * @param fileInfo
	 * @return
	 * @throws KDException
	 */
	boolean exist(FileInfo fileInfo);

	/**
	 * if the file specified by {@code path} exist.
	 * 
	 * @param context
	 * @param path
	 * @return
	 * @throws KDException
	 */
	boolean exists(RequestContext context, String path);

	/**
	 * upload a file by the source data and arguments with
	 * {@code requestContext }
	 * 
	 * @param requestContext
	 * @return
	 * @throws KDException
	 */
	List<FileInfo> upload(RequestContext requestContext);

	/**
	 * download file with {@code requestContext }
	 * 
	 * @param requestContext
	 * @return
	 * @throws KDException
	 */

	List<FileInfo> download(RequestContext requestContext);

	/**
	 * save {@code inputStream} with the argument of {@code argument}
	 * 
	 * @param inputStream
	 * @param argument
	 * @return
	 */
	String save(InputStream inputStream, Argument argument);

	/**
	 * deleting file with {@code requestContext }
	 * 
	 * @param requestContext
	 * @return
	 * @throws KDException
	 */
	boolean delete(RequestContext requestContext);

	/**
	 * preview file with {@code requestContext }
	 * 
	 * @param requestContext
	 * @return
	 * @throws KDException
	 */
	List<FileInfo> preview(RequestContext requestContext);

}
