package com.misazo.util;

import com.misazo.config.DefaultSettings;
import com.misazo.config.DiagramSettings;
import com.misazo.config.OutputOptions;
import com.misazo.config.ProjectFileSet;

import java.awt.Color;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 *	This class manages and persists application settings such as the default options
 *  for tool dialogs.
 */

public class AppSettings extends OutputOptions {

    private String propsFileName;
    private String propsHeader;
    protected Properties props = null;
    private String[] previousPropsFiles;

  	private static final AppSettings instance = new AppSettings();

    // used to define a uniform way of storing boolean values in the properties
    private String trueString = "1";
    private String falseString = "0";

    // list of project file sets
    private int numProjFileSets;
    private List<ProjectFileSet>  projFileSets;

	// custom project file sets
    private String psdProjFileConfig = "";            // project file configuration
	private String psdXmiSource      = "";            // input XMI file
	private String psdXmiTransFile   = "";            // XMI transformation to be applied to input
	private String psdMetricsFile    = "";            // metrics definition to be calculated
	private String psdMetaFile       = "";            // metamodel definition

    private boolean psdUseProjFileConfig = false;
	private boolean psdUseXmiTransFile = true;
	private boolean psdUseMetricsFile  = true;
	private boolean psdUseMetaFile     = true;

	private ArrayList<String> recentXmiSources = new ArrayList<String>();
	private ArrayList<String> recentXmiTrans   = new ArrayList<String>();
	private ArrayList<String> recentMetaModels = new ArrayList<String>();
	private ArrayList<String> recentMetricFiles = new ArrayList<String>();

	// project settings dialog
	private int numPercentiles = 6;
	private float[] percentiles = {50, 75, 90, 95, 97.5F, 99};

	private int numFilters = 0;
	private String[] filters;

	private boolean includeFiltered = false;
	private boolean calculateFiltered = false;
	private boolean outputFiltered = true;

	// File open/save dialogs
	private String projSettingsFileDlg = "";
	private String mappingFileDlg      = "";
	private String importProjFileDlg   = "";
	private String exportFileDlg       = "";
	private boolean exportOneFile = true;

	// options dialog
	private String appearance    = "";
	private String customPLAF    = "";
	private boolean resizeCols   = true;
	private boolean openMaximized = true;
	private boolean enableDnD    = true;
	private int fontSize         = 0;
	private boolean enableMSOfficeXML = false;
	private boolean warnOverwrite = true;
	private String fileEncoding  = "ISO-8859-1";
	private String csvColumnSeparator = ",";
	private String quoteOutput = "";

	private boolean useDefaultBrowser = true;
	private String customBrowser   = "";
	private boolean useDefaultHelpLocation = true;
	private String customHelpLocation = "";

	// compare dialog
	private String compareDesign = "";
	private ArrayList<String> recentCompares = new ArrayList<String>();
	private ArrayList<String> firstMappings = new ArrayList<String>();
	private ArrayList<String> secondMappings = new ArrayList<String>();

	// visualization of differences in design comparison
	private Color addColor = new Color( 25, 200,  0);
	private Color delColor = new Color(255,   0,  0);

	//	view state parameters
	private int metricHorizontalSplit = 130;
	private int metricVerticalSplit   = 190;
	private int elementHorizontalSplit= 200;
	private int elementVerticalSplit  = 190;
	private int catalogHorizontalSplit = 200;

	// rule audit phases
	private String rulePhases = "";

	// logging
	private boolean appendLog = true;

	// diagram export
	private DiagramSettings diagramOptions = new DiagramSettings();

	// prefix to resolve resources located in the library's jar file
    private static final String resourcePrefix = "MisaZoResource:";

	// keys used to access properties
	private String numXmiTranslationsKey   = "misazo.numXMITranslations";
	private String projFileEntryNameKey    = "misazo.ProjFileEntryName_";
	private String xmiVersionKey           = "misazo.xmiVersion_";
	private String xmiExporterKey          = "misazo.xmiExporter_";
	private String xmiExporterVersionKey   = "misazo.xmiExporterVersion_";
	private String xmiTranslationFileKey   = "misazo.xmiTranslationFile_";
	private String xmiMetaModelFileKey     = "misazo.xmiMetaModelFile_";
	private String xmiMetricsFileKey       = "misazo.xmiMetricsFile_";
	private String xmiReadOnlyKey          = "misazo.xmiReadOnly_";
	private String xmiAutoSelectKey        = "misazo.xmiAutoSelect_";

	private String psdProjFileConfigKey    = "misazo.psdProjFileConfig";
	private String psdUseProjFileConfigKey = "misazo.psdUseProjFileConfig";
	private String psdXmiSourceFileKey     = "misazo.psdXMISourceFile";
	private String psdXmiTransFileKey      = "misazo.psdXMITransFile";
	private String psdMetaFileKey          = "misazo.psdMetaFile";
	private String psdMetricsFileKey       = "misazo.psdMetricsFile";
	private String psdUseXmiTransFileKey   = "misazo.psdUseXMITransFile";
	private String psdUseMetaFileKey       = "misazo.psdUseMetaFile";
	private String psdUseMetricsFileKey    = "misazo.psdUseMetricsFile";

