/*
 * Runs Launcher.main in a separate JVM against a server folder holding a built AppUpdate.zip, then
 * checks the files and the day's log in the working folder. One test follows a successful update
 * to the end, and the other lets the cover step fail and checks that the plugins survive.
 */
package com.sf.app.client.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * 作为独立进程运行 Launcher.main，工作目录为 client/UpgradeApplication，stubs/ 由 pom.xml 的 surefire 配置排在 PATH 最前。
 */
public class ZipUpdateTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// 服务端地址带路径：Launcher 拼出的 "//IncrementalUpdate" 若位于路径开头，com.sun.net.httpserver 会按 400 拒绝
	@Test
	public void mainCoversTheWorkingFolderWithTheZipAndStartsTheClient() throws Exception {
		// Both entries sit under AppUpdate/, the layout the successful cover needs.
		File server = serverWithZip("AppUpdate/version.txt", "AppUpdate/config/updater.properties");
		File work = folder.newFolder("client", "UpgradeApplication");
		write(new File(work, "version.txt"), "old");
		write(new File(work, "plugins/com.sf.module.old-1.0.jar"), "old");
		// The script writes its first argument to started.txt, and the test later expects "false"
		// there in the working folder.
		write(new File(folder.getRoot(), "client/sfclient/sfclient.bat"), "echo \"$1\" > started.txt\n");

		HttpServer http = TestFileServer.start(server, new ArrayList<String>());
		boolean ended;
		try {
			Process process = startLauncher(work, http);
			// Waits at most 60 seconds; destroyForcibly has no effect on a process that has
			// already ended and kills one that is stuck.
			ended = process.waitFor(60, TimeUnit.SECONDS);
			process.destroyForcibly();
		} finally {
			http.stop(0);
		}

		assertTrue("the launcher did not end by itself", ended);
		assertEquals("new AppUpdate/version.txt", read(new File(work, "version.txt")));
		assertEquals("new AppUpdate/config/updater.properties", read(new File(work, "config/updater.properties")));
		// The old plugins folder and the updateTemp download folder must both be removed after a
		// successful update.
		assertFalse(new File(work, "plugins").exists());
		assertFalse(new File(work, "updateTemp").exists());
		assertEquals("false", read(new File(work, "started.txt")).trim());
		String log = read(todaysLog(work));
		// The log text is the failure message, so a failing run shows what the launcher wrote.
		assertTrue(log, log.contains("下载升级文件成功") && log.contains("覆盖安装目录成功") && log.contains("cmd.exe /c"));
	}

	// 升级包里没有 AppUpdate 目录时覆盖失败，原有的 plugins 要还在；进程停在升级失败的对话框上，由测试结束
	@Test
	public void mainKeepsThePluginsWhenTheCoverFails() throws Exception {
		// The only entry is a top-level version.txt, so the archive has no AppUpdate folder.
		File server = serverWithZip("version.txt");
		File work = folder.newFolder("client", "UpgradeApplication");
		write(new File(work, "plugins/com.sf.module.old-1.0.jar"), "old");
		File log = todaysLog(work);

		HttpServer http = TestFileServer.start(server, new ArrayList<String>());
		Process process = startLauncher(work, http);
		try {
			// Polls up to 600 times at 100 ms, about 60 seconds, until the log shows the cover
			// failure.
			for (int i = 0; i < 600 && !(log.exists() && read(log).contains("覆盖安装目录失败")); i++) {
				Thread.sleep(100);
			}
		} finally {
			// Waits for the killed process to exit before the server stops and the files are
			// checked.
			process.destroyForcibly().waitFor();
			http.stop(0);
		}

		assertTrue(read(log), read(log).contains("覆盖安装目录失败"));
		assertEquals("old", read(new File(work, "plugins/com.sf.module.old-1.0.jar")));
	}

	// 服务端目录，deploy/IncrementalUpdate/AppUpdate.zip 中每个条目的内容为 "new " + 条目名
	private File serverWithZip(String... names) throws Exception {
		File server = folder.newFolder("server");
		// The server URL ends in "deploy/", so the zip must sit at
		// deploy/IncrementalUpdate/AppUpdate.zip beneath the served root.
		File zip = new File(server, "deploy/IncrementalUpdate/AppUpdate.zip");
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : names) {
				out.putNextEntry(new ZipEntry(name));
				out.write(("new " + name).getBytes(StandardCharsets.UTF_8));
			}
		}
		return server;
	}

	private static File todaysLog(File work) {
		// The log name carries today's date as yyyyMMdd under updatelogs in the working folder.
		return new File(work, "updatelogs/app_update_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
	}

	private Process startLauncher(File work, HttpServer http) throws Exception {
		// Starts the compiled classes from target/classes on the same Java runtime, passing the
		// server URL that ends in "deploy/".
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				new File("target/classes").getAbsolutePath(), "com.sf.app.client.launcher.Launcher",
				TestFileServer.url(http) + "deploy/");
		// Standard error is merged into standard output and written to out.txt in the temporary
		// root.
		builder.directory(work).redirectErrorStream(true).redirectOutput(new File(folder.getRoot(), "out.txt"));
		return builder.start();
	}

	private static void write(File file, String content) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
