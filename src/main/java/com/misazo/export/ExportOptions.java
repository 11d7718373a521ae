package com.misazo.export;

import java.nio.charset.Charset;

/**
 * Global options for data export operations.
 */
public class ExportOptions {
   /** See {@link #setEncoding}. */
   private String encoding;
   /** See {@link #setSingleFile}. */
   private boolean singleFile;
   /** See {@link #setNamesHidden}. */
   private boolean namesHidden;
   /** See {@link #setSeparator}. */
   private String separator;
   /** See {@link #setQuoteMode}. */
   private QuoteMode quoteMode;
   /** See {@link #setOverwritePolicy}. */
   private OverwritePolicy overwritePolicy;

   /**
    * Create a default set of export options.
    */
   public ExportOptions() {
      // set the encoding to the local file encoding
      encoding = Charset.defaultCharset().name();
      // The defaults are all tables in one file, row names shown, a comma separator, quoting only
      // as needed, and overwriting without asking.
      singleFile = true;
      namesHidden = false;
      separator = ",";
      quoteMode = QuoteMode.AS_NEEDED;
      overwritePolicy = new OverwritePolicy();
   }

   /**
    * Change the file encoding name. The default value is the name of the
    * default charset for the platform.
    * 
    * @param encoding
    *           a valid character encoding.
    */
   public void setEncoding(String encoding) {
      // Not checked here. An unknown name fails only when createWriter opens a file.
      this.encoding = encoding;
   }

   /**
    * Control whether all tables are written to a single file. Otherwise,
    * each table is exported to a separate file (whose name includes the
    * table name).
    * 
    * @param singleFile
    *           true if all tables should be written to a single file.
    */
   public void setSingleFile(boolean singleFile) {
      // When false, each table goes to base_table.ext, and HTML also gets index and navigation
      // files.
      this.singleFile = singleFile;
   }

   /**
    * Control the export of row names. If row names are exported, they appear in
    * a column of their own.
    * 
    * @param namesHidden
    *           true if row names should not be exported.
    */
   public void setNamesHidden(boolean namesHidden) {
      this.namesHidden = namesHidden;
   }

   /**
    * Control the cell separator for the export. The default separator is a ','
    * (comma). For tab-separated values, use "\t".
    * 
    * @param separator
    *           the cell separator...
    */
   public void setSeparator(String separator) {
      // May be more than one character. AS_NEEDED quoting checks values for the whole string.
      this.separator = separator;
   }

   /**
    * Control the quoting of values. The values are surrounded by '"' (quotes).
    * If needed, the quote escape sequence is '""' (two quotes).
    * 
    * @param quoteMode
    *           specifies how to use quotes in export.
    */
   public void setQuoteMode(QuoteMode quoteMode) {
      this.quoteMode = quoteMode;
   }

   /**
    * Control overwriting of existing files. The policy determines whether the
    * exported files may overwrite existing files. By default, existing files
    * are overwritten without notice.
    * 
    * @param policy
    *           the policy to consult before a file is written.
    */
   public void setOverwritePolicy(OverwritePolicy policy) {
      // Consulted once per file written, including the extra HTML frame files.
      this.overwritePolicy = policy;
   }
   
   
   // -- Accessor section (provides export configuration to subclasses). --
   
   /** See {@link #setEncoding}. */
   String getEncoding() {
      // The getters are package-private, so only exporters in this package read the options.
      return encoding;
   }
   
   /** See {@link #setSingleFile}. */
   boolean isSingleFile() {
      return singleFile;
   }

   /** See {@link #setNamesHidden}. */
   boolean isNamesHidden() {
      return namesHidden;
   }

   /** See {@link #setSeparator}. */
   String getSeparator() {
      return separator;
   }

   /** See {@link #setQuoteMode}. */
   QuoteMode getQuoteMode() {
      return quoteMode;
   }

   /** See {@link #setOverwritePolicy}. */
   OverwritePolicy getOverwritePolicy() {
      return overwritePolicy;
   }
   
   /**
    * Control the quoting behaviour for exported values.
    */
   public enum QuoteMode {
      /** Do not quote values. */
      NEVER,
      /** Quote values if they contain separator, newline or quote characters. */
      AS_NEEDED,
      /** Quote all values. */
      ALWAYS
   }
}
