/*
 * Renders one page of a print request onto a Graphics2D. render forces zoom 1 and no rotation on
 * snapshots of the document and page render controls, then applies annotation and layer settings.
 * It asks getExaminationResult for the page's print settings, which set the device resolution and
 * the font render mode. Those settings are stored on the request with the page controls, and the
 * chosen PrintRenderMode then draws the page. Examination results are cached per page and request
 * timestamp and dropped when the page's segments change.
 */
package com.belsatro.jadice.printer.internal.render;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageListenerAdapter;
import com.belsatro.jadice.document.PageSegmentEvent;
import com.belsatro.jadice.document.render.BaseRenderSettings;
import com.belsatro.jadice.document.render.RenderControlInventory;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.render.TextRenderSettings;
import com.belsatro.jadice.document.util.SystemEnvironment;
import com.belsatro.jadice.printer.PrintJobConfiguration;
import com.belsatro.jadice.printer.PrinterLogMessages;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;
import com.belsatro.util.mm.Cache;
import com.belsatro.util.mm.CacheManager;

import java.awt.Graphics2D;

public class OutputRenderer implements Renderer {

  private static final QualifiedLogger LOG = LoggerFactory.getQualifiedLogger(OutputRenderer.class);

  private static final String CACHE_KEY_EXAMINER_RESULT = "examiner-cache-key";

  /**
   * True unless the system property com.belsatro.internal.disable.peek.fix is set to any value,
   * which turns the PeekGraphics skip off.
   */
  private static final boolean PEEKGRAPHICS_SKIPPING_ALLOWED =
      SystemEnvironment.getSystemPropertySecure("com.belsatro.internal.disable.peek.fix", null) == null;

  private static final String PEEKGRAPHICS_CANONICAL_NAME = "sun.print.PeekGraphics";

  @Override
  public void render(final PrintRendererRequest request, final Graphics2D destination) {
    Page page = request.getPage();
    if (page == null)
      return;

    // Nothing is drawn when the destination's class has the canonical name sun.print.PeekGraphics,
    // compared ignoring case.
    boolean skipPage = PEEKGRAPHICS_SKIPPING_ALLOWED && isPeekGraphics(destination);
    if (skipPage) {
      LOG.info("Skipping PeekGraphics rendering.");
      return;
    }

    PrintJobConfiguration printJobConfig = request.getPrintJobConfiguration();

    final RenderControlInventory renderControlInventory =
        printJobConfig.getRenderControlInventory();

    final RenderControls documentRenderControls =
        renderControlInventory.getDocumentRenderControl().createSnapshot();
    final RenderControls pageRenderControls =
        renderControlInventory.getPageRenderControl(page, true).createSnapshot();

    final BaseRenderSettings baseRenderSettings = pageRenderControls.getBaseRenderSettings();
    // always render unzoomed and unrotated
    baseRenderSettings.setZoom(1.0f);
    baseRenderSettings.setRotation(BaseRenderSettings.Rotation.ROT_000);

    // Annotation settings are merged before examination, because the statistics are collected with
    // these page controls.
    Renderers.applyAnnotationRenderSettings(documentRenderControls, pageRenderControls);

    PageExaminerResult examinerResult = getExaminationResult(page, pageRenderControls, request);
    PrintRenderMode printRenderMode = examinerResult.getPrintRenderMode();

    // The examined resolution becomes the device resolution; DefaultPageExaminer has already
    // capped it at 1200 dpi, and the fallback gives 300.
    baseRenderSettings.setDeviceResolution(examinerResult.getPrintResolution());

    final TextRenderSettings textRenderSettings = pageRenderControls.getTextRenderSettings();
    textRenderSettings.setAntiAliasingMode(TextRenderSettings.AntiAliasingMode.NONE);
    textRenderSettings.setRenderMode(examinerResult.getFontRenderMode());

    Renderers.applyLayerFiltering(page, printJobConfig, pageRenderControls);

    // Both are stored on the request before renderPage receives it.
    request.setExaminerResult(examinerResult);
    request.setRenderControls(pageRenderControls);

    LOG.info("Printing at " + baseRenderSettings.getDeviceResolution() + " dpi.");

    printRenderMode.renderPage(request, destination);
  }

  private static boolean isPeekGraphics(final Graphics2D graphics) {
    return graphics.getClass().getCanonicalName().equalsIgnoreCase(PEEKGRAPHICS_CANONICAL_NAME);
  }

  /**
   * Fallback {@link PageExaminer}
   * <ul>
   * <li>render mode {@link PrintRenderMode#RASTERIZE_ALL }</li>
   * <li>at 300 ppi</li>
   * <li>font render mode {@link TextRenderSettings.FontRenderMode#SHAPE }</li>
   * </ul>
   */
  final private PageExaminer FALLBACK_EXAMINER =
      new PredefinedResultExaminer(PrintRenderMode.RASTERIZE_ALL, TextRenderSettings.FontRenderMode.SHAPE, 300, true);

  /**
   * Resolves {@link PageExaminerResult} for <code>page</code>.
   */
  private PageExaminerResult getExaminationResult(final Page page, final RenderControls pageRenderControls,
      final PrintRendererRequest request) {

    // Looks in the default cache first. On a miss, statistics are collected and examined; null
    // statistics or a JadiceException fall back to FALLBACK_EXAMINER.
    PageExaminerResult examinerResult = null;
    Cache cache = CacheManager.getDefault();
    // Including the request timestamp keeps results per request, so two requests with different
    // timestamps examine the same page separately.
    String cacheKey = CACHE_KEY_EXAMINER_RESULT + "_" + request.getTimestamp();
    examinerResult = (PageExaminerResult) cache.get(page, cacheKey);
    if (examinerResult == null) {
      PageStatisticsCollector statisticsCollector = new PageStatisticsCollector();
      PageExaminer pageExaminer = null;

      try {

        PageStatistics statistics = statisticsCollector.collect(page, pageRenderControls);
        if (statistics != null) {
          pageExaminer = new DefaultPageExaminer(statistics);
        } else {

          LOG.warn(PrinterLogMessages.USING_PRINT_FIX_AS_FALLBACK);
          pageExaminer = FALLBACK_EXAMINER;
        }
      } catch (JadiceException e) {
        LOG.error(PrinterLogMessages.USING_PRINT_FIX_AS_FALLBACK, e);
        pageExaminer = FALLBACK_EXAMINER;
      }
      examinerResult = pageExaminer.getResult();

      // cache the result (fallback results included) until the page's segments change
      if (examinerResult != null) {
        final Cache c = cache;

        // A listener is added on every cache miss that yields a result. It removes this key on the
        // first added, modified or removed segment and then unregisters itself.
        cache.put(page, cacheKey, examinerResult, 300);
        page.addPageListener(new PageListenerAdapter() {

          private boolean alreadyRemoved = false;

          private void removeCachedResults() {
            // Guards against a second event reaching the listener before it has been unregistered.
            if (alreadyRemoved) {
              return;
            }
            // The first event drops the entry, if still cached, and detaches this listener from
            // the page.
            c.remove(page, cacheKey);
            alreadyRemoved = true;
            page.removePageListener(this);
          }

          @Override
          public void pageSegmentAdded(PageSegmentEvent event) {
            removeCachedResults();
          }

          @Override
          public void pageSegmentModified(PageSegmentEvent event) {
            removeCachedResults();
          }

          @Override
          public void pageSegmentRemoved(PageSegmentEvent event) {
            removeCachedResults();
          }

        });
      }
    }
    return examinerResult;
  }
}
