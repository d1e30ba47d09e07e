/*
 * Starts one Jetty server that runs src/main/webapp on a free port, so every test class shares the
 * same app and files. Before that it writes a storage map into a fresh temp folder and sets the
 * server's settings as system properties. start() is synchronized and returns at once after the
 * first run, so each test class can call it from @BeforeClass. The HTTP helpers send requests to
 * the stored base url and read the whole answer body, and tcp() speaks the framed protocol of the
 * TCP file service.
 */
package kd.bos.fileserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import com.google.common.io.ByteStreams;

import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the real web app (src/main/webapp with its web.xml) in Jetty once for all tests, with
 * its settings as system properties, and talks to it over HTTP and TCP.
 */
public class TestServer {

	/**
	 * start() sets these fields, and tests read them to find where files land.
	 */
	public static File root;
	public static File store;
	public static File cache;
	public static File tenantDisk;
	public static int tcpPort;
	/**
	 * base is set last, after Jetty has started, so it also marks a completed start; if start
	 * fails it stays null and a later call runs the setup again.
	 */
	private static String base;

	public static synchronized void start() throws Exception {
		if (base != null) {
			return;
		}
		root = Files.createTempDirectory("fileserver-test").toFile();
		store = new File(root, "store");
		cache = new File(root, "cache");
		tenantDisk = new File(root, "tenant-disk");
		File storageMap = new File(root, "storagemap.properties");
		// Two keys share the prefix tenantA/2019, so tests can check that the deeper
		// tenantA/2019/10 wins.
		Files.write(storageMap.toPath(), ("tenantA/2019=" + tenantDisk.getPath() + "\ntenantA/2019/10=" + root
				+ "/tenant-2019-10\n").getBytes(StandardCharsets.UTF_8));
		tcpPort = freePort();
		// HttpURLConnection drops an Origin header without this
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
		System.setProperty("storage_path", store.getPath());
		System.setProperty("previewcache.path", cache.getPath());
		System.setProperty("storagemap.properties.filepath", storageMap.getPath());
		// tcp_port makes the web app start its TCP file service on this port, which WebAppJobsTest
		// reaches.
		System.setProperty("tcp_port", String.valueOf(tcpPort));
		// The tests assert against these values: the forbidden list, the allowed CORS origin, and
		// the user and password that getTicket accepts.
		System.setProperty("forbiddenExtension", "exe,bat");
		System.setProperty("corsAllowedOrigin", "http://allowed.test");
		System.setProperty("user", "admin");
		System.setProperty("password", "secret");

		// Port 0 lets Jetty pick a free port, which is read back from the first connector below.
		Server server = new Server(0);
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		// Parent-first loading gives the web app the same classes as the tests, so changes a test
		// makes to shared state such as DefaultStorageStrategy.instance are what the app sees.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public static int freePort() throws Exception {
		// Binding port 0 gets a free port from the OS, and the socket is closed before return so
		// the caller can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static class Response {
		public int code;
		public HttpURLConnection connection;
		public byte[] body;

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		@SuppressWarnings("unchecked")
		public Map<String, Object> json() throws Exception {
			return new ObjectMapper().readValue(body, Map.class);
		}

		public String header(String name) {
			return connection.getHeaderField(name);
		}
	}

	/**
	 * headers are name, value pairs.
	 */
	public static Response get(String path, String... headers) throws Exception {
		// With no body, send leaves the connection on its default method, GET.
		return send(open(path, headers), null);
	}

	/**
	 * fields are name, value pairs; the file goes in the part "file" when fileName is not null.
	 */
	public static Response post(String path, String fileName, byte[] content, String... fields) throws Exception {
		// The nanoTime suffix makes it unlikely that the boundary appears inside the content.
		String boundary = "----kdtest" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Each name, value pair becomes a text part; an odd number of fields throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fields.length; i += 2) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
					+ fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		if (fileName != null) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(content);
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpURLConnection connection = open(path, "Content-Type", "multipart/form-data; boundary=" + boundary);
		connection.setRequestMethod("POST");
		return send(connection, body.toByteArray());
	}

	private static HttpURLConnection open(String path, String... headers) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		return connection;
	}

	private static Response send(HttpURLConnection connection, byte[] body) throws Exception {
		if (body != null) {
			// setDoOutput must be set before getOutputStream, and closing the stream sends the
			// body.
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
		}
		Response response = new Response();
		response.connection = connection;
		// getResponseCode sends the request if it has not been sent yet. Codes of 400 and up keep
		// their body in the error stream, which can be null and is then read as an empty body.
		response.code = connection.getResponseCode();
		InputStream in = response.code < 400 ? connection.getInputStream() : connection.getErrorStream();
		response.body = in == null ? new byte[0] : ByteStreams.toByteArray(in);
		return response;
	}

	/**
	 * One request to the TCP file service: returns the answer's version, head and file bytes.
	 */
	public static Object[] tcp(int port, String version, String head, byte[] content) throws Exception {
		byte[] headBytes = head.getBytes(StandardCharsets.UTF_8);
		try (Socket socket = new Socket("127.0.0.1", port)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// The length prefix counts the version, the head-length int, the head and the content,
			// but not itself, as the server's decoder expects; a "{}" head with no content gives 4
			// + 4 + 2 + 0 = 10.
			out.writeInt(4 + 4 + headBytes.length + content.length);
			out.write(version.getBytes(StandardCharsets.US_ASCII));
			out.writeInt(headBytes.length);
			out.write(headBytes);
			out.write(content);
			out.flush();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// The answer frame is read whole: the version is in bytes 0-3, the head length at byte
			// 4, the head from byte 8, and the content after the head.
			byte[] frame = new byte[in.readInt()];
			in.readFully(frame);
			// ByteBuffer reads big-endian, the order in which both DataOutputStream and Netty
			// write ints.
			int headLength = ByteBuffer.wrap(frame).getInt(4);
			return new Object[] { new String(frame, 0, 4, StandardCharsets.US_ASCII),
					new String(frame, 8, headLength, StandardCharsets.UTF_8),
					Arrays.copyOfRange(frame, 8 + headLength, frame.length) };
		}
	}

	public static void write(File file, String text) throws Exception {
		// Parent folders are created first, and an existing file is overwritten.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}
}
