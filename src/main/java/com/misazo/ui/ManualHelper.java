package com.misazo.ui;

import java.awt.Component;
import java.awt.Desktop;
import java.io.File;
import java.net.URLDecoder;

import javax.swing.JOptionPane;

import com.misazo.config.AppSettings;

/**
 * Implements the launching of a page in the html user manual. 
 */
class ManualHelper {

	/**
	 * The directory containing the manual, including the trailing '/'.
	 */
	private String manualDirectory = null;
	
	static final String indexPage = "index.html";
	static final String getStartPage = "GetStart.html";
	static final String projFileDialogPage = "ProjFileDlg.html";
	static final String projFilterDialogPage = "ProjFilterDlg.html";
	static final String exMetricsPage = "ExMetrics.html";
	static final String exGraphsPage = "ExGraphs.html";
	static final String tableViewPage = "TableView.html";
	static final String browseMetricsPage = "BrowseMet.html";
	static final String browseElementsPage = "BrowseEl.html";
	static final String rulesPage = "Rules.html";
	static final String relationMatrixPage = "RelMat.html";
	static final String compViewPage = "CompView.html";
	static final String descriptiveStatsPage = "DStatsView.html";
	static final String modelDumpPage = "ModelDump.html";
	static final String metricCategoriesPage = "MetCat.html";
	static final String graphStructurePage = "GraphStruct.html";
	static final String logViewPage = "LogView.html";
	static final String projectDefinitionPage = "ProjDef.html";
	static final String percentilesPage = "Percentiles.html";
	static final String appearancePage = "Appearance.html";
	static final String behaviorPage = "Behavior.html";
	static final String outputPage = "Output.html";
	static final String compMapPage = "CompMap.html";

	
	/**
	 * Display one of the manual pages. The page is determined as the specified 
	 * relative path within the manual directory.
	 *    
	 * @param  page The requested page, relative to the manual directory.
	 * @param parent A parent component for the display of dialogs (if errors occur).
	 */
	void showManualPage(String page, Component parent) {
		// A custom help location is used exactly as given and joined straight to the page name, so
		// it needs a trailing separator.
		String manualDir = null; 
		if (!AppSettings.getInstance().isUseDefaultHelpLocation()) {
			manualDir = AppSettings.getInstance().getCustomHelpLocation();
		}
		else {
			manualDir = findManualDirectory();
			if (manualDir == null) {
				JOptionPane.showMessageDialog(parent, 
						"Could not locate the user manual in its expected location.\n" + 
								"Please specify the location of the user manual in the preferences dialog\n" + 
								"(tab sheet 'Behavior').", 
								"Error locating the user manual", 
								JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		File pageFile = new File(manualDir + page);
		String pagePath = pageFile.getAbsolutePath();
		if (!pageFile.exists()) {
			JOptionPane.showMessageDialog(parent, 
					"Could not find the requested user manual page " + pagePath + "\n" +
					"Please verify the location of the user manual in the preferences dialog\n" + 
							"(tab sheet 'Behavior').", 
							"Error opening a user manual page", 
							JOptionPane.ERROR_MESSAGE);
		}
		else {
			openInBrowser(pageFile, parent);				
		}
	}
	
	/**
	 * Open a file in the configured browser, or with the desktop default
	 * application.
	 */
	void openInBrowser(File pageFile, Component parent) {
		AppSettings settings = AppSettings.getInstance();
		try {
			if (!settings.isUseDefaultBrowser()) {
				// The browser is started as an argument array, so a path containing spaces stays a
				// single argument.
				Runtime.getRuntime().exec(new String[] {settings.getCustomBrowser(), pageFile.getAbsolutePath()});
			}
			else {
				Desktop.getDesktop().open(pageFile);
			}
		} catch (Throwable e) {
			JOptionPane.showMessageDialog(parent, 
					"Could not open the web browser:\n" + e.getLocalizedMessage() + "\n\n" + 
					"Please check your browser launch configuration in the preferences dialog (tab sheet 'Behavior').",
					"Error launching the web browser",
					JOptionPane.ERROR_MESSAGE);
		} 
	}
	
	/**
	 * Try to locate the directory that contains the manual. Expects 
	 * the manual to be in a subdirectory 'manual' of the 
	 * installation directory (or other parent for the lib folder 
	 * containing the deployment jar).
	 */
	private String findManualDirectory() {
		// The result is cached after the first successful search; a failed search leaves it null,
		// so the next call searches again.
		if (manualDirectory == null) {
			// locate the application's resources via the metamodel descriptor
			manualDirectory = AppSettings.getInstance().
					getResourceUrl("metamodel.xml").toExternalForm();
			if (manualDirectory.startsWith("jar:")) {
				// strip away the jar filename and the !/ delimiter
				int index = manualDirectory.indexOf(".jar!/");
				// For example "jar:file:/app/lib/x.jar!/metamodel.xml" becomes "file:/app/lib/x",
				// dropping the scheme and everything from ".jar!/" on.
				manualDirectory = manualDirectory.substring(4, index);
			}
			if (manualDirectory.startsWith("file:")) {
				manualDirectory = manualDirectory.substring(5);
			}
			try {
				// Turns URL escapes back into plain characters, so "%20" becomes a space before
				// the path is used on the file system.
				manualDirectory = URLDecoder.decode(manualDirectory, "UTF-8");
			} catch (Exception e) {
				// there's not much that we can do for this ..
			}
			// Strip down the path name until a directory containing the
			// manual is found.
			boolean foundIt = false;
			// Each pass drops the last path segment and checks for a "manual" subdirectory beside
			// it, moving up toward the root.
			while (!foundIt) {
				int index = manualDirectory.lastIndexOf('/');
				if (index < 0) {
					// reached the top level, stop the search ...
					manualDirectory = null;
					return null;
				}
				// append a cheerful 'manual' to this
				String mDir = manualDirectory.substring(0, index) + "/manual/";
				// try to open one of the manual files to tell if this worked ...
				File file = new File(mDir + projFilterDialogPage);
				if (file.exists()) {
					manualDirectory = manualDirectory.substring(0, index) + "/manual/";
					foundIt = true;
				}
				else {
					manualDirectory = manualDirectory.substring(0, index);
				}
			}
		}
		return manualDirectory;
	}
	
}
