package com.misazo.config;

import java.awt.Color;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Application settings, stored in a Java properties file in the user's home folder.
 */
public class AppSettings extends OutputOptions {

    public static final String DEFAULT_UML2_XMI2_NAME = "Default UML 2.x and XMI 2.x";
    
    public static final int DEFAULT_ITEM_LIMIT = 16;

    /**
     * Name of properties file without path (path is user's home folder).
     */
    private String propsFileName;

    /**
     * The comment at the beginning of the properties file.
     */
    private String fileHeaderComment;

    /**
     * File names of the properties files of previous versions of this application.
     * If there is no properties file for the current version, these files
     * are tried in order.
     */
    private String[] previousPropsFiles;

    /** Properties object holding the current settings. */
    protected Properties properties = null;

    private static final AppSettings instance = new AppSettings();

    private static final String TRUE_VALUE = "1";

    private static final String FALSE_VALUE = "0";

    private int projectFileSetCount; /* number of project file sets */

    private String projFileConfig = "";  // file name of project file configuration

    private String xmiSourceFile = "";  // the xmi file to analyze

    private String xmiTransFile = "";  // translation file for xmi reader

    private String metricsFile = "";  // metric definition file

    private String metaFile = "";  // meta model definition file

    private boolean useProjFileConfig = false;  // use project file configuration?

    private boolean useXmiTransFile = true; // use the project file set's translation file?

    private boolean useMetricsFile = true; // use the project file set's metric definitions?

    private boolean useMetaFile = true; // use the project file set's meta model definitions?

    private ArrayList<String> recentXmiSources = new ArrayList<String>();  // list of previously used input XMI files

    private ArrayList<String> recentXmiTrans = new ArrayList<String>();  // ... translation files

    private ArrayList<String> recentMetaModels = new ArrayList<String>();  // ... meta model definitions

    private ArrayList<String> recentMetricFiles = new ArrayList<String>(); // ... metric definition files

    private List<ProjectFileSet> xmiTranslations; // project file sets

    private int percentileCount = 6; /* number of percentiles */

    private float[] percentiles = { 50f, 75f, 90f, 95f, 97.5f, 99f };

    private int filterCount = 0; /* number of filters */

    private String[] filters; /* filter expressions */

    private boolean includeFiltered = false;

    private boolean calculateFiltered = false;

    private boolean outputFiltered = true;

    private String projSettingsDialogPath = ""; // path of last opened project file config dialog

    private String mappingDialogPath = ""; // path of last opened mapping dialog

    private String importProjDialogPath = ""; // path of last opened import project file dialog

    private String exportDialogPath = ""; // path of last opened export dialog

    private boolean exportOneFile = true; // export diagram(s) to 1 file or 1 file per diagram?

    private String appearance = ""; // look and feel selection

    private String customPlafName = ""; // class name of look'n'feel to use

    private boolean resizeCols = true; // automatically resize columns in relation matrix view

    private boolean openMaximized = true; // open main window maximized?

    private boolean enableDnD = true; // enable drag-and-drop support?

    private int fontSize = 0; // font size for display dialogs

    private int iconSize = 0; // icon size for main toolbar

    private boolean enableMsOfficeXml = false; // enable MS Office XML output?

    private boolean warnOverwrite = true; // warn before overwriting files?

    private String fileEncoding = "ISO-8859-1";

    private String csvColumnSeparator = ",";

    private String quoteOutput = "";

    private boolean useDefaultBrowser = true; // use default browser?

    private String customBrowser = ""; // specified custom browser

    private boolean useDefaultHelpLocation = true; // use default location for help files?

    private String customHelpLocation = ""; // custom location of help files

    private ArrayList<String> firstMappings = new ArrayList<String>(); // first item of mapping pair

    private ArrayList<String> secondMappings = new ArrayList<String>(); // second item of mapping pair

    private String compareDesign = ""; // last used second design for comparison

    private ArrayList<String> recentCompareFiles = new ArrayList<String>(); // list of previously used second designs for compare

    private Color addColor = new Color(0x19, 0xc8, 0x00); // color of added elements

    private Color delColor = new Color(0xff, 0x00, 0x00); // color of deleted elements

    private int metricHorizontalSplit = 0;

    private int metricVerticalSplit = 0;

    private int elementHorizontalSplit = 0;

    private int elementVerticalSplit = 0;

    private int catalogHorizontalSplit = 0;

    private int graphStructVerticalSplit = 0;    // split position in graph structure view

    private int relmatDataColWidth = 0;  // width of columns in relation matrix view

    private int relmatHeaderHeight = 170;       // height of header row in relation matrix view

    private String rulePhases = "";   // rule phases to be executed

    private boolean appendLog = true; // append to log file by default

    // diagram settings
    private DiagramSettings diagramSettings = new DiagramSettings();

    // keys for writing/reading the properties file

    private static final String RESOURCE_PREFIX = "MisaZoResource:";

    private String numXmiTranslationsKey = "misazo.numXMITranslations";

    /** key for name of project file configuration */
    private String projFileEntryNameKey = "misazo.ProjFileEntryName_";

    /** key for translation file name for XMI reader */
    private String xmiTranslationFileKey = "misazo.xmiTranslationFile_";

    /** key for XMI file version */
    private String xmiVersionKey = "misazo.xmiVersion_";

    /** key for XMI file exporter */
    private String xmiExporterKey = "misazo.xmiExporter_";

    /** key for XMI file exporter version */
    private String xmiExporterVersionKey = "misazo.xmiExporterVersion_";

    /** key for metamodel definition file */
    private String xmiMetaModelFileKey = "misazo.xmiMetaModelFile_";

    /** key for metrics definition file */
    private String xmiMetricsFileKey = "misazo.xmiMetricsFile_";

    /** key for value indicating whether project file config is read-only */
    private String xmiReadOnlyKey = "misazo.xmiReadOnly_";

    /** key for value indicating whether project file config should be auto-selected if version matches */
    private String xmiAutoSelectKey = "misazo.xmiAutoSelect_";

    /** key for project file configuration panel */
    private String psdProjFileConfigKey = "misazo.psdProjFileConfig";

