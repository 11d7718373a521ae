package com.misazo.ui;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * Filter for JFileChooser that accepts directories and all files that match
 * the given file name extensions.
 */


	
	class FileExtensionFilter extends FileFilter {
			private String description;
			private String extension;
			private String altExtension;

			FileExtensionFilter(String desc, String extension, String altExtension) {
				this.description = desc;
				this.extension = extension;
				this.altExtension = altExtension;
			}

			FileExtensionFilter(String desc, String extension) {
				// With a null alternative, only the primary extension is accepted.
				this(desc, extension, null);
			}

			@Override
			public boolean accept(File f) {
				// directories are always OK
				if (f.isDirectory()) return true;

				// now check the file name
				String tmp = f.getName().toLowerCase(Locale.ENGLISH);
				// Only the file name is lowercased, so extensions must be given in lowercase. They
				// are matched as plain suffixes, so include the dot if one is required.
				if(tmp.endsWith(extension)) {
					return true;
				}

				if (altExtension != null && tmp.endsWith(altExtension)) {
					return true;
				}

				return false;
			}

			@Override
			public String getDescription() {
				return description;
			}
		}
