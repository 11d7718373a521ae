/*
 * Builds an OpenDocument spreadsheet by writing the content XML to a plain file and then wrapping
 * it in a zip. Tables, rows and table closing come from the parent class, while this class writes
 * its own document header, cells and document end. After DataExporter closes the writer,
 * packageFile moves that file to a temporary name. It then writes a zip under the original name,
 * holding four bundled resource files and the content as content.xml. Header cells use a bold
 * automatic style declared in the document header.
 */
package com.misazo.export;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.zip.ZipOutputStream;

/**
 * Exporter creating OpenDocument spreadsheets (*.ods) files.  An *.ods file
 * is a zip file containing several XML files.
 */
class OpenDocumentSpreadsheetExporter extends OpenOfficeCalcExporter {
   /**
    * Return the file type description, here 'OpenDocument Spreadsheet'.
    */
   @Override
   public String getDescription() {
      return "OpenDocument Spreadsheet (*.ods)";
   }

   /**
    * Return the preferred file extension.
    * @return     the file extension without leading '.'.
    */
   @Override
   public String getExtension() {
      return "ods";
   }

   /**
    * Export to a OpenDocument spreadsheet zip archive.
    */
   @Override
   protected void beginDocument(String fileName) {
      out.println("<?xml version=\"1.0\" encoding=\"" + options.getEncoding() + "\" ?>");
      out.println("<office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\" "
            + "xmlns:style=\"urn:oasis:names:tc:opendocument:xmlns:style:1.0\" "
            + "xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" "
            + "xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\" "
            + "xmlns:fo=\"urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0\" "
            + "office:version=\"1.0\">");
      out.println("<office:automatic-styles>");
      // writeHeaderCell refers to this style by the name "sdm.bold", so both must change together.
      out.println("  <style:style style:name=\"sdm.bold\" "
            + "style:family=\"table-cell\" style:parent-style-name=\"Default\">");
      out.println("    <style:text-properties fo:font-weight=\"bold\" />");
      out.println("  </style:style>");
      out.println("</office:automatic-styles>");
      out.println(" <office:body><office:spreadsheet>");
   }

   @Override
   protected void writeCell(Object value) {
      // Any Number goes here, whatever its value, and its toString text serves as both the float
      // value and the shown text.
      if (value instanceof Number) {
         out.println("      <table:table-cell office:value-type=\"float\" "
               + "office:value=\"" + value + "\">"
               + "<text:p>" + value + "</text:p></table:table-cell>");
      } else {
         out.print("      <table:table-cell office:value-type=\"string\">"
               + "<text:p>");
         // formatValue turns null into an empty string and writes unsorted sets in sorted order.
         writeEscaped(formatValue(value));
         out.println("</text:p></table:table-cell>");
      }
   }

   @Override
   protected void writeHeaderCell(String name) {
      out.print("      <table:table-cell office:value-type=\"string\" "
            + "table:style-name=\"sdm.bold\"><text:p>");
      writeEscaped(name);
      out.println("</text:p></table:table-cell>");
   }

   @Override
   protected void endDocument() {
      // Closes the body and spreadsheet opened in beginDocument; each table was already closed by
      // endTable.
      out.println(" </office:spreadsheet></office:body>");
      out.println("</office:document-content>");
    }
      
   /**
    * DataExporter calls this only after endDocument and after the writer is closed, so the raw
    * file is complete.
    */
   @Override
   protected void packageFile(String fileName) throws IOException {
      // rename the unpackaged output file -- we need a temporary name
      final File raw = renameToTemp(new File(fileName));
      
      // complete generation of ods file 
      final ZipOutputStream zipper = new ZipOutputStream(
            new BufferedOutputStream(new FileOutputStream(fileName)));
      // The finally block closes the zip and deletes the temporary raw file even when a step
      // throws.
      try {
         final URL meta = resourceUrl("output/ODSmeta.xml");
         addZipEntry(zipper, meta.openStream(), "meta.xml");

         final URL styles = resourceUrl("output/ODSstyles.xml");
         addZipEntry(zipper, styles.openStream(), "styles.xml");

         final URL mimetype = resourceUrl("output/ODSmimetype.xml");
         addZipEntry(zipper, mimetype.openStream(), "mimetype");

         final URL manifest = resourceUrl("output/ODSmanifest.xml");
         addZipEntry(zipper, manifest.openStream(), "META-INF/manifest.xml");

         // The raw content goes in last, as content.xml.
         addZipEntry(zipper, new FileInputStream(raw), "content.xml");
      } finally {
         // Closing the zip stream finishes the archive on disk.
         zipper.close();
         // delete the unpackaged output file
         raw.delete();
      }
   }
}
