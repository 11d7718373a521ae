package com.misazo.export;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Simple factory class for exporters. Exporters are identified by their
 * pseudo file name extension (html, xml, txt, csv, sxc, ods).
 */
public class FileFilterFactory {
   /** Collection of supported formats. */
   private static Map<String,Class<? extends FileFilterSpec>> formats =
       new LinkedHashMap<String,Class<? extends FileFilterSpec>>();

   static {
      // The LinkedHashMap keeps registration order, so getFormatNames lists the formats in this
      // order.
      register(CsvExporter.class);
      register(TabSeparatedExporter.class);
      register(HtmlExporter.class);
      register(OpenDocumentSpreadsheetExporter.class);
      register(ExcelXmlExporter.class);
      register(OpenOfficeCalcExporter.class);
   }

   public static FileFilterSpec createExporter(String format) {
      Class<? extends FileFilterSpec> c = formats.get(format);
      // An unknown format name yields null rather than an exception. Each call returns a fresh
      // exporter, so per-export state is not shared.
      return c == null ? null : instantiate(c);
   }

   /**
    * Return the collection of supported formats.
    * @return the names of the supported formats. 
    */
   public static Collection<String> getFormatNames() {
      return formats.keySet();
   }

   /**
    * Register a new exporter class. This makes it available to export
    * column data. After registration, the exporter name can be found through
    * {@link #getFormatNames}, and exporters can be created through
    * {@link #createExporter}.
    * @param c   the exporter class.
    */
   private static void register(Class<? extends FileFilterSpec> c) {
      // The key comes from a throwaway instance, because getExtension is an instance method. A
      // later class with the same extension replaces the earlier one.
      formats.put(instantiate(c).getExtension(), c);
   }

   /**
    * Needs a no-argument constructor. Any reflective failure is rethrown as an
    * IllegalArgumentException that carries the cause.
    */
   private static FileFilterSpec instantiate(Class<? extends FileFilterSpec> c) {
      try {
         return c.getDeclaredConstructor().newInstance();
      } catch (Exception e) {
         throw new IllegalArgumentException(
            "Error instantiating class " + c.getName(), e);
      }
   }
}
