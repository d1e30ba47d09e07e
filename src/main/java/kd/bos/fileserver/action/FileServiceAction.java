/*
 * Serves file-server HTTP requests: download and preview, two kinds of multipart upload, delete,
 * existence checks, and lists of allowed or forbidden extensions. Each public handler first calls
 * checkAuth, then reads its parameters through resolveArgument or a multipart parse, hands the
 * work to a WebFileService from WebFileServiceFactory, and writes the outcome to the response
 * stream, mostly as a JSON Result. Paths go through checkFilePath and dealFileName before they
 * reach the service. setJsonResponse sets the JSON content type and the CORS headers, using
 * settings from the shared DefaultStorageStrategy.
 */
package kd.bos.fileserver.action;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileserver.api.Argument;
import kd.bos.fileserver.api.FileInfo;
import kd.bos.fileserver.api.RequestContext;
import kd.bos.fileserver.api.StorageStrategy;
import kd.bos.fileserver.api.StorageType;
import kd.bos.fileserver.api.WebFileService;
import kd.bos.fileserver.api.WebFileServiceFactory;
import kd.bos.fileserver.api.impl.DefaultStorageStrategy;
import kd.bos.fileserver.util.ConfigUtils;
import kd.bos.fileserver.util.JSONUtils;
import kd.bos.fileserver.util.ResolveUtils;
import kd.bos.fileserver.util.StringUtils;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

public class FileServiceAction {

	/**
	 * Request header that checkAuth reads when ConfigUtils enables checking; its value must equal
	 * FILESERVICE_AUTH_VALUE exactly.
	 */
	private static final String FILESERVICE_AUTH_KEY = "ecivreselif-1210chilove";
	private static final String FILESERVICE_AUTH_VALUE = "<FILESERVICE_AUTH_VALUE>";

	/**
	 * Result statuses: SUCCESS for a completed call, including a missing file on download and a
	 * false exists answer; FAILED for a missing path or an unsuccessful delete; ERROR when an
	 * exception is caught.
	 */
	public static final String SUCCESS = "success";
	public static final String ERROR = "error";
	public static final String FAILED = "failed";
	
	/**
	 * Shared strategy that supplies the temp upload directory, the CORS origins and the extension
	 * lists.
	 */
	private StorageStrategy storageStrategy = DefaultStorageStrategy.instance;

	/**
	 * 日志对象
	 */
	private Logger logger = Logger.getLogger(FileServiceAction.class);

	/**
	 * Only upload() uses this field; the other handlers call getService(), which asks the factory
	 * again on each call.
	 */
	WebFileService service = WebFileServiceFactory.getFileService();
	

	/**
	 * 下载服务端指定目录文件
	 * 
	 * @param servletRequest
	 * @param servletResponse
	 * @throws IOException
	 */
	public void getFile(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
		// Passing null makes resolveArgument take the path from the "path" request parameter.
		getFileWithPath(null, servletRequest, servletResponse);
	}

