package com.belsatro.jadice.printer.internal.render;

import com.belsatro.jadice.document.render.TextRenderSettings;

/**
 * The page examiner that does not use the current page or the print services to analyze the document, but just returns predefined
 * results.
 */
public class PredefinedResultExaminer implements PageExaminer {

  /**
   * A single result is built at construction, and getResult returns that same instance on every
   * call.
   */
  private PageExaminerResult result = new PageExaminerResult();

  /**
   * These values are fixed here; no page or print service is ever inspected.
   */
  public PredefinedResultExaminer(PrintRenderMode printRenderMode, TextRenderSettings.FontRenderMode fontRenderMode,
      int printResolution, boolean colored) {
    result.setPrintRenderMode(printRenderMode);
    result.setFontRenderMode(fontRenderMode);
    result.setPrintResolution(printResolution);
    result.setColored(colored);
  }

  @Override
  public PageExaminerResult getResult() {
    return result;
  }
}
