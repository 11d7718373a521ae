package com.misazo.graphs;

import com.misazo.config.AppSettings;
import com.misazo.config.ProjectFileSet;
import com.misazo.config.ProjectFileSetLoader;
import com.misazo.metrics.MatrixEngine;
import com.misazo.metrics.MetricStore;
import com.misazo.metrics.MetricsEngine;
import com.misazo.metrics.RuleEngine;
import com.misazo.model.MetaModel;
import com.misazo.model.Model;
import com.misazo.model.XMIReader;
import com.misazo.model.XMITransformations;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Performs calculation runs: loads the metamodel, the XMI transformations,
 * the metric definitions and the XMI file, then calculates the metric data,
 * the design rule violations and the relation matrices as requested by
 * the session settings.
 * <p>
 * Loaded files and calculated results are kept and reused by later
 * calculation runs as long as the input files and settings have not changed.
 * Clients query this class for the results of the last calculation run.
 */
public class CalculationRunner implements XMIReader.ProgressMessageHandler {
    /**
     * The platform separator is used both in the run log and inside multi-line progress messages.
     */
    static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /* Wraps the sink passed to initLogger() and records all messages
     * in the run log.
     */
    ErrorSink progressLogger;
    /**
     * This receives only XMI reader messages and may be null, in which case those messages are
     * dropped.
     */
    private ErrorSink progressListener;
    private Model model = null;
    /**
     * Compared by toString text only, so two settings objects with the same text count as
     * unchanged.
     */
    private ElementFilterSettings lastFilterSettings;
    /**
     * Each cached input keeps a path and a last-modified time. Together they decide whether the
     * cached object is reused.
     */
    private String xmiFilePath;
    private long xmiFileTimestamp;
    private MetaModel metaModel = null;
    private String metaModelPath;
    private long metaModelTimestamp;
    private XMITransformations transformations = null;
    private String transformationsPath;
    /**
     * This is chosen again at the start of every run. A run that finds no entry stores null here.
     */
    private ProjectFileSet defaultProjectFileEntry = null;
    /**
     * The timestamp of the last-modified transformations file.
     */
    private long transformationsTimestamp;
    private MetricStore metricStore = null;
    private String metricDefinitionPath;
    /**
     * The timestamp of the last-modified metric definition file.
     */
    private long metricDefinitionTimestamp;
    private MeasurementCatalog metricCatalog = null;
    private MetricsEngine metricsEngine;
    private MatrixGraphSource relationMatrices;
    private ViolationTableModel designRuleChecker;
    /**
     * Only a successful rule check records the filter it used here.
     */
    private String lastDesignRuleFilter;
    private ProjectFileSetLoader xmlParser = null;
    private MetricDataModel metricComputer = null;
    private ExportPalette descriptiveStatistics = null;
    private ElementTreeCache elementTrees = null;
    private ConnectedComponentsMetrics connectedComponents = null;
    private CycleRuleAnalyzer cycleRules = null;
    private ResultSet settings;
    private AppSettings projectConfig;
    /**
     * A new buffer replaces this at the start of every run. Messages from LoggingProgressListener
     * go into whichever buffer is current.
     */
    StringBuffer log;

    /**
     * Initializes a new CalculationRunner object.
     *
     * @param listener    callback for progress and error messages of
     *                      the calculation runs.
     * @param config        the application settings
     */
    public CalculationRunner(ErrorSink listener, AppSettings config) {
        // log is still null at this point, and any report through progressLogger before the first
        // runCalculation would fail when appending to it.
        initLogger(listener);
        this.projectConfig = config;
    }

