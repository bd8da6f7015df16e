/*
 * Checks that ParamUtil.getUpdateParam reads the server URL, the install package path and the
 * incremental package path from the test classpath.
 */
package com.sf.app.client.launcher.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.sf.app.client.launcher.param.UpdateParam;

public class ParamUtilTest {

	@Test
	public void readsTheThreeParametersFromTheClasspath() {
		UpdateParam param = ParamUtil.getUpdateParam();

		assertEquals("http://update-server.example:8080/deploy/", param.getServerUrl());
		assertEquals("http://portal.example/cn/sc/deliver/deliver_tool/Vip_Rule/", param.getInstallPackagePath());
		// The incremental path starts with "/", so joining it to a server URL that ends in "/"
		// gives a double slash.
		assertEquals("/IncrementalUpdate/AppUpdate.zip", param.getIncrementalPackagePath());
	}
}