	private String recentXmiSourceKey      = "misazo.recentXMISource_";
	private String recentXmiTransKey       = "misazo.recentXMITrans_";
	private String recentMetaModelsKey     = "misazo.recentMetaModels_";
	private String recentMetricFilesKey    = "misazo.recentMetricFiles_";
	private String numRecentXmiSourceKey   = "misazo.numRecentXMISource";
	private String numRecentXmiTransKey    = "misazo.numRecentXMITrans";
	private String numRecentMetaModelsKey  = "misazo.numRecentMetaModels";
	private String numRecentMetricFilesKey = "misazo.numRecentMetricFiles";

	private String numPercentilesKey       = "misazo.numPercentiles";
	private String percentileKey           = "misazo.Percentile_";
	private String numFiltersKey           = "misazo.numFilters";
	private String filterKey               = "misazo.Filter_";
	private String includeFilteredKey      = "misazo.includeFiltered";
	private String outputFilteredKey       = "misazo.outputFiltered";
	private String calculateFilteredKey    = "misazo.calculateFiltered";

	private String projSettingsFileDlgKey  = "misazo.projSettingsFileDlg";
	private String mappingFileDlgKey       = "misazo.mappingFileDlg";
	private String importProjFileDlgKey    = "misazo.importProjFileDlg";
	private String exportFileDlgKey        = "misazo.exportFileDlg";
	private String exportOneFileKey        = "misazo.exportOneFile";

	private String appearanceKey           = "misazo.appearance";
	private String customPLAFKey           = "misazo.customPLAF";
	private String resizeColsKey           = "misazo.resizeCols";
	private String openMaximizedKey        = "misazo.openMaximized";
	private String enableDnDKey            = "misazo.enableDnD";
	private String fontSizeKey             = "misazo.fontSize";
	private String enableMSOfficeXmlKey    = "misazo.enableMSOfficeXML";
	private String warnOverwriteKey        = "misazo.warnOverwrite";
	private String fileEncodingKey         = "misazo.fileEncoding";
	private String csvColumnSeparatorKey   = "misazo.csvColumnSeparator";
	private String quoteOutputKey          = "misazo.quoteOutput";
	private String useDefaultBrowserKey    = "misazo.useDefaultBrowser";
	private String customBrowserKey        = "misazo.customBrowser";
	private String useDefaultHelpLocationKey = "misazo.useDefaultHelpLocation";
	private String customHelpLocationKey   = "misazo.customHelpLocation";
	private String numMappingsKey          = "misazo.numMappings";
	private String firstMappingKey         = "misazo.firstMapping";
	private String secondMappingKey        = "misazo.secondMapping";
	private String compareDesignKey        = "misazo.compareDesign";
	private String numRecentComparesKey    = "misazo.numRecentCompares";
	private String recentCompareFilesKey   = "misazo.recentCompareFiles";
	private String addColorKey             = "misazo.addColor";
	private String delColorKey             = "misazo.delColor";

	private String metricHorizontalSplitKey   = "misazo.view.metric.horizontalSplit";
	private String metricVerticalSplitKey     = "misazo.view.metric.verticalSplit";
	private String elementHorizontalSplitKey  = "misazo.view.element.horizontalSplit";
	private String elementVerticalSplitKey    = "misazo.view.element.verticalSplit";
	private String catalogHorizontalSplitKey  = "misazo.view.catalog.horizontalSplit";

	private String diagramTypeKey          = "misazo.diagramType";
	private String diagramToExportKey      = "misazo.diagramToExport";
	private String diagramFormatKey        = "misazo.diagramFormat";
	private String diagramWidthKey         = "misazo.diagramWidth";
	private String diagramHeightKey        = "misazo.diagramHeight";
	private String graphFileNameKey        = "misazo.graphFileName";
	private String htmlPerDiagramKey       = "misazo.HTMLPerDiagram";
	private String htmlPerTypeKey          = "misazo.HTMLPerType";
	private String htmlForAllKey           = "misazo.HTMLForAll";
	private String useFramesKey            = "misazo.useFrames";

	private String rulePhasesKey           = "misazo.rulePhases";

	private String viewStateKey            = "misazo.viewState.";

	private String appendLogKey            = "misazo.appendLog";


	protected boolean initProperties() {
        boolean justUpgraded = false;

		// Fill default properties from the current settings
		// to have some defaults in case of an error.
        Properties defaults = new Properties();
        fillProperties(defaults);
        props = new Properties(defaults);

		// and load settings from props file
        boolean propsload = false;
        if (loadFile(propsFileName)) {
            System.out.println("Reading application parameters from file " +
                               resolveHomePath(propsFileName));
            propsload = true;
        } else {
			// try loading from previous properties
			if (previousPropsFiles != null) {
				for (int i = 0; i < previousPropsFiles.length; i++) {
					props = new Properties(defaults);
					if (loadFile(previousPropsFiles[i])) {
						System.out.println("Reading application parameters from previous version: " +
										   previousPropsFiles[i]);
						justUpgraded = true;
						propsload = true;
						break;
					}
				}
			}
        }

        if (!propsload) {
            System.out.println("No application parameters file found. Using defaults.");
        }
        readProperties();

		return justUpgraded;
	}

	/**
	 *  Load settings from file located in user's home directory.
	 */
	 private boolean loadFile(String propsFile) {
        FileInputStream afis = null;
        try {
			afis = new FileInputStream(resolveHomePath(propsFile));
			props.load(afis);
			return true;
        } catch (IOException ex) {
			// do nothing
        } finally {
            try {
                if (afis != null) afis.close();
            } catch (IOException x) {
                x.printStackTrace();
            }
            afis = null;
        }
        return false;
	}

