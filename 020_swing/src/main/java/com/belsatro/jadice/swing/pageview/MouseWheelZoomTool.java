package com.belsatro.jadice.swing.pageview;

import com.belsatro.jadice.swing.tool.ModifierActivated;
import com.belsatro.jadice.swing.tool.MouseWheelEditEvent;
import com.belsatro.jadice.swing.tool.Tool;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;

/**
 * A {@link Tool} that handles MouseWheelEvents to zoom into and out of a {@link PageView}
 * displaying a document page.
 * <p>
 * The tool is activated via the activation modifiers (CTRL by default). You
 * can change the modifier configuration by setting the required keyboard or
 * mouse button constants via {@link MouseWheelZoomTool#setActivationModifiers(int)}
 * <p>
 * The tool uses the wheelRotation value to determine the rotation direction
 * (negative=up) and the scrollAmount divided by the scrollDivisor (see
 * {@link MouseWheelZoomTool#setScrollDivisor(int)}) as its zoom increment.
 * <p>
 * The tool will manipulate the zoom factor of the view's document controls,
 * limiting it to the range between the minimum and maximum zoom factor.
 * <p>
 * When the page is bigger then the visible range, the part of the page that is
 * under the cursor before zooming remains below the cursor after zooming
 * and scrolls when necessary.
 *
 */
public class MouseWheelZoomTool extends Tool implements ModifierActivated {

  /** The activation modifier of the tool */
  private int activationModifiers = InputEvent.CTRL_DOWN_MASK;

  /** The zoom attributes of the tool */
  private int scrollDivisor = 20;
  private float minZoomFactor = 0.05f;
  private float maxZoomFactor = 100f;

  @Override
  protected void handleMouseWheelMoved(MouseWheelEditEvent e, boolean consumed) {
    // Any one of the activation modifier bits is enough; not all of them need to be held.
    if (0 != (e.getModifiersEx() & getActivationModifiers())) {
      if ((null != getManager()) && (null != getManager().getViewComponent()) && (getManager().getViewComponent() instanceof PageView)) {
        final PageView documentViewPort = (PageView)getManager().getViewComponent();

        final int pageCount = documentViewPort.getPageCount();

        if (pageCount == 0) {
          return;
        }

        final float oldZoomFactor = documentViewPort.getCurrentPageControls().getBaseRenderSettings().getZoom();
        float newZoomFactor;
        final int rotation = e.getWheelRotation();
        final int scrollAmount = e.getScrollAmount();

        // Example: scroll amount 3, divisor 20, one notch gives a step of 1.15; two notches give
        // 1.3. Downward rotation uses the reciprocal (about 0.87), so one notch up and one down
        // cancel out unless clamped.
        float zoomStep = (1 + scrollAmount / (float)scrollDivisor * Math.abs(rotation));
        if (rotation > 0) {
          zoomStep = 1 / zoomStep;
        }

        // Clamped to the configured range; if min exceeds max, the result is always min.
        newZoomFactor = Math.max(minZoomFactor, Math.min(maxZoomFactor, oldZoomFactor * zoomStep));

        documentViewPort.getDocumentControls().getBaseRenderSettings().setZoom(newZoomFactor);

        Rectangle visible = getManager().getViewComponent().getVisibleRect();
        Point mouseZoomPosition = new Point(e.getInputEvent().getPoint());
        // Scales the mouse point by the zoom ratio. Example: (200,100) at zoom 1 to 2 becomes
        // (400,200).
        mouseZoomPosition.x = (int)(mouseZoomPosition.x * newZoomFactor / oldZoomFactor);
        mouseZoomPosition.y = (int)(mouseZoomPosition.y * newZoomFactor / oldZoomFactor);

        Point vpZoomPosition = new Point(e.getInputEvent().getPoint());
        // The cursor offset inside the visible area.
        vpZoomPosition.translate(-visible.x, -visible.y);

        final Rectangle newVisible = new Rectangle(visible);
        // Places the scaled point at the same viewport offset. Example: visible.x 100, mouse x 300
        // gives offset 200; doubling the zoom gives 600, so the new x is 400.
        newVisible.x = mouseZoomPosition.x - vpZoomPosition.x;
        newVisible.y = mouseZoomPosition.y - vpZoomPosition.y;

        // Scrolling stops at the component edges, so the point stays under the cursor only while
        // the page is larger than the view.
        getManager().getViewComponent().scrollRectToVisible(newVisible);

        e.consume();
      }
    }
  }

  /** 
   * @return 1
   */
  @Override
  protected int getDispatchPriority() {
    // Higher than MouseWheelTool's 0.
    return 1;
  }

  /**
   * This is used as a divisor for the scroll amount of the MouseWheelEvent in order to
   * compute the zoom increment. Defaults to 20.
   * @return See above
   */
  public int getScrollDivisor() {
    return scrollDivisor;
  }

  /**
   * The divisor influences the size of a zoom step. Higher values
   * diminish the influence of the mouse wheel scrolling. Lower values augment
   * the zoom step.
   *
   * @param scrollDivisor the divisor for the scroll amount
   * @throws IllegalArgumentException if the divisor is not positive
   */
  public void setScrollDivisor(int scrollDivisor) {
    // A divisor of 0 would make the zoom step infinite, and a negative one would reverse or break
    // the step.
    if(scrollDivisor <= 0) {
      throw new IllegalArgumentException("The scroll divisor must be positive");
    }
    this.scrollDivisor = scrollDivisor;
  }

  /**
   * Returns the lower bounding factor for the base scale of the scaled
   * transformation. Values lower then this factor are not be permitted.
   * Typically you want the user to view the whole document page at a visible
   * size, so you will set a reasonable lower bound to the base scale.
   *
   * @return the lowest allowed base scale.
   */
  public float getMinZoomFactor() {
    return minZoomFactor;
  }

  /**
   * Returns the upper bounding factor for the base scale of the scaled
   * transformation. Values greater than this factor are not permitted.
   * Typically you want the upper bound to be dependent on the pixelgrid size
   * of the rendering device, so that the zoom factor does not go beyond one
   * zoom pixel per device pixel.
   *
   * @return the greatest allowed base scale.
   */
  public float getMaxZoomFactor() {
    return maxZoomFactor;
  }

  /**
   * The lower bounding factor for the zoom factor of the transformation.
   *
   * @param minZoomFactor the lowest allowed zoom factor value
   * @see #getMinZoomFactor()
   */
  public void setMinZoomFactor(float minZoomFactor) {
    // Not checked against the maximum; see the clamp in handleMouseWheelMoved.
    this.minZoomFactor = minZoomFactor;
  }

  /**
   * The upper bounding factor for the zoom factor of the transformation.
   *
   * @param maxZoomFactor the greatest allowed zoom factor value
   * @see #getMaxZoomFactor()
   */
  public void setMaxZoomFactor(float maxZoomFactor) {
    this.maxZoomFactor = maxZoomFactor;
  }

  @Override
  public void setActivationModifiers(int activationModifiers) {
    this.activationModifiers = activationModifiers;
  }

  /**
   * Defaults to {@link InputEvent#CTRL_DOWN_MASK}.
   * 
   * @return the modifiers needed to activate this tool
   */
  @Override
  public int getActivationModifiers() {
    return activationModifiers;
  }
}
