package com.misazo.graphs;

import com.misazo.config.DiagramSettings;
import com.misazo.config.OutputOptions;
import com.misazo.export.OverwritePolicy;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Export graphs and navigation as HTML pages and image files.
 */
public class GraphExporter {
	private ErrorSink monitor;
    private DiagramSettings options;
    private SvgCanvas renderer;
    private TreeRenderer distributionLayout = new TreeRenderer();
    private KiviatDiagram kiviatLayout = new KiviatDiagram();
    private ReportModel source;
    private ExportPalette palette;
    private boolean[] exportFlags;
    private String currentGraphName;
    private String fileSeparator = System.getProperty("file.separator");
    private OverwritePolicy fileGuard;
    private OutputOptions outputOptions;

    /**
     * @param monitor the progress monitor is used for progress and error messages
     * @param outputOptions See {@link OutputOptions}
     */
    public GraphExporter(ErrorSink monitor, OutputOptions outputOptions) {
    	this.monitor = monitor;
    	this.outputOptions = outputOptions;
    	// Without a guard argument every write is allowed, so the export is never aborted by the
    	// guard.
    	fileGuard = new OverwritePolicy() {
			@Override
			public boolean confirmOverwrite(String f, boolean flag) {
				// always allow write access to all files
				return true;
			}
    	};
    }
    /**
     * @param monitor the progress monitor is used for progress and error messages
     * @param outputOptions See {@link OutputOptions}
     * @param guard file write guard, may abort the export
     */
    public GraphExporter(ErrorSink monitor, OutputOptions outputOptions, OverwritePolicy guard) {
    	this.monitor = monitor;
    	this.outputOptions = outputOptions;
    	this.fileGuard = guard;
    }

    /**
     * Export all selected graphs to files.
     *
     * @param options options to select which graphs to build. Does not keep a reference to the
     *          parameter itself, so that it can be changed by the calling code.
     * @param source object from which to get the metric values
     * @param palette palette used to render the graphs
     * @param toExport flags passed on to the Kiviat graph rendering
     * @return indicator whether the export was successful, which is also reported through the monitor
     */
    public boolean export(DiagramSettings options, ReportModel source, ExportPalette palette, boolean[] toExport) {
        // remember parameters in fields to simplify handling
        this.options = new DiagramSettings(options);
        this.source = source;
        this.palette = palette;
        this.exportFlags = toExport;
        boolean success = true;

        // graph type 2: Kiviat graph, 1: cumulative distribution, else histogram
        if (options.getGraphType() == DiagramSettings.CHART_KIVIAT) {
            renderer = kiviatLayout;
        } else {
            // Any graph type other than 2 or 1 uses the same layout as a histogram.
            distributionLayout.setCumulative(options.getGraphType() == DiagramSettings.CHART_CUMULATIVE);
            renderer = distributionLayout;
        }

        try {
	        if (options.getExportScope() == 2) {
	            writeAllGraphs();
	        } else if (options.getExportScope() == 1) {
	            exportGraphGroup(options.getTable(), options.getFileName(), 0, 100);
	        } else {
	            exportSingleGraph(options.getTable(), options.getDimension(), options.getRow());
	        }

    		// Reached only if every write succeeded; an IOException skips finished() and reports
    		// the error instead.
    		monitor.finished();
        } catch (IOException e) {
        	success = false;
            monitor.reportError("Error writing graph file.", e);
        } catch (ExportAbortedException e) {
        	success = false;
    		monitor.finished();
            monitor.updateProgress("Graph export aborted", 0);
        }

        // release resources
        this.source = null;
        this.palette = null;
        return success;
    }

