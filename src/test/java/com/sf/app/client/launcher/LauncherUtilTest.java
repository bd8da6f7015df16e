/*
 * Exercises LauncherUtil against a TestFileServer that serves a fresh temporary folder for each
 * test and is stopped afterwards. Covers a remote 404, a .gz download with a set time, and copying
 * a missing file.
 */
package com.sf.app.client.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class LauncherUtilTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final LauncherUtil util = new LauncherUtil();
	private HttpServer server;
	private File root;

	@Before
	public void startServer() throws IOException {
		root = folder.newFolder("server");
		// The request log is not checked here, so a throwaway list is passed.
		server = TestFileServer.start(root, new ArrayList<String>());
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void missingRemoteFileThrowsFileNotFoundAndWritesNothing() throws Exception {
		File local = new File(folder.getRoot(), "local/update.ini");
		try {
			// The server answers 404 for the absent file, and URL.openStream reports that as
			// FileNotFoundException.
			util.downloadFile(TestFileServer.url(server) + "update.ini", local.getPath(), -1);
			fail("404 should throw");
		} catch (FileNotFoundException e) {
			// Neither the file nor its local folder is created, because the failure comes before
			// any local write.
			assertFalse(local.exists());
		}
	}

	@Test
	public void gzFileIsStoredUnzippedWithItsTime() throws Exception {
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(new File(root, "help.txt.gz")))) {
			out.write("帮助".getBytes(StandardCharsets.UTF_8));
		}
		File local = new File(folder.getRoot(), "local/lib/help.txt");

		// The URL ends in .gz, so the content is gunzipped and saved under the name without .gz.
		util.downloadFile(TestFileServer.url(server) + "help.txt.gz", local.getPath(), 1700000000000L);

		assertEquals("帮助", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
		// The time is a whole number of seconds, so it compares equal even where file times are
		// kept to the second.
		assertEquals(1700000000000L, local.lastModified());
	}

	@Test
	public void copyOfMissingFileThrowsCanNotFound() {
		try {
			util.copyFile(new File(folder.getRoot(), "absent.txt").getPath(), new File(folder.getRoot(), "b.txt").getPath());
			fail("missing source should throw");
		} catch (IOException e) {
			// Matches the message LauncherUtil.copyFile builds for a missing source.
			assertTrue(e.getMessage().startsWith("can not found"));
		}
	}
}
