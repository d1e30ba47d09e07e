/*
 * Keeps at most one Netty file server active through a static runner guarded by class-level
 * synchronization. Calling start replaces any current server, and calling stop halts it and clears
 * the field.
 */
package kd.bos.fileserver.web;

import kd.bos.fileserver.api.impl.NettyFileServer;

public class NettyFileServerHelper {

    private static Bootstrap bootstrap;

    public static synchronized void start(int port) {
        // A repeated start stops the previous server first, so only one instance stays active.
        if (bootstrap != null) {
            bootstrap.stop();
        }
        bootstrap = new Bootstrap(new NettyFileServer(port));
        // Starting the server on its own named thread lets start return without waiting for it.
        Thread thread = new Thread(bootstrap);
        thread.setName("fileserver-thread");
        thread.start();
    }

    public static synchronized void stop() {
        if (bootstrap != null) {
            bootstrap.stop();
        }
        bootstrap = null;
    }

    public static class Bootstrap implements Runnable {

        private NettyFileServer server;

        public Bootstrap(NettyFileServer server) {
            this.server = server;
        }

        @Override
        public void run() {
            if (server != null) {
                server.start();
            }
        }

        public void stop() {
            if (server != null) {
                server.stop();
            }
        }
    }

}
