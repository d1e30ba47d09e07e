/*
 * Holds the status, description and typed data of one action's answer as plain properties; nothing
 * is checked or defaulted, so any field left unset stays null.
 */
package kd.bos.fileserver.action;

/**
 * The answer of an action, written as JSON by JSONUtils.
 */
public class Result<T> {

	private String status;

	private String description;

	private T data;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}
