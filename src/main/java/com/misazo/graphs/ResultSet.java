package com.misazo.graphs;

import com.misazo.config.AppSettings;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Project settings for an analysis run, together with the results the views
 * request of it. The settings can be saved to a file and loaded again.
 *
 */
public class ResultSet 
{
	/**
	 * Set to true to use the named project file set instead of detecting it.
	 */
	private boolean useNamedProjectFileSet = false;

	/**
	 * Name of the project file set to use. An empty string
	 * indicates none.
	 */
	private String projectFileSetName = "";
	
	/**
	 * Path name of the model source file.
	 */
	private String sourceFile = "";
	
	/**
	 * Path name of the metamodel file.
	 */
	private String metaModelFile = "";
	
	/**
	 * Determines whether the metamodel file of the project file set is used.
	 */
	private boolean useDefaultMetaModelFile = true;
	
	/**
	 * Path name of the metric definition file.
	 */
	private String metricsFile = "";
	
	/**
	 * Determines whether the metric definition file of the project file set is used.
	 */
	private boolean useDefaultMetricsFile = true;
	
	/**
	 * Path name of the model transformation file.
	 */
	private String xmiTransFile = "";
	
	/**
	 * Determines whether the XMI transformation file of the project file set is used.
	 */
	private boolean useDefaultXmiTransFile = true;
	
	// options for the model analysis
	/**
	 * Filters to determine the amount of the model that should be analyzed.
	 */
	private String[] filters = new String[0];
	
	/**
	 * Option for filtered elements.
	 */
	private boolean rejectNonMatching = false;
	
	/**
	 * Option for the output of filtered elements.
	 */
	private boolean filterEnabled = true;
	
	/**
	 * Option for the calculation of filtered elements.
	 */
	private boolean ignoreRejectedLinks = false;
	
	/**
	 * Header code of the project settings file format.
	 */
	private static final String PROJECT_SETTINGS_HEADER = "MisaZo Project Settings";

	// text used as enum to indicate boolean values
	private static final String TRUE_TEXT = "true";
	private static final String FALSE_TEXT = "false";

	/**
	 * Set to true to calculate the metric data.
	 */
	private boolean computeMetrics = false;

	/**
	 * Set to true to check the design rules.
	 */
	private boolean checkRules = false;
	
	/**
	 * Filter expression that selects the design rules to check;
	 * empty if none is specified.
	 */
	private String ruleFilter = "";

	/**
	 * Set to true to calculate the relation matrices.
	 */
	private boolean calculateMatrices = false;

	
	/**
	 * Create a new project settings instance containing the default options.
	 */
	public ResultSet() { }
	
	/**
	 * Create a new project settings instance and initialize it
	 * directly from the app profile.
	 */
	public ResultSet(AppSettings apps) {
		// applyTo writes these settings back, so both methods must pair the same AppSettings
		// entries; the rule filter is read only, since no project file holds it.
		projectFileSetName        = apps.getProjFileConfig();
		useNamedProjectFileSet            = apps.isUseProjFileConfig();
		sourceFile         = apps.getXmiSourceFile();
		xmiTransFile        = apps.getXmiTransFile();
		useDefaultXmiTransFile           = apps.isUseXmiTransFile();
		metricsFile        = apps.getMetricsFile();
		useDefaultMetricsFile           = apps.isUseMetricsFile();
		metaModelFile         = apps.getMetaFile();
		useDefaultMetaModelFile          = apps.isUseMetaFile();
		rejectNonMatching          = apps.isIncludeFiltered();
		filterEnabled	       = apps.isOutputFiltered();
		ignoreRejectedLinks        = apps.isCalculateFiltered();
		filters       = apps.getFilters();
		ruleFilter         = apps.getRulePhases();
	}
	
	
	/**
	 * Copy all settings of this run to the app profile.
	 * @param apps    profile to copy settings to
	 */
	public void applyTo(AppSettings apps) {
		apps.setXmiSourceFile(sourceFile);
		apps.setUseMetricsFile(useDefaultMetricsFile);
		apps.setMetricsFile(metricsFile);
		apps.setMetaFile(metaModelFile);
		apps.setUseMetaFile(useDefaultMetaModelFile);
		apps.setXmiTransFile(xmiTransFile);
		apps.setUseXmiTransFile(useDefaultXmiTransFile);
		apps.setUseProjFileConfig(useNamedProjectFileSet);
		apps.setProjFileConfig(projectFileSetName);
		apps.setIncludeFiltered(rejectNonMatching);
		apps.setOutputFiltered(filterEnabled);
		apps.setCalculateFiltered(ignoreRejectedLinks);
		apps.setFilters(filters);
	}
	
