package com.misazo.graphs;

/**
 * Background thread to run the calculations in the
 * CalculationRunner analysis engine. 
 */
public class AnalysisThread extends Thread {

	// Analysis engine run by this thread
	private CalculationRunner analyzer;

	// settings for the analysis run.
	private ResultSet settings;


	/**
	 * Create a new calculation thread. The thread is not automatically started
	 * by the constructor.
	 * @param analyzer    Analysis engine with the model to analyze
	 * @param settings    calculation settings
	 */
	public AnalysisThread(CalculationRunner analyzer, ResultSet settings) {
		super("MisaZo worker");
		this.analyzer = analyzer;
		this.settings = settings;
	}

	
	/**
	 * This method is invoked when the background thread executes.
	 */
	public void run() {
		// Calling run() directly executes the whole calculation on the caller's thread; start() is
		// needed to move it onto this thread.
		analyzer.runCalculation(settings);
	}

}