	/**
	 *  Convert path to absolute home directory path.
	 */
	 protected String resolveHomePath(String path) {
		return System.getProperty("user.home") + System.getProperty("file.separator") + path;
	}


	/**
	 *	Saves settings of the application to file.
	 */

	protected void saveSettings() {

		// We first update the prop object with the current param values
		syncProperties();

		FileOutputStream afos = null;
		try {
			String propsPath = resolveHomePath(propsFileName);

			afos = new FileOutputStream(propsPath);
			props.store(afos, propsHeader);

			System.out.println("Saved application parameters to file " + propsPath);
		} catch (IOException ex) {
			System.err.println("Could not save application parameters to file ");
			System.err.println(ex.getMessage());
		} finally {
			try {
				if (afos != null) afos.close();
			} catch (IOException x) {
				x.printStackTrace();
			}
			afos = null;
		}

	}

	/**
	 *  Returns singleton.
	 */
	  public static AppSettings getInstance() {
		return instance;
  	}


	/**
	 *	Private constructor, because it is a singleton.
	 */
	private AppSettings()  {
		propsFileName = ".MisaZo2.3.props";
		propsHeader = "MisaZo Properties - DO NOT EDIT!";
		previousPropsFiles = DefaultSettings.PREVIOUS_PROPS_FILES;

		resetDefaults();
		filters = new String[numFilters];

		if (initProperties()) {
			// if we just upgraded, update list of default project file sets
			System.out.println("Resetting default project file sets to those of current version.");
			setDefaultProjFileSets(false);
		}
	}

	/**
	 * Initialize user settings to default values.
	 */
	 void resetDefaults() {
		setDefaultProjFileSets(true);
		useDefaultHelpLocation = true;
	}


	/**
	 * Update default settings.
	 *
	 * @param reset if true, set defaults, otherwise update existing settings
	 */
	  public void setDefaultProjFileSets(boolean reset) {
		// standard project file set

		String baseMetaFile = "MisaZoResource:metamodel.xml";
		String metaFile2 = "MisaZoResource:metamodel2.xml";
		String baseMetrics = "MisaZoResource:metrics.xml";
		String metrics2  = "MisaZoResource:metrics2.xml";

		// add defaults to project file sets
		if (reset || projFileSets == null) {
			projFileSets = new ArrayList<ProjectFileSet>();
		}

		// default XMI 1.0 from library
		ProjectFileSet pfs1 = new ProjectFileSet();
		pfs1.setName("Default UML 1.x and XMI 1.0");
		pfs1.setXmiVersion("1.0");
		pfs1.setXmiTransFile("MisaZoResource:xmiTrans1_0.xml");
		pfs1.setMetaModelFile(baseMetaFile);
		pfs1.setMetricsFile(baseMetrics);
		pfs1.setReadOnly(true);

		// default XMI 1.1 from library
		ProjectFileSet pfs2 = new ProjectFileSet();
		pfs2.setName("Default UML 1.x and XMI 1.1-1.3");
		pfs2.setXmiVersion("1.1;1.2;1.3");
		pfs2.setXmiTransFile("MisaZoResource:xmiTrans1_1.xml");
		pfs2.setMetaModelFile(baseMetaFile);
		pfs2.setMetricsFile(baseMetrics);
		pfs2.setReadOnly(true);

		// default XMI 2.0/2.1 from library
		ProjectFileSet pfs3 = new ProjectFileSet();
		pfs3.setName("Default UML 2.x and XMI 2.0/2.1");
		pfs3.setXmiVersion("2.0;2.1");
		pfs3.setXmiTransFile("MisaZoResource:xmiTrans2_0.xml");
		pfs3.setMetaModelFile(metaFile2);
		pfs3.setMetricsFile(metrics2);
		pfs3.setReadOnly(true);

		boolean found1 = false;
		boolean found2 = false;
		boolean found3 = false;
		for (int i=0; i < projFileSets.size(); ++i) {
			String name = (projFileSets.get(i)).toString();
			if (pfs1.toString().equals(name)) {
				projFileSets.set(i, pfs1);
				found1 = true;
			}
			if (pfs2.toString().equals(name)) {
				projFileSets.set(i, pfs2);
				found2 = true;
			}
			if (pfs3.toString().equals(name)) {
				projFileSets.set(i, pfs3);
				found3 = true;
			}
		}
		if (!found1) projFileSets.add(pfs1);
		if (!found2) projFileSets.add(pfs2);
		if (!found3) projFileSets.add(pfs3);
		numProjFileSets = projFileSets.size();
	}

	/**
	 *  Resolve reference to resources in library jar.
	 */
	public String resolveResource(String path) {
		if (!path.startsWith(resourcePrefix)) {
			return path;
		} else {
			path = path.substring(resourcePrefix.length());
			URL url = getResourceUrl(path);
			return url.toString();
		}
	}

    /**
     * Return path to property file of the application.
     */
    public String getPropsFilePath() {
        return resolveHomePath(".MisaZo2.3.props");
    }


