package com.belsatro.jadice.document;

import java.io.Serializable;

/**
 * A processing componete's settings are interacting with the components runtime settings which can be stored in a
 * {@link ProcessingControls}.
 * <p>
 * The base processing settings should define some as well as optimal possible parameter that should be serializable.
 * <p>
 * Subclasses may offer setter and getter functionality.
 * 
 * 
 * @!published
 */
public interface ProcessingSettings extends Serializable {

  /**
   * Creates a snapshot of the current state of these processing settings.
   * 
   * @return a snapshot of the current state of these processing settings.
   */
  public ProcessingSettings createSnapshot();

}
