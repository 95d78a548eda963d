/*
 * Applies a pan-and-zoom instruction to the current page of the first PageView in the context.
 * execute first sets a positive zoom on the current page's render settings, then, if either
 * coordinate is given, scrolls the view to a rectangle whose origin comes from the instruction and
 * whose size is the visible area converted to page units. The two private helpers turn each
 * coordinate into a left or top position, measuring from the corner the instruction names.
 */
package com.belsatro.jadice.swing.internal.executor;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.internal.instruction.Instruction;
import com.belsatro.jadice.document.internal.instruction.InstructionExecutor;
import com.belsatro.jadice.document.internal.instruction.PanAndZoomInstruction;
import com.belsatro.jadice.document.render.BaseRenderSettings;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.base.Numbers;
import com.belsatro.util.swing.action.ContextUtils;

import java.awt.Rectangle;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;

public class PanAndZoomExecutor implements InstructionExecutor {

  @Override
  public boolean pertainsTo(Class<? extends Instruction> type) {
    return PanAndZoomInstruction.class == type;
  }

  @Override
  public boolean canExecute(Instruction instruction, Collection<Object> contextObjects) {
    if (!(instruction instanceof PanAndZoomInstruction)) {
      return false;
    }

    final PageView view = ContextUtils.findFirst(contextObjects, PageView.class);
    if (view == null) {
      return false;
    }

    // A view without a current page has no page size or render settings to work with.
    return view.getCurrentPage() != null;
  }

  @Override
  public void execute(Instruction instruction, Collection<Object> contextObjects) {
    final PanAndZoomInstruction panAndZoomInstruction = (PanAndZoomInstruction) instruction;
    final PageView view = ContextUtils.findFirst(contextObjects, PageView.class);

    final BaseRenderSettings baseRenderSettings = view.getCurrentPageControls().getBaseRenderSettings();
    if (panAndZoomInstruction.getZoom() != null) {
      double d = panAndZoomInstruction.getZoom().doubleValue();
      // A zero or negative zoom is ignored and the previous zoom is kept.
      if (d > 0) {
        baseRenderSettings.setZoom((float) d);
      }
    }
    // A zoom-only instruction ends here without scrolling.
    if (panAndZoomInstruction.getXPosition() == null && panAndZoomInstruction.getYPosition() == null) {
      return;
    }

    final Rectangle visibleRect = view.getVisibleRect();
    final Page currentPage = view.getCurrentPage();
    final Dimension2D currentPageSize = currentPage.getSize();
    final double xPos = getXPosition(panAndZoomInstruction, visibleRect, currentPageSize);
    final double yPos = getYPosition(panAndZoomInstruction, visibleRect, currentPageSize);
    // The visible rectangle is mapped back through the inverse render transform, so its bounds
    // give the visible width and height in page units at the new zoom.
    final Rectangle2D bounds = baseRenderSettings.getInverseTransform(currentPageSize).createTransformedShape(
        visibleRect).getBounds2D();
    view.scrollRectToVisible(currentPage, new Rectangle2D.Double(xPos, yPos, bounds.getWidth(), bounds.getHeight()));

  }

  private double getXPosition(PanAndZoomInstruction panAndZoomInstruction, Rectangle2D visibleRect,
      Dimension2D currentPageSize) {
    double xPos;
    // A missing x keeps the current left edge of the visible rectangle.
    if (panAndZoomInstruction.getXPosition() == null) {
      xPos = visibleRect.getMinX();
    }
    else {
      // The value is clamped to the page width, then mirrored for east corners: width 600, x 100
      // with NORTHEAST gives 500; x 900 is clamped to 600 and gives 0.
      xPos = Numbers.clamp(panAndZoomInstruction.getXPosition().doubleValue(), 0, currentPageSize.getWidth());
      switch (panAndZoomInstruction.getRefCorner()) {
        case NORTHEAST:
        case SOUTHEAST:
          xPos = currentPageSize.getWidth() - xPos;
      }
    }
    return xPos;
  }

  private double getYPosition(PanAndZoomInstruction panAndZoomInstruction, Rectangle2D visibleRect,
      Dimension2D currentPageSize) {
    double yPos;
    if (panAndZoomInstruction.getYPosition() == null) {
      yPos = visibleRect.getMinY();
    }
    else {
      // Same rule vertically for south corners: height 800, y 50 with SOUTHWEST gives 750.
      yPos = Numbers.clamp(panAndZoomInstruction.getYPosition().doubleValue(), 0, currentPageSize.getHeight());
      switch (panAndZoomInstruction.getRefCorner()) {
        case SOUTHEAST:
        case SOUTHWEST:
          yPos = currentPageSize.getHeight() - yPos;
      }
    }
    return yPos;
  }
}
