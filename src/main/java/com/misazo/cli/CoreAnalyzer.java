package com.misazo.cli;

import com.misazo.config.ProjectFileSetLoader;
import com.misazo.export.DataExporter;
import com.misazo.export.ExportOptions;
import com.misazo.export.FileFilterFactory;
import com.misazo.export.FileFilterSpec;
import com.misazo.graphs.ErrorEntry;
import com.misazo.graphs.ConsoleErrorSink;
import com.misazo.graphs.MatrixGraphSource;
import com.misazo.graphs.MetricDataModel;
import com.misazo.graphs.ModelElementTable;
import com.misazo.graphs.ViolationTableModel;
import com.misazo.metrics.MatrixEngine;
import com.misazo.metrics.MetricStore;
import com.misazo.metrics.MetricsEngine;
import com.misazo.metrics.RuleEngine;
import com.misazo.model.MetaModel;
import com.misazo.model.Model;
import com.misazo.model.XMIReader;
import com.misazo.model.XMITransformations;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Console version of the metrics analysis program. It parses the XMI file 
 * as per the given metamodel and XMI transformations, calculates the 
 * metrics as per the given metric definitions, and writes output
 * table files for all or some of the data calculated.
 * 
 * Messages are sent to System.out and System.err, and the run() method 
 * returns with the according return code.
 */
public class CoreAnalyzer {
		
	/**
	 * Collector for validation error messages.
	 */
	private ErrorCollector listener;
	
	/**
	 * Argument list of the application.
	 */
	private ArgumentList argParser; 

	/**
	 * Source XMI file to parse.
	 */
	private String xmiFile;

	/**
	 * Metamodel definition file to use.
	 */
	private String metaModelFile;

	/**
	 * Translation file (XMI interpretation).
	 */
	private String transFile;

	/**
	 * Metric definition file to use.
	 */
	private String metricsFile;

	/**
	 * Base name of the output files.
	 */
	private String outputBaseName;

	/**
	 * Output format writer.
	 */
	private FileFilterSpec tableFormat;

	/**
	 * Output format settings to use.
	 */
	private ExportOptions outputOptions;

	/**
	 * The filter string set.
	 */
	private ArrayList<String> filters;

	/**
	 * Set to true if filter is inverted.
	 */
	private boolean nonMatching;

	/**
	 * Set to true if filtered elements should be ignored in the metrics 
	 * calculation.
	 */
	private boolean ignoreFiltered;

	/**
	 * Set to true if the model view should be generated.
	 */
	private boolean generateModel;

	/**
	 * Set to true if relation matrices should be generated.
	 */
	private boolean generateRelMat;

	/**
	 * Set to true if rule violations should be generated.
	 */
	private boolean generateRules;

	/**
	 * Filter string for rule violations.
	 */
	private String ruleFilter;

	/**
	 * The engine computing metric values.
	 */
	private MetricsEngine engine;

	/**
	 * Flag indicating whether arguments are valid.
	 */
	private boolean valid;


	/**
	 * Runs the console version with the given command line arguments and
	 * exits with its status.
	 * @param args command line arguments
	 */
	public static void main(String[] args) {
		System.exit(new CoreAnalyzer().run(args));
	}

	/**
	 * Initialize the console version of the metrics calculation program.
	 */
	public CoreAnalyzer() {
		super();
		// ErrorCollector clears valid whenever it prints errors, and parseOptions relies on this.
		listener = new ErrorCollector();
	}

	
	/**
	 * Runs all configural settings & calculates the metrics defined by the 
	 * specified command line arguments.
	 * @param args command line arguments
	 * @return 0 if successful, 1 if unsuccessful.
	 */
	public int run(String[] args) {
		System.out.println("MisaZo Core V2.5 (c) 2002-2021 by Sam Example");
		argParser = new ArgumentList(args, listener);

		// check for help
		if (argParser.removeSwitch("-help") || argParser.removeSwitch("-?")) {
			printUsage(System.out);
			return 0;
		}
		
		// initialization
		listener.setVerbose(argParser.removeSwitch("-verbose"));
		// Each stage runs only if the previous one succeeded. Failure returns 1.
		boolean ok = parseOptions();
		if (ok) {
			ok &= loadModel();
		}
		if (ok) {
			ok &= writeOutput();
		}
		return ok ? 0 : 1;
	}
		

