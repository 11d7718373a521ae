package com.misazo.export;

/** Controls whether an exported file may overwrite an existing one. */
public class OverwritePolicy {
   /**
    * Called to verify that the overwrite is allowed.
    * The default implementation simply always allows overwriting.
    * @param fileName  the existing file's name (incl. path)
    * @param allTables true if all tables will be written to this file
    * @return true if the generated file may overwrite the existing one.
    */
   public boolean confirmOverwrite(String fileName, boolean allTables) {
      // Returning false makes createWriter return null, which aborts the export. Subclasses can
      // override this to ask the user.
      return true;
   }
}
