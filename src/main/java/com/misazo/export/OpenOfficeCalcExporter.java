package com.misazo.export;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Exporter creating OpenOffice.org spreadsheets (*.sxc) files. An *.sxc file
 * is a zip file containing several XML files.
 */
class OpenOfficeCalcExporter extends FileFilterSpec {

   /**
    * Return the file type description.
    */
   @Override
   public String getDescription() {
      return "OpenOffice.org Calc (*.sxc)";
   }

   /**
    * Return the preferred file extension.
    * 
    * @return the file extension without leading '.'.
    */
   @Override
   public String getExtension() {
      return "sxc";
   }

   /**
    * Export to a OpenOffice Calc spreadsheet zip archive.
    */
   @Override
   protected void beginDocument(String fileName) {
      // The declaration names the same encoding the writer uses.
      out.println("<?xml version=\"1.0\" encoding=\"" + options.getEncoding() + "\" ?>");
      out.println("<office:document-content");
      out.println(" xmlns:office=\"http://openoffice.org/2000/office\"");
      out.println(" xmlns:text=\"http://openoffice.org/2000/text\"");
      out.println(" xmlns:table=\"http://openoffice.org/2000/table\"");
      out.println("office:class=\"spreadsheet\" office:version=\"1.0\">");
      out.println(" <office:body>");
   }
   
   @Override
   protected void beginTable(String tableName) {
      out.print("  <table:table table:name=\"");
      writeEscaped(tableName);
      out.println("\">");
   }

   @Override
   protected void beginRow() {
      out.println("    <table:table-row>");
   }

   @Override
   protected void endRow() {
      out.println("    </table:table-row>");
   }

   @Override
   protected void endTable() {
      out.println("  </table:table>");
   }

   @Override
   protected void writeCell(Object value) {
      // Numbers bypass formatValue and escaping. Their toString goes into both the typed value
      // attribute and the displayed text.
      if (value instanceof Number) {
         out.println("      <table:table-cell table:value-type=\"float\" "
               + "table:value=\"" + value + "\">"
               + "<text:p>" + value + "</text:p></table:table-cell>");
      } else {
         out.print("      <table:table-cell>"
               + "<text:p>");
         writeEscaped(formatValue(value));
         out.println("</text:p></table:table-cell>");
      }
   }

   @Override
   protected void writeHeaderCell(String name) {
      // Headers are plain string cells here, with no bold style.
      writeCell(name);
   }

   @Override
   protected void endDocument() {
      out.println(" </office:body>");
      out.println("</office:document-content>");
   }

   @Override
   protected void packageFile(String fileName) throws IOException {
      // rename the unpackaged output file -- we need a temporary name
      final File raw = renameToTemp(new File(fileName));

      // complete generation of sxc file
      final ZipOutputStream zipper = new ZipOutputStream(
            new BufferedOutputStream(new FileOutputStream(fileName)));
      try {
         // Each fixed part of the archive is copied from a bundled resource.
         final URL styles = resourceUrl("output/SXCStyle.xml");
         addZipEntry(zipper, styles.openStream(), "styles.xml");

         final URL settings = resourceUrl("output/SXCSetting.xml");
         addZipEntry(zipper, settings.openStream(), "settings.xml");

         final URL meta = resourceUrl("output/SXCMeta.xml");
         addZipEntry(zipper, meta.openStream(), "meta.xml");

         final URL manifest = resourceUrl("output/SXCManifest.xml");
         addZipEntry(zipper, manifest.openStream(), "META-INF/manifest.xml");

         addZipEntry(zipper, new FileInputStream(raw), "content.xml");
      } finally {
         // Closing the zipper finishes the archive. The temporary raw file is deleted even when
         // adding an entry failed.
         zipper.close();
         // delete the unpackaged output file
         raw.delete();
      }
   }

   /**
    * Locate the data resource with the given path.
    * @param path  data resource path.  
    * @return unique resource URL.
    */
   protected URL resourceUrl(String path) {
      // The leading slash makes the path absolute on the classpath, independent of the subclass's
      // package.
      return getClass().getResource("/com/misazo/resources/" + path);
   }

   /**
    * Add the contents of the input stream to the resource zipper with a new
    * file name.
    * 
    * @param zipper
    *           the zip file.
    * @param in
    *           the input stream providing the entry data.
    * @param entryFile
    *           the file name the entry should use in the zip file.
    * @throws IOException
    *            if the data could not be converted into a zip entry.
    */
   protected void addZipEntry(ZipOutputStream zipper, InputStream in,
         String entryFile) throws IOException {
      // The entry is left open, and the next putNextEntry or close ends it. The input is always
      // closed, even on failure. The buffer keeps byte-wise reading off the raw source.
      final BufferedInputStream bis = new BufferedInputStream(in);
      try {
         zipper.putNextEntry(new ZipEntry(entryFile));
         int b;
         while ((b = bis.read()) != -1) {
            zipper.write(b);
         }
      } finally {
         bis.close();
      }  
   }

   /**
    * Move the raw output file to another location. This allows to reuse the
    * original file name for the packaged final output. For this reason, it is
    * moved to a temporary file.
    * 
    * @param source
    *           the raw output file to move.
    * @return the file where it was moved to.
    * @throws IOException
    *            if a suitable temporary file could not be found or the rename
    *            process failed.
    */
   protected File renameToTemp(File source) throws IOException {
      // createTempFile reserves a unique name by creating an empty file. That file is deleted so
      // that renameTo can move the source onto the name. The name is taken in the source's own
      // folder, since renameTo may refuse across file systems.
      final File target = File.createTempFile("misazo", "tmp", source.getAbsoluteFile().getParentFile());
      if (!target.delete()) {
         throw new IOException("Could not delete temporary file "
               + target.getAbsolutePath());
      }
      if (!source.renameTo(target)) {
         throw new IOException("Could not rename intermediate source file "
               + source.getAbsolutePath() + " to " + target.getAbsolutePath());
      }
      return target;
   }
}