	// simple accessor methods
	public String getProjectFileSetName()      { return projectFileSetName; }
	public boolean isUseNamedProjectFileSet()         { return useNamedProjectFileSet; }
	public String getSourceFile()      { return sourceFile; }
	public String getMetaModelFile()     { return metaModelFile; }
	public String getMetricsFile()      { return metricsFile; }
	public String getXmiTransFile()     { return xmiTransFile; }
	public boolean isUseDefaultMetricsFile()         { return useDefaultMetricsFile; }
	public boolean isUseDefaultMetaModelFile()        { return useDefaultMetaModelFile; }
	public boolean isUseDefaultXmiTransFile()         { return useDefaultXmiTransFile; }
	public String[] getFilters() { return filters; }
	public boolean isRejectNonMatching()        { return rejectNonMatching; }
	public boolean isFilterEnabled()  	   { return filterEnabled; }
	public boolean isIgnoreRejectedLinks()      { return ignoreRejectedLinks; }
	
	// simple setter methods
	public void setProjectFileSetName(String s) 	 { projectFileSetName = s; }
	public void setSourceFile(String s)      { sourceFile = s; }
	public void setMetaModelFile(String s)      { metaModelFile = s; }
	public void setMetricsFile(String s)     { metricsFile = s; }
	public void setXmiTransFile(String s)     { xmiTransFile = s; }
	public void setUseNamedProjectFileSet(boolean p)        { useNamedProjectFileSet = p; }
	public void setUseDefaultMetricsFile(boolean p)       { useDefaultMetricsFile = p; }
	public void setUseDefaultMetaModelFile(boolean p)      { useDefaultMetaModelFile = p; }
	public void setUseDefaultXmiTransFile(boolean p)       { useDefaultXmiTransFile = p; }
	/**
	 * Stores a shallow copy, so later changes to the caller's array do not reach these settings; a
	 * null argument throws NullPointerException.
	 */
	public void setFilters(String[] a)  { filters = a.clone(); }
	public void setRejectNonMatching(boolean p)      { rejectNonMatching = p; }
	public void setFilterEnabled(boolean p) 	 { filterEnabled = p; }
	public void setIgnoreRejectedLinks(boolean p)    { ignoreRejectedLinks = p; }


	/**
	 * Resets only the three flags; the rule filter keeps its value.
	 */
	public void clearRequests() {
		computeMetrics    = false;
		checkRules = false;
		calculateMatrices   = false;
	}


	/**
	 * Query whether the metric data is requested.
	 * @return true, if the metric data is to be calculated
	 */
	public boolean isMetricsRequested() {
		return computeMetrics;
	}

	/**
	 * Query whether the design rules are requested.
	 * @return true, if the design rules are to be checked
	 */
	public boolean isRulesRequested() {
		return checkRules;
	}


	/**
	 * @return true, if the relation matrices are to be calculated.
	 */
	public boolean isMatricesRequested() {
		return calculateMatrices;
	}

	/**
	 * Request the metric data.
	 */
	public void requestMetrics() {
		computeMetrics = true;
	}


	/**
	 * Request the design rule check.
	 */
	public void requestRules() {
		checkRules = true;
	}


	/**
	 * Request the relation matrices.
	 */
	public void requestMatrices() {
		this.calculateMatrices = true;
	}


