/*
 * Exercises the file service and the head resolvers directly, with no HTTP request behind them.
 * One test saves two files by url and checks them with both existence calls. It reads one back
 * through a download context, deletes both in one call, then expects the hdfs service lookup to
 * throw. Another saves with neither url nor path and reads the bytes from the path the save fills
 * in, while the last checks both head resolvers on one map.
 */
package kd.bos.fileserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.common.io.ByteStreams;

import kd.bos.fileserver.api.Argument;
import kd.bos.fileserver.api.FileInfo;
import kd.bos.fileserver.api.RequestContext;
import kd.bos.fileserver.api.StorageType;
import kd.bos.fileserver.api.WebFileService;
import kd.bos.fileserver.api.WebFileServiceFactory;
import kd.bos.fileserver.api.impl.BasicInfo;
import kd.bos.fileserver.util.ResolveUtils;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Callers without HTTP: the file service and the head parsing as a library.
 */
public class WebFileServiceTest {

	private static final byte[] CONTENT = "library content".getBytes(StandardCharsets.UTF_8);

	/**
	 * Every test relies on the test server being started once before any of them runs.
	 */
	@BeforeClass
	public static void configure() throws Exception {
		TestServer.start();
	}

	/**
	 * Builds an argument that names a file by either url or path, with the unused one passed as
	 * null; creating a new file when the name already exists is switched off.
	 */
	private static Argument argument(String fileName, String url, String path) {
		Argument argument = new Argument();
		argument.setFileName(fileName);
		argument.setUrl(url);
		argument.setPath(path);
		argument.setCreateNewFileWhenExists(false);
		return argument;
	}

	@Test
	public void saveFindDownloadAndDeleteWithoutRequest() throws Exception {
		WebFileService service = WebFileServiceFactory.getFileService();
		// The save returns the url it was given as the stored location.
		assertEquals("/lib/note.txt", service.save(new ByteArrayInputStream(CONTENT), argument("note.txt", "/lib/note.txt", null)));
		assertTrue(service.exist(new BasicInfo("note.txt", "/lib/note.txt")));
		assertFalse(service.exist(new BasicInfo("none.txt", "/lib/none.txt")));
		// A context wrapping a null request is enough for the existence check by url.
		assertTrue(service.exists(new RequestContext(null), "/lib/note.txt"));

		RequestContext context = new RequestContext(null);
		context.setArguments(Arrays.asList(argument(null, null, "/lib/note.txt")));
		List<FileInfo> fileInfos = service.download(context);
		assertArrayEquals(CONTENT, ByteStreams.toByteArray(fileInfos.get(0).getInputStream()));
		// The download stream is closed before the same file is deleted below.
		fileInfos.get(0).getInputStream().close();

		service.save(new ByteArrayInputStream(CONTENT), argument("memo.txt", "/lib/memo.txt", null));
		// One delete call takes both arguments and must report true, after which neither url
		// exists.
		context.setArguments(Arrays.asList(argument(null, null, "/lib/note.txt"), argument(null, null, "/lib/memo.txt")));
		assertTrue(service.delete(context));
		assertFalse(service.exists(new RequestContext(null), "/lib/note.txt"));
		assertFalse(service.exists(new RequestContext(null), "/lib/memo.txt"));
		try {
			// Reaching the catch ends the test; if the lookup returns normally, control falls
			// through to the failure.
			WebFileServiceFactory.getFileService(StorageType.hdfs);
		} catch (UnsupportedOperationException e) {
			return;
		}
		throw new AssertionError("hdfs is not supported");
	}

	@Test
	public void saveWithoutUrlOrRedirectUrlWritesUnderStorageRoot() throws Exception {
		Argument argument = argument("memo.txt", null, null);
		WebFileServiceFactory.getFileService().save(new ByteArrayInputStream(CONTENT), argument);
		// The save fills in the argument's path, which must lie under the store root and hold the
		// saved bytes.
		File written = new File(argument.getPath());
		assertTrue(written.getPath().startsWith(TestServer.store.getPath()));
		assertArrayEquals(CONTENT, Files.readAllBytes(written.toPath()));
	}

	@Test
	public void headsRoundTripInBothForms() {
		Map<String, String> head = new HashMap<>();
		head.put("action", "upload");
		head.put("url", "/a/b.txt");
		// Applying a resolver twice must give back a map equal to the original, for both the old
		// and the JSON form.
		assertEquals(head, ResolveUtils.resolveOld(ResolveUtils.resolveOld(head)));
		assertEquals(head, ResolveUtils.resolveJson(ResolveUtils.resolveJson(head)));
	}
}