    /**
	 * Called to initialize constants such as default settings.
	 */
	 protected void fillProperties(Properties prop) {
		writeSettings(prop);
	}
    /**
	 * Write settings to a property set.
	 */
	 private void writeSettings(Properties prop) {
		int i;

		// list of translation file
		prop.put(numXmiTranslationsKey, Integer.toString(numProjFileSets));
		for (i = 0; i < numProjFileSets; i++) {
			ProjectFileSet pfs = projFileSets.get(i);

			prop.put(projFileEntryNameKey + i, pfs.toString());
			prop.put(xmiVersionKey + i, pfs.getXmiVersion());
			prop.put(xmiExporterKey + i, pfs.getExporter());
			prop.put(xmiExporterVersionKey + i, pfs.getExporterVersion());

			prop.put(xmiTranslationFileKey + i, pfs.getXmiTransFile());
			prop.put(xmiMetaModelFileKey + i, pfs.getMetaModelFile());
			prop.put(xmiMetricsFileKey + i, pfs.getMetricsFile());

			prop.put(xmiReadOnlyKey + i, pfs.isReadOnly() ? trueString : falseString);
			prop.put(xmiAutoSelectKey + i, (pfs.isAutoSelect() ? trueString : falseString));
		}

		// single-project file settings
		prop.put(psdProjFileConfigKey, psdProjFileConfig);
		prop.put(psdUseProjFileConfigKey, psdUseProjFileConfig ? trueString : falseString);

		prop.put(psdXmiSourceFileKey, psdXmiSource);
		putList(prop, recentXmiSources, numRecentXmiSourceKey, recentXmiSourceKey);
		prop.put(psdXmiTransFileKey, psdXmiTransFile);
		putList(prop, recentXmiTrans, numRecentXmiTransKey, recentXmiTransKey);
		prop.put(psdMetricsFileKey, psdMetricsFile);
		putList(prop, recentMetricFiles, numRecentMetricFilesKey, recentMetricFilesKey);
		prop.put(psdMetaFileKey, psdMetaFile);
		putList(prop, recentMetaModels, numRecentMetaModelsKey, recentMetaModelsKey);
		prop.put(psdUseXmiTransFileKey, psdUseXmiTransFile ? trueString : falseString);
		prop.put(psdUseMetricsFileKey, psdUseMetricsFile ? trueString : falseString);
		prop.put(psdUseMetaFileKey, psdUseMetaFile ? trueString : falseString);

		// percentiles
		prop.put(numPercentilesKey, Integer.toString(numPercentiles));
		for (i = 0; i < numPercentiles; i++) {
			prop.put(percentileKey + i, Float.toString(percentiles[i]));
		}

		// filters
		prop.put(numFiltersKey, Integer.toString(numFilters));
		for (i = 0; i < numFilters; i++) {
			prop.put(filterKey + i, filters[i]);
		}
		prop.put(includeFilteredKey, includeFiltered ? trueString : falseString);
		prop.put(outputFilteredKey, outputFiltered ? trueString : falseString);
		prop.put(calculateFilteredKey, calculateFiltered ? trueString : falseString);

		// open/save file dlgs
		prop.put(projSettingsFileDlgKey, projSettingsFileDlg);
		prop.put(mappingFileDlgKey, mappingFileDlg);
		prop.put(importProjFileDlgKey, importProjFileDlg);
		prop.put(exportFileDlgKey, exportFileDlg);
		prop.put(exportOneFileKey, exportOneFile ? trueString : falseString);

		// options dialog
		prop.put(appearanceKey, appearance);
		prop.put(customPLAFKey, customPLAF);
		prop.put(resizeColsKey, resizeCols ? trueString : falseString);
		prop.put(openMaximizedKey, openMaximized ? trueString : falseString);
		prop.put(enableDnDKey, enableDnD ? trueString : falseString);
		prop.put(fontSizeKey, Integer.toString(fontSize));
		prop.put(enableMSOfficeXmlKey, enableMSOfficeXML ? trueString : falseString);
		prop.put(warnOverwriteKey, warnOverwrite ? trueString : falseString);
		prop.put(fileEncodingKey, fileEncoding);
		prop.put(csvColumnSeparatorKey, csvColumnSeparator);
		prop.put(quoteOutputKey, quoteOutput);

		// browser options
		prop.put(useDefaultBrowserKey, useDefaultBrowser ? trueString : falseString);
		prop.put(customBrowserKey, customBrowser);
		prop.put(useDefaultHelpLocationKey, useDefaultHelpLocation ? trueString : falseString);
		prop.put(customHelpLocationKey, customHelpLocation);

		// metrics compare dialog
		putList(prop, firstMappings, numMappingsKey, firstMappingKey);
		putList(prop, secondMappings, numMappingsKey, secondMappingKey);
		prop.put(compareDesignKey, compareDesign);
		putList(prop, recentCompares, numRecentComparesKey, recentCompareFilesKey);

		// visualization of differences in design comparison
		prop.put(addColorKey, Integer.toString(addColor.getRGB()));
		prop.put(delColorKey, Integer.toString(delColor.getRGB()));

		// view state parameters
		prop.put(metricHorizontalSplitKey, Integer.toString(metricHorizontalSplit));
		prop.put(metricVerticalSplitKey, Integer.toString(metricVerticalSplit));
		prop.put(elementHorizontalSplitKey, Integer.toString(elementHorizontalSplit));
		prop.put(elementVerticalSplitKey, Integer.toString(elementVerticalSplit));
		prop.put(catalogHorizontalSplitKey, Integer.toString(catalogHorizontalSplit));

		// diagram export
		prop.put(diagramTypeKey, Integer.toString(diagramOptions.getGraphType()));
		prop.put(diagramToExportKey, Integer.toString(diagramOptions.getExportScope()));
		prop.put(diagramFormatKey, Integer.toString(diagramOptions.getImageFormat()));
		prop.put(diagramWidthKey, Integer.toString(diagramOptions.getWidth()));
		prop.put(diagramHeightKey, Integer.toString(diagramOptions.getHeight()));
		prop.put(graphFileNameKey, diagramOptions.getFileName());
		prop.put(htmlPerDiagramKey, (diagramOptions.isWriteHtmlPage() ? trueString : falseString));
		prop.put(htmlPerTypeKey, (diagramOptions.isWriteGroupPage() ? trueString : falseString));
		prop.put(htmlForAllKey, (diagramOptions.isWriteIndexPage() ? trueString : falseString));
		prop.put(useFramesKey, (diagramOptions.isUseFrames() ? trueString : falseString));

		// rule audit phases
		prop.put(rulePhasesKey, rulePhases);

		// logging
		prop.put(appendLogKey, (appendLog ? trueString : falseString));
	}

