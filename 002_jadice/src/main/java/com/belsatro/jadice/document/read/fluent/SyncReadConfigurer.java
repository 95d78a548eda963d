package com.belsatro.jadice.document.read.fluent;

import com.belsatro.jadice.document.JadiceException;

import java.io.IOException;

/**
 * This is a {@link ReadConfigurer} that executes its configuration
 * synchronously.
 * 
 * @see Read#synchronously()
 */
public interface SyncReadConfigurer extends ReadConfigurer {
  /**
   * Synchronously executes the read configuration.
   */
  public void execute() throws JadiceException, IOException;
}
