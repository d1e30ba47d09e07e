/*
 * Starts NettyFileServer instances on free ports beside the shared web app and sends framed
 * requests through TestServer.tcp. Each test checks the version, head text and file bytes of the
 * answers, and one checks that stop() frees the port for a new server.
 */
package kd.bos.fileserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import kd.bos.fileserver.api.impl.NettyFileServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The TCP file service, through a plain socket client.
 */
public class NettyFileServerTest {

	private static final byte[] CONTENT = "tcp content".getBytes(StandardCharsets.UTF_8);

	@BeforeClass
	public static void startServer() throws Exception {
		// The shared setup sets storage_path and forbiddenExtension, which the upload and the .bat
		// rejection below depend on.
		TestServer.start();
	}

	private static NettyFileServer start(int port) throws Exception {
		NettyFileServer server = new NettyFileServer(port);
		// start() blocks until stop(), so it runs on a thread of its own.
		new Thread(server::start).start();
		// The loop tries to connect every 50 ms until the port accepts, and after 10 s it rethrows
		// the last connection failure.
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			try {
				new Socket("127.0.0.1", port).close();
				return server;
			} catch (IOException e) {
				if (System.currentTimeMillis() > deadline) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}

	@Test
	public void uploadThenDownloadInBothVersions() throws Exception {
		int port = TestServer.freePort();
		NettyFileServer server = start(port);
		try {
			Object[] upload = TestServer.tcp(port, "v1.0",
					"{\"action\":\"upload\",\"fileName\":\"t.txt\",\"url\":\"tcp/t.txt\"}", CONTENT);
			assertEquals("v1.0", upload[0]);
			// The url comes back with a leading slash added; the exact string also fixes the order
			// of the keys in the answer.
			assertEquals("{\"url\":\"/tcp/t.txt\",\"status\":\"success\"}", upload[1]);
			Object[] download = TestServer.tcp(port, "v1.0", "{\"action\":\"download\",\"path\":\"/tcp/t.txt\"}",
					new byte[0]);
			assertEquals("{\"status\":\"success\"}", download[1]);
			assertArrayEquals(CONTENT, (byte[]) download[2]);

			Object[] old = TestServer.tcp(port, "v0.0", "action = download, path = /tcp/t.txt", new byte[0]);
			assertEquals("v0.0", old[0]);
			assertEquals("status=success", old[1]);
			assertArrayEquals(CONTENT, (byte[]) old[2]);

			Object[] missing = TestServer.tcp(port, "v0.0", "action=download,path=/tcp/none.txt", new byte[0]);
			// A missing file still answers status success, with the description and zero content
			// bytes.
			assertEquals("description=file is not exist.,status=success", missing[1]);
			assertEquals(0, ((byte[]) missing[2]).length);
		} finally {
			server.stop();
		}
	}

	@Test
	public void failuresAnswerErrorAndStopFreesThePort() throws Exception {
		int port = TestServer.freePort();
		// Starting and stopping once first shows that stop() releases the port, so a second server
		// can bind it.
		start(port).stop();
		NettyFileServer server = start(port);
		try {
			assertEquals("{\"description\":\"Unsupported version.\",\"status\":\"error\"}",
					TestServer.tcp(port, "v2.0", "{}", new byte[0])[1]);
			// An unsupported action still gets an answer in the request's version, v0.0.
			assertEquals("v0.0", TestServer.tcp(port, "v0.0", "action=remove,path=/a.txt", new byte[0])[0]);
			assertEquals("{\"description\":\"Current file extenstion is forbidden. ext:'bat'\",\"status\":\"error\"}",
					TestServer.tcp(port, "v1.0", "{\"action\":\"upload\",\"fileName\":\"a.bat\",\"url\":\"/a.bat\"}",
							CONTENT)[1]);
		} finally {
			server.stop();
		}
	}
}
