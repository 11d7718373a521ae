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
	 * Verbosity flag, stored along with the project name.
	 */
	private boolean verbose = false;

	/**
	 * Display name of the project. An empty string
	 * indicates an unnamed project.
	 */
	private String projectName = "";
	
	/**
	 * Path name of the model source file.
	 */
	private String sourceFile = "";
	
	/**
	 * Path name of the report file.
	 */
	private String reportFile = "";
	
	/**
	 * Determines whether the report file should be written.
	 */
	private boolean writeHtml = true;
	
	/**
	 * Path name of the metrics output file.
	 */
	private String metricsFile = "";
	
	/**
	 * Determines whether metrics data should be written.
	 */
	private boolean writeCsv = true;
	
	/**
	 * Path name of the model transformation file.
	 */
	private String mappingFile = "";
	
	/**
	 * Determines whether the model transformation file should be used.
	 */
	private boolean writeXml = true;
	
	// options for the model analysis
	/**
	 * Filters to determine the amount of the model that should be analyzed.
	 */
	private String[] packageNames = new String[0];
	
	/**
	 * Option for filtered elements.
	 */
	private boolean skipEmpty = false;
	
	/**
	 * Option for the output of filtered elements.
	 */
	private boolean sortByName = true;
	
	/**
	 * Option for the calculation of filtered elements.
	 */
	private boolean useAbsolute = false;
	
	/**
	 * Header code of the project settings file format.
	 */
	private static final String PROJECT_SETTINGS_HEADER = "MisaZo Project Settings";

	// text used as enum to indicate boolean values
	private static final String TRUE_TEXT = "true";
	private static final String FALSE_TEXT = "false";

	/**
	 * Set to true iff the most recent operation has failed.
	 */
	private boolean failed = false;

	/**
	 * Set to true iff the most recent operation has completed.
	 */
	private boolean completed = false;
	
	/**
	 * Status text describing the last operation that was
	 * performed.
	 */
	private String statusText = "";

	/**
	 * Set to true to abort the analysis during progress of the model calculation.
	 */
	private boolean aborted = false;

	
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
		projectName        = apps.getProjFileConfig();
		verbose            = apps.isUseProjFileConfig();
		sourceFile         = apps.getXmiSourceFile();
		mappingFile        = apps.getXmiTransFile();
		writeXml           = apps.isUseXmiTransFile();
		metricsFile        = apps.getMetricsFile();
		writeCsv           = apps.isUseMetricsFile();
		reportFile         = apps.getMetaFile();
		writeHtml          = apps.isUseMetaFile();
		skipEmpty          = apps.isIncludeFiltered();
		sortByName	       = apps.isOutputFiltered();
		useAbsolute        = apps.isCalculateFiltered();
		packageNames       = apps.getFilters();
		statusText         = apps.getRulePhases();
	}
	
	
	/**
	 * Copy all settings of this run to the app profile.
	 * @param apps    profile to copy settings to
	 */
	public void applyTo(AppSettings apps) {
		apps.setXmiSourceFile(sourceFile);
		apps.setUseMetricsFile(writeCsv);
		apps.setMetricsFile(metricsFile);
		apps.setMetaFile(reportFile);
		apps.setUseMetaFile(writeHtml);
		apps.setXmiTransFile(mappingFile);
		apps.setUseXmiTransFile(writeXml);
		apps.setUseProjFileConfig(verbose);
		apps.setProjFileConfig(projectName);
		apps.setIncludeFiltered(skipEmpty);
		apps.setOutputFiltered(sortByName);
		apps.setCalculateFiltered(useAbsolute);
		apps.setFilters(packageNames);
	}
	
	// simple accessor methods
	public String getProjectName()      { return projectName; }
	public boolean isVerbose()         { return verbose; }
	public String getSourceFile()      { return sourceFile; }
	public String getReportFile()     { return reportFile; }
	public String getMetricsFile()      { return metricsFile; }
	public String getMappingFile()     { return mappingFile; }
	public boolean isWriteCsv()         { return writeCsv; }
	public boolean isWriteHtml()        { return writeHtml; }
	public boolean isWriteXml()         { return writeXml; }
	public String[] getPackageNames() { return packageNames; }
	public boolean isSkipEmpty()        { return skipEmpty; }
	public boolean isSortByName()  	   { return sortByName; }
	public boolean isUseAbsolute()      { return useAbsolute; }
	
	// simple setter methods
	public void setProjectName(String s) 	 { projectName = s; }
	public void setSourceFile(String s)      { sourceFile = s; }
	public void setReportFile(String s)      { reportFile = s; }
	public void setMetricsFile(String s)     { metricsFile = s; }
	public void setMappingFile(String s)     { mappingFile = s; }
	public void setVerbose(boolean p)        { verbose = p; }
	public void setWriteCsv(boolean p)       { writeCsv = p; }
	public void setWriteHtml(boolean p)      { writeHtml = p; }
	public void setWriteXml(boolean p)       { writeXml = p; }
	/**
	 * Stores a shallow copy, so later changes to the caller's array do not reach these settings; a
	 * null argument throws NullPointerException.
	 */
	public void setPackageNames(String[] a)  { packageNames = (String[])a.clone(); }
	public void setSkipEmpty(boolean p)      { skipEmpty = p; }
	public void setSortByName(boolean p) 	 { sortByName = p; }
	public void setUseAbsolute(boolean p)    { useAbsolute = p; }


	/**
	 * Resets only the three flags; the status text keeps its value.
	 */
	public void clearStatus() {
		failed    = false;
		completed = false;
		aborted   = false;
	}


	/**
	 * Query whether the most recent operation has failed.
	 * @return true, if the operation failed
	 */
	public boolean isFailed() {
		return failed;
	}

	/**
	 * Query whether the most recent operation has completed.
	 * @return true, if the operation was completed
	 */
	public boolean isCompleted() {
		return completed;
	}


	/**
	 * @return true, if the calculation has been aborted.
	 */
	public boolean isAborted() {
		return aborted;
	}

	/**
	 * Mark the most recent operation as failed.
	 */
	public void markFailed() {
		failed = true;
	}


	/**
	 * Mark the most recent operation as completed.
	 */
	public void markCompleted() {
		completed = true;
	}


	/**
	 * Mark the measurement as aborted.
	 */
	public void markAborted() {
		this.aborted = true;
	}


	/**
	 * Set a descriptive text describing the status of the most recent operation.
 	 * @param msg   message to be stored, or null
	 */
	public void setStatusText(String msg) {
		statusText = msg;
	}

	
	/**
	 * Get the descriptive text describing the status of the most recent operation.
	 * @return message previously stored with setStatusText(), or null
	 */
	public String getStatusText() {
		return statusText;
	}

	
	/**
	 * Save the current configuration settings to a file.
	 * @param elNam    path name of the configuration file
	 * @throws FileNotFoundException if the file could not be opened for writing
	 */
	public void saveSettings(String elNam) throws FileNotFoundException {
		// The line order here is the file format that loadSettings reads back, so both methods
		// must change together. loadSettings treats the last two lines as optional.
		PrintWriter writer = new PrintWriter(new PrintStream(new BufferedOutputStream(new FileOutputStream(elNam))));
		writer.println(PROJECT_SETTINGS_HEADER);
		
		writer.println(getSourceFile());
		writeFlag(writer, writeHtml);
		writer.println(getReportFile());
		writeFlag(writer, writeCsv);
		writer.println(getMetricsFile());
		writeFlag(writer, writeXml);
		writer.println(getMappingFile());

		// The count line tells loadSettings how many filter lines follow; a name containing a line
		// break would shift every later field.
		writer.println(packageNames.length);
		for(int i=0; i<packageNames.length; i++) {
			writer.println(packageNames[i]);
		}
		writeFlag(writer, skipEmpty);
		writeFlag(writer, sortByName);
		writeFlag(writer, useAbsolute);

		writer.println(getProjectName());
		writeFlag(writer, verbose);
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
			writeHtml = parseFlag(reader.readLine());
			setReportFile(reader.readLine());
			writeCsv = parseFlag(reader.readLine());
			setMetricsFile(reader.readLine());
			writeXml = parseFlag(reader.readLine());
			setMappingFile(reader.readLine());
			
			// A negative count throws NegativeArraySizeException, which is reported as
			// IOException.
			int count = Integer.parseInt(reader.readLine());
			packageNames = new String[count];
			for(int i=0; i<count; i++) {
				packageNames[i] = reader.readLine();
			}
			skipEmpty    = parseFlag(reader.readLine());
			sortByName   = parseFlag(reader.readLine());
			useAbsolute  = parseFlag(reader.readLine());

			// errors on the trailing entries are ignored, defaults are kept
			verbose = false;
			projectName = "";
			// At end of file, readLine returns null rather than throwing, so the project name
			// becomes null and verbose false.
			try {
				setProjectName(reader.readLine());
				verbose = parseFlag(reader.readLine());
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
