/*
 * Loads a text file of name=value lines into a Hashtable that callers then query. The constructor
 * opens the file, read feeds each line to parseLine, and parseLine splits at the first '=' and
 * trims both sides. Lines without '=' and the Version key are skipped, and a repeated name
 * replaces the earlier value.
 */
package com.sf.app.client.launcher;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

public class ConfigurationReader {
	private transient Hashtable<String, String> configuration = new Hashtable<String, String>();

	public Hashtable<String, String> getConfiguration() {
		return configuration;
	}

	public ConfigurationReader(String filename) throws IOException {
		BufferedReader theFile = new BufferedReader(new FileReader(filename));
		read(theFile);
		theFile.close();
	}

	protected void read(BufferedReader config) throws IOException {
		String inputLine = null;
		while ((inputLine = config.readLine()) != null) {
			parseLine(inputLine);
		}
	}

	protected void parseLine(String inputLine) {
		try {
			inputLine = inputLine.trim();
			if (inputLine.indexOf('=') < 0) {
				return;
			}
			// The first '=' is the split point, so "a = b=c" stores name "a" with value "b=c".
			int start = inputLine.indexOf('=');
			String name = inputLine.substring(0, start).trim();
			if ("Version".equals(name)) {
				return;
			}
			String value = inputLine.substring(start + 1).trim();
			configuration.put(name, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getValue(String key) {
		if (configuration == null) {
			return null;
		}
		// The key is trimmed to match the trimmed names that were stored; a null key throws
		// NullPointerException here.
		return configuration.get(key.trim());
	}
}