	private void putList(Properties prop, ArrayList<?> list, String sizeKey, String itemKey) {
		// save list to string
		prop.put(sizeKey, Integer.toString(list.size()));
		for (int i = 0; i < list.size(); i++) {
			Object item = list.get(i);
			prop.put(itemKey + i, item.toString());
		}
	}

    /**
	 * Read settings from properties.
	 */
	 protected void readProperties() {

		try {
			// project file sets
			int i;

			projFileSets = new ArrayList<ProjectFileSet>();
			int numXMITranslations = Integer.parseInt(props.getProperty(numXmiTranslationsKey));
			for (i = 0; i < numXMITranslations; i++) {
				ProjectFileSet pfs = new ProjectFileSet();

				pfs.setName(props.getProperty(projFileEntryNameKey + i));
				pfs.setXmiVersion(props.getProperty(xmiVersionKey + i));
				pfs.setExporter(props.getProperty(xmiExporterKey + i));
				pfs.setExporterVersion(props.getProperty(xmiExporterVersionKey + i));

				pfs.setXmiTransFile(props.getProperty(xmiTranslationFileKey + i));
				pfs.setMetaModelFile(props.getProperty(xmiMetaModelFileKey + i));
				pfs.setMetricsFile(props.getProperty(xmiMetricsFileKey + i));
				pfs.setReadOnly( trueString.equals(props.getProperty(xmiReadOnlyKey + i)) );
				pfs.setAutoSelect( !falseString.equals(props.getProperty(xmiAutoSelectKey + i)) );

				projFileSets.add(pfs);
			}
			numProjFileSets = numXMITranslations;

			// settings for single project file
			psdProjFileConfig = props.getProperty(psdProjFileConfigKey);
			psdUseProjFileConfig = trueString.equals(props.getProperty(psdUseProjFileConfigKey));
			psdXmiSource = props.getProperty(psdXmiSourceFileKey);
			readList(recentXmiSources, numRecentXmiSourceKey, recentXmiSourceKey);
			psdXmiTransFile = props.getProperty(psdXmiTransFileKey);
			readList(recentXmiTrans, numRecentXmiTransKey, recentXmiTransKey);
			psdMetaFile = props.getProperty(psdMetaFileKey);
			readList(recentMetaModels, numRecentMetaModelsKey, recentMetaModelsKey);
			psdMetricsFile = props.getProperty(psdMetricsFileKey);
			readList(recentMetricFiles, numRecentMetricFilesKey, recentMetricFilesKey);

			psdUseXmiTransFile = trueString.equals(props.getProperty(psdUseXmiTransFileKey));
			psdUseMetaFile = trueString.equals(props.getProperty(psdUseMetaFileKey));
			psdUseMetricsFile = trueString.equals(props.getProperty(psdUseMetricsFileKey));

			// percentiles
			int tempNumPercentiles = Integer.parseInt(props.getProperty(numPercentilesKey));
			float[] tempPercentiles = new float[tempNumPercentiles];
			for (i = 0; i < tempNumPercentiles; i++) {
				tempPercentiles[i] = Float.parseFloat(props.getProperty(percentileKey + i));
			}
			numPercentiles = tempNumPercentiles;
			percentiles = tempPercentiles;

			// filters
			int tempNumFilters = Integer.parseInt( props.getProperty(numFiltersKey));
			String[] tempfilters = new String[tempNumFilters];
			for (i = 0; i < tempNumFilters; i++) {
				tempfilters[i] = props.getProperty(filterKey + i);
			}
			numFilters = tempNumFilters;
			filters = tempfilters;

			includeFiltered = trueString.equals(props.getProperty(includeFilteredKey));
			outputFiltered = trueString.equals(props.getProperty(outputFilteredKey));
			calculateFiltered = trueString.equals(props.getProperty(calculateFilteredKey));

			// open/save file dlgs
			projSettingsFileDlg = props.getProperty(projSettingsFileDlgKey);
			mappingFileDlg = props.getProperty(mappingFileDlgKey);
			importProjFileDlg = props.getProperty(importProjFileDlgKey);
			exportFileDlg = props.getProperty(exportFileDlgKey);
			exportOneFile = trueString.equals(props.getProperty(exportOneFileKey));

			// options dialog
			appearance = props.getProperty(appearanceKey);
			customPLAF = props.getProperty(customPLAFKey);
			resizeCols = trueString.equals(props.getProperty(resizeColsKey));
			openMaximized = trueString.equals(props.getProperty(openMaximizedKey));
			enableDnD = trueString.equals(props.getProperty(enableDnDKey));
			fontSize = Integer.parseInt(props.getProperty(fontSizeKey));
			enableMSOfficeXML = trueString.equals(props.getProperty(enableMSOfficeXmlKey));
			fileEncoding = props.getProperty(fileEncodingKey);
			csvColumnSeparator = props.getProperty(csvColumnSeparatorKey);
			quoteOutput = props.getProperty(quoteOutputKey);

			warnOverwrite = trueString.equals(props.getProperty(warnOverwriteKey));
			useDefaultBrowser = trueString.equals(props.getProperty(useDefaultBrowserKey));
			customBrowser = props.getProperty(customBrowserKey);
			useDefaultHelpLocation = trueString.equals(props.getProperty(useDefaultHelpLocationKey));
			customHelpLocation = props.getProperty(customHelpLocationKey);

			// metrics compare dialog
			firstMappings = new ArrayList<String>();
			readList(firstMappings, numMappingsKey, firstMappingKey);
			secondMappings = new ArrayList<String>();
			readList(secondMappings, numMappingsKey, secondMappingKey);
			compareDesign = props.getProperty(compareDesignKey);
			recentCompares = new ArrayList<String>();
			readList(recentCompares, numRecentComparesKey, recentCompareFilesKey);

			// visualization of differences in design comparison
			addColor = new Color(Integer.parseInt(props.getProperty(addColorKey)));
			delColor = new Color(Integer.parseInt(props.getProperty(delColorKey)));

			// view state parameters
			metricHorizontalSplit = readIntProperty(metricHorizontalSplitKey, metricHorizontalSplit);
			metricVerticalSplit = readIntProperty(metricVerticalSplitKey, metricVerticalSplit);
			elementHorizontalSplit = readIntProperty(elementHorizontalSplitKey, elementHorizontalSplit);
			elementVerticalSplit = readIntProperty(elementVerticalSplitKey, elementVerticalSplit);
			catalogHorizontalSplit = readIntProperty(catalogHorizontalSplitKey, catalogHorizontalSplit);

			// diagram export
			diagramOptions.setGraphType(Integer.parseInt(props.getProperty(diagramTypeKey)));
			diagramOptions.setExportScope(Integer.parseInt(props.getProperty(diagramToExportKey)));
			diagramOptions.setImageFormat(Integer.parseInt(props.getProperty(diagramFormatKey)));
			diagramOptions.setSize(Integer.parseInt(props.getProperty(diagramWidthKey)),
								   Integer.parseInt(props.getProperty(diagramHeightKey)));
			diagramOptions.setFileName(props.getProperty(graphFileNameKey));
			diagramOptions.setWriteHtmlPage(trueString.equals(props.getProperty(htmlPerDiagramKey)));
			diagramOptions.setWriteGroupPage(trueString.equals(props.getProperty(htmlPerTypeKey)));
			diagramOptions.setWriteIndexPage(trueString.equals(props.getProperty(htmlForAllKey)));
			diagramOptions.setUseFrames(trueString.equals(props.getProperty(useFramesKey)));

			// rule audit phases
			rulePhases = props.getProperty(rulePhasesKey, "");

			// logging
			appendLog = trueString.equals(props.getProperty(appendLogKey));

		} catch (NumberFormatException ex) {
			// remain silent if values cannot be parsed from the parameter file;
			// values not read so far keep their current settings
		}
	}

