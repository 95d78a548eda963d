package com.belsatro.jadice.document.fontmgr;

import com.belsatro.jadice.document.ProcessingSettings;
import com.belsatro.jadice.document.read.ReaderSettings;

/**
 * Reader settings for the font manager<br>
 * Can be used to fetch an instance of FontManagerHandle
 * 
 */
public class FontManagerReaderSettings implements ReaderSettings, Cloneable {
	
  private static final long serialVersionUID = 1L;

  private FontManagerHandle fontManagerHandle;

  public FontManagerHandle getFontManagerHandle() {
    return fontManagerHandle;
  }

  /**
   * @param fontManagerHandle
   *          the FontManagerHandle to use
   */
  public void setFontManagerHandle( FontManagerHandle fontManagerHandle ) {
    this.fontManagerHandle = fontManagerHandle;
  }

  @Override
  public ProcessingSettings createSnapshot() {
    // The snapshot is a shallow clone, so it shares the same FontManagerHandle instance rather
    // than a copy.
    return clone();
  }

  @Override
  protected FontManagerReaderSettings clone() {
    try {
      return (FontManagerReaderSettings) super.clone();
    } catch (CloneNotSupportedException e) {
      // The class implements Cloneable, so reaching this means a broken invariant. It is thrown as
      // an Error rather than returned.
      throw new Error("Failed to clone a Cloneable object.",e);
    }
  }
  
}
