package com.belsatro.jadice.document.internal.model.font;

import java.io.Serializable;

/**
 * Holds some of the available style flags of a font as defined in the PDF specification
 */
public class FontStyle implements Serializable {
  private static final long serialVersionUID = 1L;
  private final boolean bold;
  private final boolean monospaced;
  private final boolean serif; /* else sans */
  private final boolean italic; /* else roman */
  private final boolean symbolic; /* else nonsymbolic */
  
  /**
   * Main Constructor.
   * @param bold
   * @param italic
   * @param serif
   * @param monospaced
   * @param symbolic
   */
  public FontStyle(final boolean bold, final boolean italic, final boolean serif, final boolean monospaced, final boolean symbolic) {
    // The argument order is bold, italic, serif, monospaced, symbolic. These are five booleans, so
    // a misordered call compiles silently.
    this.bold = bold;
    this.italic = italic; 
    this.serif = serif; 
    this.monospaced = monospaced;
    this.symbolic = symbolic; 
  }

  public boolean isBold() {
    return bold;
  }

  public boolean isItalic() {
    return italic;
  }

  public boolean isMonospaced() {
    return monospaced;
  }

  public boolean isSerif() {
    return serif;
  }

  public boolean isSymbolic() {
    return symbolic;
  }
  
  /**
   * Plain means that no flag is set at all. A regular serif or symbolic font is therefore not
   * plain.
   */
  public boolean isPlain() {
    return !(bold | italic | serif | monospaced | symbolic);
  }
  
  @Override
  public String toString() {
    return "FontStyleData [bold=" + bold + ", monospaced=" + monospaced + ", serif=" + serif + ", italic=" + italic + ", symbolic=" + symbolic + "]";
  }
  
}
