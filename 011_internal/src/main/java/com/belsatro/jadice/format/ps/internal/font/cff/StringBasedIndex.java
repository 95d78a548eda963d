/*
 * Collects each INDEX entry as a UTF-8 decoded string, in an array sized by getCount() at the
 * first entry, or an empty array for a zero-size index.
 */
package com.belsatro.jadice.format.ps.internal.font.cff;

import com.belsatro.util.base.Strings;

import java.io.IOException;

public class StringBasedIndex extends AbstractIndex {
  private String[] names;

  @Override
  void processData(int index, byte[] aData) throws IOException {
    if (this.names == null) {
      this.names = new String[getCount()];
    }
    
    this.names[index] = Strings.utf8String(aData);
  }
  
  @Override
  void processZeroSize() {
    this.names = new String[0];
  }

  public String[] getStrings() {
    return names;
  }
}