    private void writeAllGraphs() throws FileNotFoundException, IOException, ExportAbortedException {
        ArrayList pages = new ArrayList();
        String baseName = stripImageExtension(options.getFileName());

        // chop off a table name for correct base file name
        for (int table = 0; table < source.getTableCount(); table++) {
            // Only a match after position 0 is cut, so a name starting with "_table" is left
            // intact; the first table found wins.
            int pos = baseName.indexOf("_" + source.getTableName(table));
            if (pos > 0) {
                baseName = baseName.substring(0, pos);
                break;
            }
        }

        // generate and write all graphs
        for (int table = 0; table < source.getTableCount(); table++) {
            // Splits 0..100 evenly across tables, e.g. with 4 tables table 1 gets the range
            // 25..50.
            int min = 100 * table / source.getTableCount();
            int max = 100 * (table+1) / source.getTableCount();
            monitor.updateProgress("Writing "+ source.getTableName(table) +" graph files" , min);

	        GraphPage page = exportGraphGroup(table,
	                baseName +"_"+ source.getTableName(table), min, max);

	        // Tables without any rendered graph are left out of the index.
	        if (page.pageCount() > 0) {
	            pages.add(page);
	        }
        }

        // file with index to all graphs, depending on graph filenames
        if (options.isWriteIndexPage()) {
            writeIndexPages(baseName, pages);
        }
    }

    /**
     * Write the graphs of a table and return a list with pairs of object name
     * and graph file path.
     *
     * @param table table index to render
     * @param fileName full file path including base name without extension
     * @param start lower progress bound for this step
     * @param end upper progress bound for this step
     */
    private GraphPage exportGraphGroup(int table, String fileName, int start, int end) throws FileNotFoundException, IOException, ExportAbortedException {
        GraphPage page = new GraphPage(source.getTableName(table));
        String fileBase = stripImageExtension(fileName);

        if (options.getGraphType() == DiagramSettings.CHART_KIVIAT) {
            int rows = source.getRowCount(table);

            // chop off the row numbers for correct base file name
            for (int i = rows; i > 0; i--) {
                // Scans from the highest row number down, so "_12" is tried before "_1" and cuts
                // off the whole suffix.
                int pos = fileBase.indexOf("_" + i);
	            if (pos > 0) {
	                fileBase = fileBase.substring(0, pos);
	                break;
	            }
            }

            // generate all graphs of the selected group
            int actualRows = 0;

            // The rows parameter of the progress formula keeps it within [start, end).
            for (int rowIdx = 0; rowIdx < rows; rowIdx++) {
                monitor.updateProgress(null, start + (end-start) * rowIdx / rows);

                if (renderGraph(table, -1, rowIdx)) {
                    // Files are numbered by rendered graphs only, starting at 1, so rows without
                    // values leave no gap in the numbering.
                    actualRows++;
                    page.addPage(writeImageFile(fileBase +"_"+ actualRows),
                            source.getRowName(table, rowIdx));
                }
            }
        } else { // dimension table, CDFs or histogram
            int columns = source.getColumnCount(table);

            // chop off the column names for correct base file name
            for (int i = 0; i < columns; i++) {
                int pos = fileBase.indexOf('_'+ source.getColumnName(table, i));

	            if (pos > 0) {
	                fileBase = fileBase.substring(0, pos);
	                break;
	            }
            }

            // generate all graphs of the selected group
            for (int colIdx = 0; colIdx < columns; colIdx++) {
                monitor.updateProgress(null, start + (end-start) * colIdx / columns);

                if (renderGraph(table, colIdx, -1)) {
                    page.addPage(writeImageFile(fileBase +"_"+ source.getColumnName(table, colIdx)),
                            source.getColumnName(table, colIdx));
                }
            }
        }

        // write a file including all graphs of this group
        if (page.pageCount() > 0 && options.isWriteGroupPage()) {
            // With group pages enabled, only groups having at least one graph get one, which also
            // keeps getPagePath(0) valid there.
            writeGraphPages(fileBase, page);
        }

        return page;
    }

    /**
     * Render single graph into file of correct type and write enclosing
     * html page.
     *
     * @throws ExportAbortedException
     */
    private void exportSingleGraph(int table, int dimension, int row) throws FileNotFoundException, IOException, ExportAbortedException {
        // The render result is ignored, so an image is written even when the graph has no values.
        renderGraph(table, dimension, row);
        writeImageFile(stripImageExtension(options.getFileName()));
    }