    /**
     * Runs the measurement engine for the given session settings.
     *
     * @param session the session settings
     * @return true if the calculation was successful.
     */
    public boolean runCalculation(ResultSet session) {
        settings = session;
        // The old log is discarded, so getLog returns only the most recent run.
        log = new StringBuffer();
        log.append("MisaZo V2.5");
        log.append(", Java " + System.getProperty("java.version"));
        log.append(" " + System.getProperty("java.vendor"));
        log.append(", Platform " + System.getProperty("os.name"));
        log.append(" " + System.getProperty("os.version"));
        log.append(LINE_SEPARATOR);
        log.append("Starting calculation run: ");
        // The same formatter writes the finish timestamp after a successful run.
        DateFormat df = DateFormat.getDateTimeInstance();
        log.append(df.format(new GregorianCalendar().getTime()));
        log.append(LINE_SEPARATOR);
        try {
            /*
             * ****************************************************************
             * Initialize the XML parser.
             * **************************************************************
             */
            boolean result = true;
            // &= does not short-circuit, so chooseProjectFileEntry below still runs when the
            // parser failed to initialize.
            result &= initXmlParser();
            /* Determine the project file settings for this XMI file.
             */
            defaultProjectFileEntry = chooseProjectFileEntry();
            // Without a project file entry the run stops before any file is loaded.
            result &= defaultProjectFileEntry != null;
            /*
             * ****************************************************************
             * Load metamodel
             * *****************************************************************
             */
            if (result) {
                // The metamodel must come first, because the transformations, the metric store and
                // the model are all built from it. The transformations must be loaded before the
                // XMI file, because XMIReader reads the file through them.
                result &= loadMetaModel();
            }
            /*
             * ****************************************************************
             * Load XMI transformations
             * *****************************************************************
             */
            if (result) {
                // Each load step runs only if every earlier step succeeded. A failure leaves the
                // later caches untouched.
                result &= loadXmiTransformations();
            }
            /*
             * ****************************************************************
             * Load metric definitions
             * *****************************************************************
             */
            if (result) {
                result &= loadMetricDefinitions();
            }
            /*
             * ****************************************************************
             * Load model
             * ****************************************************************
             */
            if (result) {
                result &= loadXmiFile();
            }
            // The parser is dropped after loading, so initXmlParser creates a new one on every
            // run.
            xmlParser = null;
            // An early failure returns without "Done." and without calling finish on the listener.
            if (!result) return false;
            /*
             * ****************************************************************
             * Process the model
             * ****************************************************************
             */
            int pct = 25; // progress percentage
            // The loading steps report progress 0 to 20, so processing starts at 25.
            ElementFilterSettings newSettings = new ElementFilterSettings(settings);
            // The text logged here is the same string compared against the previous run's
            // settings.
            progressLogger.report(newSettings.toString(), pct);
            // compare the new filter settings with those of the previous run
            if (lastFilterSettings == null || !lastFilterSettings.toString().equals(
                    newSettings.toString())) {
                progressLogger.report("Applying element filters", pct);
                // A disabled filter passes null as the filter list and false for both flags.
                model.setFilter(newSettings.filterStrings, newSettings.rejectNonMatching,
                        newSettings.ignoreRejectedLinks);
                lastFilterSettings = newSettings;
                // The element trees are rebuilt only when the filters change. When the settings
                // are reused, the previous trees are kept.
                elementTrees = new ElementTreeCache(model);
                // New filters change the set of elements, so the metrics engine is dropped and
                // everything derived from it is recomputed below.
                metricsEngine = null;
            } else {
                progressLogger.report("Same filter settings as previous run - reusing them", pct);
            }
            if (metricsEngine == null) {
                // The engine depends on both the metric store and the filtered model.
                // loadMetricDefinitions also clears it when the store changes.
                metricsEngine = new MetricsEngine(metricStore, model);
                // Rule violations and relation matrices are tied to the engine they were computed
                // with, so both are discarded whenever the engine is rebuilt.
                designRuleChecker = null; // must use new metric engine
                relationMatrices = null;
                // The metric computer is replaced together with the engine it wraps.
                metricComputer = new MetricDataModel(metricsEngine);
                /* Check that any model elements are still left for analysis.
                 */
                if (metricComputer.getTableCount() <= 0) {
                    progressLogger.report("No elements in " + settings.getSourceFile() + " for which to " + "compute metrics.");
                    // The engine is cleared so that the next run retries even with identical
                    // filter settings; metricComputer keeps the empty table.
                    metricsEngine = null;
                    return false;
                }
                // Statistics, connected components and cycle rules are rebuilt only with a new
                // engine. Otherwise the previous ones are reused.
                descriptiveStatistics = new ExportPalette(metricComputer,
                        projectConfig.getPercentiles());
                connectedComponents = new ConnectedComponentsMetrics(metricsEngine);
                cycleRules = new CycleRuleAnalyzer(metricsEngine);
                // If metrics are not requested, pct stays at 25 and the rules and matrices share
                // 25..100.
                if (settings.isMetricsRequested()) {
                    // This splits the remaining 75% of the progress range. Metric computation
                    // loses 20 points if design rules are pending and 5 if relation matrices are
                    // pending. With both pending, metrics take 25..75, rules 75..95 and matrices
                    // 95..100.
                    int allocated = 100 - pct;
                    // Both caches were cleared just above, so these null checks pass here. The
                    // deductions depend only on the requested flags.
                    if (designRuleChecker == null) {
                        if (settings.isRulesRequested()) allocated -= 20;
                    }
                    if (relationMatrices == null) {
                        if (settings.isMatricesRequested()) allocated -= 5;
                    }
                    // With only metrics requested, the range is 25..100. With only rules also
                    // pending, it is 25..80.
                    boolean subResult = metricComputer.computeAll(new PassThroughProgressListener(), pct, pct +
                            allocated);
                    if (!subResult) {
                        // Clearing the engine makes the next run recompute the metrics instead of
                        // reusing partial results.
                        metricsEngine = null;
                        return false;
                    }
                    pct += allocated;
                }
            } else {
                // The engine was reused here, so the metric tables from the previous run are still
                // current.
                if (settings.isMetricsRequested()) {
                    progressLogger.report("Metric data has not changed from previous " + "run - reusing it", pct);
                }
            }
            if (settings.isRulesRequested()) {
                // The rule filter must not be null, because length() is called on it.
                if (settings.getRuleFilter().length() == 0) {
                    progressLogger.report("Design rule filter: <none specified>", pct);
                } else {
                    progressLogger.report("Design rule filter: " + settings.getRuleFilter(), pct);
                }
                // if different rule filter, force recalculation
                if (designRuleChecker != null
                        && lastDesignRuleFilter != null
                        && !lastDesignRuleFilter.equals(settings.getRuleFilter())) {
                    designRuleChecker = null;
                }
                if (designRuleChecker == null) {
                    // The checker is bound to the current engine. A rebuilt engine has already
                    // cleared it above.
                    designRuleChecker = new ViolationTableModel(new RuleEngine(metricsEngine));
                    // For example, at pct 75 with matrices still pending, the rules get (25 * 4) /
                    // 5 = 20 points, which leaves 95..100 for the matrices.
                    int allocated = 100 - pct;
                    if (relationMatrices == null && settings.isMatricesRequested()) {
                        allocated = (allocated * 4) / 5; // leave a fifth for the relation matrices
                    }
                    PassThroughProgressListener sub = new PassThroughProgressListener();
                    progressLogger.report("Checking design rule violations", pct);
                    // applyRuleFilter receives the listener but no progress range. Only checkRules
                    // is given the pct..pct+allocated slice.
                    boolean success = designRuleChecker.applyRuleFilter(sub,
                            settings.getRuleFilter());
                    // The && short-circuits: checkRules is skipped when applying the rule filter
                    // fails.
                    success = success && designRuleChecker.checkRules(sub, pct, pct + allocated);
                    if (!success) {
                        designRuleChecker = null;
                        return false;
                    }
                    // The filter is recorded only after a successful check, so a failed check
                    // never marks its filter as current.
                    lastDesignRuleFilter = settings.getRuleFilter();
                    pct += allocated;
                } else {
                    progressLogger.report("Design rule violations have not changed from " + "previous run - reusing them", pct);
                }
            }
            if (settings.isMatricesRequested()) {
                if (relationMatrices == null) {
                    // The matrices always take whatever remains up to 100, whether or not metrics
                    // or rules ran before.
                    relationMatrices = new MatrixGraphSource(new MatrixEngine(metricsEngine));
                    progressLogger.report("Calculating relation matrices", pct);
                    relationMatrices.calculateMatrices(new PassThroughProgressListener(),
                            pct, 100);
                } else {
                    progressLogger.report("Relation matrices have not changed from " + "previous run - reusing them", pct);
                }
            }
        } catch (OutOfMemoryError om) {
            // Only the derived results are dropped here. The loaded metamodel, transformations,
            // metric store and model stay cached for the next run.
            metricsEngine = null;
            designRuleChecker = null;
            relationMatrices = null;
            // The suggestion is twice the current maximum heap in megabytes, rounded down before
            // doubling. A 256 MB heap suggests -Xmx512m.
            long mb = Runtime.getRuntime().maxMemory() / 1024 / 1024 * 2;
            // The error is reported with the Throwable, so the listener receives it as an error
            // rather than a plain message.
            progressLogger.report("Insufficient memory." + LINE_SEPARATOR + "Restart MisaZo with " + "increased memory allocation pool, e.g.," + LINE_SEPARATOR + "java -Xmx" + mb + "m misazo.MisaZo", om);
            return false;
        } catch (Throwable t) {
            metricsEngine = null;
            designRuleChecker = null;
            relationMatrices = null;
            // getMessage may be null, which produces the text "Caught an unexpected exception:
            // null".
            progressLogger.report("Caught an unexpected exception: " + t.getMessage(), t);
            return false;
        }
        // "Done." and the finish call are reached only when no step returned false and nothing was
        // thrown.
        progressLogger.report("Done.", 100);
        log.append("Finished calculation run: ");
        log.append(df.format(new GregorianCalendar().getTime()));
        log.append(LINE_SEPARATOR);
        // finish is called only on this success path. Failed runs never signal it to the listener.
        progressLogger.finish();
        // This message passes through LoggingProgressListener, so an empty line is appended to the
        // log after the finish line.
        progressLogger.report("", 0);
        return true;
    }

