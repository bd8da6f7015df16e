/*
 * Runs Launcher.start three times in this process against a copy of the stub server tree that
 * TestFileServer serves, with requests logged. The first run fills in missing files and leaves
 * existing ones alone, the second may fetch only two metadata files, and the third, after version
 * strings change on the server, must replace the configuration file and back up the old one.
 */
package com.sf.app.client.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sf.app.client.launcher.util.FileUtil;
import com.sun.net.httpserver.HttpServer;

/**
 * 在测试进程中调用 Launcher.start()，服务端为 stubs/update-server 的副本。
 */
public class MetadataSyncTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void startSyncsMissingFilesOnceAndAppliesUpdateIni() throws Exception {
		File server = folder.newFolder("server");
		// The relative path resolves against the working directory, so the test must run from the
		// project root.
		FileUtil.copyDirectory("stubs/update-server", server.getPath(), true);
		File local = new File(folder.getRoot(), "client/sfclient");
		write(new File(local, "lib/core.txt"), "local core");
		write(new File(local, "data/user.db"), "user data");
		// Synchronized because the server's handler thread adds entries while the test thread
		// reads and clears them.
		List<String> requests = Collections.synchronizedList(new ArrayList<String>());
		HttpServer http = TestFileServer.start(server, requests);
		try {
			String home = TestFileServer.url(http);
			// home is the server root URL; the last argument is the local client folder.
			new Launcher(0, home, null, null, local.getPath()).start();

			// Files already present locally keep their content.
			assertEquals("local core", read(new File(local, "lib/core.txt")));
			assertEquals("user data", read(new File(local, "data/user.db")));
			// The server holds this file as help.txt.gz, and it is stored unzipped under the plain
			// name.
			assertEquals("client help 1.0\n", read(new File(local, "lib/help.txt")));
			assertFalse(new File(local, "lib/help.txt.gz").exists());
			assertTrue(new File(local, "sfclient.bat").isFile());
			assertFalse(new File(local, "com.sf.module.report-1.0.jar").exists());
			assertTrue(read(new File(local, "update.ini")).contains("config/client.properties=1.0"));
			assertTrue(read(new File(local, "config/client.properties")).contains("client.version=1.0"));
			// The sibling temporary folder must be gone after the run.
			assertFalse(new File(folder.getRoot(), "client/sfclienttmp").exists());
			// A file already present locally is never requested.
			assertFalse(requests.contains("UpgradeApplication/sfclient/lib/core.txt"));

			requests.clear();
			new Launcher(0, home, null, null, local.getPath()).start();
			// With nothing changed, the second run fetches exactly these two paths, in this order.
			assertEquals(Arrays.asList("sfclient.dat", "UpgradeApplication/sfclient/update.ini"), requests);

			// 服务端配置文件版本更新：备份旧文件到 config/bak<时间>/ 后替换
			for (String name : new String[] { "update.ini", "config/client.properties" }) {
				File file = new File(server, "UpgradeApplication/sfclient/" + name);
				// Raises "1.0" to "1.1" in both files so the version listed in update.ini and the
				// file itself both change.
				write(file, read(file).replace("1.0", "1.1"));
			}
			new Launcher(0, home, null, null, local.getPath()).start();
			assertTrue(read(new File(local, "config/client.properties")).contains("client.version=1.1"));
			File[] backups = new File(local, "config").listFiles((dir, name) -> name.startsWith("bak"));
			// Exactly one backup folder is created, its name starting with "bak".
			assertEquals(1, backups.length);
			// The backup keeps the file's relative path, config/client.properties, under the bak
			// folder.
			assertTrue(read(new File(backups[0], "config/client.properties")).contains("client.version=1.0"));
		} finally {
			// Stopped in finally so the port is freed even when an assertion fails.
			http.stop(0);
		}
	}

	private static void write(File file, String content) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
