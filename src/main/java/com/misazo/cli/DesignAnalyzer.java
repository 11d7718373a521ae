package com.misazo.cli;

import com.misazo.config.AppSettings;
import com.misazo.config.DiagramSettings;
import com.misazo.export.DataExporter;
import com.misazo.export.ExportOptions;
import com.misazo.export.FileFilterFactory;
import com.misazo.export.FileFilterSpec;
import com.misazo.graphs.ErrorEntry;
import com.misazo.graphs.ConsoleErrorSink;
import com.misazo.graphs.ErrorSink;
import com.misazo.graphs.ExportPalette;
import com.misazo.graphs.GraphExporter;
import com.misazo.graphs.MappingFiles;
import com.misazo.graphs.MetricDataModel;
import com.misazo.graphs.CalculationRunner;
import com.misazo.graphs.ReportModel;
import com.misazo.graphs.ResultSet;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Command line interface to metrics calculation. Messages are sent to
 * System.out and System.err, and the run() method returns with the
 * according return code.
 */
public class DesignAnalyzer 
{
	/**
	 * The collector of error messages.
	 */
	private ErrorSink reporter;
	
	/**
	 * Evaluator of the command line arguments.
	 */
	private ArgumentList argParser;
	
	/**
	 * Set to true if calculations can be started (i.e. the arguments are valid).
	 */
	boolean valid;

	
    
