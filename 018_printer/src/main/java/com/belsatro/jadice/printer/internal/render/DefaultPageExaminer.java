/*
 * Turns collected page statistics into print settings: whether print fix is used, the print render
 * mode, the font render mode and the resolution. The constructor only stores the statistics. The
 * first getResult call runs createResult, which reads format-specific limits from
 * PrintRendererConfiguration, and later calls return that same stored result. In AUTO mode the
 * transparency, text, image and annotation counts decide print fix and resolution, through
 * getResolution and getResolutionForTransparency.
 */
package com.belsatro.jadice.printer.internal.render;

import static com.belsatro.jadice.printer.internal.render.PrintRendererConfiguration.getFontRenderMode;
import static com.belsatro.jadice.printer.internal.render.PrintRendererConfiguration.getMode;
import static com.belsatro.jadice.printer.internal.render.PrintRendererConfiguration.getPrintFixFontRenderMode;
import static com.belsatro.jadice.printer.internal.render.PrintRendererConfiguration.getPrintFixMaxResolution;
import static com.belsatro.jadice.printer.internal.render.PrintRendererConfiguration.getPrintFixRasterResolution;
import static com.belsatro.jadice.printer.internal.render.PrintRendererConfiguration.getPrintFixResolution;
import static com.belsatro.jadice.printer.internal.render.PrintRendererConfiguration.getPrintMaxResolution;

import com.belsatro.jadice.document.render.TextRenderSettings;
import com.belsatro.jadice.printer.internal.render.PrintRendererConfiguration.PrintFix;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

/**
 * Derives the print settings ({@link PageExaminerResult}) for a page from its
 * {@link PageStatistics}.
 */
public final class DefaultPageExaminer implements PageExaminer {

  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(DefaultPageExaminer.class);

  /**
   * When set, the settings summary is also written to standard error, whatever the logger's debug
   * level.
   */
  private static boolean DEBUG = false;

  private PageExaminerResult result;

  private PageStatistics statistics;

  public DefaultPageExaminer(final PageStatistics statistics) {
    this.statistics = statistics;
  }

  private PageExaminerResult createResult(final PageStatistics statistics) {

    this.result = new PageExaminerResult();

    // Dokumentinhalt
    this.result.setColored(statistics.isColored());
    this.result.setHasBlendModes(statistics.hasBlendModes());

    // Parameter
    String format = statistics.getFormat();
    int defaultLayerResolution = statistics.getDefaultLayerResolution();

    // Config
    int printMaxResolution = getPrintMaxResolution(format);
    int printFixMaxResolution = getPrintFixMaxResolution(format);

    getFontRenderMode(format);

    // Starts at the page's default layer resolution, which NEVER keeps unchanged until the caps
    // below.
    int printRes = defaultLayerResolution;
    PrintFix printFixMode = getMode(format);

    switch (printFixMode) {
    case NEVER:
      // nothing to do
      break;

    case ALWAYS:
      if (statistics.hasText()) {
        printRes = getPrintFixResolution(format);
      } else {
        printRes = getPrintFixRasterResolution(format);
      }

      break;

    // AUTO resolves to ALWAYS or NEVER here, and that resolved value picks the render mode branch
    // after the switch.
    case AUTO:

      if (statistics.hasTransparency()) {
        // Transparente Elemente ==> PrintFix aktivieren
        printFixMode = PrintFix.ALWAYS;
        printRes = getResolutionForTransparency(statistics, format);
      } else {
        // Keine transparenten Elemente ==> PrintFix nicht notwendig
        printFixMode = PrintFix.NEVER;
        printRes = getResolution(statistics, format);
      }

      // A text annotation raises the resolution to the print fix value only when transparency has
      // already switched print fix on.
      if (statistics.hasTextAnnotation()) {
        if (printFixMode == PrintFix.ALWAYS) {
          printRes = getPrintFixResolution(format);
        }
      }

      // A transparent annotation switches print fix on even for a page without transparency; the
      // resolution changes only if there is text, otherwise the value chosen above stays.
      if (statistics.hasTransparentAnnotation()) {
        printFixMode = PrintFix.ALWAYS;

        if (statistics.hasTextAnnotation() || statistics.hasText()) {
          printRes = getPrintFixResolution(format);
        }
      }

      break;
    }

    // If print fix is disabled, we simply render using the specifies FontRenderMode and take the
    // highest resolution we find.
    TextRenderSettings.FontRenderMode printFontRenderMode;
    if (printFixMode == PrintFix.ALWAYS) {
      // Lookup the specific print fix configuration for the import format.
      this.result.setPrintRenderMode(PrintRendererConfiguration.getPrintRenderMode(format));
      // Annotated pages under print fix are rasterized completely, overriding the mode configured
      // for the format.
      if (statistics.isAnnotated()) {
        this.result.setPrintRenderMode(PrintRenderMode.RASTERIZE_ALL);
      }

      printFontRenderMode = getPrintFixFontRenderMode(format);
      // Each branch caps by its own configured maximum: a 600 dpi image page without transparency
      // and with a print maximum of 400 ends at 400, and the fixed 1200 cap below leaves it there.
      printRes = Math.min(printRes, printFixMaxResolution);
    } else {
      this.result.setPrintRenderMode(PrintRenderMode.DEFAULT);
      printFontRenderMode = getFontRenderMode(format);
      printRes = Math.min(printRes, printMaxResolution);
    }

    // Square off the result at 1200 dpi.
    printRes = Math.min(printRes, 1200);

    this.result.setPrintResolution(printRes);

    this.result.setFontRenderMode(printFontRenderMode);

    // The summary is built only when either output will use it.
    String logMessage = "";
    if (log.isDebugEnabled() || DEBUG) {
      logMessage += "Printer settings";
      logMessage += " ";
      logMessage += "[Format=" + format.toUpperCase() + "]";
      logMessage += " ";
      logMessage += "[PrintFix=" + printFixMode + "]";
      logMessage += " ";
      logMessage += "[PrintFixMode=" + this.result.getPrintRenderMode() + "]";
      logMessage += " ";
      logMessage += "[Res=" + this.result.getPrintResolution() + " dpi]";
      logMessage += " ";
      logMessage += "[FontMode=" + this.result.getFontRenderMode() + "]";
      logMessage += " ";
      logMessage += "[PrintAnnos=" + statistics.isAnnotated() + "]";
      logMessage += " ";
      logMessage += "[Transparency=" + statistics.hasTransparency() + "]";
    }

    if (DEBUG) {
      System.err.println(logMessage);
    }

    if (log.isDebugEnabled()) {
      log.debug(logMessage);
    }

    return this.result;
  }

