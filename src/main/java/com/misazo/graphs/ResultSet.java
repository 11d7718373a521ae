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
 * Project settings for an analysis run, together with status flags of the
 * most recent operation. The settings can be saved to a file and loaded again.
 *
 */
public class ResultSet 
{
	/**
	 * Set to true to use the named project file set instead of detecting it.
	 */
	private boolean useCustomProjectFileSet = false;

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
	private String mappingFile = "";
	
	/**
	 * Determines whether the XMI transformation file of the project file set is used.
	 */
	private boolean useDefaultTransFile = true;
	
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
		useCustomProjectFileSet            = apps.isUseProjFileConfig();
		sourceFile         = apps.getXmiSourceFile();
		mappingFile        = apps.getXmiTransFile();
		useDefaultTransFile           = apps.isUseXmiTransFile();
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
		apps.setXmiTransFile(mappingFile);
		apps.setUseXmiTransFile(useDefaultTransFile);
		apps.setUseProjFileConfig(useCustomProjectFileSet);
		apps.setProjFileConfig(projectFileSetName);
		apps.setIncludeFiltered(rejectNonMatching);
		apps.setOutputFiltered(filterEnabled);
		apps.setCalculateFiltered(ignoreRejectedLinks);
		apps.setFilters(filters);
	}
	
	// simple accessor methods
	public String getProjectName()      { return projectFileSetName; }
	public boolean isVerbose()         { return useCustomProjectFileSet; }
	public String getSourceFile()      { return sourceFile; }
	public String getReportFile()     { return metaModelFile; }
	public String getMetricsFile()      { return metricsFile; }
	public String getMappingFile()     { return mappingFile; }
	public boolean isWriteCsv()         { return useDefaultMetricsFile; }
	public boolean isWriteHtml()        { return useDefaultMetaModelFile; }
	public boolean isWriteXml()         { return useDefaultTransFile; }
	public String[] getPackageNames() { return filters; }
	public boolean isSkipEmpty()        { return rejectNonMatching; }
	public boolean isSortByName()  	   { return filterEnabled; }
	public boolean isUseAbsolute()      { return ignoreRejectedLinks; }
	
	// simple setter methods
	public void setProjectName(String s) 	 { projectFileSetName = s; }
	public void setSourceFile(String s)      { sourceFile = s; }
	public void setReportFile(String s)      { metaModelFile = s; }
	public void setMetricsFile(String s)     { metricsFile = s; }
	public void setMappingFile(String s)     { mappingFile = s; }
	public void setVerbose(boolean p)        { useCustomProjectFileSet = p; }
	public void setWriteCsv(boolean p)       { useDefaultMetricsFile = p; }
	public void setWriteHtml(boolean p)      { useDefaultMetaModelFile = p; }
	public void setWriteXml(boolean p)       { useDefaultTransFile = p; }
	/**
	 * Stores a shallow copy, so later changes to the caller's array do not reach these settings; a
	 * null argument throws NullPointerException.
	 */
	public void setPackageNames(String[] a)  { filters = a.clone(); }
	public void setSkipEmpty(boolean p)      { rejectNonMatching = p; }
	public void setSortByName(boolean p) 	 { filterEnabled = p; }
	public void setUseAbsolute(boolean p)    { ignoreRejectedLinks = p; }


	/**
	 * Resets only the three flags; the rule filter keeps its value.
	 */
	public void clearStatus() {
		computeMetrics    = false;
		checkRules = false;
		calculateMatrices   = false;
	}


	/**
	 * Query whether the most recent operation has failed.
	 * @return true, if the operation failed
	 */
	public boolean isFailed() {
		return computeMetrics;
	}

	/**
	 * Query whether the most recent operation has completed.
	 * @return true, if the operation was completed
	 */
	public boolean isCompleted() {
		return checkRules;
	}


	/**
	 * @return true, if the calculation has been aborted.
	 */
	public boolean isAborted() {
		return calculateMatrices;
	}

	/**
	 * Mark the most recent operation as failed.
	 */
	public void markFailed() {
		computeMetrics = true;
	}


	/**
	 * Mark the most recent operation as completed.
	 */
	public void markCompleted() {
		checkRules = true;
	}


	/**
	 * Mark the measurement as aborted.
	 */
	public void markAborted() {
		this.calculateMatrices = true;
	}


	/**
	 * Set a descriptive text describing the status of the most recent operation.
 	 * @param filter   message to be stored, or null
	 */
	public void setStatusText(String filter) {
		ruleFilter = filter;
	}

	
	/**
	 * Get the descriptive text describing the status of the most recent operation.
	 * @return message previously stored with setStatusText(), or null
	 */
	public String getStatusText() {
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
		writer.println(getReportFile());
		writeFlag(writer, useDefaultMetricsFile);
		writer.println(getMetricsFile());
		writeFlag(writer, useDefaultTransFile);
		writer.println(getMappingFile());

		// The count line tells loadSettings how many filter lines follow; a name containing a line
		// break would shift every later field.
		writer.println(filters.length);
		for(int i=0; i<filters.length; i++) {
			writer.println(filters[i]);
		}
		writeFlag(writer, rejectNonMatching);
		writeFlag(writer, filterEnabled);
		writeFlag(writer, ignoreRejectedLinks);

		writer.println(getProjectName());
		writeFlag(writer, useCustomProjectFileSet);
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
			setReportFile(reader.readLine());
			useDefaultMetricsFile = parseFlag(reader.readLine());
			setMetricsFile(reader.readLine());
			useDefaultTransFile = parseFlag(reader.readLine());
			setMappingFile(reader.readLine());
			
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
			useCustomProjectFileSet = false;
			projectFileSetName = "";
			// At end of file, readLine returns null rather than throwing, so the project name
			// becomes null and useCustomProjectFileSet false.
			try {
				setProjectName(reader.readLine());
				useCustomProjectFileSet = parseFlag(reader.readLine());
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