	/**
	 * Initialize the command line interface calculator.
	 */
	public DesignAnalyzer() {
		super();
		// ValidationListener clears valid whenever it prints errors. Each check of valid below
		// therefore covers all errors reported so far.
		reporter = new ValidationListener();
	}
    
	
	/**
	 * Calculates metrics for a design and exports the requested data.
	 * @param args command line arguments
	 * @return 0 if successful, -1 if unsuccessful.
	 */
	public int run(String[] args) {
		System.out.println("MisaZo V2.5 (c) 2002-2021 by Sam Example");
		argParser = new ArgumentList(args, reporter);
		// Reset for each run, since the listener only ever sets it to false.
		valid = true;
		
		// Help is checked before anything else and wins over all other arguments, even invalid
		// ones, returning 0.
		if (argParser.removeSwitch("-help") || argParser.removeSwitch("-?")) {
			printUsage(System.out);
			return 0;
		}
		
		// Both parsers run before valid is checked, so all argument errors are reported together
		// before the usage text.
		ResultSet results = parseProjectSettings();
		DiagramSettings diagramSettings = parseGraphOptions();

		if (!valid) {
			printUsage(System.err);
			return -1;
		}

		AppSettings settings = AppSettings.getInstance();
		CalculationRunner model = new CalculationRunner(reporter, settings);
		
		// runCalculation reports its own errors, so -1 is returned without printing the usage
		// text.
		if (!model.runCalculation(results)) {
			return -1;
		}
		
		ReportModel report = model.getMetricComputer();
		ReportModel statistics = model.getDescriptiveStatistics().getTableModel();
		// The comparison runs after the first design is calculated and reuses the same ResultSet
		// with only the source file replaced. From here on, report and statistics hold the deltas
		// instead of the first design's data.
		String compareFile = argParser.getSwitchValue("-compare");
		if (compareFile != null) {
			results.setSourceFile(compareFile);
			MappingFiles deltas = compareDesigns(model, results);
			if (deltas == null) {
				return -1;
			}
			report = deltas;
			statistics = deltas.getDeltaStats();
		}
		
		// parse & validate the output format
		ExportOptions writerOptions = new ExportOptions();
		writerOptions.setSingleFile(argParser.removeSwitch("-one"));
		writerOptions.setNamesHidden(argParser.removeSwitch("-s"));

		String format = argParser.getSwitchValue("-f");
		if (format == null) {
			format = "txt";
		}
		// A null writer only reports an error here. The valid check below stops the run before any
		// export uses it.
		FileFilterSpec writer = FileFilterFactory.createExporter(format);
		if (writer == null) {
			reporter.error("Illegal data table output format: " + format);
		}


		// Must run after all switches taking values are consumed above, or a switch value would be
		// taken as the output name.
		String baseName = argParser.getOutputFileName();
		if (baseName == null) {
			reporter.error("No output file specified.");
		}
		
		if (!valid) {
			printUsage(System.err);
			return -1;
		}

		DataExporter exporter = new DataExporter(reporter, writerOptions);
		boolean ok = true;
		
		// requestMetrics is called in parseProjectSettings unless -nometrics is given, so the metric
		// table is written by default.
		if (results.isMetricsRequested()) {
			ok &= exporter.export(report, baseName, writer);
		}
		if (argParser.removeSwitch("-stats")) {
			ok &= exporter.export(statistics, baseName + "DS", writer);
		}
		if (argParser.removeSwitch("-model")) {
			ok &= exporter.export(model.getModelView(), baseName + "MODEL", writer);
		}
		// isMatricesRequested is set only by -relmat, and isRulesRequested only by -rules.
		if (results.isMatricesRequested()) {
			ok &= exporter.export(model.getRelationMatrices(), baseName + "RM", writer);
		}
		if (results.isRulesRequested()) {
			ok &= exporter.export(model.getDesignRuleChecker(), baseName + "RULES", writer);
		}

		// One settings object is shared by all graph exports. File name and graph kind are
		// overwritten before each export.
		ExportPalette reportStats = new ExportPalette(report, 
			settings.getPercentiles());
		GraphExporter graphExporter = new GraphExporter(reporter, settings);
		if (argParser.removeSwitch("-ghisto")) {
			diagramSettings.setFileName(baseName + "HISTO");
			diagramSettings.setGraphType(DiagramSettings.CHART_HISTOGRAM);
			ok &= graphExporter.export(diagramSettings, report, reportStats, null);
		}
		if (argParser.removeSwitch("-gcumdist")) {
			diagramSettings.setFileName(baseName + "CUMDIST");
			diagramSettings.setGraphType(DiagramSettings.CHART_CUMULATIVE);
			ok &= graphExporter.export(diagramSettings, report, reportStats, null);
		}
		if (argParser.removeSwitch("-gkiviat")) {
			diagramSettings.setFileName(baseName + "KIVIAT");
			diagramSettings.setGraphType(DiagramSettings.CHART_KIVIAT);
			// One flag per percentile, all set, for the kiviat export.
			boolean[] flags = new boolean[reportStats.getPercentileCount()];
			Arrays.fill(flags, true);
			ok &= graphExporter.export(diagramSettings, report, reportStats, flags);
		}
		
		// Checked last, after every switch has been consumed. Leftover arguments make the result
		// -1 even though files have already been written.
		ok &= argParser.checkNoUnknownArgs();
        
		return ok ? 0 : -1;
	}

	
	/**
	 * Parse arguments related to the project configuration. Validation listener
	 * is called for invalid arguments.
	 * @return the result set to calculate
	 */
	private ResultSet parseProjectSettings() {
		ResultSet results = new ResultSet();
		if (!argParser.removeSwitch("-nometrics")) {
			results.requestMetrics();
		}
		
		// load the parameter file
		String projFile = argParser.getSwitchValue("-proj");
		// Loaded before the switches below, so those switches override values from the project
		// file.
		if (projFile != null) {
			try {
				results.loadSettings(projFile);
			} catch (IOException e) {
				reporter.error("Could not read project settings from file " +
						projFile + ": " + e.getMessage(), e);			
			}
		}
		
		String customPf = argParser.getSwitchValue("-customPF");
		if (customPf != null) {
			results.setProjectFileSetName(customPf);
			results.setUseNamedProjectFileSet(true);
		}
		
		// XMI source file is mandatory if no project file specified
		String xmiFile = argParser.getSwitchValue("-xmi");
		// Without -proj the XMI file is mandatory. With -proj it may come from the project file.
		if (xmiFile != null) {
			results.setSourceFile(xmiFile);
		} else if (projFile == null) {
			reporter.error("No XMI source file specified");
		}
        
		// options overriding the project settings; without them the project file's choices (or
		// the defaults) stay
		String metricsFile = argParser.getSwitchValue("-metrics");
		if (metricsFile != null) {
			results.setMetricsFile(metricsFile);
			results.setUseDefaultMetricsFile(false);
		}
		String transFile = argParser.getSwitchValue("-trans");
		if (transFile != null) {
			results.setXmiTransFile(transFile);
			results.setUseDefaultXmiTransFile(false);
		}
		String metaFile = argParser.getSwitchValue("-meta");
		if (metaFile != null) {
			results.setMetaModelFile(metaFile);
			results.setUseDefaultMetaModelFile(false);
		}

		ArrayList filterList = new ArrayList();
		String filter;
		// Collects every -filter value in command line order. The loop ends when no -filter switch
		// is left or one lacks a value.
		while ((filter= argParser.getSwitchValue("-filter")) != null) {
			filterList.add(filter);
		}
		String[] filters = new String[filterList.size()];
		for (int i = 0; i < filterList.size(); i++) {
			filters[i] = (String)filterList.get(i);
		}
		results.setFilters(filters);
        
		// remaining options always overridden
		results.setIgnoreRejectedLinks(argParser.removeSwitch("-ignore"));
		results.setRejectNonMatching(argParser.removeSwitch("-nonmatching"));
		// The filter is enabled only when filters are given; otherwise it is left unchanged.
		if (filterList.size() > 0) {
			results.setFilterEnabled(true);
		}
		if (argParser.removeSwitch("-relmat")) {
			results.requestMatrices();
		}
		if (argParser.removeSwitch("-rules")) {
			results.requestRules();
			// Read only together with -rules. A -rulefilter without -rules remains in the list and
			// is reported as unknown. A missing filter becomes "".
			String ruleFilter = argParser.getSwitchValue("-rulefilter");
			results.setRuleFilter(ruleFilter == null ? "" : ruleFilter);
		}
		return results;
	}

