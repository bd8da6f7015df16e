/*
 * Stateless helpers for the upgrade: download a URL to a local path, read a remote text file as
 * trimmed lines, copy one local file and empty a directory. Downloads unpack .gz content and can
 * stamp a modification time, and directory clearing hands each child to FileUtil.deleteFile.
 */
package com.sf.app.client.launcher;

import com.sf.app.client.launcher.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * 升级用的下载、复制和删除操作。
 */
public class LauncherUtil {

	/**
	 * 下载文件到本地；远程文件不存在时抛出 FileNotFoundException，.gz 文件解压后保存。
	 */
	public void downloadFile(String url, String localPath, long lastModified) throws IOException {
		// The stream opens before any local change, so a failed open, such as an HTTP 404, leaves
		// neither the file nor its parent folders behind.
		try (InputStream in = new URL(url).openStream()) {
			File localFile = new File(localPath);
			localFile.getAbsoluteFile().getParentFile().mkdirs();
			// Chosen by the URL suffix, not the content: "help.txt.gz" is gunzipped and saved
			// under whatever localPath the caller gives.
			InputStream content = url.endsWith(".gz") ? new GZIPInputStream(in) : in;
			Files.copy(content, localFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// Only positive times are applied; -1 or 0 keeps the time of the copy.
			if (lastModified > 0) {
				localFile.setLastModified(lastModified);
			}
		}
	}

	/**
	 * 读取远程文件的非空行
	 */
	public List<String> readRemoteMetadata(String url) throws IOException {
		List<String> list = new ArrayList<String>();
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Each line is trimmed and blank ones are dropped, so "  a=1  " is stored as
				// "a=1".
				if (!line.trim().isEmpty()) {
					list.add(line.trim());
				}
			}
		}
		return list;
	}

	public void copyFile(String src, String dest) throws IOException {
		File srcFile = new File(src);
		if (!srcFile.exists()) {
			// Checked first so a missing source fails with this message, which callers and tests
			// match on.
			throw new IOException("can not found " + src);
		}
		File destFile = new File(dest);
		destFile.getAbsoluteFile().getParentFile().mkdirs();
		Files.copy(srcFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * 删除目录下的所有内容，deleteSelf 为 true 时连同目录本身；全部删除（或目录不存在）时返回 true
	 */
	public boolean deleteDirectory(String dir, boolean deleteSelf) {
		File directory = new File(dir);
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				FileUtil.deleteFile(file.getPath());
			}
		}
		if (deleteSelf) {
			// The directory can only be removed once it is empty, so the children are deleted
			// first.
			directory.delete();
			return !directory.exists();
		}
		// list() gives null for a missing path or a plain file, and that also counts as success.
		String[] left = directory.list();
		return left == null || left.length == 0;
	}
}