  /**
   * Resolution used when no transparency is present. Pages with images take the largest image
   * resolution if it is above 0, else the default layer resolution. Pages without images use the
   * print fix resolution.
   */
  private int getResolution(PageStatistics statistics, String format) {
    if (statistics.getImageCount() > 0) {
      // Print image evtl. in max. native Aufloesung ==> _nicht_ PrintFix
      if (statistics.getMaximumImageResolution() > 0) {
        return statistics.getMaximumImageResolution();
      } else {
        return statistics.getDefaultLayerResolution();
      }
    } else {
      return getPrintFixResolution(format);
    }
  }

  /**
   * Resolution used when transparency is present. Transparent or translucent images together with
   * text or shapes need the print fix resolution, while images alone print at the largest known
   * image resolution or else the default layer resolution. Transparent text uses the print fix
   * resolution when text is counted and the raster resolution otherwise. Any other case, such as
   * blend modes or patterns only, uses the print fix resolution.
   */
  private int getResolutionForTransparency(PageStatistics statistics, String format) {
    if ((statistics.getTransparentImageCount() + statistics.getTranslucentImageCount()) > 0) {
      // Transparente Bilder drucken, aber...
      if (statistics.hasText() || (statistics.getShapeCount() > 0)) {
        // noch Text oder Vektoren in Dokument ==> PrintFix notwendig
        return getPrintFixResolution(format);
      } else {
        // ein transparentes Dokument nur mit transparenten Bildern
        return statistics.getMaximumImageResolution() > 0 ? statistics.getMaximumImageResolution() : statistics
            .getDefaultLayerResolution();
      }
    } else if ((statistics.getTransparentImageCount() >= 0) && (statistics.getTranslucentShapeCount() >= 0)
        && (statistics.getTransparentTextCount() > 0)) {
      // transparenten Text drucken
      if (statistics.hasText()) {
        return getPrintFixResolution(format);
      } else {
        return getPrintFixRasterResolution(format);
      }
    } else {
      return getPrintFixResolution(format);
    }
  }

  /**
   * Computes the result on the first call only; later changes to the statistics object are not
   * reflected.
   */
  @Override
  public PageExaminerResult getResult() {
    if (this.result == null) {
      this.result = createResult(this.statistics);
    }

    return this.result;
  }
}
