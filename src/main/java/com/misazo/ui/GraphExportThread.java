package com.misazo.ui;

import com.misazo.config.DiagramSettings;
import com.misazo.graphs.ExportPalette;
import com.misazo.graphs.GraphExporter;
import com.misazo.graphs.ReportModel;

/**
 * A simple thread class to run the graph export in parallel
 * to the GUI thread.
 */
class GraphExportThread extends Thread {    
    private GraphExporter engine;
    private DiagramSettings project;
    private ReportModel tableSink;
    private ExportPalette reportSink;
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
    public GraphExportThread(GraphExporter engine, DiagramSettings project, ReportModel tableSink, ExportPalette reportSink, boolean[] selectedFlags) {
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
        engine.export(project, tableSink, reportSink, selectedFlags);
    }
}