	/**
	 * Set the filter that selects the design rules to check.
 	 * @param filter   filter to be stored, or null
	 */
	public void setRuleFilter(String filter) {
		ruleFilter = filter;
	}

	
	/**
	 * Get the filter that selects the design rules to check.
	 * @return filter previously stored with setRuleFilter(), or null
	 */
	public String getRuleFilter() {
		return ruleFilter;
	}

	
	/**
	 * Save the current configuration settings to a file.
	 * @param fileName    path name of the configuration file
	 * @throws FileNotFoundException if the file could not be opened for writing
	 */
	public void saveSettings(String fileName) throws FileNotFoundException {
		// The line order here is the file format that loadSettings reads back, so both methods
		// must change together. loadSettings treats the last two lines as optional.
		PrintWriter writer = new PrintWriter(new PrintStream(new BufferedOutputStream(new FileOutputStream(fileName))));
		writer.println(PROJECT_SETTINGS_HEADER);
		
		writer.println(getSourceFile());
		writeFlag(writer, useDefaultMetaModelFile);
		writer.println(getMetaModelFile());
		writeFlag(writer, useDefaultMetricsFile);
		writer.println(getMetricsFile());
		writeFlag(writer, useDefaultXmiTransFile);
		writer.println(getXmiTransFile());

		// The count line tells loadSettings how many filter lines follow; a name containing a line
		// break would shift every later field.
		writer.println(filters.length);
		for(int i=0; i<filters.length; i++) {
			writer.println(filters[i]);
		}
		writeFlag(writer, rejectNonMatching);
		writeFlag(writer, filterEnabled);
		writeFlag(writer, ignoreRejectedLinks);

		writer.println(getProjectFileSetName());
		writeFlag(writer, useNamedProjectFileSet);
		// Closing flushes the buffered stream; without it, the file may be left empty or cut
		// short.
		writer.close();
	}
	
	/**
	 * Load the configuration settings from a file previously saved with saveSettings.
	 * @param fileName name of the configuration file to load from
	 * @throws FileNotFoundException if the source file could not be opened
	 * @throws IOException if the source file is not in a valid format.
	 */
	public void loadSettings(String fileName) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		try {
			// Any failure below, including this header check, becomes an IOException with only the
			// message. Fields already assigned keep their new values.
			if(!PROJECT_SETTINGS_HEADER.equals(reader.readLine())) {
				reader.close();
				throw new IOException(fileName+" is not a "+PROJECT_SETTINGS_HEADER);
			}
			
			// readLine returns null at end of file. A truncated file therefore stores null paths
			// and false flags until the count line fails to parse.
			setSourceFile(reader.readLine());
			useDefaultMetaModelFile = parseFlag(reader.readLine());
			setMetaModelFile(reader.readLine());
			useDefaultMetricsFile = parseFlag(reader.readLine());
			setMetricsFile(reader.readLine());
			useDefaultXmiTransFile = parseFlag(reader.readLine());
			setXmiTransFile(reader.readLine());
			
			// A negative count throws NegativeArraySizeException, which is reported as
			// IOException.
			int count = Integer.parseInt(reader.readLine());
			filters = new String[count];
			for(int i=0; i<count; i++) {
				filters[i] = reader.readLine();
			}
			rejectNonMatching    = parseFlag(reader.readLine());
			filterEnabled   = parseFlag(reader.readLine());
			ignoreRejectedLinks  = parseFlag(reader.readLine());

			// errors on the trailing entries are ignored, defaults are kept
			useNamedProjectFileSet = false;
			projectFileSetName = "";
			// At end of file, readLine returns null rather than throwing, so the project name
			// becomes null and useNamedProjectFileSet false.
			try {
				setProjectFileSetName(reader.readLine());
				useNamedProjectFileSet = parseFlag(reader.readLine());
			} catch(Exception ex) {	}

			reader.close();
		} catch(Exception ex) {
			reader.close();
			throw new IOException(ex.getMessage());
		}
	}

	/**
	 * Write the specified boolean value to the writer, as a single line.
	 * @param writer    writer to use
	 * @param p         value to write
	 */
	private void writeFlag(PrintWriter writer, boolean p) {
		if(p) {
			writer.println(TRUE_TEXT);
		} else {
			writer.println(FALSE_TEXT);
		}
	}
	
	/**
	 * Convert the specified input string into a boolean value.
	 * if the string value is "true", returns true; otherwise
	 * return false.
	 * @param line    input string to parse
	 * @return   true, iff line has value "true".
	 */
	private boolean parseFlag(String line) {
		// The comparison is exact and case-sensitive; null or "True" give false.
		return TRUE_TEXT.equals(line);
	}
}
