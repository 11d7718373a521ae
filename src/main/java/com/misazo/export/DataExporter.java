package com.misazo.export;

import com.misazo.graphs.ErrorSink;
import com.misazo.graphs.ReportModel;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The data exporter is responsible for writing exported column data to files.
 */
public class DataExporter {
   /** Reporter to issue export related messages. */
   private ErrorSink reporter;
   private ExportOptions options;
   private FileFilterSpec exporter;
   /** The current output file that the exporter writes to. */
   private PrintWriter writer;

   /**
    * Create a new data exporter.
    * 
    * @param reporter
    *           Where to report export status.
    * @param options
    *           The global options for data export.
    */
   public DataExporter(ErrorSink reporter, ExportOptions options) {
      this.reporter = reporter;
      this.options = options;
   }

   /**
    * Export data to a file.
    * 
    * @param data
    *           the column data to export.
    * @param fileName
    *           the output file name.
    * @param exporter
    *           the exporter to use for generating the output.
    * @return true on success.
    */
   public boolean export(ReportModel data, String fileName,
         FileFilterSpec exporter) {

      // A null source is reported and treated as a failed export, not as an exception.
      if (data == null) {
         reporter.reportMessage("No data to export.");
         return false;
      }
      this.exporter = exporter;
      // Options must reach the exporter before any hook runs, because every hook and createWriter
      // reads them.
      exporter.setOptions(options);
      
      try {
         boolean noProblems = writeFiles(data, fileName);
         if (noProblems) {
            reporter.reportProgress("Wrote " + data.getTitle() + ".", 0);
         } else {
            reporter.reportProgress("Data export aborted", 0);
         }
         return noProblems;
         
      } catch (Exception e) {
         // Any exception from writing is reported with the data name and the target, and the
         // method returns false.
         reporter.reportError("Could not save " + data.getTitle() + " to "
               + fileName + ":\n" + e.getMessage(), e);
         return false;
      }
   }

   /**
    * Open the file for writing, unless the overwrite policy forbids it, and
    * begin the document. <br>
    * <br>
    * See also {@link #closeFile}.
    * 
    * @param fileName
    *           the file to open for writing.
    * @return true if the file was opened; false if not permitted.
    * @throws IOException
    *            in case of other problems.
    */
   private boolean openFile(String fileName) throws IOException {
      // A null writer means the overwrite policy refused this file.
      writer = exporter.createWriter(fileName);
      if (writer == null) return false;
      exporter.setWriter(writer);
      // setWriter must come first, because beginDocument writes through out.
      exporter.beginDocument(fileName);
      return true;
   }

   /**
    * Complete writing to the file -- assumes that {@link #openFile} has been
    * called. 
    *
    * @param fileName the file to close.
    * @throws IOException in case of problems writing the file.
    */
   private void closeFile(String fileName) throws IOException {
      // The order matters. Closing tags are written before the writer closes, and packageFile runs
      // only after close, so the zip exporters read a complete file.
      exporter.endDocument();
      writer.close();
      this.exporter.packageFile(fileName);
   }

   /**
    * Write the column data to one file, or to one file per table.
    * 
    * @param data
    *           the column data to export.
    * @param fileName
    *           the target file name (or base name if there are multiple
    *           files).
    * @return true if the export completed.
    * @throws IOException
    *            in case of problems writing to a file.
    */
   private boolean writeFiles(ReportModel data, String fileName)
         throws IOException {
      // if the file name has the exporter's extension, split it off;
      // otherwise, use the exporter's default extension.
      String extension = exporter.getExtension();
      String baseName = fileName;
      // For example "report.csv" gives base "report" and extension "csv". The user's spelling is
      // kept, so "r.HTM" keeps "HTM". A name that is not accepted keeps its dots and gets the
      // default extension.
      if (exporter.acceptsName(baseName)) {
         int i = baseName.lastIndexOf(".");
         if (i >= 0) {
            extension = baseName.substring(i + 1);
            baseName = baseName.substring(0, i);
         }
      }

      // then we see whether the user intended the file to refer to a
      // single table; in this case, we cut a table name off the base name.
      if (!options.isSingleFile()) {
         int cutPos = -1;
         // In multi-file mode, a name picked from an earlier per-table file is reduced to its
         // base. For example "report_Class" with a table "Class" becomes "report". The first table
         // whose "_" + name occurs wins, and everything from that point on is cut.
         TABLECHECK: for (int i = 0; i < data.getTableCount(); i++) {
            cutPos = baseName.lastIndexOf("_" + data.getTableName(i));
            if (cutPos >= 0) {
               baseName = baseName.substring(0, cutPos);
               break TABLECHECK;
            }
         }
      }

      // beginExport receives the base name without an extension. A false return aborts before any
      // table file is opened.
      if (!exporter.beginExport(baseName, data)) return false;
      if (options.isSingleFile()) {
         // write all tables to the same file
         baseName += "." + extension;
         if (!openFile(baseName)) return false;
      }

      String tableFileName = null;
      for (int i = 0; i < data.getTableCount(); i++) {
         if (!options.isSingleFile()) {
            // write each table to separate file
            tableFileName = baseName + "_" + data.getTableName(i) + "." + extension;
            // For example base "report", table "Class" and extension "csv" give
            // "report_Class.csv". A refused file aborts the remaining tables.
            if (!openFile(tableFileName)) return false;
         }

         // write one table to the file
         writeTable(data, i);
         if (!options.isSingleFile()) {
            closeFile(tableFileName);
         }
      }

      if (options.isSingleFile()) {
         closeFile(baseName);
      }
      return true;
   }
   
   /**
    * Write one column data table.
    */
   private void writeTable(ReportModel data, int table) {
      int rc = data.getRowCount(table);
      int cc = data.getColumnCount(table);

      exporter.beginTable(data.getTableName(table));
      exporter.beginRow();
      // a row of column headers is always written
      if (!options.isNamesHidden()) {
         // "Name" heads the row-name column, so the header row has the same cell count as the data
         // rows.
         exporter.writeHeaderCell("Name");
      }
      for (int j = 0; j < cc; j++) {
         exporter.writeHeaderCell(data.getColumnName(table, j));
      }
      exporter.endRow();
      
      // write table rows
      for (int i = 0; i < rc; i++) {
         exporter.beginRow();
         if (!options.isNamesHidden()) {
            exporter.writeCell(data.getRowName(table, i));
         }
         for (int j = 0; j < cc; j++) {
            exporter.writeCell(data.getValue(table, i, j));
         }
         exporter.endRow();
      }
      
      exporter.endTable();
   }
}
