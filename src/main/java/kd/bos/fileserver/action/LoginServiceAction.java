/*
 * Issues a ticket to a client that sends the configured user name and password as cookies named
 * userName and passWord. The expected values come from the storage strategy's properties user and
 * password, each defaulting to an empty string. The cookie password goes through
 * FileServerEncrypter.decode before it is compared. The outcome is written to the response as a
 * UTF-8 JSON Result: status success with the ticket as data, or status error with a description,
 * which is also the answer when authentication is disabled.
 */
package kd.bos.fileserver.action;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.fileserver.api.StorageStrategy;
import kd.bos.fileserver.api.impl.DefaultStorageStrategy;
import kd.bos.fileserver.encrypter.FileServerEncrypter;
import kd.bos.fileserver.util.ConfigUtils;
import kd.bos.fileserver.util.JSONUtils;
import kd.bos.fileserver.util.TicketUtils;

public class LoginServiceAction {
	
	/**
	 * Shared strategy instance; getProperty only delegates to it.
	 */
	private StorageStrategy storageStrategy = DefaultStorageStrategy.instance;
	
	private String getProperty(String key, String defaultValue) {
	    return storageStrategy.getProperty(key, defaultValue);
	}
	/**
	 * getTicket
	 * 
	 * @param servletRequest
	 * @param servletResponse
	 * @throws IOException
	 */
	public void getTicket(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
		boolean enableAuthenticate = ConfigUtils.isEnableAuthenticate();

		OutputStream writer = servletResponse.getOutputStream();

		Result<String> result = new Result<>();
		try {
			if (!enableAuthenticate) {
				result.setStatus("error");
				result.setDescription("Fileserver validation permission is not enabled: enable_authenticate = false");
			} else {
				String _userName = getProperty("user", "");
				String _passWord = getProperty("password", "");
				String userName = null;
				String passWord = null;

				// 获取用户名/密码
				Cookie[] cookies = servletRequest.getCookies();
				if (cookies != null) {
					for (Cookie cookie : cookies) {
						if (cookie.getName().equals("userName")) {
							userName = cookie.getValue();
						} else if (cookie.getName().equals("passWord")) {
							passWord = cookie.getValue();
						}
					}
				}

				// The configured value is the receiver of equals, so a missing userName cookie
				// (null) counts as a mismatch instead of throwing.
				if (!_userName.equals(userName) || !_passWord.equals(FileServerEncrypter.decode(passWord))) {
					result.setStatus("error");
					result.setDescription("get ticket failed : unauthourize user/password.");
				} else {
					result.setStatus("success");
					result.setData(TicketUtils.getTicket());
				}
			}
			String jsonResult = JSONUtils.toString(result);
			writer.write(jsonResult.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			result.setStatus("error");
			result.setDescription(getTraceMessage(e));
			writer.write(JSONUtils.toString(result).getBytes(StandardCharsets.UTF_8));
		} finally {
			// The response stream is flushed and closed on every path, so nothing further can be
			// written to this response by the caller.
			writer.flush();
			writer.close();
		}
	}

	private String getTraceMessage(Exception e) {
		return "get ticket failed : " + e.getClass().getName();
	}

}