	/************************
	 *  Helper methods.
	 ************************/

	 int readList(ArrayList list, String sizeKey, String itemKey) {
		int numItems = Integer.parseInt( props.getProperty(sizeKey));
		for (int i = 0; i < numItems; i++) {
			list.add(props.getProperty(itemKey + i));
		}
		return numItems;
	}


	/**
	 *  Read int valued property. In case of error, return previous value.
	 *
	 *  @param key name of the property
	 *  @param previousValue the current value of the settings
	 *
	 *  @return value of the property, or previous value in case of error.
	 */
	 int readIntProperty(String key, int previousValue) {
		try {
			return Integer.parseInt(props.getProperty(key));
		} catch (Exception ex) {
		   return previousValue;
		}
	}


    /************************
	 * Methods to access the parameters
	 ************************/

	/**
	 *	Save settings to file, so they are still there
	 *	the next start of the tool. (A hidden file '.MisaZo2.3.props'
	 *	will be created in the users home directory.)
	 */
	  public void save() {
		saveSettings();
	}

	/**
	 *  Method to sync the current param values with the props object.
	 */
	 protected void syncProperties() {
		writeSettings(props);
	}

	/** ********************************** Translations ********************************** **/

	 public void setProjFileSets(ArrayList list) {
		projFileSets = list;
		numProjFileSets = list.size();
	}

	 public List<ProjectFileSet> getProjFileSets() {
		return projFileSets;
	}

	/** ********************************** Project file ********************************** **/

	public void setProjSettingsFile(String s) {
		psdProjFileConfig = s;
	}

    public String getProjSettingsFile() {
        return psdProjFileConfig;
    }

    public void setPsdUseProjFileConfig(boolean b) {
        psdUseProjFileConfig = b;
    }

    public boolean isPsdUseProjFileConfig() {
        return psdUseProjFileConfig;
    }

    public void setPsdXmiSource(String x) {
		psdXmiSource = x;
	}

    public String getPsdXmiSource() {
        return psdXmiSource;
    }

