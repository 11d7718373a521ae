package com.misazo.config;

import java.net.URL;
import java.nio.charset.Charset;

/**
 * Locates bundled data resources.
 */
public class OutputOptions {
	
	/**
	 * Returns the URL for the given named resource.
	 * @param name Data resource name.
	 * @return The resource URL or <code>null</code> if the resource was not found.
	 */
	public URL getResourceUrl(String name) {
		// The leading slash makes the path absolute on the class path, independent of this class's
		// package.
		return getClass().getResource("/com/misazo/resources/" + name);
	}
	
	
	/**
	 * Reports the JVM default charset, which varies by platform.
	 */
	public String getFileEncoding() {
		// The name comes from the running JVM, so the same output can carry different encodings on
		// different systems.
		return Charset.defaultCharset().name();
	}

	
}
