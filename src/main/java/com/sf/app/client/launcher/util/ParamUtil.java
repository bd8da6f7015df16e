/*
 * Reads param.properties from the classpath once, when the class is initialized, and keeps the
 * three update settings in one static UpdateParam. Every getUpdateParam call returns that same
 * instance.
 */
package com.sf.app.client.launcher.util;

import com.sf.app.client.launcher.param.UpdateParam;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ParamUtil {
	private static UpdateParam updateParam;
	
	static {
		// Runs on first use of the class. An IOException is rethrown as RuntimeException, so class
		// initialization fails and ParamUtil cannot be used afterwards.
		parseUpdateParam();
	}
	
	private static void parseUpdateParam() {
		try {
			Properties ps = new Properties();
			try (InputStream in = ParamUtil.class.getResourceAsStream("/com/sf/app/client/launcher/META-INF/config/param.properties")) {
				ps.load(in);
			}
			// A key missing from the file leaves the matching field null.
			updateParam = new UpdateParam();
			updateParam.setServerUrl(ps.getProperty(UpdateParam.UPDATE_SERVER_URL));
			updateParam.setInstallPackagePath(ps.getProperty(UpdateParam.UPDATE_INSTALL_PACKAGE_PATH));
			updateParam.setIncrementalPackagePath(ps.getProperty(UpdateParam.UPDATE_INCREMENTAL_PACKAGE_PATH));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static UpdateParam getUpdateParam() {
		return updateParam;
	}
	
	public static void main(String[] args) {
		System.err.println(getUpdateParam());
	}
}
