package com.misazo.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories, so the chooser can navigate, and files whose name ends with either
 * extension.
 */
class ExtensionFileFilter extends FileFilter {

	private String description;
	private String extension;
	private String altExtension;
	
	ExtensionFileFilter(String descr, String extension, String altExtension) {
		this.description = descr;
		this.extension = extension;
		this.altExtension = altExtension;
	}

	ExtensionFileFilter(String descr, String extension) {
		this(descr, extension, null);
	}
	
	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		// The name is lowercased before matching, so extensions only match when given in
		// lowercase. Matching is a plain suffix test.
		String path = f.getName().toLowerCase();
		if (path.endsWith(extension)) {
			return true;
		}
		if (altExtension != null && path.endsWith(altExtension)) {
			return true;
		}
		return false;
	}

	public String getDescription() {
		return description;
	}
}