    /**
     * Returns the project file entry for the calculation run. If the session
     * settings name a project file entry, returns that entry, otherwise the
     * entry is determined from the XMI file.
     * Returns null if no entry could be found.
     */
    private ProjectFileSet chooseProjectFileEntry() {
        /* No project file entry specified by the user: detect it from
         * the XMI file.
         */
        if (!settings.isUseNamedProjectFileSet()) {
            // When settings.isUseNamedProjectFileSet() is false, the entry is detected from the XMI header
            // instead of being looked up by name.
            return determineProjectFileEntry();
        }
        /* Find the corresponding project file settings.
         */
        for (ProjectFileSet item : projectConfig.getXmiTranslations()) {
            // The name must equal the entry's toString exactly, and the first match wins. Disabled
            // entries are not skipped here.
            if (settings.getProjectFileSetName().equals(item.toString())) {
                progressLogger.report("Using user specified project file entry: " + item.toString(), -1);
                return item;
            }
        }
        // A run whose name matches no entry stops here, and the caller's null check ends the run.
        progressLogger.report("No project file settings \"" +
                settings.getProjectFileSetName() +
                "\" found.");
        return null;
    }

    /**
     * Returns the relation matrices of the currently loaded model, or null
     * if no relation matrices were calculated.
     */
    public MatrixGraphSource getRelationMatrices() {
        return relationMatrices;
    }