	/**
	 * Parses the command line options, verifies their validity.
	 * @return true if all arguments are valid 
	 */
	private boolean parseOptions() {
		// Reset here because the listener only ever sets it to false.
		valid = true;

		parseFileOptions();
		parseFilters();
		parseOutputOptions();

		// -rulefilter is read only after -rules. On its own it remains in the list and is reported
		// as unknown, and ruleFilter stays null.
		generateModel = argParser.removeSwitch("-model");
		generateRelMat = argParser.removeSwitch("-relmat");
		generateRules = argParser.removeSwitch("-rules");
		if (generateRules) {
			ruleFilter = argParser.getSwitchValue("-rulefilter");
		}

		// Errors found so far are reported with the usage text before the output name and leftover
		// arguments are examined.
		if (!valid) {
			printUsage(System.err);
			return false;
		}

		// check if there is an output file specified
		outputBaseName = argParser.getOutputFileName();
		if (outputBaseName == null) {
			listener.error("No output file specified.");
		}

		if (valid) {
			// The return value is not used. Leftover arguments are reported through the listener,
			// and valid is checked again below.
			argParser.checkNoUnknownArgs();
		}

		if (!valid) {
			printUsage(System.err);
		}
		return valid;
	}

	/**
	 * Parse input file related options.
	 */
	private void parseFileOptions() {
		// All four input files are mandatory. Each missing one is reported, and the errors
		// accumulate before valid is checked.
		xmiFile = argParser.getSwitchValue("-xmi");
		if (xmiFile == null) {
			listener.error("No XMI source file specified");
		}

		metricsFile = argParser.getSwitchValue("-metrics");
		if (metricsFile == null) {
			listener.error("No metric definition file specified");
		}

		transFile = argParser.getSwitchValue("-trans");
		if (transFile == null) {
			listener.error("No XMI transformation file specified");
		}

		metaModelFile = argParser.getSwitchValue("-meta");
		if (metaModelFile == null) {
			listener.error("No metamodel definition file specified");
		}
	}

	/**
	 * Parse model filters.
	 */
	private void parseFilters() {
		filters = new ArrayList<>();
		String filter;
		// Collects repeated -filter values in command line order.
		while ((filter = argParser.getSwitchValue("-filter")) != null) {
			filters.add(filter);
		}
		ignoreFiltered = argParser.removeSwitch("-ignore");
		nonMatching = argParser.removeSwitch("-nonmatching");
	}

	/**
	 * Parse data table output related options.
	 */
	private void parseOutputOptions() {
		outputOptions = new ExportOptions();
		outputOptions.setSingleFile(argParser.removeSwitch("-one"));
		outputOptions.setNamesHidden(argParser.removeSwitch("-sanitize"));
		
		String encoding = argParser.getSwitchValue("-encoding");
		if (encoding != null) {
			outputOptions.setEncoding(encoding);
		}

		String separator = argParser.getSwitchValue("-separator");
		if (separator != null) {
			outputOptions.setSeparator(separator);
		}
		
		String quotes = argParser.getSwitchValue("-quotes");
		if (quotes != null) {
			try {
				// Uppercasing with Locale.ENGLISH makes e.g. "as_needed" match AS_NEEDED under any
				// default locale. An unknown name throws IllegalArgumentException, which is
				// reported with the admissible values.
				ExportOptions.QuoteMode mode = ExportOptions.QuoteMode.valueOf(quotes.toUpperCase(Locale.ENGLISH));
				outputOptions.setQuoteMode(mode);
			} catch (IllegalArgumentException e) {
				listener.error("Unknown quoting strategy '" + quotes +
					"'. Admissible values are: " + 
					Arrays.toString(ExportOptions.QuoteMode.values()));
			}
		}

		String format = argParser.getSwitchValue("-f");
		if (format == null) {
			format = "txt";
		}
		// A null format only reports an error. parseOptions then returns false before any output
		// is written.
		tableFormat = FileFilterFactory.createExporter(format);
		if (tableFormat == null) {
			listener.error("Illegal data table output format: " +
					format);
		}

	}

	/**
	 * Loads the metamodel definition, transformations, metric definitions and
	 * XMI file.
	 * @return true if all input files could be loaded
	 */
	private boolean loadModel() {
		ProjectFileSetLoader loader;
		try {
			// A parser setup failure is reported on its own, since loader.getErrorMessage is only
			// available once the loader exists.
			loader = new ProjectFileSetLoader();
		} catch (Exception e) {
			listener.error("Could not initiate XML Parser", e);
			return false;
		}
		
		try {
			// The metamodel is loaded first because transformations, metric store and model are
			// all built on it. The XMI reader needs the loaded transformations.
			MetaModel metaModel = new MetaModel();
			listener.printMessage("Reading metamodel " + metaModelFile, 5);
			loader.load(metaModelFile, metaModel.getSAXParserHandler());

			XMITransformations transformations = 
				new XMITransformations(metaModel);
			listener.printMessage("Reading XMI transformations " + transFile,
				10);
			loader.load(transFile, transformations.getSAXParserHandler());

			MetricStore store = new MetricStore(metaModel);
			listener.printMessage("Reading metric definitions " + metricsFile,
				15);
			loader.load(metricsFile, store.getSAXParserHandler());

			Model design = new Model(metaModel);
			XMIReader reader = new XMIReader(transformations, design);
			listener.printMessage("Reading XMI file " + xmiFile, 25);
			loader.load(xmiFile, reader);
			
			// Filters are applied only when at least one was given, and only after the XMI file
			// has been read.
			if (filters.size() > 0) {
				listener.printMessage("Setting element filters", 30);
				design.setFilter(filters.toArray(new String[filters.size()]), 
					nonMatching, ignoreFiltered);
			}
			
			engine = new MetricsEngine(store, design);
			return true;
		} catch (Exception e) {
			// Any failure while loading is reported with the loader's message.
			listener.error(loader.getErrorMessage(), e);
			return false;
		}
	}
	

