package com.belsatro.jadice.netbeans.filetypes;

import java.io.File;
import java.io.IOException;

/**
 * Strategy a ViewerTopComponent uses to load its data object's file into the viewer.
 */
public interface JadiceFileOpener {
  /**
   * Open and load the provided document for viewing and working with it.
   * 
   * @param documentFile The file to open
   * @throws IOException - in case of any trouble occurrs while working with the provided file like path not found, access rights or so
   */
  public void openDocumentFromFile(File documentFile) throws IOException;
}