    /**
     * Returns the design rule checking facade of the currently loaded model,
     * or null if no design rules were checked.
     */
    public ViolationTableModel getDesignRuleChecker() {
        return designRuleChecker;
    }

    /**
     * Returns the metric catalog of the currently loaded model.
     */
    public MeasurementCatalog getMetricCatalog() {
        return metricCatalog;
    }

    /**
     * Returns the table model for finding which model elements were included.
     */
    public ModelElementTable getModelView() {
        // A new table model wrapping the current model is created on every call.
        if (model == null) return null;
        return new ModelElementTable(model);
    }

    /**
     * Returns the metric computer of the currently loaded model.
     */
    public MetricDataModel getMetricComputer() {
        return metricComputer;
    }

    /**
     * Returns the descriptive statistics of the metric data.
     */
    public ExportPalette getDescriptiveStatistics() {
        return descriptiveStatistics;
    }

    /**
     * Returns the element trees of the currently loaded model.
     */
    public ElementTreeCache getElementTrees() {
        return this.elementTrees;
    }

    public ConnectedComponentsMetrics getConnectedComponents() {
        return connectedComponents;
    }

    public CycleRuleAnalyzer getCycleRules() {
        return cycleRules;
    }

    /**
     * Returns the last run log. This should be called only after
     * runCalculation was called.
     */
    public String getLog() {
        // log is null until runCalculation has been called once, so an earlier call throws
        // NullPointerException.
        return log.toString();
    }

    /**
     * Implements the callback in the ProgressMessageHandler interface.
     * The method will forward the message with unspecified progress
     * percentage.
     */
    @Override
    public void reportXMIProgress(String message) {
        // XMI reader messages go straight to progressListener and bypass progressLogger. They are
        // therefore not recorded in the run log, and they are dropped when no listener is set.
        if (progressListener != null) {
            // -1 passes the message on with no progress percentage.
            progressListener.report(message, -1);
        }
    }

    /**
     * Sets the listener that will be notified of the progress messages
     * of the XMI reader.
     */
    public void setProgressListener(ErrorSink sink) {
        this.progressListener = sink;
    }

    /**
     * Creates the wrapper to the progress listener that automatically
     * logs the progress messages. This method may be called more than
     * once if the progress listener changes over time.
     */
    public final void initLogger(ErrorSink sink) {
        // Replacing the logger does not change progressListener, which receives the XMI reader
        // messages separately.
        this.progressLogger = new LoggingProgressListener(sink);
    }

    /**
     * **************************************************************************
     * Implementation
     * **************************************************************************
     */
    /**
     * Creates the XML parser.
     *
     * @return true if successful, false on any failure.
     */
    private boolean initXmlParser() {
        // A parser that already exists is kept. Because runCalculation clears it after loading, a
        // new one is created on each run.
        if (xmlParser == null) {
            try {
                // This is the first progress report of a run, at 0 percent.
                this.progressLogger.report("Initializing XML parser", 0);
                xmlParser = new ProjectFileSetLoader();
            } catch (Exception e) {
                xmlParser = null;
                progressLogger.report("Could not initialize XML parser:" +
                        e.getMessage(), e);
                return false;
            }
        }
        return true;
    }

    /**
     * Initializes the metamodel.
     *
     * @return true if successful, false on any failure.
     */
    private boolean loadMetaModel() {
        /* Check the session settings to find out what to do.
         * 1) metamodel file of the default project file entry
         * 2) user specified metamodel file.
         */
        String modelFile = null;
        // isUseDefaultMetaModelFile selects the project entry's metamodel; otherwise the path comes from
        // getMetaModelFile. modelFile stays null when that returns null.
        if (settings.isUseDefaultMetaModelFile() && defaultProjectFileEntry != null) {
            // resolveResourceName may return null, and the null check below handles that case.
            modelFile = projectConfig.resolveResourceName(defaultProjectFileEntry.getMetaModelFile
                    ());
            progressLogger.report("Using default metamodel file " + modelFile, 5);
        } else if (!settings.isUseDefaultMetaModelFile()) {
            modelFile = settings.getMetaModelFile();
            progressLogger.report("Using user specified metamodel file " + modelFile, 5);
        }
        // This is also reached when the default file is requested but no project file entry was
        // chosen.
        if (modelFile == null) {
            progressLogger.report("No metamodel definition file specified." + LINE_SEPARATOR + "Check the " + "project settings,");
            return false;
        }
        /* Check: do we already have this model?
         */
        if (metaModel != null && isSameSourceAsPrevious(modelFile, metaModelPath,
                metaModelTimestamp)) {
            // On reuse, the metric store and transformations built from this metamodel stay valid
            // and are not cleared.
            progressLogger.report("Same metamodel as previous calculation run - reusing it.", 5);
            return true;
        }
        /* Process the model.
         */
        MetaModel newMetaModel = new MetaModel();
        // Clearing the metric store and the transformations forces both to be reloaded against the
        // new metamodel, because both are built from it. They are cleared before parsing starts,
        // so a failed metamodel read also leaves them empty, and the next run reloads them.
        metricStore = null;
        // the Metric Store depends upon this model
        transformations = null;
        // the transformations depend upon this model
        progressLogger.report("Reading metamodel from file.", 5);
        try {
            // xmlParser must be set here. initXmlParser created it earlier in the same run.
            xmlParser.load(modelFile, newMetaModel.getSAXParserHandler());
        } catch (Exception e) {
            // Path and timestamp keep their old values, but a null metaModel fails the reuse check
            // on the next run.
            metaModel = null;
            progressLogger.report("Error reading metamodel " + modelFile + LINE_SEPARATOR +
                    xmlParser.getErrorMessage(), e);
            return false;
        }
        /* Success.
         */
        metaModel = newMetaModel;
        metaModelPath = modelFile;
        // The timestamp is read after the load, so a later check compares against the file as it
        // stood then.
        metaModelTimestamp = getLastModified(modelFile);
        return true;
    }

