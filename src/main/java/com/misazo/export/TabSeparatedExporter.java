package com.misazo.export;

import com.misazo.graphs.ReportModel;

/**
 * FileFilter supporting export of row-major metric tables to tab-separated
 * vector files. The default extension is .txt.
 */
class TabSeparatedExporter extends CsvExporter {
   /**
    * Return the file type description, here 'Tab-separated'.
    */
   @Override
   public String getDescription() {
      return "Tab-separated text (*.txt)";
   }

   /**
    * Return the preferred file extension.
    * 
    * @return the file extension without leading '.'.
    */
   @Override
   public String getExtension() {
      return "txt";
   }

   @Override
   protected boolean beginExport(String fileName, ReportModel data) {
      // The CSV table state is reset first, then the separator is set to a tab on the shared
      // options. writeCell and AS_NEEDED quoting both read it from there.
      boolean b = super.beginExport(fileName, data);
      options.setSeparator("\t");
      return b;
   }
}
