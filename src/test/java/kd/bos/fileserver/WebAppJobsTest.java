/*
 * Runs the web app's HTTP jobs end to end through TestServer. These cover image and internal
 * uploads, download and preview, remove, exists, the extension lists, ticket login, the
 * authentication filter, the auth header check, CORS, storage map routing, preview cache cleaning
 * and the TCP service. Files are checked on disk under the temp folders that TestServer created.
 * Tests that change a system property or DefaultStorageStrategy restore it in finally, because the
 * app and the other tests read the same JVM state.
 */
package kd.bos.fileserver;

import static kd.bos.fileserver.TestServer.get;
import static kd.bos.fileserver.TestServer.post;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import kd.bos.fileserver.TestServer.Response;
import kd.bos.fileserver.api.impl.DefaultStorageStrategy;
import kd.bos.fileserver.api.impl.FileDiskServiceImpl;
import kd.bos.fileserver.util.FileCacheUtils;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HTTP and configuration jobs, through the web app in Jetty.
 */
public class WebAppJobsTest {

	/**
	 * Used as upload content and compared byte for byte after storage or download.
	 */
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1, 2, 3 };

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	private static Response internalUpload(String header, String fileName, byte[] content) throws Exception {
		// An internal upload sends its JSON as the multipart field "header", beside the file part.
		return post("/file/upload.do", fileName, content, "header", header);
	}

	@Test
	public void uploadImageStoresUnderStorageRootAndRejectsExtensions() throws Exception {
		Map<String, Object> answer = post("/file/uploadImage.do", "dot.png", PNG).json();
		assertEquals("success", answer.get("status"));
		Map<?, ?> item = (Map<?, ?>) ((List<?>) answer.get("data")).get(0);
		// Each answer item carries a url but leaves out path.
		assertFalse(item.containsKey("path"));
		String url = (String) item.get("url");
		// Without a url, the file is stored under a folder of eight digits with a name of 32
		// lowercase hex characters plus the original extension.
		assertTrue(url, url.matches(".*/file/getImage\\.do\\?path=/\\d{8}/.*/[0-9a-f]{32}\\.png"));
		// The value after "path=" is relative to storage_path, as the file read below shows.
		String path = url.substring(url.indexOf("path=") + 5);
		assertArrayEquals(PNG, Files.readAllBytes(new File(TestServer.store, path).toPath()));
		// Uploading twice to the same url succeeds both times and leaves the content at that path.
		assertEquals("success", post("/file/uploadImage.do", "dot.png", PNG, "url", "/again/dot.png").json().get("status"));
		assertEquals("success", post("/file/uploadImage.do", "dot.png", PNG, "url", "/again/dot.png").json().get("status"));
		assertArrayEquals(PNG, Files.readAllBytes(new File(TestServer.store, "again/dot.png").toPath()));

		// Extension matching ignores case, so "EXE" is forbidden.
		assertEquals("error", post("/file/uploadImage.do", "tool.EXE", PNG).json().get("status"));
		// An allow list without png makes a png upload fail.
		DefaultStorageStrategy.instance.setAllowExtensions(Arrays.asList("pdf"));
		try {
			assertEquals("error", post("/file/uploadImage.do", "dot.png", PNG).json().get("status"));
		} finally {
			DefaultStorageStrategy.instance.setAllowExtensions(null);
		}
	}

	@Test
	public void internalUploadNeedsTheMagicHeader() throws Exception {
		// With the magic value in the header, the url "docs/report.txt" is stored as
		// "/docs/report.txt" under storage_path.
		Map<String, Object> answer = internalUpload(
				"{\"magic\":\"kdcomicinternal\",\"fileName\":\"report.txt\",\"url\":\"docs/report.txt\"}", "report.txt",
				"quarter".getBytes(StandardCharsets.UTF_8)).json();
		assertEquals("success", answer.get("status"));
		assertEquals("/docs/report.txt", answer.get("url"));
		assertEquals("quarter", new String(Files.readAllBytes(new File(TestServer.store, "docs/report.txt").toPath())));

		// Without the header field, or with a header that lacks magic, the upload answers error
		// with "Illegal upload.".
		Map<String, Object> noHeader = post("/file/upload.do", "report.txt", PNG).json();
		assertEquals("error", noHeader.get("status"));
		assertTrue(noHeader.get("description").toString().contains("Illegal upload."));
		Map<String, Object> noMagic = internalUpload("{\"fileName\":\"report.txt\"}", "report.txt", PNG).json();
		assertTrue(noMagic.get("description").toString().contains("Illegal upload."));
	}

	@Test
	public void downloadAnswersBytesOrErrors() throws Exception {
		internalUpload("{\"magic\":\"kdcomicinternal\",\"fileName\":\"dot.png\",\"url\":\"/img/dot.png\"}", "dot.png", PNG);
		internalUpload("{\"magic\":\"kdcomicinternal\",\"fileName\":\"a.txt\",\"url\":\"/img/a.txt\"}", "a.txt", PNG);

		Response image = get("/file/getImage.do?path=/img/dot.png");
		assertArrayEquals(PNG, image.body);
		// A path ending in .png is answered with the type image/png.
		assertEquals("image/png", image.header("Content-Type"));
		// a=t forces an attachment disposition, and a.txt is sent as an attachment without it.
		assertTrue(get("/file/getImage.do?path=/img/dot.png&a=t").header("content-disposition").startsWith("attachment"));
		assertTrue(get("/file/getImage.do?path=/img/a.txt").header("content-disposition").startsWith("attachment"));

		Response missing = get("/file/getImage.do?path=/img/none.png");
		// A missing file is signalled both by the isFileExist header and by the JSON description.
		assertEquals("false", missing.header("isFileExist"));
		assertEquals("file is not exist.", missing.json().get("description"));
		assertEquals("path is required", get("/file/getImage.do").json().get("description"));
		// A path that climbs upward with ".." is refused.
		assertEquals("error", get("/file/getImage.do?path=/img/../../etc/passwd").json().get("status"));
	}

	@Test
	public void previewAnswersFromCacheAndRefreshesMeta() throws Exception {
		// uploadCache with a cacheId writes a meta file holding the id at the same relative path
		// under previewcache.path, named book.meta for book.zip.
		Map<String, Object> answer = internalUpload("{\"magic\":\"kdcomicinternal\",\"fileName\":\"book.zip\","
				+ "\"url\":\"/prev/book.zip\",\"uploadCache\":\"true\",\"cacheId\":\"c1\"}", "book.zip", PNG).json();
		assertEquals("success", answer.get("status"));
		File meta = new File(TestServer.cache, "prev/book.meta");
		assertEquals("c1", FileCacheUtils.getId(meta.getPath()));
		// The meta is rewritten with timestamp 1, so the refresh done by the preview can be seen.
		TestServer.write(meta, "id=c1\ntimestamp=1\n");

		// preview.url names the stored file and preview.metaUrl its meta; the requested book.xls
		// itself was never stored.
		Response preview = get("/file/getImage.do?path=/prev/book.xls", "preview", "true", "preview.url",
				"/prev/book.zip", "preview.metaUrl", "/prev/book.meta");
		assertArrayEquals(PNG, preview.body);
		// A cache hit is reported in the fromCache and cacheId headers.
		assertEquals("true", preview.header("fromCache"));
		assertEquals("c1", preview.header("cacheId"));
		// Serving from the cache writes a timestamp later than 1 into the meta.
		assertTrue(FileCacheUtils.getTime(Files.newInputStream(meta.toPath())) > 1);
	}

	@Test
	public void removeDeletesFileAndPreviewCache() throws Exception {
		internalUpload("{\"magic\":\"kdcomicinternal\",\"fileName\":\"a.doc\",\"url\":\"/rm/a.doc\"}", "a.doc", PNG);
		// The preview cache of a stored file sits at the same relative path under
		// previewcache.path, with .pdf and .meta appended to the file name.
		File pdf = new File(TestServer.cache, "rm/a.doc.pdf");
		File meta = new File(TestServer.cache, "rm/a.doc.meta");
		TestServer.write(pdf, "pdf");
		TestServer.write(meta, "timestamp=1");

		// A single remove deletes the stored file and both cache files.
		assertEquals("success", get("/file/remove.do?path=/rm/a.doc").json().get("status"));
		assertFalse(new File(TestServer.store, "rm/a.doc").exists());
		assertFalse(pdf.exists());
		assertFalse(meta.exists());
	}

	@Test
	public void existsAnswersTrueOrFalse() throws Exception {
		internalUpload("{\"magic\":\"kdcomicinternal\",\"fileName\":\"e.txt\",\"url\":\"/ex/e.txt\"}", "e.txt", PNG);
		// data holds the strings "true" and "false", not JSON booleans.
		assertEquals("true", get("/file/exists.do?path=/ex/e.txt").json().get("data"));
		assertEquals("false", get("/file/exists.do?path=/ex/none.txt").json().get("data"));
		// A path ending in ".." is refused with a message that starts "the path can not".
		assertTrue(get("/file/exists.do?path=/ex/..").json().get("description").toString().startsWith("the path can not"));
	}

	@Test
	public void extensionListsAreJoinedWithCommas() throws Exception {
		// The forbidden list keeps its configured order, and an unset allow list comes back as an
		// empty string.
		assertEquals("exe,bat", get("/file/getForbiddenExtensions.do").json().get("data"));
		assertEquals("", get("/file/getAllowExtensions.do").json().get("data"));
		DefaultStorageStrategy.instance.setAllowExtensions(Arrays.asList("png", "pdf"));
		try {
			assertEquals("png,pdf", get("/file/getAllowExtensions.do").json().get("data"));
		} finally {
			DefaultStorageStrategy.instance.setAllowExtensions(null);
		}
	}

	private static String cookies(String userName, String passWord) {
		// The passWord cookie carries the Base64 of the UTF-8 password, the form that
		// FileServerEncrypter.decode reads.
		return "userName=" + userName + "; passWord="
				+ Base64.getEncoder().encodeToString(passWord.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void ticketOnlyForConfiguredUserWhenAuthenticationIsOn() throws Exception {
		// With enable_authenticate off, getTicket refuses even the right user and password.
		assertEquals("error", get("/login/getTicket.do", "Cookie", cookies("admin", "secret")).json().get("status"));
		System.setProperty("enable_authenticate", "true");
		try {
			// With it on, both the user name and the password must match the user and password
			// properties.
			assertEquals("error", get("/login/getTicket.do", "Cookie", cookies("admin", "wrong")).json().get("status"));
			assertEquals("error", get("/login/getTicket.do", "Cookie", cookies("guest", "secret")).json().get("status"));
			Map<String, Object> answer = get("/login/getTicket.do", "Cookie", cookies("admin", "secret")).json();
			assertEquals("success", answer.get("status"));
			assertNotNull(answer.get("data"));
		} finally {
			System.clearProperty("enable_authenticate");
		}
	}

	@Test
	public void filterDemandsValidTicketWhenAuthenticationIsOn() throws Exception {
		System.setProperty("enable_authenticate", "true");
		try {
			// A ticket obtained from getTicket gets requests through the filter.
			String ticket = (String) get("/login/getTicket.do", "Cookie", cookies("admin", "secret")).json().get("data");
			// With no ticket, or with an unknown one, the filter answers with its own description.
			assertEquals("未经授权的访问 :ticket为空。", get("/file/exists.do?path=/x.txt").json().get("description"));
			assertEquals("此会话已失效。", get("/file/exists.do?path=/x.txt&ticket=unknown").json().get("description"));
			assertEquals("success", get("/file/exists.do?path=/x.txt&ticket=" + ticket).json().get("status"));
			// 有cookie时不再读取参数
			assertEquals("success",
					get("/file/exists.do?path=/x.txt&ticket=unknown", "Cookie", "ticket=" + ticket).json().get("status"));
		} finally {
			System.clearProperty("enable_authenticate");
		}
	}

	@Test
	public void actionsDemandAuthHeaderWhenCheckAuthIsOn() throws Exception {
		// With check_auth_enable on, every action tried here answers error when the auth header is
		// missing.
		System.setProperty("check_auth_enable", "true");
		try {
			Map<String, Object> answer = get("/file/getForbiddenExtensions.do").json();
			assertEquals("error", answer.get("status"));
			assertEquals("未经授权的访问！ ", answer.get("description"));
			assertEquals("error", get("/file/exists.do?path=/x.txt").json().get("status"));
			assertEquals("error", post("/file/uploadImage.do", "dot.png", PNG).json().get("status"));
			assertEquals("error", internalUpload("{\"magic\":\"kdcomicinternal\",\"fileName\":\"a.txt\"}", "a.txt", PNG)
					.json().get("status"));
			// With the auth header and its expected value, the same call succeeds.
			assertEquals("success", get("/file/getForbiddenExtensions.do", "ecivreselif-1210chilove",
					"<FILESERVICE_AUTH_VALUE>").json().get("status"));
		} finally {
			System.clearProperty("check_auth_enable");
		}
	}

	@Test
	public void corsOriginFollowsAllowedOrigins() throws Exception {
		// Only the configured origin is echoed back with credentials allowed; any other origin
		// gets "*" and credentials false.
		Response allowed = get("/file/exists.do?path=/x.txt", "Origin", "http://allowed.test");
		assertEquals("http://allowed.test", allowed.header("Access-Control-Allow-Origin"));
		assertEquals("true", allowed.header("Access-Control-Allow-Credentials"));
		Response other = get("/file/exists.do?path=/x.txt", "Origin", "http://other.test");
		assertEquals("*", other.header("Access-Control-Allow-Origin"));
		assertEquals("false", other.header("Access-Control-Allow-Credentials"));
	}

	@Test
	public void storageMapRoutesPathPrefixesToTheirRoots() throws Exception {
		// A url under tenantA/2019 is stored below the mapped root rather than under storage_path,
		// and download finds it there.
		internalUpload("{\"magic\":\"kdcomicinternal\",\"fileName\":\"c.txt\",\"url\":\"/tenantA/2019/c.txt\"}", "c.txt",
				PNG);
		assertTrue(new File(TestServer.tenantDisk, "tenantA/2019/c.txt").exists());
		assertFalse(new File(TestServer.store, "tenantA/2019/c.txt").exists());
		assertArrayEquals(PNG, get("/file/getImage.do?path=/tenantA/2019/c.txt").body);
	}

	@Test
	public void cacheCleanerDeletesExpiredPreviewsWithinItsHours() throws Exception {
		// The range 0-23 covers every hour, while the second range covers only the next hour, so
		// that cleaner should not delete anything now; at hour 23 that range is "0-0".
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		File inRange = startCleaner("0-23");
		File outOfRange = startCleaner((hour + 1) % 24 + "-" + (hour + 1) % 24);

		long deadline = System.currentTimeMillis() + 10000;
		// The loop waits up to 10 s for the in-range cleaner to delete old.pdf, and the extra 1.5
		// s lets further passes run before the files are checked.
		while (new File(inRange, "old.pdf").exists() && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		Thread.sleep(1500);
		assertFalse(new File(inRange, "old.pdf").exists());
		assertFalse(new File(inRange, "old.meta").exists());
		// fresh.pdf stays because writeMeta has just stamped its meta, which is well within the 1h
		// timeout.
		assertTrue(new File(inRange, "fresh.pdf").exists());
		assertTrue(new File(outOfRange, "old.pdf").exists());
	}

	private static File startCleaner(String timeRange) throws Exception {
		File dir = Files.createTempDirectory(TestServer.root.toPath(), "cleaner").toFile();
		File previews = new File(dir, "x");
		TestServer.write(new File(previews, "old.pdf"), "pdf");
		// The timestamp is 7200000 ms, two hours, in the past, which is beyond the 1h timeout set
		// below.
		TestServer.write(new File(previews, "old.meta"), "timestamp=" + (System.currentTimeMillis() - 7200000));
		TestServer.write(new File(previews, "fresh.pdf"), "pdf");
		FileCacheUtils.writeMeta(new File(previews, "fresh.meta").getPath(), null);
		// The cleaner takes these settings when FileDiskServiceImpl is built, and they are reset
		// in finally so that later tests use the shared cache again.
		System.setProperty("previewcache.path", dir.getPath());
		System.setProperty("previewcache.timeout", "1h");
		System.setProperty("previewcache.cleanInterval", "1");
		System.setProperty("previewcache.cleanTimeRange", timeRange);
		try {
			// Building the service starts its cleaner, and the instance itself is not kept.
			new FileDiskServiceImpl();
		} finally {
			System.setProperty("previewcache.path", TestServer.cache.getPath());
			System.clearProperty("previewcache.timeout");
			System.clearProperty("previewcache.cleanInterval");
			System.clearProperty("previewcache.cleanTimeRange");
		}
		return previews;
	}

	@Test
	public void startServesTheTcpFileServiceOnTcpPort() throws Exception {
		// The tcp_port that TestServer set makes the web app serve TCP, and a missing file still
		// answers with the "file is not exist." description.
		Object[] answer = TestServer.tcp(TestServer.tcpPort, "v1.0", "{\"action\":\"download\",\"path\":\"/none.txt\"}",
				new byte[0]);
		assertTrue((String) answer[1], ((String) answer[1]).contains("file is not exist."));
	}
}
