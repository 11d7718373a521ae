package com.misazo.util;

import java.net.URL;
import java.nio.charset.Charset;

/**
 * Locates bundled data resources.
 */
public class ResourceLocator {
	
	/**
	 * Returns the URL for the given named resource.
	 * @param name Data resource name.
	 * @return The resource URL or <code>null</code> if the resource was not found.
	 */
	public URL resourceUrl(String name) {
		// The leading slash makes the path absolute on the class path, independent of this class's
		// package.
		return getClass().getResource("/com/misazo/resources/" + name);
	}
	
	
	/**
	 * Reports the JVM default charset, which varies by platform.
	 */
	public String defaultCharsetName() {
		return Charset.defaultCharset().name();
	}

	
}
