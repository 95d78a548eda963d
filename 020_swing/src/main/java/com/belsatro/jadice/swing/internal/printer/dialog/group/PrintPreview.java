package com.belsatro.jadice.swing.internal.printer.dialog.group;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.printer.PrintJobConfiguration;
import com.belsatro.jadice.printer.Printer;
import com.belsatro.jadice.printer.PrinterLogMessages;
import com.belsatro.jadice.printer.internal.render.PreviewRenderer;
import com.belsatro.jadice.printer.internal.render.PrintRendererRequest;
import com.belsatro.jadice.printer.internal.render.Renderer;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogShadowedPreview;
import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModelEvent;
import com.belsatro.jadice.swing.internal.printer.model.DialogModelListener;
import ca.odell.glazedlists.EventList;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.beans.PropertyVetoException;

import javax.swing.JComponent;

/**
 * Shows a preview of the current page. The actual page is referenced by an internal page number
 * kept within the range of the document's pages.
 */
public final class PrintPreview extends JComponent implements DialogModelListener {

  private static final long serialVersionUID = 1L;

  private static final QualifiedLogger LOG = LoggerFactory.getQualifiedLogger(PrintPreview.class);

  /**<li>The dialog model.</li>*/
  private final DialogModel printModel;

  /**<li>The printer.</li>*/
  private final Printer printer;

  /**<li>The PrintJobConfiguration of the print job.</li>*/
  private final PrintJobConfiguration cfg;

  /**<li>The used PageFormat.</li>*/
  private PageFormat pageFormat;

  /**<li>The scale factor from PageFormat size to preview size.</li>*/
  private double pageFormatToPreviewScale;

  /**<li>The maximum height of the previewed page.</li>*/
  private final int defaultMaxHeight = 180;

  /**<li>The maximum width of the previewed page.</li>*/
  private final int defaultMaxWidth = 180;

  /**<li>The index of the previewed page.</li>*/
  private int pageNumber = 0;

  // CONSTRUCTION

  /**
   * Creates the preview part of the print dialog.
   * 
   * @param imageSelect
   *          not used
   * @param printModel
   *          the model used for the dialog
   */
  @CallOnEDT
  public PrintPreview(final JComponent imageSelect, final DialogModel printModel) {
    // Construction and all later painting must happen on the event dispatch thread.
    TGASwingUtil.ensureEventDispatchThread();
    this.printModel = printModel;
    this.printer = printModel.getPrinter();
    // Fixed at construction. The document's pages are re-read from it on every paint and update.
    this.cfg = printer.getPrintJobConfiguration();
    // Needs printer to be set first. If printer is null, pageFormat stays null and paint does
    // nothing.
    this.updatePageFormat();
    // The 180x180 preview area plus a 10 pixel margin gives a 190x190 component.
    setPreferredSize(new Dimension(defaultMaxWidth + 10, defaultMaxHeight + 10));
    addPrintModelListener();
  }

  private void addPrintModelListener() {
    printModel.addPrintModelListener("AdjustReferenceBase", this);
    printModel.addPrintModelListener("Fit-Enabled", this);
    printModel.addPrintModelListener("Fit-Enlarge", this);
    printModel.addPrintModelListener("Fit-Rotate", this);
    printModel.addPrintModelListener("Fit-Shrink", this);
    printModel.addPrintModelListener("PrintMedia", this);
    printModel.addPrintModelListener("Orientation", this);
    printModel.addPrintModelListener("PrintElement-PageDecorator", this);
    printModel.addPrintModelListener("PrintElement-SelectedLayers", this);
    printModel.addPrintModelListener("PrintElement-SeparatorPage-Content", this);
    printModel.addPrintModelListener("PrintElement-SeparatorPage-Selection", this);
    printModel.addPrintModelListener("Selection-AllPages", this);
    printModel.addPrintModelListener("Selection-Custom", this);
    printModel.addPrintModelListener("Selection-Current", this);
  }

  // GETTER AND SETTER

  @Override
  public Dimension getMinimumSize() {
    return getPreferredSize();
  }

  /** Get the current page number. */
  int getPageNumber() {
    return pageNumber;
  }

  /** Set a new page number, triggers a repaint if the page number changed. */
  void setPageNumber(final int pageNumber) {
    if (this.pageNumber != pageNumber) {
      this.pageNumber = pageNumber;
      repaint();
    }
  }

  /**
   * Updates the page number according to the range of the document's pages.
   */
  void updatePageNumber() {
    final EventList pages = cfg.getDocument().getPages();
    // Clamped to the document's pages. With 5 pages, 7 becomes 4. With 0 pages, max(0, -1) gives
    // 0.
    setPageNumber(Math.max(0, Math.min(pageNumber, pages.size() - 1)));
  }


  // UPDATE

