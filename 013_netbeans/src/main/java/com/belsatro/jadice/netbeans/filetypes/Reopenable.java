package com.belsatro.jadice.netbeans.filetypes;

import org.openide.loaders.MultiDataObject;

/**
 * Indicator interface for provide opening access to a MultiDataObject
 */
public interface Reopenable<T extends MultiDataObject> {
  /**
   * Returns the data object a window was opened for; JadiceDataObject matches on it by identity.
   */
  public T reopen();
}