    /** key for project file configuration usage */
    private String psdUseProjFileConfigKey = "misazo.psdUseProjFileConfig";

    /** key for xmi source file */
    private String psdXmiSourceFileKey = "misazo.psdXMISourceFile";

    /** key for xmi translation file */
    private String psdXmiTransFileKey = "misazo.psdXMITransFile";

    /** key for meta model definition file */
    private String psdMetaFileKey = "misazo.psdMetaFile";

    /** key for metric definition file */
    private String psdMetricsFileKey = "misazo.psdMetricsFile";

    /** key for xmi translation file usage */
    private String psdUseXmiTransFileKey = "misazo.psdUseXMITransFile";

    /** key for meta model definition file usage */
    private String psdUseMetaFileKey = "misazo.psdUseMetaFile";

    /** key for metric definition file usage */
    private String psdUseMetricsFileKey = "misazo.psdUseMetricsFile";

    /** key for recent XMI source files */
    private String recentXmiSourceKeyPrefix = "misazo.recentXMISource_";

    /** key for recent XMI translation files */
    private String recentXmiTransKeyPrefix = "misazo.recentXMITrans_";

    /** key for recent meta model definition files */
    private String recentMetaModelsKeyPrefix = "misazo.recentMetaModels_";

    /** key for recent metric definition files */
    private String recentMetricFilesKeyPrefix = "misazo.recentMetricFiles_";

    /** key for number of recent XMI source files */
    private String numRecentXmiSourceKey = "misazo.numRecentXMISource";

    /** key for number of recent XMI translation files */
    private String numRecentXmiTransKey = "misazo.numRecentXMITrans";

    /** key for number of recent meta model definition files */
    private String numRecentMetaModelsKey = "misazo.numRecentMetaModels";

    /** key for number of recent metric definition files */
    private String numRecentMetricFilesKey = "misazo.numRecentMetricFiles";

    /** key for number of percentiles to be used */
    private String numPercentilesKey = "misazo.numPercentiles";

    /** key prefix for percentiles */
    private String percentileKeyPrefix = "misazo.Percentile_";

    /** key for number of filters */
    private String numFiltersKey = "misazo.numFilters";

    /** key prefix for filter expressions */
    private String filterKeyPrefix = "misazo.Filter_";

    /** key for including filtered elements in the results */
    private String includeFilteredKey = "misazo.includeFiltered";

    /** key for including filtered elements in the output */
    private String outputFilteredKey = "misazo.outputFiltered";

    /** key for calculating metrics for filtered elements */
    private String calculateFilteredKey = "misazo.calculateFiltered";

    /** key for path of project settings dialog */
    private String projSettingsFileDlgKey = "misazo.projSettingsFileDlg";

    /** key for path of mapping dialog */
    private String mappingFileDlgKey = "misazo.mappingFileDlg";

    /** key for path of import project settings dialog */
    private String importProjFileDlgKey = "misazo.importProjFileDlg";

    /** key for path of export dialog */
    private String exportFileDlgKey = "misazo.exportFileDlg";

    /** key for exporting to one file or to file per diagram */
    private String exportOneFileKey = "misazo.exportOneFile";

    /** key for appearance: ui look and feel */
    private String appearanceKey = "misazo.appearance";

    /** key for custom class name of look and feel */
    private String customPlafKey = "misazo.customPLAF";

    /** key for resizing columns on open */
    private String resizeColsKey = "misazo.resizeCols";

    /** key for opening application maximized */
    private String openMaximizedKey = "misazo.openMaximized";

    /** key for enable drag-and-drop support */
    private String enableDnDKey = "misazo.enableDnD";

    /** key for font size setting */
    private String fontSizeKey = "misazo.fontSize";

    /** key for icon size setting */
    private String iconSizeKey = "misazo.iconSize";

    /** key for enable MS Office XML output */
    private String enableMsOfficeXmlKey = "misazo.enableMSOfficeXML";

    /** key for warning before overwriting files */
    private String warnOverwriteKey = "misazo.warnOverwrite";

    /** key for character encoding in which files are read and written */
    private String fileEncodingKey = "misazo.fileEncoding";

    /** key for column separator in CSV output */
    private String csvColumnSeparatorKey = "misazo.csvColumnSeparator";

    /** key for quoting strings in output */
    private String quoteOutputKey = "misazo.quoteOutput";

    /** key for usage of default browser */
    private String useDefaultBrowserKey = "misazo.useDefaultBrowser";

    /** key for custom browser */
    private String customBrowserKey = "misazo.customBrowser";

    /** key for usage of default help location */
    private String useDefaultHelpLocationKey = "misazo.useDefaultHelpLocation";

    /** key for custom help location */
    private String customHelpLocationKey = "misazo.customHelpLocation";

    /** key for number of previously used mappings */
    private String numMappingsKey = "misazo.numMappings";

    /** key prefix for first item in mapping pair */
    private String firstMappingKey = "misazo.firstMapping";

    /** key prefix for second item in mapping pair */
    private String secondMappingKey = "misazo.secondMapping";

    /** key for second design used for comparison */
    private String compareDesignKey = "misazo.compareDesign";

    /** key for list of previously used second designs for comparison */
    private String numRecentComparesKey = "misazo.numRecentCompares";

    /** key prefix for list of previously used second designs for comparison */
    private String recentCompareFilesKey = "misazo.recentCompareFiles";

    /** key for color of added elements */
    private String addColorKey = "misazo.addColor";

    /** key for color of deleted elements */
    private String delColorKey = "misazo.delColor";

    private String metricHorizontalSplitKey = "misazo.view.metric.horizontalSplit";

    private String metricVerticalSplitKey = "misazo.view.metric.verticalSplit";

    private String elementHorizontalSplitKey = "misazo.view.element.horizontalSplit";

    private String elementVerticalSplitKey = "misazo.view.element.verticalSplit";

    private String catalogHorizontalSplitKey = "misazo.view.catalog.horizontalSplit";

    private String graphStructVerticalSplitKey = "misazo.view.graphstruct.verticalSplit";