    /**
     * Loads the metric definition.
     *
     * @return true if successful, false on any failure.
     */
    private boolean loadMetricDefinitions() {
        /* Check the session settings to find out what to do.
         * 1) metric definition file of the default project file entry
         * 2) user specified metric definition file.
         */
        String metricFile = null;
        if (settings.isUseDefaultMetricsFile() && defaultProjectFileEntry != null) {
            metricFile = projectConfig.resolveResourceName(defaultProjectFileEntry.getMetricsFile());
            progressLogger.report("Using default metric definition file " + metricFile, 15);
        } else if (!settings.isUseDefaultMetricsFile()) {
            metricFile = settings.getMetricsFile();
            progressLogger.report("Using user specified metric definition file " + metricFile, 15);
        }
        if (metricFile == null) {
            progressLogger.report("No metric definition file specified." + LINE_SEPARATOR + "Check the " + "project settings,");
            return false;
        }
        /* Check: do we already have this definition?
         */
        if (metricStore != null && isSameSourceAsPrevious(metricFile,
                metricDefinitionPath,
                metricDefinitionTimestamp)) {
            progressLogger.report("Same metric definitions as previous calculation " + "run - reusing them.", 15);
            return true;
        }
        // A new metric store invalidates the metrics engine built on the old one. Setting it to
        // null makes runCalculation rebuild the engine, and with it the rule and matrix results.
        metricsEngine = null;
        // force metrics engine recreation
        progressLogger.report("Reading metric definitions from file.", 15);
        // The store is built against the metamodel loaded or reused in this run.
        MetricStore newStore = new MetricStore(metaModel);
        try {
            xmlParser.load(metricFile, newStore.getSAXParserHandler());
        } catch (Exception e) {
            metricStore = null;
            progressLogger.report("Error reading metric definitions " + metricFile + LINE_SEPARATOR + xmlParser.getErrorMessage(), e);
            return false;
        }
        /* Success.
         */
        metricStore = newStore;
        metricDefinitionPath = metricFile;
        metricDefinitionTimestamp = getLastModified(metricFile);
        // The catalog is rebuilt only when new metric definitions are loaded.
        metricCatalog = new MeasurementCatalog(metricStore);
        return true;
    }

    /**
     * Loads the XMI model.
     *
     * @return true if successful, false on any failure.
     */
    private boolean loadXmiFile() {
        // The file name is logged before the cache check, so it appears in the log whether or not
        // the file is reread.
        progressLogger.report("Using XMI file " + settings.getSourceFile(), 20);
        /* Check if we already have this model.
         */
        if (model != null && isSameSourceAsPrevious(settings.getSourceFile(),
                xmiFilePath,
                xmiFileTimestamp)) {
            progressLogger.report("Same XMI file as previous calculation run - " +
                    "reusing the UML model.", 20);
            return true;
        }
        // Clearing the filter settings of the previous run makes runCalculation apply the filters
        // to the new model, even when the settings text is unchanged.
        lastFilterSettings = null;
        /* Process the model.
         */
        progressLogger.report("Reading XMI file.", 20);
        // The model needs both the metamodel and the transformations loaded earlier in this run.
        Model newModel = new Model(metaModel);
        XMIReader xmiReader =
                new XMIReader(transformations, newModel);
        // Reader messages arrive through reportXMIProgress, which forwards them only to
        // progressListener.
        xmiReader.setProgressMessageHandler(this);
        // No document locator is passed to the reader.
        xmiReader.setDocumentLocator(null);
        try {
            xmlParser.load(settings.getSourceFile(), xmiReader);
        } catch (Exception e) {
            model = null;
            progressLogger.report("Error reading XMI file " +
                    settings.getSourceFile() +
                    LINE_SEPARATOR + xmlParser.getErrorMessage(), e);
            return false;
        }
        // The model is replaced only after a successful read; on failure it is cleared, so the
        // next run rereads the file.
        model = newModel;
        progressLogger.report("Extracted " +
                xmiReader.getNumberOfElements() +
                " model elements.", 20);
        /* Success.
         */
        xmiFilePath = settings.getSourceFile();
        // The timestamp is read after the path is stored, using the same path string.
        xmiFileTimestamp = getLastModified(xmiFilePath);
        return true;
    }