	public void setPsdXmiTransFile(String s) {
		psdXmiTransFile = s;
	}

	public String getPsdXmiTransFile() {
		return psdXmiTransFile;
	}

	public void setPsdMetaFile(String s) {
		this.psdMetaFile = s;
	}

	public String getPsdMetaFile() {
		return psdMetaFile;
	}

	public void setPsdMetricsFile(String s) {
		psdMetricsFile = s;
	}

	public String getPsdMetricsFile() {
		return psdMetricsFile;
	}

	public ArrayList getRecentXmiSources() {
		return recentXmiSources;
	}

	public void setRecentXmiSources(ArrayList s) {
		recentXmiSources = s;
	}

	public ArrayList getRecentXmiTrans() {
		return recentXmiTrans;
	}

	public void setRecentXmiTrans(ArrayList s) {
		recentXmiTrans = s;
	}

	public ArrayList getRecentMetaModels() {
		return recentMetaModels;
	}

	public void setRecentMetaModels(ArrayList s) {
		recentMetaModels = s;
	}

	public ArrayList getRecentMetricFiles() {
		return recentMetricFiles;
	}

	public void setRecentMetricFiles(ArrayList s) {
		recentMetricFiles = s;
	}

	public void setPsdUseXmiTransFile(boolean b) {
		psdUseXmiTransFile = b;
	}

	public boolean isPsdUseXmiTransFile() {
		return psdUseXmiTransFile;
	}

	public void setPsdUseMetaFile(boolean b) {
		this.psdUseMetaFile = b;
	}

	public boolean isPsdUseMetaFile() {
		return psdUseMetaFile;
	}

	public void setPsdUseMetricsFile(boolean b) {
		psdUseMetricsFile = b;
	}

	public boolean isPsdUseMetricsFile() {
		return psdUseMetricsFile;
	}

    /** ********************************** Project settings dialog ********************************** **/

    // percentiles

	 public float[] getPercentiles() {
		return percentiles;
	}

	 public void setPercentiles(float[] percentiles) {
		this.percentiles = percentiles;
		numPercentiles = percentiles.length;
	}

	// filters

	 public String[] getFilters() {
		return filters;
	}

	 public void setFilters(String[] filters) {
		this.filters = filters;
		numFilters = filters.length;
	}

    public void setIncludeFiltered(boolean b) {
        this.includeFiltered = b;
    }

    public boolean isIncludeFiltered() {
        return includeFiltered;
    }

    public void setOutputFiltered(boolean b) {
        this.outputFiltered = b;
    }

    public boolean isOutputFiltered() {
        return outputFiltered;
    }

	public void setCalculateFiltered(boolean calculateFiltered) {
		this.calculateFiltered = calculateFiltered;
	}

	public boolean isCalculateFiltered() {
		return calculateFiltered;
	}

	/** ********************************** Open/Save File Dialogs ********************************** **/

	public void setProjSettingsFileDlg(String s) {
		projSettingsFileDlg = s;
	}

    public String getProjSettingsFileDlg() {
        return projSettingsFileDlg;
    }

    public void setMappingFileDlg(String s) {
        mappingFileDlg = s;
    }

    public String getMappingFileDlg() {
        return mappingFileDlg;
    }

    public String getImportProjFileDlg() {
        return importProjFileDlg;
    }

    public void setImportProjFileDlg(String s) {
        importProjFileDlg = s;
    }

	public void setExportFileDlg(String s) {
		exportFileDlg = s;
	}

	public String getExportFileDlg() {
		return exportFileDlg;
	}

    public void setExportOneFile(boolean b) {
        exportOneFile = b;
    }

    public boolean isExportOneFile() {
        return exportOneFile;
    }

	/** ********************************** Options dialog ********************************** **/

	public void setAppearance(String appearance) {
		this.appearance = appearance;
	}

	/**
	 *	Returns appearance option.
	 */
	public String getAppearance() {
		return appearance;
	}

	/**
	 * Get class name of custom pluggable look and feel.
	 */
	public String getCustomPLAF() {
		return customPLAF;
	}

	/**
	 * Set class name of custom pluggable look and feel.
	 */
	public void setCustomPLAF(String s) {
		customPLAF = s;
	}

    /**
	 * Returns true if table columns are resized.
	 */
	  public boolean isResizeCols() {
		return resizeCols;
	}

	/**
	 * Returns true if main window is opened in maximized mode.
	 */
	  public boolean isOpenMaximized() {
		return openMaximized;
	}

	  public void setResizeCols(boolean b) {
		this.resizeCols = b;
	}

	  public void setOpenMaximized(boolean b) {
		this.openMaximized = b;
	}

    /**
	 * Returns true if drag-n-drop is enabled.
	 */
	  public boolean isEnableDnD() {
		return enableDnD;
	}

    /**
	 *	Enables or disables drag-n-drop.
	 */
	  public void setEnableDnD(boolean b) {
		this.enableDnD = b;
	}

    /**
	 * Returns index of selected font size.
	 */
	  public int getFontSize() {
		return fontSize;
	}

    /**
	 * Set index of font size.
	 */
	  public void setFontSize(int i) {
		this.fontSize = i;
	}

    /**
	 *	Returns true if a warning is shown before files are overwritten.
	 */
	  public boolean isWarnOverwrite() {
		return this.warnOverwrite;
	}

	  public void setWarnOverwrite(boolean b) {
		this.warnOverwrite = b;
	}

