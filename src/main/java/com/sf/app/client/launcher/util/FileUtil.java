/*
 * Static file helpers: recursive delete, recursive directory copy with an option to keep existing
 * files, and appending one line in a given charset.
 */
package com.sf.app.client.launcher.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileUtil {

	private FileUtil() {

	}

	/**
	 * 删除文件，或目录及其下所有内容；不存在时什么也不做
	 */
	public static void deleteFile(String path) {
		File file = new File(path);
		// listFiles gives null for plain files and missing paths, which ends the recursion;
		// children go first because File.delete fails on a non-empty directory, and any failure is
		// ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child.getPath());
			}
		}
		file.delete();
	}

	/**
	 * 把源目录下的所有文件复制到目标目录，overwrite 为 true 时覆盖已有文件；源不是目录时返回 false
	 */
	public static boolean copyDirectory(String src, String dest, boolean overwrite) throws IOException {
		File source = new File(src);
		if (!source.isDirectory()) {
			return false;
		}
		// Target folders are made before copying; with overwrite false an existing target such as
		// a.txt is kept, so REPLACE_EXISTING matters only when overwrite is true.
		new File(dest).mkdirs();
		for (File file : source.listFiles()) {
			File target = new File(dest, file.getName());
			if (file.isDirectory()) {
				// The recursive result is ignored, since a subdirectory always passes the
				// isDirectory check.
				copyDirectory(file.getPath(), target.getPath(), overwrite);
			} else if (overwrite || !target.exists()) {
				Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return true;
	}

	public static void appendOnLine(File file, String content, String charset) throws IOException {
		// Opens in append mode and writes the content followed by the platform line separator; an
		// unknown charset name throws UnsupportedEncodingException.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), charset)) {
			writer.write(content);
			writer.write(System.lineSeparator());
		}
	}
}
