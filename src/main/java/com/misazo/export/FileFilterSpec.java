package com.misazo.export;

import com.misazo.graphs.ReportModel;
import com.misazo.math.HashMultiSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.SortedSet;

/**
 * Abstract base class defining FileFilter subclasses that export column data to
 * a file. The class provides a writer for text files and filter selection for
 * common metric export file formats, like HTML or CSV.
 */
public abstract class FileFilterSpec {
   /** The current output file that the exporter writes to. */
   protected PrintWriter out;
   /**
    * DataExporter sets this before any hook runs. The hooks and createWriter read it, so none of
    * them may run earlier.
    */
   protected ExportOptions options;

   /**
    * Test whether a given file name will be accepted.
    * 
    * @param fileName
    *           the test name
    * @return true for file names that end in the exporter's default extension
    */
   public boolean acceptsName(String fileName) {
      // The check is case-insensitive, so "Report.CSV" is accepted for "csv".
      return fileName.toLowerCase().endsWith("." + getExtension());
   }

   /**
    * Test if a file can be exported.
    * 
    * @param file
    *           the file to test.
    * @return true if the file can be exported. Directories will always be
    *         accepted for navigation purposes.
    */
   public boolean acceptsFile(File file) {
      // Directories pass so file choosers can still browse into them.
      if (file.isDirectory()) return true;
      return acceptsName(file.getName());
   }

   /**
    * Return the preferred file extension for the exported files.
    * 
    * @return the file extension without leading '.'.
    */
   public abstract String getExtension();

   /** @return the file type description, e.g. "HTML file (*.html)". */
   public abstract String getDescription();

   // -- These methods define generation of parts of the export file. --

   /**
    * Called when the export starts, before the first file is opened. Override
    * to open further files or prepare the export. The default implementation
    * does nothing.
    * 
    * @param data the data be exported.
    * @param fileName the base name of the export files to be created
    *        (without extension)
    * @throws IOException if an I/O error occurs
    * @return true if export may proceed. 
    */
   protected boolean beginExport(String fileName, ReportModel data)
         throws IOException {
      // Called once per export, before any output file is opened. Returning false stops the
      // export.
      return true;
   }

   /**
    * Called when the export of a single file begins. Override to write table
    * data to the export file. The default implementation does nothing.
    * 
    * @param fileName
    *           the name of the created file.
    */
   protected void beginDocument(String fileName) {
   }

   /**
    * Called when the export of a new data table begins. Override to write
    * table data to the export file. The default implementation does nothing.
    * 
    * @param tableName
    *           the name of the column data table to be written.
    */
   protected void beginTable(String tableName) {
   }

   /**
    * Called when the export of a new row begins. Override to write table data
    * to the export file. The default implementation does nothing.
    */
   protected void beginRow() {
   }

   /**
    * Called to write a single cell denoting a column name. Override to write
    * table data to the export file. The default implementation does nothing.
    * 
    * @param name
    *           the name of the column to be printed.
    */
   protected void writeHeaderCell(String name) {
   }

   /**
    * Called when a new cell value is ready to be written.
    * 
    * @param value
    *           the value to write.
    */
   protected void writeCell(Object value) {
   }

   /**
    * Called when a row is finished. Override to write table data to the export
    * file. The default implementation does nothing.
    */
   protected void endRow() {
   }

   /**
    * Called when a table is completed. Override to write table data to the
    * export file. The default implementation does nothing.
    */
   protected void endTable() {
   }

   /**
    * Called when the export of a single file is completed, before the file is
    * closed. Override to write closing data to the export file. The default
    * implementation does nothing.
    */
   protected void endDocument() {
   }

   /**
    * Called after a file has been written and closed. Override to convert the
    * written file into its final form. The default implementation does
    * nothing.
    * 
    * @param fileName the name of the written file.
    * @throws IOException if an I/O error occurs
    */
   protected void packageFile(String fileName) throws IOException {
   }

   /**
    * Format a cell value to a string representation. Can be overridden by
    * subclasses to support other cell types.
    * 
    * @param value
    *           the value to be converted to string, can be null.
    * @return the string representation
    */
   protected String formatValue(Object value) {
      // Null becomes an empty cell.
      if (value == null)
         return "";
      // Unordered sets and multisets print sorted by string form, so the output doesn't depend on
      // hash order. For example {10, 9} gives "[10, 9]". SortedSets keep their own order.
      if ((value instanceof Set && ! (value instanceof SortedSet)) 
            || value instanceof HashMultiSet) {
         Collection<?> c = (Collection<?>)value;
         ArrayList<String> strings = new ArrayList<String>(c.size());
         for (Object o: c) {
            strings.add(String.valueOf(o));
         }
         Collections.sort(strings);
         return strings.toString();
      } else {
         return value.toString();      
      }
   }

   /**
    * Print a string that might contain characters which have a special meaning
    * for XML output; encode it as required.
    * 
    * @param s
    *           the string to be written.
    */
   protected void writeEscaped(String s)  {
      // Escapes four characters and leaves apostrophes as they are. The result fits element
      // content and double-quoted attributes.
      for (int i = 0; i < s.length(); i++) {
         switch (s.charAt(i)) {
         case '"':
            out.print("&quot;");
            break;
         case '&':
            out.print("&amp;");
            break;
         case '<':
            out.print("&lt;");
            break;
         case '>':
            out.print("&gt;");
            break;
         default:
            out.print(s.charAt(i));
            break;
         }
      }
   }

   /**
    * Open the file for writing. If the OverwritePolicy determines that the file
    * may not be overwritten, we do not open the file.
    * 
    * @param fileName
    *           the file to open for writing.
    * @return the writer to use for writing to the file; null if not possible.
    * @throws IOException
    *            in case of other problems.
    */
   protected PrintWriter createWriter(String fileName) throws IOException {
      // The policy is asked before the file is touched, and allTables tells it whether this file
      // holds every table. A refusal returns null, not an exception.
      if (options.getOverwritePolicy().confirmOverwrite(fileName, options.isSingleFile())) {
         // An existing file is truncated. An unsupported encoding name fails here with an
         // IOException.
         final OutputStreamWriter w = new OutputStreamWriter(
               new FileOutputStream(fileName), options.getEncoding());
         // Output is buffered and reaches the file on flush or close.
         return new PrintWriter(new BufferedWriter(w));
      } else {
         return null;
      }
   }

   /**
    * Package-private and final, so only classes in this package set the options and writer.
    */
   final void setOptions(ExportOptions options) {
      this.options = options;
   }
   
   final void setWriter(PrintWriter writer) {
      this.out = writer;
   }
}
