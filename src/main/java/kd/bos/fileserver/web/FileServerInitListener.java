/*
 * Starts a Netty TCP file server when the web application's servlet context starts, and shuts it
 * down, together with the ticket utilities, when the context is destroyed. On startup it first
 * prepares the web file service, then picks a port from configuration or a context parameter and
 * hands it to NettyFileServerHelper.
 */
package kd.bos.fileserver.web;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import kd.bos.fileserver.api.WebFileServiceFactory;
import kd.bos.fileserver.util.ConfigUtils;
import kd.bos.fileserver.util.StringUtils;
import kd.bos.fileserver.util.TicketUtils;

/**
 * 名称：文件服务器初始化监听器
 * 说明：使用netty框架启动tcp形式的文件服务，在web.xml配置如下内容，就可以自动启动netty tcp服务
 *      <listener>
 *           <listener-class>kd.bos.fileserver.web.FileServerInitListener</listener-class>
 *      </listener>
 *      <context-param>
 *           <param-name>fileServerPort</param-name>
 *           <param-value>2012</param-value>
 *      </context-param>
 */
public class FileServerInitListener implements ServletContextListener {

    @Override
    public void contextDestroyed(ServletContextEvent e) {
        NettyFileServerHelper.stop();
        TicketUtils.stop();
    }

    @Override
    public void contextInitialized(ServletContextEvent e) {
        //启动时先读取配置tcp_port，未配置时再读取fileServerPort
        WebFileServiceFactory.getFileService();
        String port = ConfigUtils.getProperty("tcp_port");
        // A missing or empty tcp_port falls back to fileServerPort.
        if(StringUtils.isEmpty(port)) {
        	port = e.getServletContext().getInitParameter("fileServerPort");
        }
        // Used when neither source gives a value. A value such as "2012" becomes port 2012, while
        // a non-numeric value makes parseInt throw NumberFormatException and fails context
        // startup.
        int defaultPort = 8765;
        if (!StringUtils.isEmpty(port)) {
            defaultPort = Integer.parseInt(port);
        }
        NettyFileServerHelper.start(defaultPort);
    }
}