  /**
   * Updates the internally cached paper size, including the scale factor used to scale the paper
   * size to a preview size.
   */
  private void updatePageFormat() {
    if (printer != null) {
      // Cloned because adjustPaper scales the paper in place, so the model's page format stays at
      // full size.
      this.pageFormat = (PageFormat) printModel.getSelectedPageFormat().clone();
      this.pageFormatToPreviewScale = getScaleFactor();
      // Paper and imageable area are scaled together so the margins keep their proportions.
      adjustPaper(pageFormatToPreviewScale);
    }
  }

  /**
   * @param scaleFactor
   *          the scale factor used to scale the paper, apply to the corresponding fields of the paper
   */
  private void adjustPaper(final double scaleFactor) {
    final Paper paper = this.pageFormat.getPaper();
    paper.setImageableArea(
        paper.getImageableX() * scaleFactor,
        paper.getImageableY() * scaleFactor,
        paper.getImageableWidth() * scaleFactor,
        paper.getImageableHeight() * scaleFactor);
    paper.setSize(paper.getWidth() * scaleFactor, paper.getHeight() * scaleFactor);
    pageFormat.setPaper(paper);
  }

  /**
   * @return used to scale the paper size to a preview size
   */
  private double getScaleFactor() {
    // Fits the page inside 180x180 while keeping its aspect ratio. A 595x842 page gives min(0.302,
    // 0.214) = 0.214, which is about 127x180.
    return Math.min(
        defaultMaxWidth / pageFormat.getWidth(),
        defaultMaxHeight / pageFormat.getHeight());
  }

  // EVENTS AND OVERRIDES

  /**
   * Event handler for repaint of the preview. Must paint the paper in a scaled size (of default)
   * and the image into the paper.
   * 
   * @param graphics
   *          the graphics
   */
  @Override
  @CallOnEDT
  public void paint(final Graphics graphics) {
    super.paint(graphics);
    if (printer != null) {
      try {
        // Recomputed on every paint so that model changes not seen as events are still reflected.
        updatePageNumber();
        updatePageFormat();
        // Centers the shorter side. For 127.2x180: (int) 52.8 = 52, then 52 / 2 = 26 pixels to the
        // right.
        if (pageFormat.getWidth() < pageFormat.getHeight()) {
          graphics.translate((int) (pageFormat.getHeight() - pageFormat.getWidth()) / 2, 0);
        } else {
          graphics.translate(0, (int) (pageFormat.getWidth() - pageFormat.getHeight()) / 2);
        }
        paintShadowedPaper(graphics);

        // Print selected page:
        final EventList pages = cfg.getDocument().getPages();
        // These checks only log. An empty list or an index that is too large makes pages.get throw
        // IndexOutOfBoundsException, which the catch swallows, leaving the shadowed paper without
        // content.
        if (pages == null || pages.size() == 0) {
          if (LOG.isErrorEnabled())
            LOG.error(PrinterLogMessages.PRINTER_NO_DOCUMENT_TO_PRINT);
        }
        if (pages.size() <= pageNumber) {
          if (LOG.isErrorEnabled())
            LOG.error(PrinterLogMessages.PAGE_NOT_AVAILABLE, new Object[] { Integer
                .valueOf(pageNumber)});
        }
        final Page page = (Page) pages.get(pageNumber);
        // The renderer uses the same maximum box as the scale factor.
        final Renderer renderer = new PreviewRenderer(defaultMaxWidth, defaultMaxHeight);
        final PrintRendererRequest request = new PrintRendererRequest(System.currentTimeMillis());
        request.setPageFormat(pageFormat);
        request.setPageFormatToPreviewScale(pageFormatToPreviewScale);
        request.setPage(page);
        request.setPrintJobConfiguration(cfg);
        request.setPrinterJob(printer.getPrinterJob());
        renderer.render(request, (Graphics2D) graphics);
      } catch (IndexOutOfBoundsException e) {}
    }
  }

  private void paintShadowedPaper(Graphics graphics) {
    int width = (int) pageFormat.getWidth();
    int height = (int) pageFormat.getHeight();
    // Sized to the scaled paper, with alpha, to back the shadowed outline.
    BufferedImage bufferdImage = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
    new PrintDialogShadowedPreview(bufferdImage).paintComponent(graphics);
  }

  @Override
  public void isSubmitting(DialogModelEvent evt) {}

  /**
   * Never vetoes, so the preview does not block submission of the dialog.
   */
  @Override
  public void maySubmit(DialogModelEvent evt) throws PropertyVetoException {}

  @Override
  @CallOnEDT
  public void printModelChanged(final DialogModelEvent e) {
    // Unlike PreviewNavigation, this listener does not re-dispatch and requires the event dispatch
    // thread.
    TGASwingUtil.ensureEventDispatchThread();

    updatePageNumber();
    updatePageFormat();
    repaint();
  }
}