    // key for storing column width in relation matrix view
    private String relmatDataColWidthKey = "misazo.view.relmat.dataColWidth";

    // key for storing header height in relation matrix view
    private String relmatHeaderHeightKey = "misazo.view.relmat.headerHeight";

    // diagram export: diagram type
    private String diagramTypeKey = "misazo.diagramType";

    // diagram export: diagram(s) to export
    private String diagramToExportKey = "misazo.diagramToExport";

    // diagram export: output format
    private String diagramFormatKey = "misazo.diagramFormat";

    // diagram export: diagram width
    private String diagramWidthKey = "misazo.diagramWidth";

    // diagram export: diagram height
    private String diagramHeightKey = "misazo.diagramHeight";

    // diagram export: file name for graph output
    private String graphFileNameKey = "misazo.graphFileName";

    // diagram export: generate one HTML page per diagram?
    private String htmlPerDiagramKey = "misazo.HTMLPerDiagram";

    // diagram export: generate one HTML page per diagram type?
    private String htmlPerTypeKey = "misazo.HTMLPerType";

    // diagram export: generate one HTML page for all diagrams?
    private String htmlForAllKey = "misazo.HTMLForAll";

    // diagram export: use frames in HTML page?
    private String useFramesKey = "misazo.useFrames";

    //  key for rule phases
    private String rulePhasesKey = "misazo.rulePhases";
    
    //  key prefix for view states
    private String viewStateKeyPrefix = "misazo.viewState.";
    
    //  key for appending to log
    private String appendLogKey = "misazo.appendLog";
    
    
    /**
    * Load the parameters file of this version if it exists, or else
    * the parameters file of a previous version. Settings missing in
    * the file keep their current values.
    * 
    * @return true if parameters were read from a previous version's file, false if parameters
    *    stem from this version's default values or parameter file.
    */
    protected boolean loadParameters() {
        boolean readPreviousVersion = false;
        boolean paramsRead = false;
        
        // initialize all values with defaults from this class
        Properties defaultProps = new Properties();
        fillProperties(defaultProps);

        // try reading parameters file for latest version
        properties = new Properties(defaultProps);
        if (loadFromFile(propsFileName)) {
            System.out.println("Reading application parameters from file " + getUserFilePath(propsFileName));
            paramsRead = true;
        } else if (previousPropsFiles != null) {
            // try reading parameters file for previous versions
            for (int i = 0; i < previousPropsFiles.length; i++) {
                properties = new Properties(defaultProps);
                if (loadFromFile(previousPropsFiles[i])) {
                    System.out.println("Reading application parameters from previous version: " + previousPropsFiles[i]);
                    paramsRead = true;
                    readPreviousVersion = true;
                    break;
                }
            }
        }
        
        if (!paramsRead) {
            System.out.println("No application parameters file found. Using defaults.");
        }
        
        // load all values from properties object
        readParameters();
        
        return readPreviousVersion;
    }