    /**
     * Loads the XMI tranformations.
     *
     * @return true if successful, false on any failure.
     */
    private boolean loadXmiTransformations() {
        /* Check the session settings to find out what to do.
         * 1) transformation file of the default project file entry
         * 2) user specified transformation file.
         */
        String transformFile = null;
        // isUseDefaultXmiTransFile selects the project entry's transformation file; otherwise the path comes
        // from getXmiTransFile.
        if (settings.isUseDefaultXmiTransFile() && defaultProjectFileEntry != null) {
            transformFile = projectConfig.resolveResourceName(defaultProjectFileEntry
                    .getXmiTransFile());
            progressLogger.report("Using default XMI transformation file " + transformFile, 10);
        } else if (!settings.isUseDefaultXmiTransFile()) {
            transformFile = settings.getXmiTransFile();
            progressLogger.report("Using user specified XMI transformation file " + transformFile, 10);
        }
        if (transformFile == null) {
            progressLogger.report("No XMI transformation file specified." + LINE_SEPARATOR + "Check " + "the project settings,");
            return false;
        }
        /* Check: do we already have these definitions?
         */
        if (transformations != null && isSameSourceAsPrevious(transformFile,
                transformationsPath,
                transformationsTimestamp)) {
            progressLogger.report("Same XMI transformations as previous calculation " + "run - reusing them.", 10);
            return true;
        }
        // The transformations are built against the current metamodel, which loadMetaModel has
        // just loaded or reused.
        XMITransformations newTransformations = new XMITransformations(metaModel);
        // Dropping the model forces the XMI file to be reread with the new transformations.
        // Without this, a model parsed with the old transformations would be reused whenever the
        // XMI file itself is unchanged.
        model = null;
        // the model depends on these transformations
        progressLogger.report("Reading XMI transformations file.", 10);
        try {
            xmlParser.load(transformFile, newTransformations.getSAXParserHandler());
        } catch (Exception e) {
            transformations = null;
            progressLogger.report("Error reading XMI Transformations  " + transformFile +
                    LINE_SEPARATOR + xmlParser.getErrorMessage(), e);
            return false;
        }
        /* Success.
         */
        transformations = newTransformations;
        transformationsPath = transformFile;
        transformationsTimestamp = getLastModified(transformationsPath);
        return true;
    }

    /**
     * Determines a default project file entry based on the XMI version
     * and exporter of the model file.
     * Does not modify the session settings. Returns the default project
     * file configuration, or null if none could be determined.
     */
    private ProjectFileSet determineProjectFileEntry() {
        progressLogger.report("Determining project file set for XMI file " + settings.getSourceFile(), -1);
        // The header parser reads only the file's header with the shared parser. The full model is
        // read later in loadXmiFile.
        XmiHeaderParser header = new XmiHeaderParser(xmlParser);
        if (!header.parse(settings.getSourceFile())) {
            progressLogger.report("Error parsing XMI source file" + LINE_SEPARATOR +
                    header.getErrorMessage() + LINE_SEPARATOR +
                    "Check file " + settings.getSourceFile());
            return null;
        }
        /* Derive the corresponding version string.
         */
        String vers = header.getXmiVersion();
        if (vers == null) {
            // Without an explicit XMI version, the root element name stands in as the version
            // string for matching.
            vers = header.getRootElementName();
        }
        // An exporter or exporter version that is null or empty is shown as "not specified".
        String msg = "XMI Version is: " + vers + ", Exporter: " + ((header.getExporter() == null || header.getExporter().
                length() == 0) ? "not specified" : header.getExporter()) + ", Exporter Version: " + ((header.getExporterVersion() == null || header.getExporterVersion().length() == 0) ? "not specified" : header.getExporterVersion());
        progressLogger.report(msg, -1);
        /* Try an initial lookup in the project file config for this version
         */
        ProjectFileSet matchingEntry =
                matchProjectFileEntry(projectConfig.getXmiTranslations(),
                        vers,
                        header.getExporter(),
                        header.getExporterVersion());
        // The fallback applies only when the version was taken from the xmi namespace and the
        // scored search found nothing.
        if (matchingEntry == null && header.isVersionFromNamespace()) {
            // The loop does not break, so if several XMI2 entries carry this name, the last one
            // wins and the message is repeated. This fallback does not check whether the entry is
            // enabled.
            for (ProjectFileSet item : projectConfig.getXmiTranslations()) {
                if (item.isXmi2() && "Default UML 2.x and XMI 2.x".equals(item.getName())) {
                    matchingEntry = item;
                    progressLogger.report("Unknown XMI version in xmlns:xmi," +
                            " assuming this is an XMI2.x/UML2.x file", -1);
                }
            }
        }
        if (matchingEntry == null) {
            /* No matching entry found; report whether the XMI version
             * could not be determined at all or whether no entry exists
             * for it.
             */
            if (header.getXmiVersion() == null) {
                progressLogger.report("Could not determine XMI version for file " +
                        settings.getSourceFile() +
                        LINE_SEPARATOR + "You must explicitly specify the project file set" +
                        " to use with this file.");
                return null;
            }
            // There is no return here. The method continues and returns the null matchingEntry
            // below.
            progressLogger.report("No matching project file entry for XMI version " +
                    header.getXmiVersion() +
                    " found." + LINE_SEPARATOR + "You must explicitly specify the project file" +
                    " set to use with this file.");
        }
        if (matchingEntry != null) {
            progressLogger.report("Selected project file set \"" + matchingEntry.toString() +
                    "\"", -1);
        }
        /* Return the result.
         */
        return matchingEntry;
    }

