package kd.bos.fileserver.api;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;

/**
 * The context of one call to WebFileService: the servlet request (null for callers without one),
 * the arguments, the uploaded file items, the url and isOverride.
 */
public class RequestContext {

	private HttpServletRequest request;

	private List<Argument> arguments;

	private List<FileItem> fileItems;

	private String url;

	private boolean isOverride;

	public RequestContext(HttpServletRequest request) {
		this.request = request;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public List<Argument> getArguments() {
		return arguments;
	}

	public void setArguments(List<Argument> arguments) {
		this.arguments = arguments;
	}

	public List<FileItem> getFileItems() {
		return fileItems;
	}

	public void setFileItems(List<FileItem> fileItems) {
		this.fileItems = fileItems;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public void setIsOverride(boolean isOverride) {
		this.isOverride = isOverride;
	}
}
