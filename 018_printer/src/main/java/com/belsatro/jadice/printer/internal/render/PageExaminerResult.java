/*
 * Holds the print settings an examiner chose for one page, set field by field and read back by the
 * renderer.
 */
package com.belsatro.jadice.printer.internal.render;

import com.belsatro.jadice.document.render.TextRenderSettings;

/**
 * Data container for results of a {@link PageExaminer}
 * 
 */
public class PageExaminerResult {

  /**
   * A result left unset renders in DEFAULT mode with GLYPH fonts.
   */
  private PrintRenderMode printRenderMode = PrintRenderMode.DEFAULT;

  private TextRenderSettings.FontRenderMode fontRenderMode = TextRenderSettings.FontRenderMode.GLYPH;

  /**
   * Print resolution in dpi; stays 0 unless setPrintResolution is called.
   */
  private int printResolution;

  /**
   * DefaultPageExaminer copies this from the page statistics, together with hasBlendModes.
   */
  private boolean isColored;

  private boolean hasBlendModes;

  public void setPrintRenderMode(PrintRenderMode printRenderMode) {
    this.printRenderMode = printRenderMode;
  }

  public void setFontRenderMode(TextRenderSettings.FontRenderMode fontRenderMode) {
    this.fontRenderMode = fontRenderMode;
  }

  public void setColored(boolean isColored) {
    this.isColored = isColored;
  }

  public void setPrintResolution(int printRes) {
    this.printResolution = printRes;
  }

  public PrintRenderMode getPrintRenderMode() {
    return printRenderMode;
  }

  public TextRenderSettings.FontRenderMode getFontRenderMode() {
    return fontRenderMode;
  }

  public int getPrintResolution() {
    return printResolution;
  }

  public boolean isColored() {
    return isColored;
  }

  public void setHasBlendModes(boolean hasBlendModes) {
    this.hasBlendModes = hasBlendModes;
  }

  public boolean hasBlendModes() {
    return this.hasBlendModes;
  }

}
