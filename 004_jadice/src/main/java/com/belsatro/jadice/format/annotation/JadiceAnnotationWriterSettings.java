/*
 * Holds the output charset and whether the XML declaration is written; by default these are utf-8
 * and true.
 */
package com.belsatro.jadice.format.annotation;

import com.belsatro.jadice.document.ProcessingSettings;
import com.belsatro.jadice.document.write.WriterSettings;

public class JadiceAnnotationWriterSettings implements WriterSettings {

  private static final long serialVersionUID = 1L;

  private String           encoding          = "utf-8";

  private boolean          writeXMLDeclaration = true;

  /**
   * The snapshot is a separate instance holding copies of both fields, so calling a setter on this
   * object afterwards does not change it.
   */
  public ProcessingSettings createSnapshot() {
    JadiceAnnotationWriterSettings snapshot = new JadiceAnnotationWriterSettings();

    snapshot.encoding = encoding;
    snapshot.writeXMLDeclaration = writeXMLDeclaration;

    return snapshot;
  }


  public String getEncoding() {
    return encoding;
  }


  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }


  public boolean isWriteXMLDeclaration() {
    return writeXMLDeclaration;
  }


  public void setWriteXMLDeclaration(boolean writeXMLDeclaration) {
    this.writeXMLDeclaration = writeXMLDeclaration;
  }
}
