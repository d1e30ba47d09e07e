/*
 * Checks the rules the jobs rest on, using the shared test settings. These are extension checks on
 * the file service, prefix lookup in the storage map that TestServer writes, JSON casting with
 * unknown fields, and unit and default parsing in ConfigUtils. Tests that change
 * DefaultStorageStrategy.instance reset it in finally, because that one instance is shared across
 * the JVM.
 */
package kd.bos.fileserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.exception.KDException;
import kd.bos.fileserver.api.Argument;
import kd.bos.fileserver.api.WebFileServiceFactory;
import kd.bos.fileserver.api.impl.AbstractServiceSupport;
import kd.bos.fileserver.api.impl.BasicInfo;
import kd.bos.fileserver.api.impl.DefaultStorageStrategy;
import kd.bos.fileserver.util.ConfigUtils;
import kd.bos.fileserver.util.JSONUtils;
import kd.bos.fileserver.util.StorageMapUtils;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the jobs rest on: extension lists, storage map and settings.
 */
public class RulesTest {

	@BeforeClass
	public static void configure() throws Exception {
		TestServer.start();
	}

	/**
	 * This passes only when check throws KDException; any other exception propagates and fails the
	 * test.
	 */
	private static void assertRejected(AbstractServiceSupport checker, String fileName) {
		try {
			checker.check(new BasicInfo(fileName));
			fail(fileName + " passed");
		} catch (KDException e) {
			// expected
		}
	}

	@Test
	public void forbiddenListWinsAndAllowListExcludesTheRest() {
		// The cast assumes the factory's service extends AbstractServiceSupport.
		AbstractServiceSupport checker = (AbstractServiceSupport) WebFileServiceFactory.getFileService();
		checker.check(new BasicInfo("a.png"));
		// forbiddenExtension is "exe,bat", and matching ignores case, so "run.BAT" is rejected.
		assertRejected(checker, "run.BAT");
		// Once an allow list is set, only listed extensions pass, and "exe" is still rejected
		// because the forbidden list wins.
		DefaultStorageStrategy.instance.setAllowExtensions(Arrays.asList("png", "exe"));
		try {
			checker.check(new BasicInfo("A.PNG"));
			assertRejected(checker, "a.txt");
			assertRejected(checker, "a.exe");
		} finally {
			// Setting null clears the allow list and restores the state in which "a.png" passed
			// above.
			DefaultStorageStrategy.instance.setAllowExtensions(null);
		}
	}

	@Test
	public void storageMapTakesTheDeepestConfiguredPrefix() {
		String tenantDisk = TestServer.tenantDisk.getPath();
		// The map has keys tenantA/2019 and tenantA/2019/10; a path under 2019/11 matches only the
		// shorter key.
		assertEquals(tenantDisk, StorageMapUtils.getPathStorageMap("/tenantA/2019/11/a.txt"));
		// Repeated slashes and spaces around segments do not stop the match.
		assertEquals(tenantDisk, StorageMapUtils.getPathStorageMap("//tenantA/ 2019 /a.txt"));
		// Under 2019/10 both keys match, and the longer one wins.
		assertEquals(TestServer.root + "/tenant-2019-10", StorageMapUtils.getPathStorageMap("/tenantA/2019/10/a.txt"));
		assertNull(StorageMapUtils.getPathStorageMap("/tenantA/2020/a.txt"));
		// Nothing matches 2020, and "/tenantA" alone is not under any key, so both give null.
		assertNull(StorageMapUtils.getPathStorageMap("/tenantA"));
		// With no map entry, getRootDir falls back to storage_path.
		assertEquals(TestServer.store.getPath(), ConfigUtils.getRootDir("/tenantB/a.txt"));
	}

	@Test
	public void jsonCastSkipsUnknownFieldsWhenAsked() throws Exception {
		String json = "{\"url\":\"/a.txt\",\"note\":1}";
		// Passing true lets the unknown field "note" be skipped instead of failing the cast.
		assertEquals("/a.txt", JSONUtils.cast(json, Argument.class, true).getUrl());
		// The two-class form reads a JSON array into a list of Argument elements.
		List<Argument> arguments = JSONUtils.cast("[" + json + "]", ArrayList.class, Argument.class);
		assertEquals("/a.txt", arguments.get(0).getUrl());
	}

	@Test
	public void settingsAreParsedWithUnitsAndDefaults() {
		// With the property unset, the default "60d" gives 60 × 86400 = 5184000 seconds.
		assertEquals(60L * 24 * 60 * 60, ConfigUtils.getTimeout("test.timeout", "60d"));
		System.setProperty("test.timeout", "90m");
		// "90m" gives 90 × 60 = 5400, a bare "45" counts as seconds, and "2H" is lowercased first
		// to give 2 × 3600 = 7200.
		assertEquals(5400, ConfigUtils.getTimeout("test.timeout", "60d"));
		System.setProperty("test.timeout", "45");
		assertEquals(45, ConfigUtils.getTimeout("test.timeout", "60d"));
		System.setProperty("test.timeout", "2H");
		assertEquals(7200, ConfigUtils.getTimeout("test.timeout", "60d"));
		System.clearProperty("test.timeout");

		assertArrayEquals(new int[] { 1, 3 }, ConfigUtils.getTimeRange("test.range", new int[] { 1, 3 }));
		// Spaces around the hours are trimmed, so "22 - 23" gives {22, 23}.
		System.setProperty("test.range", "22 - 23");
		assertArrayEquals(new int[] { 22, 23 }, ConfigUtils.getTimeRange("test.range", new int[] { 1, 3 }));
		System.clearProperty("test.range");

		// 系统属性优先于 fileserver.properties
		assertEquals("from-file", ConfigUtils.getProperty("test.source"));
		System.setProperty("test.source", "from-system");
		assertEquals("from-system", ConfigUtils.getProperty("test.source"));
		System.clearProperty("test.source");
		// An unset key gives null, and getInt then returns its default.
		assertNull(ConfigUtils.getProperty("test.absent"));
		assertEquals(7, ConfigUtils.getInt("test.absent", 7));
	}
}