	/**
	 * Writes all configured data table outputs.
	 * @return <code>true</code> if the tables have been written successfully
	 */
	private boolean writeOutput() {
		MetricDataModel metricData = new MetricDataModel(engine);
		boolean ok = true;
		// The second number passed to the listener rises through the run: 5 to 30 while loading,
		// then the ranges 30-70, 70-90 and 90-100 for the computations, and 100 when done.
		if (!metricData.computeAll(listener, 30, 70)) {
			return false;
		}
		
		DataExporter exporter = new DataExporter(listener, outputOptions);
		// The metric table is always written.
		ok &= exporter.export(metricData, outputBaseName, tableFormat);

		// Each further table is produced only while all previous steps succeeded.
		if (ok && generateModel) {
			ModelElementTable modelTable = 
				new ModelElementTable(engine.getModel());
			listener.printMessage("Writing model.", 70);
			ok &= exporter.export(modelTable, outputBaseName + "MODEL",
					tableFormat);
		}
		if (ok && generateRelMat) {
			MatrixEngine me = new MatrixEngine(engine);
			MatrixGraphSource matrixSource = new MatrixGraphSource(me);
			ok &= matrixSource.calculateMatrices(listener, 70, 90);
			if (ok) {
				ok &= exporter.export(matrixSource, outputBaseName + "RM",
						tableFormat);
			}
		}
		if (ok && generateRules) {
			RuleEngine ruleEngine = new RuleEngine(engine);
			ViolationTableModel violations = new ViolationTableModel(
					ruleEngine);
			// The rule filter is applied before the rules are checked. ruleFilter is null when
			// -rulefilter was not given.
			ok &= violations.applyRuleFilter(listener, ruleFilter);
			if (ok) {
				ok &= violations.checkRules(listener, 90, 100);
			}
			if (ok) {
				ok &= exporter.export(violations, outputBaseName + "RULES",
						tableFormat);
			}
		}

		if (ok) {
			listener.printMessage("Done", 100);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Print the command line syntax.
	 */
	private void printUsage(PrintStream stream) {
		stream.println();
		stream.println("Arguments: -xmi xmifile ");
		stream.println("    -meta metamodelfile -trans transfile -metrics metricsfile");
		stream.println("    [-filter filterstring]* [-nonmatching] [-ignore]");
		stream.println("    [-model] [-relmat] [-rules [-rulefilter filter]]");
		stream.println("    [-verbose] [-encoding charset] [-separator char] [-quotes strategy]");
		stream.println("    [-sanitize] [-one] [-f format] basename");
		stream.println("-xmi xmifile: XMI file for the design to be analyzed");
		stream.println("-meta metamodelfile: file containg the MisaZo metamodel");
		stream.println("-trans transfile: file containg the XMI translation patterns");
		stream.println("-metrics metricsfile: file containing the definition of the metrics");
		stream.println("-filter filterstring: add filter filterstring to list of filters");
		stream.println("-nonmatching: filters non-matching elements (default: matching");
		stream.println("              elements are filtered)");
		stream.println("-ignore: filtered elements not considered during calculation");
		stream.println("-model: create set of tables with UML model");
		stream.println("-relmat: create set of tables with relation matrices");
		stream.println("-rules: create set of tables with design rule violations");
		stream.println("-rulefilter filter: specifies rule filter string for rules to apply");
		stream.println("-verbose: output exception stack traces");
		stream.println("-encoding charset: character encoding for the output files");
		stream.println("-separator char: separation character for CSV output.");
		stream.println("-quotes strategy: quoting strategy for CSV/text based output files.");
		stream.println("                  Admissible values: ALWAYS, AS_NEEDED (default), NEVER");
		stream.println("-sanitize: sanitized output; do not print model element names");
		stream.println("-one: write each set of tables to one file");
		stream.println("-f format: format of the output file. Admissible formats: txt (default),");
		stream.println("           csv, html, ods, xml, sxc");
	}


	/**
	 * An error listener that sets the {@link CoreAnalyzer#valid}
	 * flag to <code>false</code> when calling the listener on errors.
	 */
	class ErrorCollector extends ConsoleErrorSink {		
        @Override
        public void printErrors(List<ErrorEntry> errors) {
            super.printErrors(errors);
    		// Clears CoreAnalyzer's valid flag after printing, which parseOptions relies on.
    		valid = false;
        }
	}
}
