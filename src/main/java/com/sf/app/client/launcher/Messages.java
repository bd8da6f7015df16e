/*
 * Looks up interface texts in a resource bundle loaded once when the class is first used. A
 * missing key comes back as "!key!" rather than throwing.
 */
package com.sf.app.client.launcher;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 界面提示信息，读取 messages.properties 资源文件。
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.sf.app.client.launcher.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// For example, a missing "button.retry" becomes "!button.retry!".
			return '!' + key + '!';
		}
	}
}
