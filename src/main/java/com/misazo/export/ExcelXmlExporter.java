package com.misazo.export;

/**
 * Exporter creating Excel XML Files.
 */
class ExcelXmlExporter extends FileFilterSpec {
   /**
    * Return the file type description, here 'Excel XML File'.
    */
   @Override
   public String getDescription() {
      return "Excel XML File (*.xml)";
   }

   /**
    * Return the preferred file extension.
    * @return the file extension without leading '.'.
    */
   @Override
   public String getExtension() {
      return "xml";
   }
   
   /**
    * Export a data table in "spreadsheet ML" format.
    */
   @Override
   protected void beginDocument(String documentName) {      
      // The declaration names the same encoding the writer uses.
      out.println("<?xml version=\"1.0\" encoding=\"" + options.getEncoding() + "\" ?>");
      out.println("<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\"");
      out.println("\txmlns:o=\"urn:schemas-microsoft-com:office:office\"");
      out.println("\txmlns:x=\"urn:schemas-microsoft-com:office:excel\"");
      out.println("\txmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\"");
      // The Workbook element stays open until endDocument, and each table becomes one Worksheet.
      out.println("\txmlns:html=\"http://www.w3.org/TR/REC-html40\">");
   }
   
   @Override
   protected void beginTable(String tableName) {
      out.print(" <Worksheet ss:Name=\"");
      writeEscaped(tableName);
      out.println("\">");
      out.println("  <Table>");
   }

   @Override
   protected void beginRow() {
      out.println("   <Row>");
   }

   @Override
   protected void endRow() {
      out.println("   </Row>");
   }

   @Override
   protected void endTable() {
      out.println("  </Table>");
      out.println(" </Worksheet>");
   }

   @Override
   protected void writeCell(Object value) {
      // Finite numbers are typed Number with their toString text. Everything else, including
      // NaN, infinities and null, becomes an escaped string, and null is written as empty.
      if (value instanceof Number && Double.isFinite(((Number) value).doubleValue())) {
         out.println("    <Cell><Data ss:Type=\"Number\">"
               + value + "</Data></Cell>");
      } else {
         out.print("    <Cell><Data ss:Type=\"String\">");
         writeEscaped(formatValue(value));
         out.println("</Data></Cell>");
      }
   }

   @Override
   protected void writeHeaderCell(String name) {
      // Headers are written as ordinary string cells.
      writeCell(name);
   }

   @Override
   protected void endDocument() {
      out.println("</Workbook>");
   }
}