    /**
     * Returns the enabled project file set that best matches the given XMI
     * version, exporter and exporter version.
     * If no such settings are found, returns null.
     */
    private ProjectFileSet matchProjectFileEntry(List<ProjectFileSet> list, String xmiVersion,
                                                 String exporter, String exporterVersion) {
        // Without a version no entry can score, so the search is skipped.
        if (xmiVersion == null) return null;
        /* find the best match by giving points for each criterion
         */
        int bestPoints = 0;
        // An index of -1 means that no entry scored above 0.
        int index = -1;
        // The scoring works like this. A matching XMI version gives 1 point, and a non-XMI2 entry
        // adds 1. A matching exporter adds 4, or 2 if the entry names none. A matching exporter
        // version adds 4, or 2 if the entry lists none. Any stated exporter or version that does
        // not match resets the score to 0. The maximum is 1 + 1 + 4 + 4 = 10. A non-XMI2 entry
        // with a matching exporter and no version list scores 8.
        for (int i = 0; i < list.size(); i++) {
            ProjectFileSet item = list.get(i);
            // Entries with auto-select off are never chosen by scoring, though they can still be
            // picked by name.
            if (!item.isAutoSelect()) continue;
            // disabled project file entry
            int points = 0; // version matches -> 1 point
            // The entry's XMI version is a semicolon-separated list with each token trimmed. For
            // example, "1.0; 1.1" matches "1.1".
            StringTokenizer vers =
                    new StringTokenizer(item.getXmiVersion(), ";");
            while (vers.hasMoreElements()) {
                if (xmiVersion.equals(vers.nextToken().trim())) {
                    points = 1;
                    break;
                }
            }
            if (points == 1) {
                // not xmi 2.x -> 1 point
                if (!item.isXmi2()) {
                    points++;
                }
                // exporter matches -> 4 pts, no exporter -> 2 pts,
                // else the entry gets no points at all
                if (item.getExporter().length() > 0 && exporter != null) {
                    if (item.getExporter().equals(exporter)) {
                        points += 4;
                        /* match exporter version: matches -> 4 pts,
                         * no expVers -> 2 pts, else no points at all
                         */
                        if (item.getExporterVersion().length() > 0 &&
                                exporterVersion != null) {
                            // The version tokenizer is reused for the entry's semicolon-separated
                            // exporter-version list, again with trimmed tokens.
                            vers = new StringTokenizer(item.getExporterVersion(), ";");
                            int vcount = 0;
                            while (vers.hasMoreElements()) {
                                if (exporterVersion.equals(vers.nextToken().trim())) {
                                    vcount = 4;
                                    break;
                                }
                            }
                            // If no listed exporter version matches, or the file states no
                            // version, the whole entry scores 0 even though its exporter matched.
                            points = (vcount == 0) ? 0 : points + vcount;
                        } else if (item.getExporterVersion().length() == 0) {
                            points += 2;
                        } else {
                            points = 0;
                        }
                    } else {
                        points = 0;
                    }
                } else if (item.getExporter().length() == 0) {
                    points += 2;
                } else {
                    points = 0;
                }
            }
            /* if better than previous score, use as new winner
             */
            if (points > bestPoints) {
                // The comparison is strict, so on equal scores the earliest entry in the list
                // wins. Because bestPoints starts at 0, an entry scoring 0 is never chosen.
                bestPoints = points;
                index = i;
            }
        }
        /* Return the result.
         */
        ProjectFileSet result = null;
        // With no entry scoring above 0, the result is null.
        if (index >= 0) {
            result = list.get(index);
        }
        return result;
    }

