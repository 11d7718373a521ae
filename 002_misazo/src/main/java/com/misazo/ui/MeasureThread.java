package com.misazo.ui;

import com.misazo.engine.ReportWriter;
import com.misazo.engine.ColumnSource;
import com.misazo.engine.MetricsEngine;
import com.misazo.util.Options;

/**
 * A simple thread class to run the measurement in parallel
 * to the GUI thread.
 */
class MeasureThread extends Thread {    
    private MetricsEngine engine;
    private Options project;
    private ColumnSource tableSink;
    private ReportWriter reportSink;
    /**
     * The flags array is kept by reference, so changing it before the run ends can affect which
     * metrics are calculated.
     */
    private boolean[] selectedFlags;    
    
    /**
     * Construct a new measurement thread.
     * 
     * @param engine metrics engine object.
     * @param project project options.
     * @param tableSink table data sink.
     * @param reportSink report data sink.
     * @param selectedFlags metric selected flags.
     */
    public MeasureThread(MetricsEngine engine, Options project, ColumnSource tableSink, ReportWriter reportSink, boolean[] selectedFlags) {
        this.engine = engine;
        this.project = project;
        this.tableSink = tableSink;
        this.reportSink = reportSink;
        this.selectedFlags = selectedFlags;
    }
    
    /**
     * 
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // Calculation runs on this thread, not the Swing event thread, so sinks that update Swing
        // components must hand those updates over to the EDT.
        engine.calculate(project, tableSink, reportSink, selectedFlags);
    }
}
