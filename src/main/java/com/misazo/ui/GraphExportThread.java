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
    /**
     * These references are stored as passed and read only when run executes, so the objects must
     * still describe the wanted export when start is called.
     */
    private GraphExporter exporter;
    private DiagramSettings settings;
    private ReportModel source;
    private ExportPalette palette;
    /**
     * The flags array is kept by reference, so changing it before the run ends can affect which
     * metrics are calculated.
     */
    private boolean[] selectedFlags;    
    
    /**
     * Construct a new measurement thread.
     * 
     * @param exporter graph exporter object.
     * @param settings diagram settings of the export.
     * @param source source of the metric values.
     * @param palette descriptive statistics of the metric values.
     * @param selectedFlags metric selected flags.
     */
    public GraphExportThread(GraphExporter exporter, DiagramSettings settings, ReportModel source, ExportPalette palette, boolean[] selectedFlags) {
        // No argument is checked here; any problem with them only shows up in run, on the new
        // thread.
        this.exporter = exporter;
        this.settings = settings;
        this.source = source;
        this.palette = palette;
        this.selectedFlags = selectedFlags;
    }
    
    /**
     * 
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // Calculation runs on this thread, not the Swing event thread, so sinks that update Swing
        // components must hand those updates over to the EDT.
        exporter.export(settings, source, palette, selectedFlags);
    }
}
