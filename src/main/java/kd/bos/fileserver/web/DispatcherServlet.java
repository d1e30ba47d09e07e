/*
 * Maps each request's exact servlet path to one method of two action objects. Both objects are
 * created once per servlet instance and shared by every request thread.
 */
package kd.bos.fileserver.web;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.fileserver.action.FileServiceAction;
import kd.bos.fileserver.action.LoginServiceAction;

/**
 * 名称：文件服务请求分发
 * 说明：按请求路径调用FileServiceAction和LoginServiceAction的方法，不区分HTTP方法；其它路径返回404
 */
public class DispatcherServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * This single instance serves all concurrent requests that reach this servlet.
     */
    private FileServiceAction fileServiceAction = new FileServiceAction();

    private LoginServiceAction loginServiceAction = new LoginServiceAction();

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The path must match one case exactly, letter case included, so /file/getimage.do or a
        // path with an extra segment falls to the 404 branch.
        switch (request.getServletPath()) {
        case "/file/getImage.do":
            fileServiceAction.getFile(request, response);
            break;
        case "/file/uploadImage.do":
            fileServiceAction.uploadImage(request, response);
            break;
        case "/file/upload.do":
            fileServiceAction.upload(request, response);
            break;
        case "/file/remove.do":
            fileServiceAction.remove(request, response);
            break;
        case "/file/exists.do":
            fileServiceAction.exists(request, response);
            break;
        case "/file/getForbiddenExtensions.do":
            fileServiceAction.getForbiddenExtensions(request, response);
            break;
        case "/file/getAllowExtensions.do":
            fileServiceAction.getAllowExtensions(request, response);
            break;
        case "/login/getTicket.do":
            loginServiceAction.getTicket(request, response);
            break;
        default:
            // sendError leaves the container to write the 404 answer.
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