    /** Write file containing image for current rendering, and optionally an
     *  HTML page enclosing it.
     *
     * @param fileName full path for file with one or more metric matrices.
     * @returns file path of written graph file
     */
    private String writeImageFile(String fileName) throws IOException,
            ExportAbortedException {
        String graphFile = buildImagePath(fileName);

        // A refused write aborts the whole export rather than skipping this file.
        if (!fileGuard.confirmOverwrite(graphFile, false)) {
            throw new ExportAbortedException();
        }

        // image format 0: SVG, 1: PNG, 2: JPEG
        if (options.getImageFormat() == DiagramSettings.FORMAT_SVG) {
            // generate SVG file
            PrintWriter out = openWriter(graphFile);
            out.println("<?xml version=\"1.0\" encoding=\""+ outputOptions.getFileEncoding() +"\" ?>");
            out.print(renderer.svgMarkup(options.getWidth(), options.getHeight()));
            out.close();
        } else {
            // render graph into a standard memory image
            String type = "png";

            if (options.getImageFormat() == DiagramSettings.FORMAT_JPEG) {
                type = "jpg";
            }

            BufferedImage image = new BufferedImage(options.getWidth(),
                    options.getHeight(), BufferedImage.TYPE_INT_RGB);
            renderer.renderTo(image);
            // write file of specified type
            File outFile = new File(graphFile);
            // Opens and closes the file once before ImageIO writes it, so the output is created or
            // truncated first.
            new FileOutputStream(graphFile).close();
            ImageIO.write(image, type, outFile);
        }

        if (options.isWriteHtmlPage()) {
            writeSingleHtmlPage(fileName, graphFile);
        }

        return graphFile;
    }

    /**
     * Render a graph for one table/column/row index of the source.
     *
     * @param tableIdx the index of the table to render
     * @param columnIdx the index of the dimension or column of the table
     * to be rendered
     * @param rowIdx the index of the row of the table to be rendered
     * @return <code>true</code> if the graph has been rendered, or <code>false</code>
     *         if it does not contain any values
     */
    private boolean renderGraph(int tableIdx, int columnIdx, int rowIdx) {
        // render graph
        if (options.getGraphType() == DiagramSettings.CHART_KIVIAT) {
            // currentGraphName holds the row or column name, used later as the title of the single HTML
            // page.
            currentGraphName = source.getRowName(tableIdx, rowIdx);
            kiviatLayout.setData(palette, source, tableIdx, rowIdx, exportFlags);
            return kiviatLayout.hasValues();
        } else {
            distributionLayout.setData(palette, tableIdx, columnIdx);
            currentGraphName = source.getColumnName(tableIdx, columnIdx);
            return distributionLayout.hasValues();
        }
    }

    private String buildImagePath(String fileName) {
        String basePath = stripImageExtension(fileName);
        String ext = ".svg";

        if (options.getImageFormat() == DiagramSettings.FORMAT_PNG) {
            ext = ".png";
        } else if (options.getImageFormat() == DiagramSettings.FORMAT_JPEG) {
            ext = ".jpg";
        }

        return basePath.concat(ext);
    }

    /**
     * Remove a file extension indicative of an image export from a file path
     * if such an extension was found, otherwise return unchanged.
     */
    private String stripImageExtension(String fileName) {
        String base = fileName;
        String lower = fileName.toLowerCase(Locale.ENGLISH);

        if (lower.endsWith(".svg") || lower.endsWith(".png") || lower.endsWith(".jpg")) {
            // Cuts 4 characters for ".svg", ".png" and ".jpg", e.g. "chart.PNG" becomes "chart"; 5
            // for ".jpeg" and ".html".
            base = base.substring(0, base.length() - 4);
        } else if (lower.endsWith(".jpeg") || lower.endsWith(".html")) {
            base = base.substring(0, base.length() - 5);
        }

        return base;
    }

