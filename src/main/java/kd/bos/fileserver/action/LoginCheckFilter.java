/*
 * Servlet filter that, when authentication is switched on in configuration, lets a request
 * continue only if it carries a ticket that TicketUtils.valideTicket accepts. Servlet paths
 * starting with /login skip the check, so a client can still ask for a ticket. The ticket is read
 * from a cookie named ticket, and from the request parameter of the same name only when no such
 * cookie exists. A missing or rejected ticket gets a JSON body with status error and a
 * description, written by writeResponseJson, and the chain is not continued.
 */
package kd.bos.fileserver.action;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.fileserver.util.ConfigUtils;
import kd.bos.fileserver.util.TicketUtils;

import org.codehaus.jackson.map.ObjectMapper;

public class LoginCheckFilter implements Filter {

	private static final ObjectMapper mapper = new ObjectMapper();
	private static final String TICKET = "ticket";

	@Override
	public void destroy() {

	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
			throws IOException, ServletException {

		HttpServletRequest httpRequest = (HttpServletRequest) req;
		String servletPath = httpRequest.getServletPath();
	
		// The check runs only when both conditions hold; if either fails, the else branch passes
		// the request straight down the chain.
		if(ConfigUtils.isEnableAuthenticate() && (!servletPath.startsWith("/login"))) {
			HttpServletResponse response = (HttpServletResponse) res;
			// 获取ticket
			String ticket = null;
			Cookie[] cookies = httpRequest.getCookies();
			if (cookies != null) {
				// The loop does not stop at the first match, so if several cookies are named
				// ticket, the last one's value is used.
				for (Cookie cookie : cookies) {
					if (cookie.getName().equals(TICKET)) {
						ticket = cookie.getValue();
					}
				}
			}
			// cookie中没有再从参数中获取
			if (ticket == null) {
				// A ticket cookie with an empty value still counts as present, so the parameter is
				// read only when no ticket cookie exists at all.
				ticket = httpRequest.getParameter(TICKET);
			}
			// 为空返回错误
			if (ticket == null) {
				Map<String, String> mpErr = new HashMap<>();
				mpErr.put("status", "error");
				mpErr.put("description", "未经授权的访问 :" + TICKET + "为空。");
				String sLoginJson = mapper.writeValueAsString(mpErr);
				writeResponseJson(response, sLoginJson);
				return;
			}

			// 验证这个ticket
			if (TicketUtils.valideTicket(ticket)) {
				// OK
				chain.doFilter(req, res);
				return;
			}
			// 认证未通过
			Map<String, Object> mpErr = new HashMap<>();
			mpErr.put("status", "error");
			mpErr.put("description", "此会话已失效。");
			String sLoginJson = mapper.writeValueAsString(mpErr);
			writeResponseJson(response, sLoginJson);
			return;
		}else {
			chain.doFilter(req, res);
			return;
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	private static void writeResponseJson(ServletResponse response, CharSequence result) throws IOException {
		// The content type is set before the stream is taken; closing the writer also closes the
		// BufferedOutputStream and the response stream under it.
		response.setContentType("text/json;charset=utf-8");
		OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(response.getOutputStream()),
				"utf-8");
		writer.write(result.toString());
		writer.flush();
		writer.close();
	}

}