	void getFileWithPath(String path, HttpServletRequest servletRequest, HttpServletResponse servletResponse)
			throws IOException {
		// The stream is taken first so that argument errors and KDException results can be written
		// to the same response.
		OutputStream writer = servletResponse.getOutputStream();

		Result<String> result = new Result<>();
		try {
			// Must run before any getParameter call, or parameters would not be decoded as UTF-8.
			servletRequest.setCharacterEncoding("UTF-8");
			checkAuth(servletRequest);
			// On an empty path, resolveArgument has already written a FAILED JSON body and returns
			// null.
			Argument argument = resolveArgument(path, servletRequest, writer);
			// 参数无效时已写出错误结果
			if (argument == null) {
				writer.close();
				return;
			}
			RequestContext context = new RequestContext(servletRequest);
			context.setArguments(Arrays.asList(argument));
			List<FileInfo> fileInfos = null;
			// 预览操作
			if ("true".equals(context.getRequest().getHeader("preview"))) {
				fileInfos = getService().preview(context);
				if (fileInfos != null && fileInfos.size() > 0) {
					FileInfo fileInfo = fileInfos.get(0);
					servletResponse.addHeader("fromCache", "true");
					servletResponse.addHeader("cacheId", fileInfo.getFileName());
					servletResponse.setStatus(HttpServletResponse.SC_OK);
					InputStream in = fileInfo.getInputStream();
					try {
						byte[] buffer = new byte[1024];
						int len = 0;
						// Copies in 1024-byte chunks; read returns -1 at end of stream, which ends
						// the loop.
						while ((len = in.read(buffer)) > 0) {
							writer.write(buffer, 0, len);
						}
					} finally {
						if (in != null) {
							in.close();
						}
					}
					writer.close();
					return;
				} else {
					servletResponse.setStatus(HttpServletResponse.SC_OK);
					writer.close();
					return;
				}
			}
			// 下载操作
			fileInfos = getService().download(context);
            argument.setIsDone(true);
			// An empty result is not an error: the client gets isFileExist=false and a JSON body
			// with status success.
			if (fileInfos.size() == 0) {
				servletResponse.setHeader("isFileExist", "false");
				setJsonResponse(servletRequest, servletResponse);
				result.setDescription("file is not exist.");
				result.setStatus(SUCCESS);
				String jsonResult = JSONUtils.toString(result);
				writer.write(jsonResult.getBytes("UTF-8"));
			} else {
				String isAttachment = servletRequest.getParameter("a");
				String agent = servletRequest.getHeader("USER-AGENT");
				// 客户端使用的是否Firefox浏览器
				boolean isFireFox = agent != null && agent.toLowerCase().indexOf("firefox") > 0;
				// 取第一条作为结果
				FileInfo fileInfo = fileInfos.get(0);
				String rFileName;
				// Firefox gets an RFC 2047 encoded-word, e.g. "a.txt" becomes
				// "=?UTF-8?B?YS50eHQ=?="; other agents get URL encoding, where a space becomes
				// '+'.
				if (isFireFox) {
					rFileName = "=?UTF-8?B?"
							+ new String(Base64.getEncoder().encode(fileInfo.getFileName().getBytes("UTF-8"))) + "?=";
				} else {
					rFileName = URLEncoder.encode(fileInfo.getFileName(), "UTF-8");
				}

				String ext = fileInfo.getExtension();
				// Three cases: a=t forces an octet-stream attachment; jpg/jpeg/gif/png/bmp get an
				// image/<ext> type and no content-disposition, so they show inline; anything else,
				// including a null extension, is sent as an attachment with no explicit content
				// type.
				if ("t".equals(isAttachment)) {
					// 附件下载，直接让浏览器弹出文件保存对话框。
					servletResponse.setContentType("application/OCTET-STREAM;charset=gb2312");
					servletResponse.setHeader("content-disposition", "attachment;filename=" + rFileName);
				} else if ("jpg".equalsIgnoreCase(ext) || "jpeg".equalsIgnoreCase(ext) || "gif".equalsIgnoreCase(ext)
						|| "png".equalsIgnoreCase(ext) || "bmp".equalsIgnoreCase(ext)) {
					servletResponse.setContentType("image/" + ext.toLowerCase());
					// 实现文件内联显示，如果是图片文件，则直接显示
				} else {
					servletResponse.setHeader("content-disposition", "attachment;filename=" + rFileName);
				}
				// Sends the file's modification time as an HTTP date header.
				servletResponse.setDateHeader("Last-Modified", fileInfo.getLastModifiedTime());
				servletResponse.setStatus(HttpServletResponse.SC_OK);
				InputStream in = fileInfo.getInputStream();
				try {
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = in.read(buffer)) > 0) {
						writer.write(buffer, 0, len);
					}
					writer.flush();
				} catch (Exception e) {
					logger.error(e);
					throw e;
				} finally {
					if (in != null) {
						in.close();
					}
				}
			}
		} catch (KDException e) {
			// A KDException, such as failed authorization or a rejected path, is reported as an
			// error JSON body marked by the internalError header.
			servletResponse.setHeader("internalError", "true");
			setJsonResponse(servletRequest, servletResponse);
			result.setStatus(ERROR);
			result.setDescription(e.getMessage());
			String jsonResult = JSONUtils.toString(result);
			writer.write(jsonResult.getBytes("UTF-8"));
			logger.error(e);
		}
		writer.close();
	}

	/**
	 * Checks only when ConfigUtils.isCheckAuthEnable() is true; a missing header gives null, which
	 * never equals the constant, so the request is rejected. Callers catch the KDException and
	 * report it as ERROR.
	 */
	private void checkAuth(HttpServletRequest servletRequest) {
		if (ConfigUtils.isCheckAuthEnable()) {
			String authValue = servletRequest.getHeader(FILESERVICE_AUTH_KEY);
			if (!FILESERVICE_AUTH_VALUE.equals(authValue)) {
				throw new KDException("未经授权的访问！ ");
			}
		}
	}

	/**
	 * 上传图片
	 * 
	 * @param servletRequest
	 * @param servletResponse
	 * @throws IOException
	 */
	public void uploadImage(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
		// resoveParameter fills the context from the multipart form. If the form carried an
		// "arguments" list, upload runs once per argument with the service for that argument's
		// storage type, always using the same context, and the results are concatenated. Otherwise
		// one upload runs on the default service.
		setJsonResponse(servletRequest, servletResponse);
		OutputStream out = servletResponse.getOutputStream();
		Result<List<FileInfo>> result = new Result<>();
		try {
			checkAuth(servletRequest);
			RequestContext context = new RequestContext(servletRequest);
			resoveParameter(context);
			List<FileInfo> results = new ArrayList<>();
			if (context.getArguments() != null) {
				List<Argument> arguments = context.getArguments();
				for (Argument argument : arguments) {
					List<FileInfo> fileInfos = getService(argument.getStorageType()).upload(context);
					argument.setIsDone(true);
					results.addAll(fileInfos);
				}
			} else {
				results = getService().upload(context);
			}
			result.setData(results);
			result.setStatus(SUCCESS);
		} catch (KDException e) {
			result.setStatus(ERROR);
			result.setDescription(e.getMessage());
			logger.error(e);
		}
		// The JSON result is written on both the success path and the KDException path.
		String jsonResult = JSONUtils.toString(result);
		OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
		writer.write(jsonResult);
		writer.close();
	}

	/**
	 * 删除指定文件
	 * 
	 * @param servletRequest
	 * @param servletResponse
	 * @throws IOException
	 */
	public void remove(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
		// Resolves the path the same way downloads do and maps the service's boolean delete result
		// to SUCCESS or FAILED.
		setJsonResponse(servletRequest, servletResponse);
		OutputStream writer = servletResponse.getOutputStream();
		servletRequest.setCharacterEncoding("UTF-8");
		Result<String> result = new Result<>();
		try {
			checkAuth(servletRequest);
			Argument argument = resolveArgument(null, servletRequest, writer);
			// 参数无效时已写出错误结果
			if (argument == null) {
				writer.close();
				return;
			}
			RequestContext context = new RequestContext(servletRequest);
			context.setArguments(Arrays.asList(argument));
			boolean success = getService().delete(context);
            argument.setIsDone(true);
			if (success)
				result.setStatus(SUCCESS);
			else
				result.setStatus(FAILED);
		} catch (KDException e) {
			result.setStatus(ERROR);
			result.setDescription(e.getMessage());
			logger.error(e);
		}
		String jsonResult = JSONUtils.toString(result);
		writer.write(jsonResult.getBytes("UTF-8"));
		writer.close();
	}
	
	/**
	 * Joins the strategy's forbidden extensions with commas, e.g. ["exe","bat"] gives "exe,bat"; a
	 * null or empty list gives "".
	 */
	public void getForbiddenExtensions(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
		setJsonResponse(servletRequest, servletResponse);
		OutputStream writer = servletResponse.getOutputStream();
		servletRequest.setCharacterEncoding("UTF-8");
		Result<String> result = new Result<>();
		try {
			checkAuth(servletRequest);
			List<String> forbiddenExtensions = storageStrategy.getForbiddenExtensions();
			String resultData = "";
			if(forbiddenExtensions != null && !forbiddenExtensions.isEmpty()) {
				StringBuilder forbiddenSB = new StringBuilder();
				for(String extension : forbiddenExtensions) {
					forbiddenSB.append(extension+",");
				}
				// Drops the trailing comma added after the last extension.
				resultData = forbiddenSB.substring(0, forbiddenSB.length()-1);
			}
			result.setStatus(SUCCESS);
			result.setData(resultData);
		} catch (KDException e) {
			logger.error(e);
			result.setStatus(ERROR);
			result.setDescription(e.getMessage());
			logger.error(e);
		}
		String jsonResult = JSONUtils.toString(result);
		writer.write(jsonResult.getBytes("UTF-8"));
		writer.close();
	}
	
	/**
	 * Same joining as getForbiddenExtensions, applied to the allowed list.
	 */
	public void getAllowExtensions(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
		setJsonResponse(servletRequest, servletResponse);
		OutputStream writer = servletResponse.getOutputStream();
		servletRequest.setCharacterEncoding("UTF-8");
		Result<String> result = new Result<>();
		try {
			checkAuth(servletRequest);
			List<String> allowExtensions = storageStrategy.getAllowExtensions();
			String resultData = "";
			if(allowExtensions != null && !allowExtensions.isEmpty()) {
				StringBuilder allowSB = new StringBuilder();
				for(String extension : allowExtensions) {
					allowSB.append(extension+",");
				}
				resultData = allowSB.substring(0, allowSB.length()-1);
			}
			result.setStatus(SUCCESS);
			result.setData(resultData);
		} catch (KDException e) {
			logger.error(e);
			result.setStatus(ERROR);
			result.setDescription(e.getMessage());
			logger.error(e);
		}
		String jsonResult = JSONUtils.toString(result);
		writer.write(jsonResult.getBytes("UTF-8"));
		writer.close();
	}
	
	/**
	 * 判断文件是否存在
	 * @param servletRequest
	 * @param servletResponse
	 * @throws IOException
	 */
	public void exists(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
		// The path parameter defaults to "" and is not URL-decoded here. The version suffix is
		// stripped before checkFilePath, the reverse of the order in resolveArgument. Any
		// Exception, not only KDException, becomes an ERROR result.
		servletRequest.setCharacterEncoding("UTF-8");
		String path = servletRequest.getParameter("path");
		path = path == null ? "" : path;
		path = dealFileName(path);
		
		setJsonResponse(servletRequest, servletResponse);
		OutputStream writer = servletResponse.getOutputStream();
		
		Result<String> result = new Result<>();
		try{
			checkAuth(servletRequest);
			checkFilePath(path);
			if(getService().exists(new RequestContext(servletRequest),path)){
				result.setStatus(SUCCESS);
				result.setData("true");
			}else{
				result.setStatus(SUCCESS);
				result.setData("false");
			}
		}catch (Exception e) {
			logger.error(String.format("bos-fileserver.FileServiceAction#exist err found path: %s", path),e);
			result.setStatus(ERROR);
			result.setDescription(e.getMessage());
		}
		String jsonResult = JSONUtils.toString(result);
		writer.write(jsonResult.getBytes(StandardCharsets.UTF_8));
		writer.close();
	}

	/**
	 * 上传文件
	 * @param servletRequest
	 * @param servletResponse
	 * @throws IOException
	 */
	public void upload(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
			throws IOException {
		// A second upload protocol: a multipart body with one "file" field and one "header" field
		// holding JSON. The header's magic must equal a fixed string, and its other fields fill an
		// Argument passed with the file stream to service.save, which returns the stored url. Any
		// Throwable becomes ERROR with a stack trace cut to 500 characters.
		Map<String, String> resultMap = new HashMap<>();
		setJsonResponse(servletRequest, servletResponse);
		OutputStream out = servletResponse.getOutputStream();

		List<FileItem> fileItems = null;
		try {
			checkAuth(servletRequest);
			String uploadTempDir = getServerTempPath(servletRequest);
			DiskFileItemFactory factory = new DiskFileItemFactory();
			// Items up to 20 * 1024 = 20480 bytes stay in memory; larger ones are written to
			// tempDir.
			factory.setSizeThreshold(20 * 1024);
			Path tempDir = new File(uploadTempDir).toPath();
			// Creates the temp directory on demand; a failure is wrapped as createDirectoryFailed.
			if (!Files.exists(tempDir)) {
				try {
					Files.createDirectories(tempDir);
				} catch (Exception ex) {
					throw new KDException(ex, BosErrorCode.createDirectoryFailed,
							"can't create directory, path:'" + uploadTempDir + "'");
				}
			}
			factory.setRepository(tempDir.toFile());
			ServletFileUpload upload = new ServletFileUpload(factory);
			String headerStr = null;
			InputStream in = null;
			try {
				fileItems = upload.parseRequest(servletRequest);
			} catch (FileUploadException e1) {
				throw new KDException(e1, BosErrorCode.uploadFailed, e1.getMessage());
			}
			// A second "file" field is rejected; fields with other names are ignored.
			for (FileItem fileItem : fileItems) {
				if ("file".equals(fileItem.getFieldName())) {
					if (in != null)
						throw new KDException(BosErrorCode.uploadFailed, "Can't not upload multiple files.");
					in = fileItem.getInputStream();
				} else if ("header".equals(fileItem.getFieldName())) {
					headerStr = fileItem.getString("UTF-8");
				}
			}
			if (headerStr == null) {
				throw new KDException(BosErrorCode.uploadFailed, "Illegal upload.");
			} else {
				Map<String, String> header = JSONUtils.cast(headerStr, HashMap.class);
				String magic = header.get("magic");
				if (!"kdcomicinternal".equals(magic)) {
					throw new KDException(BosErrorCode.uploadFailed, "Illegal upload.");
				}
				Argument argument = new Argument();
				String url = header.get("url");
				// Adds a leading slash before checking, e.g. "docs/a.txt" becomes "/docs/a.txt".
				if (url != null) {
					if (!url.startsWith("/"))
						url = "/" + url;
					checkFilePath(url);
					argument.setUrl(url);
				}
				argument.setFileName(header.get("fileName"));
				argument.setIsolation(header.get("isolation"));
				// Overriding stays on unless isOverride is exactly "false". Boolean.valueOf is
				// true only for "true" in any case, and null gives false.
				boolean not_override = "false".equals(header.get("isOverride"));
				argument.setIsOverride(!not_override);
				argument.setCreateNewFileWhenExists(Boolean.valueOf(header.get("createNewFileWhenExists")));
				// cacheId is read only when uploadCache is "true".
				if ("true".equals(header.get("uploadCache"))) {
					argument.setIsUploadCache(true);
					argument.setCacheId(header.get("cacheId"));
				}
				try {
					url = service.save(in, argument);
					resultMap.put("url", url);
					resultMap.put("status", SUCCESS);
				} catch (Throwable t) {
					resultMap.put("status", ERROR);
					resultMap.put("description", getThrowableStackTraceMessage(t));
				} finally {
					// The stream is closed whether or not save succeeded, and close errors are
					// ignored so the result is still written.
					try {
						in.close();
					} catch (Throwable t) {
						// Ignore
					}
				}
			}
		} catch (Throwable t) {
			resultMap.put("status", ERROR);
			resultMap.put("description", getThrowableStackTraceMessage(t));
		} finally {
			// Deletes the temp data of every parsed item, on success and on failure alike.
			if (fileItems != null) {
				for (FileItem fileItem : fileItems) {
					try {
						fileItem.delete();
					} catch (Throwable t) {
						// Ignore
					}
				}
			}
		}
		String result = ResolveUtils.resolveJson(resultMap);
		OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
		writer.write(result);
		writer.close();
	}

	/**
	 * The printed stack trace is cut to its first 500 characters for the response description.
	 */
	private String getThrowableStackTraceMessage(Throwable th) {
		try (StringWriter sw = new StringWriter(); PrintWriter writer = new PrintWriter(sw);) {
			th.printStackTrace(writer);
			writer.flush();
			String result = sw.toString();

			if (result.length() > 500) {
				return result.substring(0, 500);
			}

			return result;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void resoveParameter(RequestContext context) {
		String uploadTempDir = getServerTempPath(context.getRequest());
		DiskFileItemFactory factory = new DiskFileItemFactory();
		factory.setSizeThreshold(20 * 1024);
		Path tempDir = new File(uploadTempDir).toPath();
		if (!Files.exists(tempDir)) {
			try{
				Files.createDirectories(tempDir);
			}catch(Exception ex){
				throw new KDException(ex, BosErrorCode.createDirectoryFailed,"can't create directory, path:'"+uploadTempDir+"'");
			}
		}
		factory.setRepository(tempDir.toFile());
		ServletFileUpload upload = new ServletFileUpload(factory);
		try {
			List<FileItem> fileItems = upload.parseRequest(context.getRequest());
			for (FileItem fileItem : fileItems) {
				if (fileItem.isFormField()) {
					String name = fileItem.getFieldName();
					if (name.equals("arguments")) {
						String value = fileItem.getString("UTF-8");
						try {
							// Malformed JSON is ignored and the context arguments are left unset,
							// so uploadImage then falls back to a single upload on the default
							// service.
							List<Argument> arguments = JSONUtils.cast(value, ArrayList.class, Argument.class);
							context.setArguments(arguments);
						} catch (Exception e) {
							// 参数格式不正确时忽略
						}
					} else if (name.equals("url")) {
						String value = fileItem.getString("UTF-8");
						if (value != null) {
							checkFilePath(value);
						}
						context.setURL(value);
					} else if (name.equals("isOverride")) {
						String value = fileItem.getString("UTF-8");
						context.setIsOverride("true".equals(value) || "1".equals(value));
					}
				} else {
					if (context.getFileItems() == null) {
						context.setFileItems(new ArrayList<FileItem>());
					}
					context.getFileItems().add(fileItem);
				}
			}

			if (context.getFileItems().size() > 1) {
				throw new KDException(BosErrorCode.uploadFailed, "Only one file uploading is allowed.");
			}
		} catch (FileUploadException | UnsupportedEncodingException e) {
			throw new KDException(e, BosErrorCode.resoveParameterFailed, "can't resove request parameter.", e);
		}
	}

	/**
	 * 解析参数
	 * 
	 * @param path
	 * @param servletRequest
	 * @param writer
	 * @return
	 * @throws IOException
	 * @throws UnsupportedEncodingException
	 */
	protected Argument resolveArgument(String path, HttpServletRequest servletRequest, OutputStream writer)
			throws IOException, UnsupportedEncodingException {
		String isOverride = servletRequest.getParameter("isOverride");
		if (path == null)
			path = servletRequest.getParameter("path");

		Result<String> result = new Result<>();
		Argument argument = new Argument();
		if (StringUtils.isEmpty(path)) {
			result.setStatus(FAILED);
			result.setDescription("path is required");
			String jsonResult = JSONUtils.toString(result);
			writer.write(jsonResult.getBytes("UTF-8"));
			return null;
		} else {
			// URLDecoder also turns '+' into a space.
			path = URLDecoder.decode(path, "UTF-8");
			checkFilePath(path);
			path = dealFileName(path);
			argument.setPath(path);
		}
		if (StringUtils.isNotEmpty(isOverride)) {
			argument.setIsOverride("true".equals(isOverride) || "1".equals(isOverride));
		}
		return argument;
	}

	/**
	 * Rejects "../", "..\\", "./" or "~/" anywhere in the path and ".." at its end, e.g.
	 * "/docs/./x" fails while "/docs/file..txt" passes.
	 */
	private void checkFilePath(String path) {
		if (path.contains("../") || path.contains("..\\") || path.endsWith("..") || path.contains("./") || path.contains("~/"))
			throw new KDException("the path can not contains ('../' or '..' or './' or '~/')");
	}

	/**
	 * Strips trailing version suffixes (?v=1, &v=1, ?v=1.0, &v=1.0, ?v=0.5, &v=0.5) and recurses
	 * until a pass removes nothing. For example, "/a.png?v=1&v=1.0" loses "&v=1.0", then on the
	 * next call "?v=1", and returns "/a.png".
	 */
	private static String dealFileName(String path) {
		boolean finished = true;
		if (path.endsWith("?v=1")) {
			int index = path.lastIndexOf("?v=1");
			path = path.substring(0, index);
			finished = false;
		}
		if (path.endsWith("&v=1")) {
			int index = path.lastIndexOf("&v=1");
			path = path.substring(0, index);
			finished = false;
		}
		if (path.endsWith("?v=1.0")) {
			int index = path.lastIndexOf("?v=1.0");
			path = path.substring(0, index);
			finished = false;
		}
		if (path.endsWith("&v=1.0")) {
			int index = path.lastIndexOf("&v=1.0");
			path = path.substring(0, index);
			finished = false;
		}
		if (path.endsWith("?v=0.5")) {
			int index = path.lastIndexOf("?v=0.5");
			path = path.substring(0, index);
			finished = false;
		}
		if (path.endsWith("&v=0.5")) {
			int index = path.lastIndexOf("&v=0.5");
			path = path.substring(0, index);
			finished = false;
		}
		if (finished)
			return path;

		return dealFileName(path);
	}

	/**
	 * When origins are configured, the request Origin is echoed with credentials true only on an
	 * exact match; otherwise the header is "*" with credentials false. With no list configured,
	 * any Origin header is echoed and credentials stay false. Headers must be set before body
	 * bytes are written.
	 */
	protected void setJsonResponse(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
		servletResponse.setCharacterEncoding("UTF-8");
		servletResponse.setContentType("application/json; charset=utf-8");

		String origin = "*";
		String credentials = "false";
		List<String> allowedOrigins = storageStrategy.getCORSAllowedOrigin();
		boolean originMatched = false;
		if (allowedOrigins != null && allowedOrigins.size() > 0) {
			for (String allowedOrigin : allowedOrigins) {
				if (allowedOrigin.equals(servletRequest.getHeader("Origin"))) {
					origin = servletRequest.getHeader("Origin");
					originMatched = true;
					break;
				}
			}
			if (originMatched) {
				credentials = "true";
			}
		} else if (servletRequest.getHeader("Origin") != null) {
			origin = servletRequest.getHeader("Origin");
		}

		servletResponse.setHeader("Access-Control-Allow-Origin", origin);
		servletResponse.setHeader("Access-Control-Allow-Methods", "POST, GET, PUT, OPTIONS, DELETE, PATCH");
		servletResponse.setHeader("Access-Control-Max-Age", "3600");
		servletResponse.setHeader("Access-Control-Allow-Headers", "Origin, X-Requested-With, Content-Type, Accept");
		servletResponse.setHeader("Access-Control-Allow-Credentials", credentials);
	}

	public WebFileService getService() {
		return WebFileServiceFactory.getFileService();
	}

	public WebFileService getService(StorageType storageType) {
		return WebFileServiceFactory.getFileService(storageType);
	}
	
	protected String getServerTempPath(HttpServletRequest servletRequest) {
		return storageStrategy.getServerTempPath(servletRequest);
	}
}
