package com.misazo.export;

import com.misazo.graphs.ReportModel;

/**
 * FileFilter supporting export of row-major metric tables to comma-separated
 * vector files. The default extension is .csv.
 */
class CsvExporter extends FileFilterSpec {
   /**
    * This is the sequence println writes, and it is what counts as a newline for AS_NEEDED
    * quoting.
    */
   private static final String lineSeparator =
      System.getProperty("line.separator");
   /** True while the writer is at the start of a row. */
   private boolean atRowStart;
   /** True until the first table has begun. */
   private boolean firstTable;

   /**
    * Return the file type description.
    */
   @Override
   public String getDescription() {
      return "Comma-separated vectors (*.csv)";
   }

   /**
    * Return the preferred file extension.
    * 
    * @return the file extension without leading '.'.
    */
   @Override
   public String getExtension() {
      return "csv";
   }

   @Override
   protected boolean beginExport(String fileName, ReportModel data) {
      firstTable = true;
      return true;
   }

   @Override
   protected void beginTable(String tableName) {
      // A title is written only in single-file mode. Tables after the first are preceded by two
      // blank lines, and each title is followed by one blank line.
      if (options.isSingleFile()) {
         if (!firstTable) {
            out.println();
            out.println();
         }
         out.println(tableName);
         out.println();
         firstTable = false;
      }
   }

   @Override
   protected void beginRow() {
      atRowStart = true;
   }

   @Override
   protected void writeCell(Object value) {
      // The separator goes before every cell except the first, so rows have no leading or trailing
      // separator.
      if (atRowStart) {
         atRowStart = false;
      } else {
         // separate column values in a row by separator
         out.print(options.getSeparator());
      }
      
      String formattedValue = formatValue(value);
      
      // decide whether to quote value
      boolean quote = options.getQuoteMode() == ExportOptions.QuoteMode.ALWAYS;
      if (options.getQuoteMode() == ExportOptions.QuoteMode.AS_NEEDED) {
         quote = formattedValue.indexOf(options.getSeparator()) >= 0 
          || formattedValue.indexOf(lineSeparator) >= 0
          || formattedValue.indexOf('"') >= 0; 
      }
      
      // write cell value 
      if (quote) {
         writeQuoted(formattedValue);
      } else {
         out.print(formattedValue);        
      }
   }
   
   /**
    * Embedded quotes are doubled, so a"b becomes "a""b".
    */
   protected void writeQuoted(String value) {
      out.print('"');
      for (int i = 0; i < value.length(); i++) {
         if (value.charAt(i) == '"') {
            out.print("\"\"");  // quote
         } else {
            out.print(value.charAt(i));
         }
      }
      out.print('"');

   }

   @Override
   protected void writeHeaderCell(String name) {
      writeCell(name);
   }

   @Override
   protected void endRow() {
      // finish each row with a new line
      out.println();
   }
}
