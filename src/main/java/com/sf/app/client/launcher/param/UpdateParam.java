/*
 * Holds the three update settings: the server URL, the install package path and the incremental
 * package path. ParamUtil fills it through the setters, using the key constants below.
 */
package com.sf.app.client.launcher.param;

public class UpdateParam {
	private String serverUrl;
	private String installPackagePath;
	private String incrementalPackagePath;
	/**
	 * Property keys that ParamUtil looks up in param.properties; a key missing from that file
	 * leaves the matching field null.
	 */
	public static final String UPDATE_SERVER_URL = "update.server.url";
	public static final String UPDATE_INSTALL_PACKAGE_PATH = "update.install.package.path";
	public static final String UPDATE_INCREMENTAL_PACKAGE_PATH = "update.incremental.package.path";

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getInstallPackagePath() {
		return installPackagePath;
	}

	public void setInstallPackagePath(String installPackagePath) {
		this.installPackagePath = installPackagePath;
	}

	public String getIncrementalPackagePath() {
		return incrementalPackagePath;
	}

	public void setIncrementalPackagePath(String incrementalPackagePath) {
		this.incrementalPackagePath = incrementalPackagePath;
	}

	/**
	 * Fields that were never set print as the text "null", for example "UpdateParam
	 * [serverUrl=null, ...]".
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("UpdateParam [serverUrl=");
		builder.append(serverUrl);
		builder.append(", installPackagePath=");
		builder.append(installPackagePath);
		builder.append(", incrementalPackagePath=");
		builder.append(incrementalPackagePath);
		builder.append("]");
		return builder.toString();
	}
	
}
