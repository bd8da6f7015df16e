/*
 * Checks how ConfigurationReader parses name=value lines from a file.
 */
package com.sf.app.client.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationReaderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsNameValueLinesByItsRules() throws Exception {
		File ini = folder.newFile("update.ini");
		Files.write(ini.toPath(), ("Version=2.0\n a = b=c \nno separator\nconfig/x.properties=1\nconfig/x.properties=2\n")
				.getBytes(StandardCharsets.UTF_8));

		ConfigurationReader reader = new ConfigurationReader(ini.getPath());

		// " a = b=c " gives key "a" and value "b=c": the line is split at the first '=' and both
		// sides are trimmed.
		assertEquals("b=c", reader.getValue("a"));
		assertNull(reader.getValue("Version"));
		assertEquals("2", reader.getValue("config/x.properties"));
		// Only "a" and "config/x.properties" remain: the Version line is left out, "no separator"
		// is skipped, and the later duplicate value 2 replaces 1.
		assertEquals(2, reader.getConfiguration().size());
	}
}
