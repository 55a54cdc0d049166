// Stand-in for Confluence's GeneralUtil (the host program can't be had here): URL encoding and the temp folder.
package com.atlassian.confluence.util;

import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.spring.container.ContainerManager;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class GeneralUtil {
	public static String urlEncode(String value) {
		return (value == null) ? null : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/** sharedHome/temp (the JVM's temp folder when the host has no bootstrap manager), created if missing. */
	public static String getConfluenceTempDirectoryPath() {
		BootstrapManager bootstrapManager = (BootstrapManager) ContainerManager.getComponent("bootstrapManager");
		File temp = (bootstrapManager == null)
				? new File(System.getProperty("java.io.tmpdir"), "confluence-temp")
				: new File(bootstrapManager.getSharedHome(), "temp");
		temp.mkdirs();
		return temp.getAbsolutePath();
	}
}
