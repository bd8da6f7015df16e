/*
 * Streams every entry of a zip file to disk under a target directory, creating folders and
 * replacing existing files. Read or write failures are logged and rethrown as
 * UncheckedIOException.
 */
package com.sf.app.client.launcher.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipUtil {

	private ZipUtil() {

	}

	/**
	 * 把压缩包中的所有条目按原路径解压到目标目录
	 */
	public static void decompress(String zipFile, String destDir) {
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				// The entry name is resolved under destDir, so "AppUpdate/version.txt" lands at
				// destDir/AppUpdate/version.txt.
				File target = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Needed because an archive can list files without separate directory entries.
				target.getParentFile().mkdirs();
				// Reads the ZipInputStream only to the end of the current entry, after which
				// getNextEntry moves on.
				Files.copy(zip, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			LogUtil.error("解压升级文件出现错误：" + zipFile, e);
			throw new UncheckedIOException(e);
		}
	}
}