	/**
	 * Parse graph export settings. Validation listener is called for invalid
	 * arguments.
	 * @return the graph exporter settings to use
	 */
	private DiagramSettings parseGraphOptions() {
		DiagramSettings graphSettings = new DiagramSettings();
		graphSettings.setExportScope(2);
		
		// Defaults are kept as strings so they go through the same parsing and clamping as user
		// values.
		String width = argParser.getSwitchValue("-gwidth");
		if (width == null) {
			width = "640";
		}
		String height = argParser.getSwitchValue("-gheight");
		if (height == null) {
			height = "400";
		}
		graphSettings.setSize(parseGraphSize("width", width), 
				parseGraphSize("height", height));
	
		String format = argParser.getSwitchValue("-gformat");
		String formatName;
		if (format == null) {
			formatName = "svg";
		} else {
			// Locale.ENGLISH keeps the lowercasing independent of the default locale, so "PNG" and
			// "JPG" match under any locale.
			formatName = format.toLowerCase(Locale.ENGLISH);
		}
		if (formatName.equals("jpg") || formatName.equals("jpeg")) {
			graphSettings.setImageFormat(DiagramSettings.FORMAT_JPEG);
		}
		else if (formatName.equals("png")) {
			graphSettings.setImageFormat(DiagramSettings.FORMAT_PNG);
		}
		else if (formatName.equals("svg")) {
			graphSettings.setImageFormat(DiagramSettings.FORMAT_SVG);
		}
		else {
			// No format is set here. The reported error makes run stop before any export.
			reporter.error("Illegal graph format file: " + formatName + 
					". Admissible formats are: svg, png, jpg");
		}
		
		graphSettings.setWriteHtmlPage(argParser.removeSwitch("-ghtmlperdiag"));
		graphSettings.setWriteGroupPage(argParser.removeSwitch("-ghtmlpertype"));
		graphSettings.setWriteIndexPage(argParser.removeSwitch("-ghtmlforall"));
		graphSettings.setUseFrames(argParser.removeSwitch("-guseframes"));
		
		return graphSettings;
	}

	
	/**
	 * Calculate the metrics for the 2nd design to compare and the metric deltas.
	 * In case of success, the metric deltas compared with the 1st design are 
	 * returned. If the calculation fails, an error message is printed and 
	 * <code>null</code> is returned.
	 * 
	 * @param model the status model as set up for the 1st design
	 * @param results the settings for the 2nd design
	 * @return the mapped metric deltas, or <code>null</code> if the
	 *         calculation failed
	 */
	private MappingFiles compareDesigns(CalculationRunner model, ResultSet results) {
		// Fetched before the second calculation, so compare receives these together with the
		// objects fetched after it.
		MetricDataModel metrics = model.getMetricComputer();
		ExportPalette stats = model.getDescriptiveStatistics();

		reporter.printMessage("Calculating metrics for design to compare.",
			0);
		if (!model.runCalculation(results)) {
			return null;
		}
		
		ArrayList firstNames = new ArrayList();
		ArrayList secondNames = new ArrayList();

		String mappingFile = argParser.getSwitchValue("-mapping");
		if (mappingFile != null) {
			try {
				// Fills two parallel name lists. Without -mapping both lists stay empty.
				MappingFiles.loadMappings(mappingFile, firstNames, secondNames);
			} catch (Exception e) {
				reporter.error("Could not open file\n" + 
					mappingFile + ": " + e.getMessage(), e);
				return null;
			}
		}
       
		reporter.printMessage("Calculating metric deltas.",
			0);
		MappingFiles deltas = new MappingFiles();
		deltas.setPercentDeltas(argParser.removeSwitch("-relative"));
		deltas.setMetricMappings(firstNames, secondNames);
		
		if (!deltas.compare(metrics, stats, 
        		model.getMetricComputer(), model.getDescriptiveStatistics())) {
			// Printed directly rather than reported, so valid is unchanged. The null return still
			// makes run return -1.
			System.err.println(deltas.getErrorMessage());
			return null;
		}
        
		return deltas;
	}

	
	/**
	 * Print the command line syntax.
	 */
	private void printUsage(PrintStream stream) {
		stream.println();
		stream.println("Arguments: -xmi xmifile [-proj projectfile] [-customPF pfsetname");
		stream.println("    [-meta metamodelfile] [-trans transfile] [-metrics metricsfile]");
		stream.println("    [-filter filterstring]* [-nonmatching] [-ignore]");
		stream.println("    [-compare 2ndxmifile] [-mapping mapfile] [-relative]");
		stream.println("    [-gHisto] [-gCumDist] [-gKiviat] [-gFormat format]");
		stream.println("       [-gHTMLPerDiag] [-gHTMLPerType] [-gHTMLForAll] [-gUseFrames]");
		stream.println("       [-gWidth width] [-gHeight height]");
		stream.println("    [-model] [-stats] [-relmat] [-rules [-rulefilter filter]]");
		stream.println("    [-nometrics] [-s] [-one] [-f format] basename");
		stream.println("-xmi xmifile: XMI file for the design to be analyzed");
		stream.println("-proj projectfile: name of a project settings file created via the GUI");
		stream.println("-customPF pfsetname: name of the project file set to use");
		stream.println("-trans transfile: file containg the XMI translation patterns");
		stream.println("-meta metamodelfile: file containg the MisaZo metamodel");
		stream.println("-metrics metricsfile: file containing the definition of the metrics");
		stream.println("-filter filterstring: add filter filterstring to list of filters");
		stream.println("-nonmatching: filters non-matching elements (default: matching");
		stream.println("              elements are filtered)");
		stream.println("-ignore: filtered elements not considered during calculation");
		stream.println("-model: create set of tables with UML model");
		stream.println("-stats: create set of tables with descriptive statistics data");
		stream.println("-relmat: create set of tables with relation matrices");
		stream.println("-rules: create set of tables with design rule violations");
		stream.println("-rulefilter filter: specifies rule filter string for rules to apply");
		stream.println("-nometrics: suppress export of metric data");
		stream.println("-compare 2ndxmifile: compare with 2nd design output metric deltas");
		stream.println("-mapping mapfile: file with element mappings to use for comparison");
		stream.println("-relative: show deltas as relative percentages");
		stream.println("-gHisto: export metric histograms");
		stream.println("-gCumDist: export cumulative distribution graphs for metrics");
		stream.println("-gKiviat: export kiviat diagrams for model elements");
		stream.println("-gFormat format: output format for the graphs: SVG (default), PNG, or JPG");
		stream.println("-gHTMLPerDiag: create one HTML page for each individual graph");
		stream.println("-gHTMLPerType: create one HTML page for each element type");
		stream.println("-gHTMLForAll:  create one HTML page for all graphs");
		stream.println("-gUseFrames: use frames for HTML graph pages");
		stream.println("-gWidth width: width of the graphs in pixels (default: 640)");
		stream.println("-gHeight height: height of the graphs in pixels (default: 400)");
		stream.println("-s: sanitized output; do not print model element names");
		stream.println("-one: write each set of tables to one file");
		stream.println("-f format: format of the output file. Admissible formats: txt (default),");
		stream.println("           csv, html, ods, xml, sxc");
	}
	
	
 	/**
 	 * Parse a graph size parameter.
 	 * @param name the name of the size parameter, for error messages.
 	 * @param value the value specified on the command line 
 	 * @return the parsed size value (at least 25), or -1 if the size was invalid.
 	 */
 	private int parseGraphSize(String name, String value) {
 		int result;
 		try {
 			result = Integer.parseInt(value);
 			// Values below 25 are raised to 25, e.g. "10" gives 25. A non-number reports an error
 			// and gives -1, and that error stops run before any graph is drawn.
 			if (result < 25) {
 				result = 25;
 			}
 		} catch (NumberFormatException e) {
 			reporter.error("Invalid graph " + name + " specified: " +
 				value, e);
 			result = -1;
 		}
 		return result;
	}

 	
	/**
	 * An error listener that sets the {@link DesignAnalyzer#valid}
	 * flag to <code>false</code> when calling the listener on errors.
	 */
	class ValidationListener extends ConsoleErrorSink {		
        @Override
        public void printErrors(List<ErrorEntry> errors) {
            super.printErrors(errors);
    		// Clears the enclosing analyzer's flag after printing, which is what every valid check
    		// in run relies on.
    		valid = false;
        }
	}
}
