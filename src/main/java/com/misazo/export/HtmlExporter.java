/*
 * Writes each report table as an HTML table, either all in one page or one page per table.
 * DataExporter calls beginExport before opening any file, so the table names it records are ready
 * when beginDocument builds the index. In single-file mode, beginDocument lists the tables as
 * links to anchors that beginTable places above each table. In per-table mode, beginExport also
 * writes a frameset file and a navigation file that link to pages named base_table.html, which
 * DataExporter creates afterwards.
 */
package com.misazo.export;

import com.misazo.graphs.ReportModel;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Exporter creating HTML files.
 */
class HtmlExporter extends FileFilterSpec {
   /**
    * Filled in beginExport and read in beginDocument, so it depends on beginExport running first.
    */
   private String[] sheetNames;

   @Override
   public String getDescription() {
      return "HTML File (*.html, *.htm)";
   }

   @Override
   public String getExtension() {
      return "html";
   }

   @Override
   protected void beginDocument(String filename) {
      writeHtmlHead(out, "MisaZo Data Table",
            "<style type=\"text/css\"><!-- td { white-space:nowrap; } --> </style>");
      out.println("<body>");
      if (options.isSingleFile()) {
         out.println("<h2>Index</h2><ul>");
         for (String s: sheetNames) {
            out.println("<li><a href=\"#" + s + "\">" + s + "</a>");
         }
         out.println("</ul>");
      }
   }

   @Override
   protected void beginTable(String tableName) {
      if (options.isSingleFile()) {
         // The anchor name is the same text as the index link in beginDocument, so the two must
         // stay in step.
         out.println("<h3><a name=\"" + tableName + "\"></a>" + tableName
               + " metrics</h3>");
      }
      out.print("<table border=\"1\">");
   }

   @Override
   protected void beginRow() {
      out.print("<tr>");
   }

   @Override
   protected void endTable() {
      out.println("</table>");
   }

   @Override
   protected void writeCell(Object value) {
      out.print("<td>");
      writeEscaped(formatValue(value));
      out.print("</td>");
   }

   @Override
   protected void writeHeaderCell(String name) {
      out.print("<th>");
      writeEscaped(name);
      out.print("</th>");
   }

   @Override
   protected void endRow() {
      out.println("</tr>");
   }

   @Override
   protected boolean beginExport(String fileName, ReportModel data)
   throws IOException {
      sheetNames = new String[data.getTableCount()];
      for (int i = 0; i < data.getTableCount(); i++) {
         sheetNames[i] = data.getTableName(i);
      }

      // Per-table mode writes the two frame files here, before DataExporter opens any table file.
      if (!options.isSingleFile()) {
         PrintWriter aOut = createWriter(fileName + "_index.html");
         // A null writer means the overwrite policy refused the file; returning false makes
         // DataExporter stop the export.
         if (aOut == null) return false;
         // crop path and assume we want to prefix all files in the same
         // directory
         int sep = fileName.lastIndexOf(System.getProperty("file.separator"));
         // Example: with "/out/report" and a "/" separator, sep is 4 and baseName is "report_", so
         // links are relative, such as "report_framenav.html". With no separator, sep is -1 and
         // the whole name is kept.
         String baseName = fileName.substring(sep + 1, fileName.length()) + "_";
         writeHtmlHead(aOut, "MisaZo Data Tables", null);
         aOut.println("<frameset cols=\"100,*\">");
         aOut.println("<frame src=\"" + baseName + "framenav.html\" name=\"Navigation\">");
         // The data frame first shows the first table's page.
         aOut.println("<frame src=\"" + baseName + sheetNames[0] + ".html\" name=\"Data\">");
         aOut.println("</frameset></html>");
         aOut.close();

         aOut = createWriter(fileName + "_framenav.html");
         if (aOut == null) return false;
         writeHtmlHead(aOut, "MisaZo Navigation Frame", null);
         aOut.println("<body>");
         for (String s: sheetNames) {
            aOut.println("<a href=\"" + baseName + s + ".html\" "
                  + "target=\"Data\">" + s + "</a><br>");
         }
         aOut.println("</body></html>");
         aOut.close();
      }
      return true;
   }

   /**
    * Writes the opening html tag, a meta tag declaring the export encoding, and a head with the
    * title and optional style; the body is left to the caller.
    */
   private void writeHtmlHead(PrintWriter aOut, String title, String style) {
      aOut.println("<html>");
      aOut.println("<meta http-equiv=\"Content-Type\" content=\"text/html; "
            + "charset=" + options.getEncoding() + "\" />");
      aOut.print("<head><title>");
      aOut.print(title);
      aOut.println("</title>"); 
      if (style != null) {
         aOut.println(style);
      }
      aOut.println("</head>");
   }

   @Override
   protected void endDocument() {
      out.println("</body></html>");
   }

   @Override
   public boolean acceptsName(String fileName) {
      String lowerCase = fileName.toLowerCase();
      return lowerCase.endsWith(".html") || lowerCase.endsWith(".htm");
   }
}