    /**
     * Determines whether the file at the given path is the same as last loaded.
     *
     * @param filePath       path to the current file
     * @param lastFilePath   path to the previously loaded file
     * @param lastModifiedAt value of the last-modified flag of the previous file
     * @return true if the two locations correspond to the same resource as well
     *         as the same version of the same file.
     */
    private boolean isSameSourceAsPrevious(String filePath, String lastFilePath,
                                           long lastModifiedAt) {
        // lastFilePath is non-null here because every caller first checks that the cached object
        // exists, and the path is stored together with it.
        if (lastFilePath.equals(filePath)) {
            // The file is checked again on every run, so edits are noticed even when the path is
            // unchanged.
            long modifiedAt = getLastModified(filePath);
            // A timestamp of 0 means the file was not found or could not be read. Such a file
            // never counts as unchanged, so it is always reloaded.
            if (modifiedAt > 0 && modifiedAt == lastModifiedAt) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines the timestamp of the file at the given path. For the JAR files
     * this is the timestamp of the JAR file itself - the files within have
     * no timestamp.
     * Returns zero when nothing is found.
     *
     * @param filePath path to the current file
     */
    private long getLastModified(String filePath) {
        long lastModified = 0;
        // "file:" URLs are reduced to their path part and checked again as a plain file.
        if (filePath.startsWith("file:")) {
            try {
                URL url = new URL(filePath);
                lastModified = getLastModified(url.getFile());
            } catch (MalformedURLException iox) {
                // A malformed URL gives 0, which is treated the same as a missing file.
                lastModified = 0;
            }
        } else if (filePath.startsWith("jar:")) {
            // A jar: path must contain '!'; otherwise indexOf returns -1 and substring throws. For
            // example, "jar:file:/x/a.jar!/m.xml" becomes "file:/x/a.jar", then "/x/a.jar" through
            // the file: branch, so the JAR's own timestamp is used.
            lastModified = getLastModified(
                    filePath.substring(4, filePath.indexOf('!')));
        } else {
            File file = new File(filePath);
            // File.lastModified returns 0 for a missing file, which isSameSourceAsPrevious treats
            // as changed.
            lastModified = file.lastModified();
        }
        return lastModified;
    }

    /**
     * The LoggingProgressListener is the wrapper between the progress
     * listener and this object. It records all progress and error messages
     * in the run log before forwarding them.
     */
    class LoggingProgressListener extends ErrorSink {
        ErrorSink delegate;

        LoggingProgressListener(ErrorSink delegate) {
            // The delegate must not be null, because every message and error is passed on to it.
            this.delegate = delegate;
        }

        @Override
        public void printMessage(String message, int progress) {
            // Null messages are forwarded to the delegate but not recorded in the log.
            if (message != null) {
                // The message goes into the outer runner's current log buffer, which is replaced
                // at the start of each run.
                log.append(message);
                log.append(LINE_SEPARATOR);
            }
            delegate.report(message, progress);
        }

        @Override
        public void printErrors(List<ErrorEntry> errors) {
            // Errors close the run log with an "Aborted" timestamp in place of the finish line
            // written by runCalculation.
            log.append("An error has occurred:" + LINE_SEPARATOR);
            // The error list is formatted into the log before the delegate sees it.
            log.append(ConsoleErrorSink.formatErrors(errors, true));
            log.append(LINE_SEPARATOR + LINE_SEPARATOR + "Aborted calculation run: ");
            DateFormat df = DateFormat.getDateTimeInstance();
            log.append(df.format(new GregorianCalendar().getTime()));
            log.append(LINE_SEPARATOR);
            delegate.reportErrors(errors);
        }

        @Override
        public void finish() {
            // finish is forwarded without writing anything to the log.
            delegate.finish();
        }
    }

    /**
     * The PassThroughProgressListener forwards all messages to the
     * progress logger.
     */
    class PassThroughProgressListener extends ErrorSink {
        @Override
        public void printMessage(String message, int progress) {
            // Sub-task progress goes through progressLogger, so it is recorded in the run log as
            // well as forwarded.
            progressLogger.report(message, progress);
        }

        @Override
        public void printErrors(List<ErrorEntry> errors) {
            progressLogger.reportErrors(errors);
        }
    }

    /**
     * The ElementFilterSettings holds the element filter settings of a
     * calculation run.
     */
    static class ElementFilterSettings {
        /**
         * This is null whenever the filter is disabled.
         */
        String[] filterStrings;
        boolean rejectNonMatching;
        boolean enabled;
        boolean ignoreRejectedLinks;

        ElementFilterSettings(ResultSet settings) {
            // When the filter is disabled, filterStrings is null and both flags stay false, so
            // model.setFilter receives a null filter list.
            this.enabled = settings.isFilterEnabled();
            if (!enabled) {
                this.filterStrings = null;
            } else {
                // The array is cloned so that later changes to the session's array do not alter
                // the copy kept in lastFilterSettings.
                this.filterStrings = settings.getFilters().clone();
                this.rejectNonMatching = settings.isRejectNonMatching();
                this.ignoreRejectedLinks = settings.isIgnoreRejectedLinks();
            }
        }

        @Override
        public String toString() {
            // Disabled settings always produce the same text, so two disabled runs count as
            // unchanged regardless of the other fields.
            if (!enabled) return "Element filter disabled.";
            StringBuilder sb = new StringBuilder();
            sb.append("Element filter strings: ");
            // Arrays.toString gives text like "[a, b]", so the order of the filter strings affects
            // the comparison.
            sb.append(Arrays.toString(filterStrings));
            if (rejectNonMatching) {
                sb.append(", rejecting non-matching elements");
            } else {
                sb.append(", rejecting matching elements");
            }
            if (ignoreRejectedLinks) {
                sb.append(", ignoring links to rejected elements");
            } else {
                sb.append(", counting links to rejected elements");
            }
            return sb.toString();
        }
    }
}
