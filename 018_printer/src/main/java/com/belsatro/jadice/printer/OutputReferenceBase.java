package com.belsatro.jadice.printer;

/**
 * Defines output reference bases.
 * 
 * @see OutputReference
 */
public enum OutputReferenceBase {
  /** output is based on a {@link java.awt.print.PageFormat} */
  PAGEFORMAT( "PageFormat" ),
  /** output is based on a paper */
  PAPER( "Paper" );

  private OutputReferenceBase(String identifier) {
    this.identifier = identifier;
  }

  /**
   * A fixed name per constant; for example, PAGEFORMAT gives "PageFormat".
   */
  public String getIdentifier() {
    return identifier;
  }

  private String identifier;
}