	@Override
    public String getFileEncoding() {
        return fileEncoding;
    }

	public void setFileEncoding(String s) {
		this.fileEncoding = s;
	}

    public String getCsvColumnSeparator() {
        return csvColumnSeparator;
    }

    /**
	 * Set column separator for CSV output.
	 */
	public void setCsvColumnSeparator(String s) {
        csvColumnSeparator = s;
    }

    /**
     *	Returns the quoting option for output.
     */
    public String getQuoteOutput() {
        return quoteOutput;
    }

    /**
     *	Sets the quoting option for output.
     */
    public void setQuoteOutput(String s) {
        quoteOutput = s;
    }

	// browser options

    /**
	 * Return true, if the default web browser is used.
	 */
	  public boolean isUseDefaultBrowser() {
		return useDefaultBrowser;
	}

    /**
	 * Set usage of default web browser, or custom browser.
	 */
	  public void setUseDefaultBrowser(boolean b) {
		this.useDefaultBrowser = b;
	}

    /**
	 * Return custom browser path.
	 */
	  public String getCustomBrowser() {
		return customBrowser;
	}

    /**
	 * Set custom browser path.
	 */
	  public void setCustomBrowser(String s) {
		this.customBrowser = s;
	}

    /**
	 * Return true, if the default help location is used.
	 */
	  public boolean isUseDefaultHelpLocation() {
		return useDefaultHelpLocation;
	}

    /**
	 * Set usage of default help, or custom help location.
	 */
	  public void setUseDefaultHelpLocation(boolean b) {
		this.useDefaultHelpLocation = b;
	}

    /**
	 * Return path to help location.
	 */
	  public String getCustomHelpLocation() {
		return customHelpLocation;
	}

    /**
	 * Set path to help location.
	 */
	  public void setCustomHelpLocation(String s) {
		this.customHelpLocation = s;
	}

	/** ********************************** Compare dialog ********************************** **/

	public void setMappings(ArrayList firstMappings, ArrayList  secondMappings) {
		this.firstMappings = firstMappings;
		this.secondMappings = secondMappings;
	}

	public ArrayList getFirstMappings() {
		return firstMappings;
	}

	public ArrayList getSecondMappings() {
		return secondMappings;
	}

	public void setCompareDesign(String s) {
		compareDesign = s;
	}

	public String getCompareDesign() {
		return compareDesign;
	}

	public ArrayList getRecentCompares() {
		return recentCompares;
	}

	public void setRecentCompares(ArrayList s) {
		recentCompares = s;
	}

	/** ********************************** Visualization of differences in design comparison ********************************** **/

	public void setAddColor(Color c) {
		addColor = c;
	}

	public Color getAddColor() {
		return addColor;
	}

	public void setDelColor(Color c) {
		delColor = c;
	}

	public Color getDelColor() {
		return delColor;
	}

    /** ********************************** View state parameters ********************************** **/

	// gui geometry

	public int getMetricHorizontalSplit() {
		return metricHorizontalSplit;
	}

	public void setMetricHorizontalSplit(int metricHorizontalSplit) {
		this.metricHorizontalSplit = metricHorizontalSplit;
	}

	 public int getMetricVerticalSplit() {
		return metricVerticalSplit;
	}

	 public void setMetricVerticalSplit(int metricVerticalSplit) {
		this.metricVerticalSplit = metricVerticalSplit;
	}

	 public int getElementHorizontalSplit() {
		return elementHorizontalSplit;
	}

	 public void setElementHorizontalSplit(int elementHorizontalSplit) {
		this.elementHorizontalSplit = elementHorizontalSplit;
	}

    public int getElementVerticalSplit() {
        return elementVerticalSplit;
    }

    public void setElementVerticalSplit(int elementVerticalSplit) {
        this.elementVerticalSplit = elementVerticalSplit;
    }

	 public int getCatalogHorizontalSplit() {
		return catalogHorizontalSplit;
	}

	 public void setCatalogHorizontalSplit(int catalogHorizontalSplit) {
		this.catalogHorizontalSplit = catalogHorizontalSplit;
	}


	/** ********************************** Diagram export ********************************** **/

	public void setDiagramOptions(DiagramSettings options) {
		// make defensive copy
		diagramOptions = new DiagramSettings(options);
	}

	public DiagramSettings getDiagramOptions() {
		return diagramOptions;
	}

    /** ********************************** Rule Audit ********************************** **/

	public void setRulePhases(String phases) {
		rulePhases = phases;
	}

	public String getRulePhases() {
		return rulePhases;
	}

	public void setAppendLog(boolean b) {
		appendLog = b;
	}

	public boolean isAppendLog() {
		return appendLog;
	}


	/**
	 * Returns the current value of the given view state parameter.
	 *
	 * @param key the key of the parameter
	 * @param defval the default value in case no value was saved
	 *
	 * @return value of the view state parameter
	 */
	public int getViewState(String key, int defval) {
		String valStr = props.getProperty(viewStateKey + key, Integer.toString(defval));

		try {
			return Integer.parseInt(valStr);
		} catch (NumberFormatException e) {
			return defval;
		}
	}

	/**
	 * Sets the current value of the given view state parameter.
	 *
	 * @param key the key of the parameter
	 * @param val the value of the parameter
	 */
	 public void setViewState(String key, int val) {
		props.put(viewStateKey + key, Integer.toString(val));
	}	
}