    /**
     * Try to read properties from the properties file.
     * @return true if file exists and was read, false on error
     */
    private boolean loadFromFile(String fname) {
        FileInputStream istream = null;
        try {
            istream = new FileInputStream(getUserFilePath(fname));
            properties.load(istream);
         } catch (IOException e) {
            return false;
         } finally {
             if (istream != null) {
                 try {
                    istream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                 istream = null;
             }
         }
         return true;
    }
    
    /**
     * Get user's home pathname and append the given file name.
     * @param fname  name of file to append to home path
     * @return user/home/folder/fname
     */
    protected String getUserFilePath(String fname) {
        return System.getProperty("user.home") + System.getProperty("file.separator") + fname;
    }

    /**
     * Save the properties to the properties file.
     */
    protected void saveParameters() {
        storeProperties();
        FileOutputStream ostream = null;
        try {
            String fullPath = getUserFilePath(propsFileName);
            ostream = new FileOutputStream(fullPath);
            properties.store(ostream, fileHeaderComment);
            System.out.println("Saved application parameters to file " + fullPath);
         } catch (IOException e) {
             System.err.println("Could not save application parameters to file ");
             System.err.println(e.getMessage());
         } finally {
             if (ostream != null) {
                 try {
                    ostream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ostream = null;
             }
         }
    }
    
    // end of file I/O methods
    

    /**
     * Public getter.
     * @return the singleton instance
     */
    public static AppSettings getInstance() {
        return instance;
    }

    /**
     * Private constructor loads and resolves parameters.
     */
    private AppSettings() {
        this.propsFileName = ".MisaZo2.5.props";
        this.fileHeaderComment = "MisaZo Properties - DO NOT EDIT!";
        this.previousPropsFiles = DefaultSettings.PREVIOUS_PROPS_FILES; 

        // set default parameters
        resetDefaults();
        
        // initialize variable-length arrays
        filters = new String[filterCount];

        // load parameters
        boolean resetProjFiles = loadParameters();

        if (resetProjFiles) {
        	System.out.println("Resetting default project file sets to those of current version.");
        	resetXmiTranslations(false);
        }
    }

    /*
     *  ---- here ends loading/saving of the properties file ----
     */

    /**
     * Reset the project file sets and the help location to their default settings.
     */
    void resetDefaults() {
        resetXmiTranslations(true);
        useDefaultHelpLocation = true;
    }


    /**
     * Reset xmi translations that come with this release of the tool.
     * The default sets are inserted as the first three entries of the list;
     * read-only sets are removed before.
     * @param fullReset  true to reset everything including user-defined sets 
     */
    public void resetXmiTranslations(boolean fullReset) {
        String UML1_0_METAMODEL = RESOURCE_PREFIX + "metamodel.xml";
        String UML2_0_METAMODEL = RESOURCE_PREFIX + "metamodel2.xml";
        String UML1_0_METRICS = RESOURCE_PREFIX + "metrics.xml";
        String UML2_0_METRICS = RESOURCE_PREFIX + "metrics2.xml";
        
        if (fullReset || (xmiTranslations == null)) {
            // xmi translation data model
            xmiTranslations = new ArrayList<ProjectFileSet>();
        }

        // project file set 1_0
        ProjectFileSet pfs10 = new ProjectFileSet();
        pfs10.setName("Default UML 1.x and XMI 1.0");
        pfs10.setXmiVersion("1.0");
        pfs10.setXmiTransFile("MisaZoResource:xmiTrans1_0.xml");
        pfs10.setMetaModelFile(UML1_0_METAMODEL);
        pfs10.setMetricsFile(UML1_0_METRICS);
        pfs10.setReadOnly(true);
        
        // project file set 1_1
        ProjectFileSet pfs11 = new ProjectFileSet();
        pfs11.setName("Default UML 1.x and XMI 1.1-1.3");
        pfs11.setXmiVersion("1.1;1.2;1.3");
        pfs11.setXmiTransFile("MisaZoResource:xmiTrans1_1.xml");
        pfs11.setMetaModelFile(UML1_0_METAMODEL);
        pfs11.setMetricsFile(UML1_0_METRICS);
        pfs11.setReadOnly(true);
        
        // project file set for UML 2
        ProjectFileSet pfs20 = new ProjectFileSet();
        pfs20.setName(DEFAULT_UML2_XMI2_NAME);
        pfs20.setXmiVersion("2.0;2.1;20100901;20110701;20131001");
        pfs20.setXmiTransFile("MisaZoResource:xmiTrans2_0.xml");
        pfs20.setMetaModelFile(UML2_0_METAMODEL);
        pfs20.setMetricsFile(UML2_0_METRICS);
        pfs20.setReadOnly(true);
        
        // remove all read-only project file sets; the defaults are re-added below
        for (Iterator<ProjectFileSet> i = xmiTranslations.iterator(); i.hasNext(); ) {
            ProjectFileSet pfs = i.next();
            if (pfs.isReadOnly()) {
                i.remove();
            }
        }

        // insert default sets at the beginning of the list in reverse order
        xmiTranslations.add(0, pfs20);  // UML2 entry
        xmiTranslations.add(0, pfs11);  // UML 1.1 entry
        xmiTranslations.add(0, pfs10);  // UML 1.0 entry
       projectFileSetCount = xmiTranslations.size();
    }
    
    
    /**
     * Check whether the given name is a prefix to an internal resource,
     * e.g. MisaZoResource:xmiTrans1_0.xml, and if so replace the 
     * prefix with the resource folder URL.
     * 
     * @param name  file or resource name
     * @return URL in string form or name unchanged if it is no resource
     */
    public String resolveResourceName(String name) {
        if (!name.startsWith(RESOURCE_PREFIX)) {
            return name;
        }
        name = name.substring(RESOURCE_PREFIX.length());
        return getResourceUrl(name).toString();
    }


    /**
     * Get the full path of the properties file in the user's home folder.
     * @return path of the properties file
     */
    public String getPropertiesFilePath() {
        return getUserFilePath(".MisaZo2.5.props");
    }

    /**
     * Set default values in the properties object.
     * @param p properties object
     */
    protected void fillProperties(Properties p) {
        writeProperties(p);
    }

    /**
     * Write current values to the properties object.
     * @param p properties object
     */
    private void writeProperties(Properties p) {
        // xmi translations
        p.put(numXmiTranslationsKey, Integer.toString(projectFileSetCount));

        for (int i = 0; i < projectFileSetCount; i++) {
            ProjectFileSet pfs = xmiTranslations.get(i);
            p.put(projFileEntryNameKey + i, pfs.toString());
            p.put(xmiVersionKey + i, pfs.getXmiVersion());
            p.put(xmiExporterKey + i, pfs.getExporter());
            p.put(xmiExporterVersionKey + i, pfs.getExporterVersion());
            p.put(xmiTranslationFileKey + i, pfs.getXmiTransFile());
            p.put(xmiMetaModelFileKey + i, pfs.getMetaModelFile());
            p.put(xmiMetricsFileKey + i, pfs.getMetricsFile());
            p.put(xmiReadOnlyKey + i, pfs.isReadOnly() ? TRUE_VALUE : FALSE_VALUE);
            p.put(xmiAutoSelectKey + i, pfs.isAutoSelect() ? TRUE_VALUE : FALSE_VALUE);
        }
        
        p.put(psdProjFileConfigKey, projFileConfig);
        p.put(psdUseProjFileConfigKey, useProjFileConfig ? TRUE_VALUE : FALSE_VALUE);
        p.put(psdXmiSourceFileKey, xmiSourceFile);
        writeList(p, recentXmiSources, numRecentXmiSourceKey, recentXmiSourceKeyPrefix);

        p.put(psdXmiTransFileKey, xmiTransFile);
        writeList(p, recentXmiTrans, numRecentXmiTransKey, recentXmiTransKeyPrefix);

        p.put(psdMetricsFileKey, metricsFile);
        writeList(p, recentMetricFiles, numRecentMetricFilesKey, recentMetricFilesKeyPrefix);

        p.put(psdMetaFileKey, metaFile);
        writeList(p, recentMetaModels, numRecentMetaModelsKey, recentMetaModelsKeyPrefix);

        p.put(psdUseXmiTransFileKey, useXmiTransFile ? TRUE_VALUE : FALSE_VALUE);
        p.put(psdUseMetricsFileKey, useMetricsFile ? TRUE_VALUE : FALSE_VALUE);
        p.put(psdUseMetaFileKey, useMetaFile ? TRUE_VALUE : FALSE_VALUE);

        // percentiles
        p.put(numPercentilesKey, Integer.toString(percentileCount));
        for (int i = 0; i < percentileCount; i++) {
            p.put(percentileKeyPrefix + i, Float.toString(percentiles[i]));
        }

        // filters
        p.put(numFiltersKey, Integer.toString(filterCount));
        for (int i = 0; i < filterCount; i++)
            p.put(filterKeyPrefix + i, filters[i]);
        p.put(includeFilteredKey, includeFiltered ? TRUE_VALUE : FALSE_VALUE);
        p.put(outputFilteredKey, outputFiltered ? TRUE_VALUE : FALSE_VALUE);
        p.put(calculateFilteredKey, calculateFiltered ? TRUE_VALUE : FALSE_VALUE);

        // misc dialog settings
        p.put(projSettingsFileDlgKey, projSettingsDialogPath);
        p.put(mappingFileDlgKey, mappingDialogPath);
        p.put(importProjFileDlgKey, importProjDialogPath);
        p.put(exportFileDlgKey, exportDialogPath);
        p.put(exportOneFileKey, exportOneFile ? TRUE_VALUE : FALSE_VALUE);

        // general UI settings
        p.put(appearanceKey, appearance);
        p.put(customPlafKey, customPlafName);
        p.put(resizeColsKey, resizeCols ? TRUE_VALUE : FALSE_VALUE);
        p.put(openMaximizedKey, openMaximized ? TRUE_VALUE : FALSE_VALUE);
        p.put(enableDnDKey, enableDnD ? TRUE_VALUE : FALSE_VALUE);
        p.put(fontSizeKey, Integer.toString(fontSize));
        p.put(iconSizeKey, Integer.toString(iconSize));

        // general analysis settings
        p.put(enableMsOfficeXmlKey, enableMsOfficeXml ? TRUE_VALUE : FALSE_VALUE);
        p.put(warnOverwriteKey, warnOverwrite ? TRUE_VALUE : FALSE_VALUE);
        p.put(fileEncodingKey, fileEncoding);
        p.put(csvColumnSeparatorKey, csvColumnSeparator);
        p.put(quoteOutputKey, quoteOutput);

        // browser and help settings
        p.put(useDefaultBrowserKey, useDefaultBrowser ? TRUE_VALUE : FALSE_VALUE);
        p.put(customBrowserKey, customBrowser);
        p.put(useDefaultHelpLocationKey, useDefaultHelpLocation ? TRUE_VALUE : FALSE_VALUE);
        p.put(customHelpLocationKey, customHelpLocation);
        
        // mapping history
        writeList(p, firstMappings, numMappingsKey, firstMappingKey);
        writeList(p, secondMappings, numMappingsKey, secondMappingKey);
        
        // compare design and history
        p.put(compareDesignKey, compareDesign);
        writeList(p, recentCompareFiles, numRecentComparesKey, recentCompareFilesKey);
        
        // colors in compare view
        p.put(addColorKey, Integer.toString(addColor.getRGB()));
        p.put(delColorKey, Integer.toString(delColor.getRGB()));
        
        p.put(metricHorizontalSplitKey, Integer.toString(metricHorizontalSplit));
        p.put(metricVerticalSplitKey, Integer.toString(metricVerticalSplit));
        p.put(elementHorizontalSplitKey, Integer.toString(elementHorizontalSplit));
        p.put(elementVerticalSplitKey, Integer.toString(elementVerticalSplit));
        p.put(catalogHorizontalSplitKey, Integer.toString(catalogHorizontalSplit));
        // no vertical split for catalog view

        p.put(graphStructVerticalSplitKey, Integer.toString(graphStructVerticalSplit));
        // no horizontal split for graph structure view
        
        p.put(relmatDataColWidthKey, Integer.toString(relmatDataColWidth));
        p.put(relmatHeaderHeightKey, Integer.toString(relmatHeaderHeight));
        
        // diagram export
        p.put(diagramTypeKey, Integer.toString(diagramSettings.getGraphType()));
        p.put(diagramToExportKey, Integer.toString(diagramSettings.getExportScope()));
        p.put(diagramFormatKey, Integer.toString(diagramSettings.getImageFormat()));
        p.put(diagramWidthKey, Integer.toString(diagramSettings.getWidth()));
        p.put(diagramHeightKey, Integer.toString(diagramSettings.getHeight()));
        p.put(graphFileNameKey, diagramSettings.getFileName());
        p.put(htmlPerDiagramKey, diagramSettings.isWriteHtmlPage() ? TRUE_VALUE : FALSE_VALUE);
        p.put(htmlPerTypeKey, diagramSettings.isWriteGroupPage() ? TRUE_VALUE : FALSE_VALUE);
        p.put(htmlForAllKey, diagramSettings.isWriteIndexPage() ? TRUE_VALUE : FALSE_VALUE);
        p.put(useFramesKey, diagramSettings.isUseFrames() ? TRUE_VALUE : FALSE_VALUE);

        p.put(rulePhasesKey, rulePhases);
        p.put(appendLogKey, appendLog ? TRUE_VALUE : FALSE_VALUE);
    }

    /**
     * Write an array list to a properties object.
     * @param p  properties object
     * @param array  array list to output
     * @param sizeKey  property key for array size
     * @param keyPrefix  property key prefix for array items
     */
    private void writeList(Properties p, ArrayList<?> array, String sizeKey, String keyPrefix) {
        p.put(sizeKey, Integer.toString(array.size()));
        for (int i = 0; i < array.size(); i++) {
            p.put(keyPrefix + i, array.get(i).toString());
        }
    }

    /**
     * Read the values from the properties object and set
     * them in the proper fields. For multi-value fields,
     * the number of items is read from a separate size key.
     * Reading stops silently at the first integer value that 
     * cannot be parsed.
     */
    protected void readParameters() {
        try {
            // xmi translations
            xmiTranslations = new ArrayList<ProjectFileSet>();
            int size = Integer.parseInt(properties.getProperty(numXmiTranslationsKey));
            for (int i = 0; i < size; i++) {
                ProjectFileSet pfs = new ProjectFileSet();
                pfs.setName(properties.getProperty(projFileEntryNameKey + i));
                pfs.setXmiVersion(properties.getProperty(xmiVersionKey + i));
                pfs.setExporter(properties.getProperty(xmiExporterKey + i));
                pfs.setExporterVersion(properties.getProperty(xmiExporterVersionKey + i));
                pfs.setXmiTransFile(properties.getProperty(xmiTranslationFileKey + i));
                pfs.setMetaModelFile(properties.getProperty(xmiMetaModelFileKey + i));
                pfs.setMetricsFile(properties.getProperty(xmiMetricsFileKey + i));
                pfs.setReadOnly(TRUE_VALUE.equals(properties.getProperty(xmiReadOnlyKey + i)));
                pfs.setAutoSelect(!FALSE_VALUE.equals(properties.getProperty(xmiAutoSelectKey + i)));
                xmiTranslations.add(pfs);
            }
            projectFileSetCount = size;

            projFileConfig = properties.getProperty(psdProjFileConfigKey);  
            useProjFileConfig = TRUE_VALUE.equals(properties.getProperty(psdUseProjFileConfigKey)); 
            xmiSourceFile = properties.getProperty(psdXmiSourceFileKey);
            readList(recentXmiSources, numRecentXmiSourceKey, recentXmiSourceKeyPrefix);
            
            xmiTransFile = properties.getProperty(psdXmiTransFileKey);
            readList(recentXmiTrans, numRecentXmiTransKey, recentXmiTransKeyPrefix);
            
            metaFile = properties.getProperty(psdMetaFileKey);
            readList(recentMetaModels, numRecentMetaModelsKey, recentMetaModelsKeyPrefix);
            
            metricsFile = properties.getProperty(psdMetricsFileKey);
            readList(recentMetricFiles, numRecentMetricFilesKey, recentMetricFilesKeyPrefix);

            // the following boolean values default to false if property value is missing
            useXmiTransFile = TRUE_VALUE.equals(properties.getProperty(psdUseXmiTransFileKey));
            useMetaFile = TRUE_VALUE.equals(properties.getProperty(psdUseMetaFileKey));
            useMetricsFile = TRUE_VALUE.equals(properties.getProperty(psdUseMetricsFileKey));

            // percentiles
            size = Integer.parseInt(properties.getProperty(numPercentilesKey));
            float[] v = new float[size];
            for (int i = 0; i < size; i++) {
                v[i] = Float.parseFloat(properties.getProperty(percentileKeyPrefix + i));
            }
            percentileCount = size;
            percentiles = v;

            // filters
            size = Integer.parseInt(properties.getProperty(numFiltersKey));
            String[] f = new String[size];
            for (int i = 0; i < size; i++) {
                f[i] = properties.getProperty(filterKeyPrefix + i);
            }
            filterCount = size;
            filters = f;

            includeFiltered = TRUE_VALUE.equals(properties.getProperty(includeFilteredKey));
            outputFiltered = TRUE_VALUE.equals(properties.getProperty(outputFilteredKey));
            calculateFiltered = TRUE_VALUE.equals(properties.getProperty(calculateFilteredKey));

            // misc dialog settings
            projSettingsDialogPath = properties.getProperty(projSettingsFileDlgKey);
            mappingDialogPath = properties.getProperty(mappingFileDlgKey);
            importProjDialogPath = properties.getProperty(importProjFileDlgKey);
            exportDialogPath = properties.getProperty(exportFileDlgKey);
            exportOneFile = TRUE_VALUE.equals(properties.getProperty(exportOneFileKey));

            // general UI settings
            appearance = properties.getProperty(appearanceKey);
            customPlafName = properties.getProperty(customPlafKey);
            resizeCols = TRUE_VALUE.equals(properties.getProperty(resizeColsKey));
            openMaximized = TRUE_VALUE.equals(properties.getProperty(openMaximizedKey));
            enableDnD = TRUE_VALUE.equals(properties.getProperty(enableDnDKey));
            fontSize = Integer.parseInt(properties.getProperty(fontSizeKey));
            iconSize = Integer.parseInt(properties.getProperty(iconSizeKey));

            // general analysis settings
            enableMsOfficeXml = TRUE_VALUE.equals(properties.getProperty(enableMsOfficeXmlKey));
            fileEncoding = properties.getProperty(fileEncodingKey);
            csvColumnSeparator = properties.getProperty(csvColumnSeparatorKey);
            quoteOutput = properties.getProperty(quoteOutputKey);
            warnOverwrite = TRUE_VALUE.equals(properties.getProperty(warnOverwriteKey));

            // browser and help settings
            useDefaultBrowser = TRUE_VALUE.equals(properties.getProperty(useDefaultBrowserKey));
            customBrowser = properties.getProperty(customBrowserKey);
            useDefaultHelpLocation = TRUE_VALUE.equals(properties.getProperty(useDefaultHelpLocationKey));
            customHelpLocation = properties.getProperty(customHelpLocationKey);
            
            // mapping history
            firstMappings = new ArrayList<String>();
            readList(firstMappings, numMappingsKey, firstMappingKey);
            secondMappings = new ArrayList<String>();
            readList(secondMappings, numMappingsKey, secondMappingKey);

            // compare design and history
            compareDesign = properties.getProperty(compareDesignKey);
            recentCompareFiles = new ArrayList<String>();
            readList(recentCompareFiles, numRecentComparesKey, recentCompareFilesKey);

            // colors in compare view
            addColor = new Color(Integer.parseInt(properties.getProperty(addColorKey)));
            delColor = new Color(Integer.parseInt(properties.getProperty(delColorKey)));
            
            metricHorizontalSplit = readIntProperty(metricHorizontalSplitKey, metricHorizontalSplit);
            metricVerticalSplit = readIntProperty(metricVerticalSplitKey, metricVerticalSplit);
            elementHorizontalSplit = readIntProperty(elementHorizontalSplitKey, elementHorizontalSplit);
            elementVerticalSplit = readIntProperty(elementVerticalSplitKey, elementVerticalSplit);
            catalogHorizontalSplit = readIntProperty(catalogHorizontalSplitKey, catalogHorizontalSplit);
            // no vertical split for catalog view

            graphStructVerticalSplit = readIntProperty(graphStructVerticalSplitKey, graphStructVerticalSplit);
            // no horizontal split for graph structure view

            relmatDataColWidth = readIntProperty(relmatDataColWidthKey, relmatDataColWidth); 
            relmatHeaderHeight = readIntProperty(relmatHeaderHeightKey, relmatHeaderHeight); 

            // diagram export
            diagramSettings.setGraphType(Integer.parseInt(properties.getProperty(diagramTypeKey)));
            diagramSettings.setExportScope(Integer.parseInt(properties.getProperty(diagramToExportKey)));
            diagramSettings.setImageFormat(Integer.parseInt(properties.getProperty(diagramFormatKey)));
            diagramSettings.setSize(Integer.parseInt(properties.getProperty(diagramWidthKey)),
                Integer.parseInt(properties.getProperty(diagramHeightKey)));
            diagramSettings.setFileName(properties.getProperty(graphFileNameKey));
            diagramSettings.setWriteHtmlPage(TRUE_VALUE.equals(properties.getProperty(htmlPerDiagramKey)));
            diagramSettings.setWriteGroupPage(TRUE_VALUE.equals(properties.getProperty(htmlPerTypeKey)));
            diagramSettings.setWriteIndexPage(TRUE_VALUE.equals(properties.getProperty(htmlForAllKey)));
            diagramSettings.setUseFrames(TRUE_VALUE.equals(properties.getProperty(useFramesKey)));
            
            rulePhases = properties.getProperty(rulePhasesKey, "");
            
            appendLog = TRUE_VALUE.equals(properties.getProperty(appendLogKey));

        } catch (NumberFormatException e) {
            // keep the values read so far
        }
    }

    /**
     * Read and append items of a list from the properties.
     * @param array array list to append items to
     * @param sizeKey property key for number of items
     * @param keyPrefix property key prefix for items
     */
    int readList(ArrayList<String> array, String sizeKey, String keyPrefix) {
        int size = Integer.parseInt(properties.getProperty(sizeKey));
        for (int i = 0; i < size; i++) {
            array.add(properties.getProperty(keyPrefix + i));
        }
        return size;
    }
    
    /**
     * Read an integer property value.
     * @param key  property key
     * @param dfl  default value in case of error
     * @return value found or default on error
     */
    int readIntProperty(String key, int dfl) {
        try {
            return Integer.parseInt(properties.getProperty(key));
        } catch (Exception e) {
            return dfl;
        }
    }

    /**
     * Save the settings to the properties file.
     */
    public void save() {
        saveParameters();
    }

    /**
     * Store the current values into the properties object.
     */
    protected void storeProperties() {
        writeProperties(properties);
    }


    public void setXmiTranslations(List<ProjectFileSet> v) {
        this.xmiTranslations = v;
        this.projectFileSetCount = xmiTranslations.size();
    }

    public List<ProjectFileSet> getXmiTranslations() {
        return xmiTranslations;
    }

    public void setProjFileConfig(String projFileConfig) {
        this.projFileConfig = projFileConfig;
    }

    public String getProjFileConfig() {
        return projFileConfig;
    }

    public void setUseProjFileConfig(boolean useProjFileConfig) {
        this.useProjFileConfig = useProjFileConfig;
    }

    public boolean isUseProjFileConfig() {
        return useProjFileConfig;
    }

    public void setXmiSourceFile(String xmiSourceFile) {
        this.xmiSourceFile = xmiSourceFile;
    }

    public String getXmiSourceFile() {
        return xmiSourceFile;
    }

    public void setXmiTransFile(String v) {
        this.xmiTransFile = v;
    }

    public String getXmiTransFile() {
        return xmiTransFile;
    }


    public void setMetaFile(String v) {
        this.metaFile = v;
    }

    public String getMetaFile() {
        return metaFile;
    }


    public void setMetricsFile(String v) {
        this.metricsFile = v;
    }

    public String getMetricsFile() {
        return metricsFile;
    }

    public ArrayList<String> getRecentXmiSources() {
        return recentXmiSources;
    }

    public void setRecentXmiSources(ArrayList<String> recentXmiSources) {
        this.recentXmiSources = recentXmiSources;
    }

    public ArrayList<String> getRecentXmiTrans() {
        return recentXmiTrans;
    }

    public void setRecentXmiTrans(ArrayList<String> recentXmiTrans) {
        this.recentXmiTrans = recentXmiTrans;
    }

    public ArrayList<String> getRecentMetaModels() {
        return recentMetaModels;
    }

    public void setRecentMetaModels(ArrayList<String> recentMetaModels) {
        this.recentMetaModels = recentMetaModels;
    }

    public ArrayList<String> getRecentMetricFiles() {
        return recentMetricFiles;
    }

    public void setRecentMetricFiles(ArrayList<String> recentMetricFiles) {
        this.recentMetricFiles = recentMetricFiles;
    }

    public void setUseXmiTransFile(boolean useXmiTransFile) {
        this.useXmiTransFile = useXmiTransFile;
    }

    public boolean isUseXmiTransFile() {
        return useXmiTransFile;
    }

    public void setUseMetaFile(boolean useMetaFile) {
        this.useMetaFile = useMetaFile;
    }

    public boolean isUseMetaFile() {
        return useMetaFile;
    }

    public void setUseMetricsFile(boolean useMetricsFile) {
        this.useMetricsFile = useMetricsFile;
    }

    public boolean isUseMetricsFile() {
        return useMetricsFile;
    }


    public float[] getPercentiles() {
        return percentiles;
    }

    public void setPercentiles(float[] perc) {
        percentiles = perc;
        percentileCount = perc.length;
    }

    public String[] getFilters() {
        return filters;
    }

    public void setFilters(String[] filters) {
        this.filters = filters;
        filterCount = filters.length;
    }

    public void setIncludeFiltered(boolean includeFiltered) {
        this.includeFiltered = includeFiltered;
    }

    public boolean isIncludeFiltered() {
        return includeFiltered;
    }
    
    public void setOutputFiltered(boolean outputFiltered) {
        this.outputFiltered = outputFiltered;
    }
    
    public boolean isOutputFiltered() {
        return outputFiltered;
    }

    public void setCalculateFiltered(boolean calculateMetricsForFiltered) {
        this.calculateFiltered = calculateMetricsForFiltered;
    }

    public boolean isCalculateFiltered() {
        return calculateFiltered;
    }

    public void setProjSettingsDialogPath(String path) {
        this.projSettingsDialogPath = path;
    }

    public String getProjSettingsDialogPath() {
        return projSettingsDialogPath;
    }

    public void setMappingDialogPath(String path) {
        this.mappingDialogPath = path;
    }

    public String getMappingDialogPath() {
        return mappingDialogPath;
    }

    public String getImportProjDialogPath() {
        return importProjDialogPath;
    }

    public void setImportProjDialogPath(String importProjDialogPath) {
        this.importProjDialogPath = importProjDialogPath;
    }

    public void setExportDialogPath(String path) {
        this.exportDialogPath = path;
    }

    public String getExportDialogPath() {
        return exportDialogPath;
    }

    public void setExportOneFile(boolean exportOneFile) {
        this.exportOneFile = exportOneFile;
    }

    public boolean isExportOneFile() {
        return exportOneFile;
    }

    public void setAppearance(String appearance) {
        this.appearance = appearance;
    }

    public String getAppearance() {
        return appearance;
    }

    public void setCustomPlaf(String customPlaf) {
        this.customPlafName = customPlaf;
    }

    public String getCustomPlaf() {
        return customPlafName;
    }

    public void setResizeCols(boolean resizeCols) {
        this.resizeCols = resizeCols;
    }

    public boolean isResizeCols() {
        return resizeCols;
    }

    public void setOpenMaximized(boolean openMaximized) {
        this.openMaximized = openMaximized;
    }

    public boolean isOpenMaximized() {
        return openMaximized;
    }

    public void setEnableDnD(boolean enableDnD) {
        this.enableDnD = enableDnD;
    }

    public boolean isEnableDnD() {
        return enableDnD;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setIconSize(int iconSize) {
        this.iconSize = iconSize;
    }

    public int getIconSize() {
        return iconSize;
    }

    public void setWarnOverwrite(boolean warnOverwrite) {
        this.warnOverwrite = warnOverwrite;
    }

    public boolean isWarnOverwrite() {
        return warnOverwrite;
    }

    @Override
    public String getFileEncoding() {
        return fileEncoding;
    }

    public void setFileEncoding(String fileEncoding) {
        this.fileEncoding = fileEncoding;
    }

    public String getCsvColumnSeparator() {
        return csvColumnSeparator;
    }

    public void setCsvColumnSeparator(String csvColumnSeparator) {
        this.csvColumnSeparator = csvColumnSeparator;
    }

    public String getQuoteOutput() {
    	return quoteOutput;
    }
    
    public void setQuoteOutput(String quoteOutput) {
    	this.quoteOutput = quoteOutput;
    }
    
	public void setUseDefaultBrowser(boolean b) {
		this.useDefaultBrowser = b;
	}
	
	public boolean isUseDefaultBrowser() {
		return useDefaultBrowser;
	}

	public void setCustomBrowser(String customBrowser) {
		this.customBrowser = customBrowser;
	}
	
	public String getCustomBrowser() {
		return customBrowser;
	}
	
	public void setUseDefaultHelpLocation(boolean b) {
		this.useDefaultHelpLocation = b;
	}
	
	public boolean isUseDefaultHelpLocation() {
		return useDefaultHelpLocation;
	}
	
	public void setCustomHelpLocation(String customHelpLocation) {
		this.customHelpLocation = customHelpLocation;
	}
	
	public String getCustomHelpLocation() {
		return customHelpLocation;
	}

	public void setMappings(ArrayList<String> firstMappings, ArrayList<String> secondMappings) {
		this.firstMappings = firstMappings;
		this.secondMappings = secondMappings;
	}
	
	public ArrayList<String> getFirstMappings() {
		return firstMappings;
	}

	public ArrayList<String> getSecondMappings() {
		return secondMappings;
	}
	
	
	public void setCompareDesign(String s) {
		compareDesign = s;
	}
	public String getCompareDesign() {
		return compareDesign;
	}
	
	public ArrayList<String> getRecentCompareFiles() {
		return recentCompareFiles;
	}

	public void setRecentCompareFiles(ArrayList<String> recentCompareFiles) {
		this.recentCompareFiles = recentCompareFiles;
	}
	
	public void setAddColor(Color addColor) {
		this.addColor = addColor;
	}
	
	public Color getAddColor() {
		return addColor;
	}
	
	public void setDelColor(Color delColor) {
		this.delColor = delColor;
	}
	
	public Color getDelColor() {
		return delColor;
	}
	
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
    
    public int getGraphStructVerticalSplit() {
        return graphStructVerticalSplit;
    }
    
    public void setGraphStructVerticalSplit(int graphStructVerticalSplit) {
        this.graphStructVerticalSplit = graphStructVerticalSplit;
    }

    public int getRelmatDataColWidth() {
        return relmatDataColWidth;
    }

    public void setRelmatDataColWidth(int relmatColWidth) {
        this.relmatDataColWidth = relmatColWidth;
    }
    
    public int getRelmatHeaderHeight() {
        return relmatHeaderHeight;
    }
    
    public void setRelmatHeaderHeight(int relmatHeaderHeight) {
        this.relmatHeaderHeight = relmatHeaderHeight;
    }
    
    public void setDiagramSettings(DiagramSettings diagramSettings) {
        this.diagramSettings = new DiagramSettings(diagramSettings);
    }
    
    public DiagramSettings getDiagramSettings() {
        return diagramSettings;
    }

    public void setRulePhases(String rulePhases) {
        this.rulePhases = rulePhases;
    }
    
    public String getRulePhases() {
        return rulePhases;
    }

    public void setAppendLog(boolean appendLog) {
        this.appendLog = appendLog;
    }
    
    public boolean isAppendLog() {
        return appendLog;
    }
    
    
    /**
     * Read the value of a named view state property as integer.
     * 
     * @param name  name of the view state
     * @param dfl  default value if the property is missing or no integer
     * @return state value
     */
    public int getViewStateInt(String name, int dfl) {
        String state = properties.getProperty(viewStateKeyPrefix + name, Integer.toString(dfl));
        try {
            return Integer.parseInt(state);
        } catch (NumberFormatException e) {
            return dfl;
        }
    }

    /**
     * Store the value of a named view state property as integer.
     * 
     * @param name  name of the view state
     * @param value  state value
     */
    public void setViewState(String name, int value) {
        properties.put(viewStateKeyPrefix + name, Integer.toString(value));
    }

}
