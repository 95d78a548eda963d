/*
 * Zooms and scrolls the context's page view so that a region of the current page fills the visible
 * area, following the mode of a FitInstruction. calculateROI turns the instruction's optional
 * edges, measured from its reference corner, into a rectangle in page units and fills any missing
 * edge from the currently visible area. execute then derives a zoom factor for that rectangle
 * through ZoomUtil, widens the dimension the mode leaves free to what fits on screen, and scrolls
 * the result into view. canExecute requires a PageView with a current page, because execute reads
 * that page's size.
 */
package com.belsatro.jadice.swing.internal.executor;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.internal.instruction.FitInstruction;
import com.belsatro.jadice.document.internal.instruction.Instruction;
import com.belsatro.jadice.document.internal.instruction.InstructionExecutor;
import com.belsatro.jadice.document.render.BaseRenderSettings;
import com.belsatro.jadice.swing.internal.pageview.ZoomUtil;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.base.Corner;
import com.belsatro.util.swing.action.ContextUtils;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Collection;

public class FitExecutor implements InstructionExecutor {

  public FitExecutor() {
    super();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.belsatro.jadice.document.internal.instruction.InstructionExecutor#pertainsTo
   * (java.lang.Class)
   */
  @Override
  public boolean pertainsTo(Class<? extends Instruction> instructionClass) {
    // Only the exact FitInstruction class is claimed, not subclasses.
    return FitInstruction.class == instructionClass;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.belsatro.jadice.document.internal.instruction.InstructionExecutor#canExecute
   * (com.belsatro.jadice.document.internal.instruction.Instruction,
   * java.util.Collection)
   */
  @Override
  public boolean canExecute(Instruction instruction, Collection<Object> context) {
    if (!(instruction instanceof FitInstruction)) {
      return false;
    }

    PageView pageView = ContextUtils.findFirst(context, PageView.class);

    return pageView != null && pageView.getCurrentPage() != null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.belsatro.jadice.document.internal.instruction.InstructionExecutor#execute
   * (com.belsatro.jadice.document.internal.instruction.Instruction,
   * java.util.Collection)
   */
  @Override
  public void execute(Instruction instruction, Collection<Object> context) {
    FitInstruction fitInstruction = (FitInstruction) instruction;

    PageView pageView = ContextUtils.findFirst(context, PageView.class);

    Page page = pageView.getCurrentPage();
    Rectangle2D rect = calculateROI(fitInstruction, page, pageView);

    BaseRenderSettings renderSettings = pageView.getCurrentPageControls().getBaseRenderSettings();

    // The zoom is set before the widths and heights below are computed, so those device-to-base
    // conversions use the settings after the zoom change.
    renderSettings.setZoom(ZoomUtil.getZoomToAreaFactor(rect, pageView, page));

    Rectangle visRectDev = pageView.getVisibleRect();

    double w, h;
    // FIT_ROI and FIT_VERTICALLY take the visible width in base units, capped at the page width
    // right of the region; for example, page width 600, region x 100 and visible width 800 give
    // min(800, 500) = 500. In FIT_VERTICALLY the region has zero width until this step.
    switch (fitInstruction.getMode()) {
    case FIT_ROI:
    case FIT_VERTICALLY:
      w = Math.min(renderSettings.deviceToBase(visRectDev.getWidth()), page.getSize().getWidth() - rect.getX());
      break;

    default:
      w = rect.getWidth();
      break;
    }

    // Mirrors the width step: FIT_ROI and FIT_HORIZONTALLY widen the height to the visible height,
    // capped at the page height below the region's top, while other modes keep the region's own
    // height.
    switch (fitInstruction.getMode()) {
    case FIT_ROI:
    case FIT_HORIZONTALLY:
      h = Math.min(renderSettings.deviceToBase(visRectDev.getHeight()), page.getSize().getHeight() - rect.getY());
      break;

    default:
      h = rect.getHeight();
      break;
    }

    // The origin stays fixed; only the size is replaced by the values computed above.
    rect.setFrame(rect.getX(), rect.getY(), w, h);

    pageView.scrollRectToVisible(page, rect);
  }

  private Rectangle2D calculateROI(FitInstruction fitInstruction, Page page, PageView pageView) {
    Rectangle2D visible = pageView.getVisibleRect();
    BaseRenderSettings renderSettings = pageView.getCurrentPageControls().getBaseRenderSettings();
    FitInstruction.Mode mode = fitInstruction.getMode();
    Corner refCorner = fitInstruction.getRefCorner();

    // In FIT_ROI and FIT_HORIZONTALLY the top comes from the instruction, mapped from its
    // reference corner, or else from the visible area's top edge converted to base units; any
    // other mode starts at the page's top.
    double top;
    switch (mode) {
    case FIT_ROI:
    case FIT_HORIZONTALLY:
      top = null != fitInstruction.getTop() ? mapCornerVertically(refCorner, fitInstruction.getTop().doubleValue(), page) : renderSettings.deviceToBase(visible.getMinY());
      break;

    default:
      top = 0d;
      break;
    }

    double left;
    switch (mode) {
    case FIT_ROI:
    case FIT_VERTICALLY:
      left = null != fitInstruction.getLeft() ? mapCornerHorizontally(refCorner, fitInstruction.getLeft().doubleValue(), page) : renderSettings.deviceToBase(visible.getMinX());
      break;

    default:
      left = 0d;
      break;
    }

    // FIT_VERTICALLY sets right equal to left, so the region has zero width and execute supplies
    // the width later; any mode other than FIT_ROI spans the full page width.
    double right;
    switch (mode) {
    case FIT_ROI:
      right = null != fitInstruction.getRight() ? mapCornerHorizontally(refCorner, fitInstruction.getRight().doubleValue(), page) : renderSettings.deviceToBase(visible.getMaxX());
      break;

    case FIT_VERTICALLY:
      right = left;
      break;

    default:
      right = page.getSize().getWidth();
      break;
    }

    // FIT_HORIZONTALLY sets bottom equal to top, giving a zero-height band whose height execute
    // fills in later.
    double bottom;
    switch (mode) {
    case FIT_ROI:
      bottom = null != fitInstruction.getBottom() ? mapCornerVertically(refCorner, fitInstruction.getBottom().doubleValue(), page) : renderSettings.deviceToBase(visible.getMaxY());
      break;

    case FIT_HORIZONTALLY:
      bottom = top;
      break;

    default:
      bottom = page.getSize().getHeight();
      break;
    }

    // min and abs make the rectangle valid whichever edge ends up larger; for example, with a
    // south reference corner, page height 800, top 100 and bottom 700 map to 700 and 100, giving y
    // 100 and height 600.
    return new Rectangle2D.Double(Math.min(left, right), Math.min(top, bottom), Math.abs(right - left), Math.abs(bottom - top));
  }

  /**
   * South corners measure from the bottom edge, so the value is subtracted from the page height
   * (800 - 50 = 750); north corners pass it through unchanged.
   */
  private double mapCornerVertically(Corner refCorner, double val, final Page page) {
    switch (refCorner) {
    case SOUTHEAST:
    case SOUTHWEST:
      return page.getSize().getHeight() - val;
    }
    return val;
  }

  /**
   * East corners measure from the right edge, so the value is subtracted from the page width; west
   * corners pass it through unchanged.
   */
  private double mapCornerHorizontally(Corner refCorner, double val, final Page page) {
    switch (refCorner) {
    case SOUTHEAST:
    case NORTHEAST:
      return page.getSize().getWidth() - val;
    }
    return val;
  }
}