    private PrintWriter openWriter(String fileName) throws FileNotFoundException, UnsupportedEncodingException, ExportAbortedException {
        // Each HTML file passes the guard too, so an abort may come after some files are already
        // written.
        if (!fileGuard.confirmOverwrite(fileName, false)) {
            throw new ExportAbortedException();
        }

        return new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(fileName), outputOptions.getFileEncoding())));
    }

    /**
     * Write a HTML page for a graph already written to file.
     *
     * @param fileName base file name, without extension
     * @param graphFile the file name of the written graph
     */
    private void writeSingleHtmlPage(String fileName, String graphFile) throws IOException, ExportAbortedException {
        // write page for current graph file
        PrintWriter out = openWriter(fileName +".html");
        writeHeader(out, currentGraphName);
        writeImageTag(out, graphFile);
        writeFooter(out);
    }

    private void writeFooter(PrintWriter out) {
        out.println("</body></html>");
        // The footer closes the writer, so it must be the last output on each page.
        out.close();
    }

    private void writeHeader(PrintWriter out, String graphName) {
        out.print("<html><title>");
        out.print(graphTitle());
        out.println(" for "+ graphName + "</title><body>");
    }

    private void writeImageTag(PrintWriter out, String graphFile) {
        if (options.getImageFormat() == DiagramSettings.FORMAT_SVG) {
            out.print("<object data=\"");
            out.print(relativeFileName(graphFile));
            out.print("\" type=\"image/svg+xml\" width=\"");
            out.print(options.getWidth());
            out.print("\" height=\"");
            out.print(options.getHeight());
            out.println("\">");
            out.println("Your browser does not support SVG (Scalable Vector Graphics)");
            out.println("</object>");
        } else {
            out.print("<img src=\"");
            out.print(relativeFileName(graphFile));
            out.print("\" width=\"");
            out.print(options.getWidth());
            out.print("\" height=\"");
            out.print(options.getHeight());
            out.println("\" />");
        }
    }

    private void writeGroupLinks(PrintWriter out, GraphPage page) {
        // link to each graph in group within current document
        for (int i = 0; i < page.pageCount(); i++) {
            out.print("<a name=\"");
            // The anchor name equals the file name that index links use after "#", linking entries
            // to the graphs in the same page.
            out.print(relativeFileName(page.getPagePath(i)));
            out.print("\" />");
            writeImageTag(out, page.getPagePath(i));
            out.println("<p />");
        }
    }

    /** @returns title of current graphs according to chosen graph type */
    private String graphTitle() {
        if (options.getGraphType() == DiagramSettings.CHART_KIVIAT) {
            return "Kiviat Graph";
        } else if (options.getGraphType() == DiagramSettings.CHART_CUMULATIVE) {
            return "Cumulative Distribution";
        } else {
            return "Histogram";
        }
    }

    /** written html page with all images written previously to files */
    private void writeGraphPages(String fileName, GraphPage page) throws IOException, ExportAbortedException {
        PrintWriter out;

        if (options.isUseFrames()) {
            // first some wrapper html and navigation
            out = openWriter(fileName+"_index.html");
            out.print("<html><head><title>MisaZo ");
            out.print(graphTitle());
            out.println(" for "+ page.title + "</title>");
            out.println("<frameset cols=\"100,*\">");
            out.println("<frame src=\""+ relativeFileName(fileName) +"_framenav.html\" name=\"Navigation\">");
            // The data frame initially shows the first graph; callers only reach here with a
            // non-empty page.
            out.println("<frame src=\""+ relativeFileName(page.getPagePath(0)) +"\" name=\"Data\">");
            out.println("</frameset></html>");
            out.close();

            // then build navigation frame listing all the graphs
            out = openWriter(fileName+"_framenav.html");
        } else {
            out = openWriter(fileName+".html");
        }

        writeHeader(out, page.title);
        writeIndexEntries(out, page);

        if (! options.isUseFrames()) {
            writeGroupLinks(out, page);
        }

        writeFooter(out);
    }

    /**
     * Writes an index file with links to the html pages for graph for each
     * table.
     *
     * @param fileName base file name, without extension
     * @param tablePageList list of all tables, each of which is a list of
     *       file name / dimension pairs
     */
    private void writeIndexPages(String fileName, ArrayList tablePageList) throws IOException, ExportAbortedException {
        // The frames need a first graph; with none at all the single page is written.
        if (options.isUseFrames() && !tablePageList.isEmpty()) {
            // first the top-level file referencing the frames
            PrintWriter out = openWriter(fileName+"_index.html");
            out.print("<html><head><title>MisaZo ");
            out.print(graphTitle());
            out.println("</title>");
            out.println("<frameset cols=\"100,*\">");
            out.println("  <frameset rows=\"30%,70%\">");
            out.println("    <frame src=\""+ relativeFileName(fileName) +"_typenav.html\" name=\"Types\">");
            GraphPage firstGraph = (GraphPage) tablePageList.get(0);
            // These frame file names must match those built in writeGraphPages, which uses base
            // name, "_", table name and "_framenav.html".
            out.println("    <frame src=\""+ relativeFileName(fileName) +"_"
					+ firstGraph.title + "_framenav.html\" name=\"Navigation\">");
            out.println("  </frameset>");
            out.println("<frame src=\""+ relativeFileName(firstGraph.getPagePath(0)) +"\" name=\"Data\">");
            out.println("</frameset></html>");
            out.close();

            // generate navigation pages, one for each table
            for (Iterator it = tablePageList.iterator(); it.hasNext();) {
                GraphPage currentPage = (GraphPage) it.next();
                out = openWriter(fileName+"_"+ currentPage.title +"_framenav.html");
                out.println("<html><body>");
                writeIndexEntries(out, currentPage);
                writeFooter(out);
            }

            // generate page with links to all pages for different metrics
            out = openWriter(fileName+"_typenav.html");
            out.println("<html><body>");

            for (Iterator it = tablePageList.iterator(); it.hasNext();) {
                GraphPage currentPage = (GraphPage) it.next();
                out.println("<a href=\""+ relativeFileName(fileName) +"_"+
						currentPage.title +"_framenav.html");
                out.println("\" target=\"Navigation\">");
                out.println(currentPage.title +"</a><br/>");
            }

            writeFooter(out);
        } else {
            // single page with all graphs and links
            PrintWriter out = openWriter(fileName+".html");
            out.println("<html><title>MisaZo "+ graphTitle() +
            		"</title><body>");

            // one section with link index for each table
            Iterator it = tablePageList.iterator();
            out.println("<h1>Index</h1>");

            while (it.hasNext()) {
                writeIndexEntries(out, (GraphPage) it.next());
            }

            // one section containing links for each group of metrics and
            // each graph within the group
            it = tablePageList.iterator();
            out.println("<h1>Graphs</h1>");

            while (it.hasNext()) {
                GraphPage page = (GraphPage) it.next();
                out.println("<h2>"+ page.title +"</h2>");
                writeGroupLinks(out, page);
            }

            writeFooter(out);
        }
    }

    /** Link each page in the group, either into the data frame or to the
     *  graph on the same page.
     *
     * @param out stream to which to write links
     * @param page pairs of file names and dimension names
     */
    private void writeIndexEntries(PrintWriter out, GraphPage page) {
        out.print("<h2>");
        out.print(page.title);
        out.println("</h2>");
        out.println("<ul>");

        for (int i = 0; i < page.pageCount(); i++) {
            // start link
            if (options.isUseFrames()) {
                out.print("<li><a target=\"Data\" href=\"");
            } else {
                out.print("<li><a href=\"#");
            }

            out.print(relativeFileName(page.getPagePath(i)));
            out.print("\">");
            out.print(page.getPageName(i)); // link text
            out.println("</a></li>");
        }

        out.println("</ul>");
    }

    /** turn absolute file name into relative one */
    private String relativeFileName(String fileName) {
        // Uses the platform separator only, so paths with a different separator are returned
        // whole.
        int pos = fileName.lastIndexOf(fileSeparator);
        if (pos < 0) {
            return fileName;
        } else {
            return fileName.substring(pos + fileSeparator.length(), fileName.length());
        }
    }
    /**
     * More or less like ArrayList, but also stores a title.
     */
    private static class GraphPage {
        String title;
        /**
         * pageNames and pagePaths are kept parallel; addPage is the only place that adds to them.
         */
        private ArrayList pageNames = new ArrayList(); // list of Strings
        private ArrayList pagePaths = new ArrayList(); // list of filenames as Strings

        GraphPage(String title) {
            this.title = title;
        }

        void addPage(String fileName, String pageTitle) {
            pageNames.add(pageTitle);
            pagePaths.add(fileName);
        }
        int pageCount() {
            return pagePaths.size();
        }
        String getPageName(int i) {
            return (String) pageNames.get(i);
        }
        String getPagePath(int i) {
            return (String) pagePaths.get(i);
        }
    }

    static class ExportAbortedException extends Exception {
        private static final long serialVersionUID = 4974633306931667933L;
    }

}
