package com.belsatro.jadice.swing.pageview;

import com.belsatro.jadice.swing.tool.EditEvent;
import com.belsatro.jadice.swing.tool.ModifierActivated;
import com.belsatro.jadice.swing.tool.MouseEditEvent;
import com.belsatro.jadice.swing.tool.Tool;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;

/**
 * The <code>PanTool</code> implements a view panning tool.
 * 
 */
public class PanTool extends Tool implements ModifierActivated {
  /**
   * All mouse button bits, in both the extended (_DOWN_MASK) and the legacy form, so that buttons
   * can be masked out of a modifier set.
   */
  private static final int ALL_BUTTONS_MASK = InputEvent.BUTTON1_DOWN_MASK
      | InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK | InputEvent.BUTTON1_MASK
      | InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_MASK;
  /**
   * Complement of the button bits: ANDing a modifier set with this keeps only the non-button
   * modifiers.
   */
  private static final int MODIFIERS_ONLY_MASK = ~(ALL_BUTTONS_MASK | InputEvent.BUTTON1_MASK
      | InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_MASK);
  private static final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
  private static final ActivationRequest ACTIVATION_VOTE = new ActivationRequest("pan page",
      HAND_CURSOR);

  /**
   * Extended modifier bits as returned by getModifiersEx(). Press and drag compare them for exact
   * equality, so the default means the left button with no other modifier held.
   */
  private int activationModifiers = InputEvent.BUTTON1_DOWN_MASK;

  private boolean useIdlePanModeCursor = true;

  private Point mouseDownPoint;
  private Rectangle mouseDownVisibleRect;

  /**
   * @return the dispatch priority
   */
  @Override
  protected int getDispatchPriority() {
    return 0;
  }

  /**
   * Events reach the base handling only while this tool is active; an inactive tool ignores them.
   */
  @Override
  protected void handleEditEvent(boolean active, EditEvent evt) {
    if (!active) {
      return;
    }
    super.handleEditEvent(active, evt);
  }

  /**
   * Exact match, so a press carrying extra modifiers (e.g. Shift) does not start a pan even if it
   * activated the tool.
   */
  @Override
  protected void handleMousePressed(MouseEditEvent evt, boolean active) {
    // only react on mouse events that were used to activate pan mode
    if (evt.getModifiersEx() != activationModifiers) {
      return;
    }

    // The press point is stored relative to the visible rectangle's origin. Example: a press at
    // (500,300) with the visible rect at (200,100) is stored as (300,200).
    mouseDownPoint = evt.getInputEvent().getPoint();
    mouseDownVisibleRect = getManager().getViewComponent().getVisibleRect();
    mouseDownPoint.translate(-mouseDownVisibleRect.x, -mouseDownVisibleRect.y);

    setCursor(HAND_CURSOR);
    evt.consume();
  }

  /**
   * The outer test requires the event modifiers to equal the button-free part of
   * activationModifiers. The inner test therefore passes only when activationModifiers has no
   * button bits; with the default BUTTON1_DOWN_MASK this returns null.
   */
  @Override
  protected ActivationRequest getActivationFeedback(MouseEditEvent evt) {
    // Does this tool provide feedback and thus act as if it is active?
    if (useIdlePanModeCursor && evt.getModifiersEx() == getModifiersMask() && evt.isWithinPageBounds()) {
      // Yes, this tool provides feedback when the relevant modifiers are
      // pressed
      if ((evt.getModifiersEx() & activationModifiers) == activationModifiers) {
        return ACTIVATION_VOTE;
      }
    }
    return null;
  }

  /**
   * A superset of the activation modifiers is enough to activate, unlike the exact match required
   * to start a pan.
   */
  @Override
  protected ActivationRequest getActivationRequestForMousePressed(MouseEditEvent evt) {
    // are all mandatory modifiers pressed?
    if (evt.isWithinPageBounds() && (evt.getModifiersEx() & activationModifiers) == activationModifiers) {
      return ACTIVATION_VOTE;
    }
    return null;
  }

  /**
   * Returns a modifier mask containing only the modifiers.
   * 
   * @return the modifier mask
   */
  private int getModifiersMask() {
    return (activationModifiers & MODIFIERS_ONLY_MASK);
  }

  /**
   * Both pointer positions are taken relative to the visible rect, so the offset stays correct
   * while the view scrolls under the pointer. Example: stored (300,200), view origin still
   * (200,100), pointer at (480,300) gives dx=-20, and the rect moves 20 to the right.
   */
  @Override
  protected void handleMouseDragged(MouseEditEvent evt, boolean active) {
    // only react on mouse events that were used to activate pan mode
    if ((!active) || (evt.getModifiersEx() != activationModifiers) || (null == mouseDownPoint)) {
      return;
    }

    // Compute drag direction and extent
    final Rectangle vr = getManager().getViewComponent().getVisibleRect();
    final Point p = evt.getInputEvent().getPoint();
    final int dx = p.x - mouseDownPoint.x - vr.x;
    final int dy = p.y - mouseDownPoint.y - vr.y;

    final Rectangle newVisibleRect = new Rectangle(mouseDownVisibleRect);
    newVisibleRect.translate(-dx, -dy);

    /*
     * Scroll to the new visible rectangle
     */
    getManager().getViewComponent().scrollRectToVisible(newVisibleRect);
    evt.consume();
  }

  /**
   * reacts on mouse released
   */
  @Override
  protected void handleMouseReleased(MouseEditEvent evt, boolean active) {
    // Only a release that ends a pan is consumed; clearing the state makes later drags be ignored.
    if (mouseDownPoint == null) {
      return;
    }
    mouseDownPoint = null;
    mouseDownVisibleRect = null;
    evt.consume();
  }

  public void setActivationModifiers(int mods) {
    this.activationModifiers = mods;
  }

  public int getActivationModifiers() {
    return this.activationModifiers;
  }

  /**
   * @param panModeCursor The panModeCursor to set.
   */
  public void setUseIdlePanModeCursor(boolean panModeCursor) {
    this.useIdlePanModeCursor = panModeCursor;
  }

  /**
   * @return Returns the useIdlePanModeCursor.
   */
  public boolean isUseIdlePanModeCursor() {
    return this.useIdlePanModeCursor;
  }

}
