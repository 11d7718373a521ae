package com.misazo.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Project file set specification. Contains various references to
 * files needed for the model extraction and metric evaluation.
 */
@XmlRootElement(name="projectfileset")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProjectFileSet {
	
	/**
	 * Field access is configured at class level, so these element names are bound to the fields,
	 * not the getters.
	 */
	@XmlElement(name="name")
	private String name;
	
	@XmlElement(name="xmiversion")
	private String xmiVersion;		// XMI version
	
	@XmlElement(name="exportername")
	private String exporterName;	// name of XMI exporting tool
	
	@XmlElement(name="exporterversion")
	private String exporterVersion;	// version of XMI exporting tool

	@XmlElement(name="xmitransformation")
	private String xmiTransformation;	// XMI transformation file

	@XmlElement(name="metamodel")
	private String metamodel;		// metamodel specification filename
	
	@XmlElement(name="metrics")
	private String metrics;			// metrics definition filename
	
	@XmlElement(name="autoselect")
	private boolean autoselect;		// select file set automatically?
	
	@XmlElement(name="readonly")
	private boolean readonly;		// read-only file set?

	
	/**
	 * Creates a new (empty) project file set.
	 */
	public ProjectFileSet() {
		// Fields start as empty strings rather than null so getters never return null for a new
		// set.
		name = "";
		xmiVersion = "";
		exporterName = "";
		exporterVersion = "";
		xmiTransformation = "";
		metamodel = "";
		metrics = "";
		// A new file set is selected automatically by default but is not read-only.
		autoselect = true;
		readonly = false;
	}
	
	
	/**
	 * Creates a new project file set as a copy of the given one.
	 * @param copy Project file set to copy.
	 */
	public ProjectFileSet(ProjectFileSet copy) {
		// A field-by-field copy; Strings are immutable so sharing them is fine.
		name = copy.name;
		xmiVersion = copy.xmiVersion;
		exporterName = copy.exporterName;
		exporterVersion = copy.exporterVersion;
		xmiTransformation = copy.xmiTransformation;
		metamodel = copy.metamodel;
		metrics = copy.metrics;
		autoselect = copy.autoselect;
		readonly = copy.readonly;
	}
	
	
	public String getXmiVersion() {
		return xmiVersion;
	}
	
	
	public void setXmiVersion(String xmiVersion) {
		this.xmiVersion = xmiVersion;
	}
	
	
	/**
	 * Tells whether the set is meant for XMI 2.x files, i.e. one of its XMI versions starts
	 * with "2" (e.g. "2.1" or "20110701").
	 */
	public boolean isXmi2() {
		for (String version : xmiVersion.split(";")) {
			if (version.trim().startsWith("2"))
				return true;
		}
		return false;
	}
	
	
	public String getExporter() {
		return exporterName;
	}
	
	
	public void setExporter(String exporterName) {
		this.exporterName = exporterName;
	}
	
	
	public String getExporterVersion() {
		return exporterVersion;
	}
	
	
	public void setExporterVersion(String exporterVersion) {
		this.exporterVersion = exporterVersion;
	}
	
	
	public String getXmiTransFile() {
		return xmiTransformation;
	}
	
	
	public void setXmiTransFile(String xmiTransformation) {
		this.xmiTransformation = xmiTransformation;
	}
	
	
	public String getMetaModelFile() {
		return metamodel;
	}
	
	
	public void setMetaModelFile(String metamodel) {
		this.metamodel = metamodel;
	}
	
	
	public String getMetricsFile() {
		return metrics;
	}
	
	
	public void setMetricsFile(String metrics) {
		this.metrics = metrics;
	}


	public boolean isReadOnly() {
		return readonly;
	}


	public void setReadOnly(boolean readonly) {
		this.readonly = readonly;
	}


	public boolean isAutoSelect() {
		return autoselect;
	}


	public void setAutoSelect(boolean autoselect) {
		this.autoselect = autoselect;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}
	
	
	/**
	 * Returns the name so the set shows up by name wherever it is turned into text, such as list
	 * displays.
	 */
	@Override
	public String toString() {
		return this.name;
	}

	
	
}
