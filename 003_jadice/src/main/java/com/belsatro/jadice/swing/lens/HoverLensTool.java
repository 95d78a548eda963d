package com.belsatro.jadice.swing.lens;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.internal.render.GraphicsContextRenderer;
import com.belsatro.jadice.document.internal.render.j2d.Graphics2DBridge;
import com.belsatro.jadice.document.internal.render.strategies.Timeout;
import com.belsatro.jadice.document.internal.render.strategies.TimeoutRenderStrategy;
import com.belsatro.jadice.document.render.BaseRenderSettings;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.render.RenderResult;
import com.belsatro.jadice.internal.swing.lens.InputModifiers;
import com.belsatro.jadice.swing.ViewComponent;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.jadice.swing.tool.EditEvent;
import com.belsatro.jadice.swing.tool.KeyEditEvent;
import com.belsatro.jadice.swing.tool.ModifierActivated;
import com.belsatro.jadice.swing.tool.MouseEditEvent;
import com.belsatro.jadice.swing.tool.RenderParameters;
import com.belsatro.jadice.swing.tool.Tool;
import com.belsatro.jadice.swing.tool.ToolManager;
import com.belsatro.util.base.AffineTransforms;
import com.belsatro.util.base.Numbers;
import com.belsatro.util.concurrent.tasks.Task;
import com.belsatro.util.concurrent.tasks.TaskExecutor;
import com.belsatro.util.concurrent.tasks.TaskScope;
import com.belsatro.util.concurrent.tasks.ThreadPoolTaskService;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.dnd.Autoscroll;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * This {@link Tool} can be used to realize a magnifying glass on mouse over.
 */
public class HoverLensTool extends Tool implements ModifierActivated {

  /**
   * Specifies the shape of the lens
   * 
   */
  public static enum HoverShape {
    /**
     * Rectangular lens
     */
    RECTANGLE,

    /**
     * Circular lens
     */
    CIRCLE
  };

  private static final Logger log = LoggerFactory.getLogger(HoverLensTool.class);

  private final class AutoscrollTimer extends Timer implements ActionListener {
    /**
     * Initial value of the dynamic acceleration factor, which will increase over time.
     */
    private static final float INITIAL_DYNAMIC_ACCELERATION = 3.0f;

    private static final float MAX_DYNAMIC_ACCELERATION = 10.0f;

    /**
     * How fast the dynamic acceleration grows.
     */
    private static final float DYNAMIC_ACCELERATION_EXPONENT = 1.1f;

    private static final long serialVersionUID = 1L;

    float dynamicAcceleration;

    private AutoscrollTimer() {
      super(Integer.MAX_VALUE, null);
      stop();
      setRepeats(true);
      // These delays are only initial values; autoscroll() overwrites both with the configured
      // delays right after it constructs the timer.
      setInitialDelay(500);
      setDelay(100);
      addActionListener(this);
    }
    @Override
    public void start() {
      // Every start begins again at the initial acceleration, so a new autoscroll never inherits
      // the speed of an earlier one.
      dynamicAcceleration = INITIAL_DYNAMIC_ACCELERATION;
      super.start();
    }

    @Override
    public void actionPerformed(ActionEvent e) {

      if (log.isDebugEnabled()) {
        log.debug("Autoscroll fire, dynamic acceleration=" + dynamicAcceleration);
      }

      final JComponent component = getManager().getViewComponent();

      if (component != null) {
        // Calculate pointer relative to the viewport visible rect.
        final Rectangle visibleRect = component.getVisibleRect();
        // autoscroll() stored the pointer relative to the visible rect's origin. Adding the
        // current origin back, after earlier scroll steps have moved it, keeps the pointer at the
        // same place within the viewport on every fire.
        final Point pointerPoint = (Point) autoscrollPoint.clone();
        pointerPoint.x += visibleRect.x;
        pointerPoint.y += visibleRect.y;
        // Determine, if autoscrolling or timer stop is necessary.
        boolean isVisible = false;
        // Scroll using the scroll bars of the enclosing scroll pane.
        final JScrollPane scrollPane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, component);
        if (scrollPane != null) {
          final JScrollBar hsb = scrollPane.getHorizontalScrollBar();
          final JScrollBar vsb = scrollPane.getVerticalScrollBar();
          // Scrolling left happens only while the visible rect has not yet reached the component's
          // left edge. The same edge test guards each of the other three directions.
          if (pointerPoint.x <= visibleRect.x + autoscrollInsets.left && visibleRect.x > component.getX()) {
            // The speed grows the deeper the pointer sits inside the inset. For example, a pointer
            // 20 px inside a 50 px inset with acceleration 3.0 gives a = (50 - 20) / 50 * 3 = 1.8,
            // which with a unit increment of 16 scrolls 28 pixels.
            float a = (((float) (visibleRect.x + autoscrollInsets.left - pointerPoint.x)) / autoscrollInsets.left) * dynamicAcceleration;
            int pixels = (int) (a * hsb.getUnitIncrement(-1));
            if (HoverLensTool.log.isDebugEnabled()) {
              HoverLensTool.log.debug("Autoscroll right by " + pixels + ", a=" + a + ", for Point " + pointerPoint); //$NON-NLS-1$ //$NON-NLS-2$
            }
            hsb.setValue(hsb.getValue() - pixels);
            isVisible = true;
          }
          else if (pointerPoint.x >= visibleRect.x + visibleRect.width - autoscrollInsets.right && visibleRect.x + visibleRect.width < component.getX() + component.getWidth()) {
            float a = (((float) (pointerPoint.x - (visibleRect.x + visibleRect.width - autoscrollInsets.right))) / autoscrollInsets.right) * dynamicAcceleration;
            int pixels = (int) (a * hsb.getUnitIncrement(1));
            if (HoverLensTool.log.isDebugEnabled()) {
              HoverLensTool.log.debug("Autoscroll right by " + pixels + ", a=" + a + ", for Point " + pointerPoint); //$NON-NLS-1$ //$NON-NLS-2$
            }
            hsb.setValue(hsb.getValue() + pixels);
            isVisible = true;
          }
          if (pointerPoint.y <= visibleRect.y + autoscrollInsets.top && visibleRect.y > component.getY()) {
            float a = (((float) (visibleRect.y + autoscrollInsets.top - pointerPoint.y)) / autoscrollInsets.top) * dynamicAcceleration;
            int pixels = (int) (a * vsb.getUnitIncrement(-1));
            if (HoverLensTool.log.isDebugEnabled()) {
              HoverLensTool.log.debug("Autoscroll up by " + pixels + ", a=" + a + ", for Point " + pointerPoint); //$NON-NLS-1$ //$NON-NLS-2$
            }
            vsb.setValue(vsb.getValue() - pixels);
            isVisible = true;
          }
          else if (pointerPoint.y >= visibleRect.y + visibleRect.height - autoscrollInsets.bottom && visibleRect.y + visibleRect.height < component.getY() + component.getHeight()) {
            float a = (((float) (pointerPoint.y - (visibleRect.y + visibleRect.height - autoscrollInsets.bottom))) / autoscrollInsets.bottom) * dynamicAcceleration;
            int pixels = (int) (a * vsb.getUnitIncrement(1));
            if (HoverLensTool.log.isDebugEnabled()) {
              HoverLensTool.log.debug("Autoscroll down by " + pixels + ", a=" + a + ", for Point " + pointerPoint); //$NON-NLS-1$ //$NON-NLS-2$
            }
            vsb.setValue(vsb.getValue() + pixels);
            isVisible = true;
          }
          // Stop the timer, if scrolling is done.
          if (!isVisible) {
            stop();
          }
        }
        // Keep increasing dynamic acceleration
        dynamicAcceleration = Math.min(MAX_DYNAMIC_ACCELERATION, dynamicAcceleration * DYNAMIC_ACCELERATION_EXPONENT);
      }
    }
  }

  /**
   * Defines the basic stroke that is used to draw the border of the lens.
   */
  private static final Stroke PLAIN_STROKE = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

  private boolean frozen = false;

  /** The beans bound {@code PageView} */
  private PageView pageView;

  /** The section of the PageView that has become 'damaged' during the lens movement */
  private final Rectangle damage = new Rectangle();

  /**
   * A {@link PropertyChangeListener} that resets this tool as soon as the pageview switches to a new {@link Page}.
   */
  private final PageViewListener pvListner = new PageViewListener();

  /**
   * The {@link TaskExecutor} used to invoke the rendering
   */
  private final TaskExecutor<RenderResult> taskExecutor = ThreadPoolTaskService.getDefault().getExecutor(new TaskScope<RenderResult>() {
    @Override
    public void taskCompleted(RenderResult result) {
      // Only a result that reports damage needs a repaint.
      if (!result.hasDamage()) {
        return;
      }
      repaintDamage();
    }

    // A failed task still repaints, so the damaged region is redrawn.
    public void taskFailed(Task<RenderResult> task, Throwable t) {
      repaintDamage();
    }
  });

  /**
   * The {@link Timeout} used to invoke the rendering
   */
  private final Timeout renderTimeout = new Timeout(100);

  /**
   * The {@link GraphicsContextRenderer} used to perform the rendering
   */
  private final GraphicsContextRenderer graphicsContextRenderer = new GraphicsContextRenderer(new TimeoutRenderStrategy(taskExecutor, renderTimeout));

  /** The current page */
  private Page currentPage;

  /** The autoscroll initial delay */
  private int initialAutoscrollDelay = 400;

  /** The autoscroll repeat delay */
  private int repeatAutoscrollDelay = 100;

  /** Render priority to use. */
  protected int getRenderPriority() {
    return 5;
  }

  /**
   * A {@link PropertyChangeListener} that resets the {@link HoverLensTool} as soon as the pageview switches to a new
   * {@link Page}.
   */
  private class PageViewListener implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent evt) {

      if (FrozenStateMode.DISABLED == getFrozenStateMode()) {
        return;
      }

      final String name = evt.getPropertyName();

      // Changing the document always unfreezes the lens. Changing the page unfreezes it only in
      // RESET_ON_PAGE_CHANGE mode.
      if ("document".equals(name) || (FrozenStateMode.RESET_ON_PAGE_CHANGE == getFrozenStateMode() && "currentPageIndex".equals(name))) {
        setFrozen(false);

        // As a first reaction we repaint, just to clean up the last lens image. The real
        // clean-up will happen at the next MouseMotion event.
        getManager().getViewComponent().repaint();
      }

    }
  }

  protected Point2D fullScaleLensPosition = new Point2D.Double();
  private Point lastLensCenterPoint;

  /**
   * Does nothing; the enabled state is ignored by this tool.
   */
  protected void setEnabled(boolean enabled) {}

  protected void setManager(ToolManager newManager) {
    // The listener is removed from the previous page view before switching, so an old view cannot
    // keep resetting this tool.
    if (pageView != null) {
      pageView.removePropertyChangeListener(pvListner);
    }

    super.setManager(newManager);

    if (getManager() != null) {
      final ViewComponent tc = getManager().getViewComponent();
      // Only a PageView gets the listener. Any other view component leaves pageView null, and the
      // lens then does nothing.
      if (tc instanceof PageView) {
        pageView = (PageView) tc;
        pageView.addPropertyChangeListener(pvListner);
      }
      else {
        pageView = null;
      }
    }
  }

  protected ActivationRequest getActivationFeedback(final MouseEditEvent e) {
    return getActivationRequest(e);
  }

  protected ActivationRequest getActivationRequest(final EditEvent ev) {
    // The "magnify" request is returned only while the manager reports this tool class as active;
    // otherwise the event is not claimed.
    if (getManager().isActive(getClass()))
      return new ActivationRequest("magnify");
    return null;
  }

  /**
   * Forwards the event to the super implementation only while this tool is active.
   * 
   * @param active <code>true</code> when this tool has been successfully activated.
   * @param ev an event that was created from an MouseEvent or KeyEvent.
   */
  protected void handleEditEvent(boolean active, EditEvent ev) {
    if (active) {
      super.handleEditEvent(active, ev);
    }
  }

  protected void handleKeyPressed(KeyEditEvent e, boolean active) {
    // A key code of 0 (VK_UNDEFINED) disables resizing; both size keys must be set.
    if (pageView == null || incrementalSizeKeyCode == 0 || decrementalSizeKeyCode == 0) {
      return;
    }

    // Only Shift, Alt and Ctrl are compared. The default modifier of -1 can never equal the masked
    // value, so a size key stays inactive until its modifier is set.
    if ((e.getModifiersEx() & RELEVANT_MODIFIERS) == incrementalSizeModifier && e.getKeyCode() == incrementalSizeKeyCode) {
      final Dimension visibleRectSize = pageView.getVisibleRect().getSize();
      final Dimension hoverSize = getHoverSize();
      // The lens grows in 5 px steps only while the new size stays below the shorter side of the
      // visible rect. For example, with a 600 px high view, 590 grows to 595, but 595 does not
      // grow to 600.
      if (Math.max(hoverSize.width + 5, hoverSize.height + 5) < Math.min(visibleRectSize.width, visibleRectSize.height)) {
        setHoverSize(new Dimension(hoverSize.width + 5, hoverSize.height + 5));
        e.consume();
      }
    }
    if ((e.getModifiersEx() & RELEVANT_MODIFIERS) == decrementalSizeModifier && e.getKeyCode() == decrementalSizeKeyCode) {
      final Dimension hoverSize = getHoverSize();
      // The lens shrinks in 5 px steps down to 55 px. From 60 it shrinks to 55; from 55 it does
      // not shrink further.
      if (hoverSize.width > 55 && hoverSize.height > 55) {
        setHoverSize(new Dimension(hoverSize.width - 5, hoverSize.height - 5));
        e.consume();
      }
    }
  }

  protected void handleMousePressed(final MouseEditEvent e, boolean active) {
    if (!e.hasPageContext()) {
      return;
    }
    // A popup or right-button press that carries the activation modifiers is consumed, so it
    // cannot open a context menu while the lens is being toggled.
    if (e.getInputEvent().isPopupTrigger() || SwingUtilities.isRightMouseButton(e.getInputEvent())) {
      if ((e.getModifiersEx() & activationModifiers) == activationModifiers) {
        e.consume();
        return;
      }
    }

    if (isFrozen()) {
      return;
    }

    if (useClickScaling) {
      e.consume();
    }
  }

  protected void handleMouseReleased(final MouseEditEvent e, boolean active) {
    if (!e.hasPageContext()) {
      return;
    }
    if (isFrozen()) {
      return;
    }
    if (useClickScaling) {
      e.consume();
    }
  }

  protected void handleMouseClicked(final MouseEditEvent e, boolean active) {
    if (!e.hasPageContext()) {
      return;
    }
    final MouseEvent inputEvent = e.getInputEvent();
    if (mayToggleFrozenState(e)) {
      if (InputModifiers.matchMouseButtonAndModifiers(inputEvent, activationModifiers)) {
        setFrozen(!isFrozen());
        if (!isFrozen()) {
          // After unfreezing, the lens is redrawn at once at the click position instead of waiting
          // for the next mouse move.
          handleMouseMoved(e, active);
        }
        e.consume();
        return;
      }
    }
    if (!useClickScaling || isFrozen()) {
      return;
    }

    // setScale() ignores values below the minimum. With the defaults (1.5, step 0.25, minimum
    // 0.5), decrementing stops at 0.5.
    if (InputModifiers.matchMouseButtonAndModifiers(inputEvent, decrementalScaleMouseButton, decrementalScaleModifier)) {
      setScale(getScale() - defaultScaleStep);
      e.consume();
    }
    else if (InputModifiers.matchMouseButtonAndModifiers(inputEvent, incrementalScaleMouseButton, incrementalScaleModifier)) {
      setScale(getScale() + defaultScaleStep);
      e.consume();
    }
    if (useClickScaling) {
      e.consume();
    }
  }

  private boolean mayToggleFrozenState(final MouseEditEvent e) {
    if (FrozenStateMode.DISABLED == getFrozenStateMode()) {
      return false;
    }

    // While frozen with changeFrozenStateInLensArea set, only a click inside the last drawn lens
    // shape, in document coordinates, may toggle. Before the first paint there is no shape, so no
    // click qualifies.
    if (changeFrozenStateInLensArea && isFrozen()) {
      if (e.hasPageContext()) {
        return hoverLensShape != null && hoverLensShape.contains(e.getDocumentPoint());
      }
      return false;
    }
    return true;
  }

  protected void handleMouseDragged(final MouseEditEvent e, boolean active) {
    handleMouseMoved(e, active);
  }

  protected void handleMouseMoved(final MouseEditEvent e, boolean active) {
    if (pageView == null) {
      return;
    }

    // Focus is requested so that the size keys reach the page view. This only happens when at
    // least one size key is configured.
    if (pageView != null && (incrementalSizeKeyCode != 0 || decrementalSizeKeyCode != 0) && !pageView.hasFocus()) {
      pageView.requestFocus();
    }
    // Outside any page, the leftover lens area is repainted and nothing new is drawn.
    if (!e.hasPageContext()) {
      repaintDamage();
      return;
    }
    // A frozen lens ignores movement; its position and page stay as they were.
    if (isFrozen()) {
      return;
    }

    // perform autoscroll if necessary
    if (autoScrollModeOn) {
      autoscroll(e);
    }

    currentPage = e.getPage();

    // save for painting
    fullScaleLensPosition = restrictToPageBounds ? e.getConstrainedDocumentPoint() : e.getDocumentPoint();

    // The click point is optionally constrained to the page bounds:
    final Point clickPt = (restrictToPageBounds ? restrictToPageBounds(e.getInputEvent().getPoint(), e.getRenderedPageBounds()) : e.getInputEvent().getPoint());

    // Damage both, the old and the new area
    damage(new Rectangle(clickPt.x - hoverSize.width / 2 - 5, clickPt.y - hoverSize.height / 2 - 5, hoverSize.width + 10, hoverSize.height + 10));
    if (null != lastLensCenterPoint) {
      // The previous lens area is computed with the current hover size.
      damage(new Rectangle(lastLensCenterPoint.x - hoverSize.width / 2 - 5, lastLensCenterPoint.y - hoverSize.height / 2 - 5, hoverSize.width + 10, hoverSize.height + 10));
    }

    // Repaint the total dirty region
    repaintDamage();

    // The centre is stored only after the repaint, so the next move can erase this lens.
    lastLensCenterPoint = clickPt;
  }

  /**
   * Mark the {@code Rectangle} as 'damaged' to be repainted.
   */
  private void damage(final Rectangle r) {
    if (damage.isEmpty()) {
      damage.setBounds(r);
    }
    else {
      // repaintDamage() clears the rectangle by zeroing its size but keeps its old location, so
      // adding to it while empty would stretch the union back to that stale corner. Only a
      // non-empty rectangle is merged; an empty one is simply replaced.
      damage.add(r);
    }
  }

  /**
   * Repaint damaged areas of the pageview and reset them again.
   */
  private void repaintDamage() {
    if (pageView != null && !damage.isEmpty()) {
      pageView.repaint(damage);
      damage.setSize(0, 0);
    }
  }

  private void autoscroll(MouseEditEvent e) {
    JComponent autoscrollSource = e.getSource();
    // Autoscroll is driven only for sources that implement Autoscroll.
    if (null != autoscrollSource && (autoscrollSource instanceof Autoscroll)) {
      final Rectangle visibleRect = autoscrollSource.getVisibleRect();
      autoscrollPoint = (Point) e.getInputEvent().getPoint().clone();
      // Calculate pointer relative to the viewport visible rect.
      autoscrollPoint.x -= visibleRect.x;
      autoscrollPoint.y -= visibleRect.y;
      if (shouldAutoscroll(e.getInputEvent().getPoint(), autoscrollInsets, visibleRect)) {
        // A fresh timer is created only when none is running, so repeated moves inside the insets
        // do not restart the acceleration.
        if (null == autoscrollTimer || !autoscrollTimer.isRunning()) {
          autoscrollTimer = new AutoscrollTimer();
          autoscrollTimer.setInitialDelay(getInitialAutoscrollDelay());
          autoscrollTimer.setDelay(getRepeatAutoscrollDelay());
          autoscrollTimer.start();
          log.debug("Autoscroll start");
        }
      }
      else if (null != autoscrollTimer && autoscrollTimer.isRunning()) {
        autoscrollTimer.stop();
        autoscrollTimer = null;
        log.debug("Autoscroll stop");
      }
    }
  }

  /**
   * Returns <code>true</code> if the location lies within the autoscroll insets of the given rectangle.
   */
  private boolean shouldAutoscroll(Point location, final Insets autoscrollInsets, final Rectangle r) {
    // The location and the rectangle are both in the source component's coordinates.
    return location.x <= r.x + autoscrollInsets.left || location.x >= r.x + r.width - autoscrollInsets.right || location.y <= r.y + autoscrollInsets.top
        || location.y >= r.y + r.height - autoscrollInsets.bottom;
  }

  private static Point restrictToPageBounds(final Point p, final Rectangle pageBounds) {
    final Point result = new Point();
    // The point is clamped to the rendered page bounds. For example, x = 900 with bounds 100..800
    // becomes 800.
    result.x = (int) Numbers.clamp(p.x, pageBounds.getMinX(), pageBounds.getMaxX());
    result.y = (int) Numbers.clamp(p.y, pageBounds.getMinY(), pageBounds.getMaxY());
    return result;
  }

  /** The format used to render the scale text. */
  private MessageFormat textFormat = new MessageFormat("{0,choice,0#{1,number,integer}%|1#{1,number,'#.##'}x}");

  private FrozenStateMode frozenStateMode = FrozenStateMode.RESET_ON_PAGE_CHANGE;

  private static final int RELEVANT_MODIFIERS = InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK;
  private static final int RELEVANT_BUTTONS = InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK;
  private static final int MASK_ALL_RELEVANT = RELEVANT_MODIFIERS | RELEVANT_BUTTONS;
  private static final float TEXT_SIZE = 12.0f;

  // Default scale
  private float defaultScale = 1.5f;
  // Current scale
  private float scale = defaultScale;
  // minimum scale
  private float minimumScale = 0.5f;
  /** The default scale step */
  private float defaultScaleStep = 0.25f;

  /** <code>true</code> if the hover mode should automatically scroll when the cursor reaches the borders. */
  private boolean autoScrollModeOn = true;

  /** The autoscroll insets within which the lens is continuously scrolled */
  private Insets autoscrollInsets = new Insets(50, 50, 50, 50);

  /** <code>true</code> if additional scaling can be done using the mouse */
  private boolean useClickScaling = true;

  /** <code>true</code> if you can leave the frozen state only by clicking inside the magnifier. */
  private boolean changeFrozenStateInLensArea = false;

  /** <code>true</code> if the lens has to respect the page bounds when magnifying */
  private boolean restrictToPageBounds = true;

  /** The hover lens dimension */
  private Dimension hoverSize = new Dimension(150, 150);

  /** The hover shape */
  private HoverShape hoverShape = HoverShape.CIRCLE;

  /** The mouse button and modifier mask used to toggle the frozen state of the lens */
  private int activationModifiers = InputEvent.BUTTON1_DOWN_MASK | InputEvent.CTRL_DOWN_MASK;

  /** The incremental scale mouse button */
  private int incrementalScaleMouseButton = MouseEvent.BUTTON1;

  /** The modifier mask used to accept an incremental scaling mouse button */
  private int incrementalScaleModifier = -1;

  /** The decremental scale mouse button */
  private int decrementalScaleMouseButton = MouseEvent.BUTTON3;

  /** The modifier mask used to accept a decremental scaling mouse button */
  private int decrementalScaleModifier = -1;

  /** The incremental size key code */
  private int incrementalSizeKeyCode = KeyEvent.VK_UNDEFINED;

  /** The modifier mask used for the incremental size key code */
  private int incrementalSizeModifier = -1;

  /** The decremental size key code */
  private int decrementalSizeKeyCode = KeyEvent.VK_UNDEFINED;

  /** The modifier mask used for the decremental size key code */
  private int decrementalSizeModifier = -1;

  private final boolean useAbsoluteMagnification = false;

  private Timer autoscrollTimer;

  /** The last pointer location relative to the visible rect, used for autoscrolling */
  private Point autoscrollPoint;

  /**
   * Creates a new HoverLensTool instance having the default magnifier scale.
   */
  public HoverLensTool() {}

  /**
   * Resets the scale to the default scale.
   */
  public void resetScale() {
    setScale(defaultScale);
  }

  /**
   * Returns the current magnification scale relative to 1 for no magnification.
   * 
   * @return the current magnification scale relative to 1 for no magnification.
   */
  public float getScale() {
    return scale;
  }

  /**
   * Sets the magnification scale relative to 1 for no magnification.
   * 
   * @param s the new magnification.
   */
  public void setScale(float s) {
    // Values below the minimum are ignored rather than clamped.
    if (s < minimumScale)
      return;
    // The scale is rounded to five decimals so that repeated step additions do not drift. For
    // example, 1.2500001 becomes 1.25.
    scale = Math.round(s * 100000f) / 100000f;
    if (null != pageView)
      pageView.repaint();
  }

  /**
   * Renders the sub-image
   * 
   * @param p RenderParameters for this step.
   * @param active <code>true</code> if the lens is to be rendered in this step.
   */
  protected void render(RenderParameters p, boolean active) {
    if (active) {
      final Page page = p.getPage();

      // Nothing is drawn until a mouse move has set currentPage to this page. Unfreezing clears
      // currentPage so that the stale lens disappears.
      if (null == page || null == currentPage || currentPage != page) {
        return;
      }

      final Graphics2D g = p.getGraphics();
      final RenderControls renderControls = p.getRenderControls();
      final long start = System.currentTimeMillis();
      // normalize render context
      final Shape oldClip = g.getClip();
      final AffineTransform oldTransform = g.getTransform();

      // The shape is created lazily; setHoverShape() clears it so the next paint picks up the new
      // shape.
      if (hoverLensShape == null)
        hoverLensShape = getLensShape();

      RectangularShape hoverShapeInDocumentCoords = hoverLensShape;

      final BaseRenderSettings bRenderParams = renderControls.getBaseRenderSettings();
      // At 90 or 270 degrees of rotation, width and height are swapped. This is because the lens
      // frame is built in document coordinates, and the rotation turns it back into the on-screen
      // size.
      boolean swap = (bRenderParams.getRotation() == BaseRenderSettings.Rotation.ROT_090 || bRenderParams.getRotation() == BaseRenderSettings.Rotation.ROT_270);
      final Dimension size = swap ? new Dimension(hoverSize.height, hoverSize.width) : hoverSize;
      // Half the on-screen lens size is converted to base units and used as the corner offset from
      // the lens centre.
      hoverShapeInDocumentCoords.setFrameFromCenter(fullScaleLensPosition.getX(), fullScaleLensPosition.getY(),
          fullScaleLensPosition.getX() + bRenderParams.deviceToBase(size.width / 2), fullScaleLensPosition.getY()
              + bRenderParams.deviceToBase(size.height / 2));

      Shape deviceHoverShape = AffineTransforms.createTransformedShape(bRenderParams.getAffineTransform(page.getSize()), hoverShapeInDocumentCoords);

      // The lens is skipped when it does not touch the area being repainted.
      if (!deviceHoverShape.getBounds().intersects(oldClip.getBounds())) {
        // if hover area is not in paint area, don't paint
        return;
      }

      // A rectangular lens can use a plain integer clip. Other shapes need an Area intersection
      // with the existing clip.
      if (getHoverShape() == HoverShape.RECTANGLE) {
        final Rectangle clip = deviceHoverShape.getBounds().intersection(oldClip.getBounds());
        g.setClip(clip.x, clip.y, clip.width, clip.height);
      } else {
        // clip to the intersection of the old clip and the lens shape
        final Area area = new Area(oldClip);
        area.intersect(new Area(deviceHoverShape));
        g.setClip(area);
      }

      // The zoom is changed on a snapshot so that the view's own render controls keep their zoom.
      final RenderControls controls = renderControls.createSnapshot();

      controls.getBaseRenderSettings().setZoom((renderControls.getBaseRenderSettings().getZoom() * scale));

      Point pLensInDeviceCoordinates = new Point();
      // render node in target position
      controls.getBaseRenderSettings().getAffineTransform(page.getSize()).transform(fullScaleLensPosition, pLensInDeviceCoordinates);
      Point pInDeviceCoordinates = new Point();
      bRenderParams.getAffineTransform(page.getSize()).transform(fullScaleLensPosition, pInDeviceCoordinates);
      // shift so that the magnified lens position coincides with the unmagnified one
      g.translate(-pLensInDeviceCoordinates.x + pInDeviceCoordinates.x, -pLensInDeviceCoordinates.y + pInDeviceCoordinates.y);
      try {
        // The timeout is restarted for each lens paint. Rendering runs through the timeout
        // strategy on the task executor, whose scope repaints the damaged region when a task
        // finishes or fails.
        this.renderTimeout.start();
        this.graphicsContextRenderer.render(page, new Graphics2DBridge(g), controls);
      }
      catch (JadiceException e) {
        // rendering failures are ignored
      }

      // draw boundary
      g.setTransform(oldTransform);
      g.setClip(oldClip);
      g.setColor(isFrozen() ? Color.red : Color.gray);
      g.setStroke(PLAIN_STROKE);
      g.draw(deviceHoverShape);

      // The font is derived only when the size or style differs, which avoids creating a new font
      // on every paint.
      if (g.getFont().getSize() != TEXT_SIZE || g.getFont().getStyle() != Font.BOLD) {
        g.setFont(g.getFont().deriveFont(Font.BOLD, TEXT_SIZE));
      }

      final Point textOrigin = deviceHoverShape.getBounds().getLocation();
      final Icon icon = UIManager.getIcon("Jadice.icons.TB_ZOOM_LOCK");
      if (null != icon && isFrozen()) {
        icon.paintIcon(pageView, g, textOrigin.x, textOrigin.y);
        // When the lock icon is painted, the text moves right by the icon's width so the two do
        // not overlap.
        textOrigin.x += icon.getIconWidth();
      }

      // The format receives {0} = 1, {1} = the scale and {2} = 1 when frozen, otherwise 0. With
      // the default format and argument 1, a scale of 1.5 is shown as "1.5x".
      final String str = this.textFormat.format(new Object[] { 
          new Integer(1), 
          new Float(getScale() * 1),
          new Integer(isFrozen() ? 1 : 0) });

      g.setColor(isFrozen() ? Color.RED : Color.WHITE);
      // the text starts at the top left corner of the lens bounds, the baseline is offset by the font ascent
      final int textX = textOrigin.x;
      final int textY = textOrigin.y + g.getFontMetrics().getAscent();
      // draw outline
      final int maxDelta = isFrozen() ? 1 : 2;
      for (int dx = -maxDelta; dx <= maxDelta; ++dx) {
        for (int dy = -maxDelta; dy <= maxDelta; ++dy) {
          g.drawString(str, textX + dx, textY + dy);
        }
      }
      g.setColor(Color.black);
      g.drawString(str, textX, textY);
      final long end = System.currentTimeMillis();
      if (log.isDebugEnabled()) {
        log.debug("Hover lens rendering took " + (end - start) + " ms. -> " + ((start - end)!=0?1000 / (end - start):0) + " fps.");
      }
    }
  }
  private RectangularShape hoverLensShape;

  private RectangularShape getLensShape() {
    // RECTANGLE gives a rectangle frame; CIRCLE gives an ellipse, which is a circle only when
    // width and height are equal.
    switch(hoverShape) {
      case RECTANGLE:
        return new Rectangle2D.Double();
      default:
        return new Ellipse2D.Double();
    }
  }

  /**
   * Returns the dimensions of the hover lens (the size of the magnified area on screen).
   * 
   * @return the hover size
   */
  public Dimension getHoverSize() {
    return hoverSize;
  }

  /**
   * Sets the dimensions of the hover lens (the size of the magnified area on screen).
   * 
   * @param newHoverSize
   */
  public void setHoverSize(final Dimension newHoverSize) {
    if (newHoverSize == null)
      throw new IllegalArgumentException("hoverSize must not be null");
    if (newHoverSize.height <= 0)
      throw new IllegalArgumentException("height must be greater zero");
    if (newHoverSize.width <= 0)
      throw new IllegalArgumentException("width must be greater zero");
    // The given Dimension is stored as is, not copied.
    hoverSize = newHoverSize;
    if (null != pageView) {
      pageView.repaint();
    }
  }

  /**
   * Returns the hover shape.
   * 
   * @return the hover shape.
   */
  public HoverShape getHoverShape() {
    return hoverShape;
  }

  /**
   * Sets the hover shape.
   * 
   * @param hoverShape
   */
  public void setHoverShape(final HoverShape hoverShape) {
    this.hoverShape = hoverShape;
    this.hoverLensShape = null;
    if (null != pageView) {
      pageView.repaint();
    }
  }

  /**
   * Returns <code>true</code> if hover pans automatically when the cursor approaches the borders of the view.
   * 
   * @return the value
   */
  public boolean isAutoScrollModeOn() {
    return autoScrollModeOn;
  }

  /**
   * Sets <code>true</code> if hover pans automatically when the cursor approaches the borders of the view or not. The
   * default is on.
   * 
   * @param autoScrollModeOn <code>true</code> if hover pans automatically when the cursor approaches the borders of the
   *          view.
   */
  public void setAutoScrollModeOn(boolean autoScrollModeOn) {
    this.autoScrollModeOn = autoScrollModeOn;
  }

  /**
   * Returns frozen state.
   * 
   * @return the isFrozen state
   */
  public boolean isFrozen() {
    return frozen;
  }

  /**
   * Sets frozen state of the hover function. This state has only effect on mouse moved events.
   * 
   * @param isFrozen the new frozen state
   */
  public void setFrozen(boolean isFrozen) {
    // In DISABLED mode the frozen state never changes, which is why setFrozenStateMode() unfreezes
    // before switching to DISABLED.
    if (FrozenStateMode.DISABLED != getFrozenStateMode() && this.frozen != isFrozen) {
      this.frozen = isFrozen;

      if (!this.frozen) {
        // Clear the lens so that the last frozen state is not shown anymore.
        currentPage = null;
      }

      if (pageView != null) {
        pageView.repaint();
      }
    }
  }

  /**
   * Gets the mode in which the HoverLens respects / ignores the frozen State.
   */
  public FrozenStateMode getFrozenStateMode() {
    return frozenStateMode;
  }

  /**
   * Sets the mode in which the HoverLens respects / ignores the frozen State.
   * 
   * @param newMode
   */
  public void setFrozenStateMode(FrozenStateMode newMode) {
    if (newMode == null) {
      throw new NullPointerException("frozenStateMode must not be null.");
    }
    // Leaving the frozen state before disabling it, so the last frozen lens is not kept.
    if (FrozenStateMode.DISABLED == newMode) {
      setFrozen(false);
    }
    frozenStateMode = newMode;
  }

  /**
   * Sets the mouse button used to increase the magnification.
   * 
   * @param incrementalScaleMouseButton A String parsable using {@link InputModifiers#parseMouseButton(String)}.
   */
  public void setIncrementalScaleMouseButton(String incrementalScaleMouseButton) {
    setIncrementalScaleMouseButton(InputModifiers.parseMouseButton(incrementalScaleMouseButton));
  }

  /**
   * @param incrementalScaleMouseButton the incrementalScaleMouseButton to set
   */
  public void setIncrementalScaleMouseButton(int incrementalScaleMouseButton) {
    this.incrementalScaleMouseButton = incrementalScaleMouseButton;
  }

  /**
   * Sets the modifiers used to increase the magnification.
   * 
   * @param incrementalScaleModifier a String parsable using
   *          {@link InputModifiers#parseModifierMask(java.lang.String)}.
   */
  public void setIncrementalScaleModifier(String incrementalScaleModifier) {
    setIncrementalScaleModifier(InputModifiers.parseModifierMask(incrementalScaleModifier));
  }

  /**
   * @param incrementalScaleModifier the incrementalScaleModifier to set
   */
  public void setIncrementalScaleModifier(int incrementalScaleModifier) {
    this.incrementalScaleModifier = incrementalScaleModifier;
  }

  /**
   * @param decrementalScaleMouseButton
   */
  public void setDecrementalScaleMouseButton(String decrementalScaleMouseButton) {
    setDecrementalScaleMouseButton(InputModifiers.parseMouseButton(decrementalScaleMouseButton));
  }

  /**
   * @param decrementalScaleMouseButton
   */
  public void setDecrementalScaleMouseButton(int decrementalScaleMouseButton) {
    this.decrementalScaleMouseButton = decrementalScaleMouseButton;
  }

  /**
   * @param decrementalScaleModifier
   */
  public void setDecrementalScaleModifier(String decrementalScaleModifier) {
    setDecrementalScaleModifier(InputModifiers.parseModifierMask(decrementalScaleModifier));
  }

  /**
   * @param decrementalScaleModifier
   */
  public void setDecrementalScaleModifier(int decrementalScaleModifier) {
    this.decrementalScaleModifier = decrementalScaleModifier;
  }

  /**
   * Sets the key code to press for increased hover size
   * 
   * @param incrementalSizeKeyCode the key code to press for increased hover size
   */
  public void setIncrementalSizeKeyCode(int incrementalSizeKeyCode) {
    this.incrementalSizeKeyCode = incrementalSizeKeyCode;
  }

  /**
   * Sets the modifiers used with the incremental size key.
   * 
   * @param incrementalSizeModifier a String parsable using
   *          {@link InputModifiers#parseModifierMask(java.lang.String)}.
   */
  public void setIncrementalSizeModifier(String incrementalSizeModifier) {
    setIncrementalSizeModifier(InputModifiers.parseModifierMask(incrementalSizeModifier));
  }

  /**
   * @param incrementalSizeModifier the incrementalSizeModifier to set
   */
  public void setIncrementalSizeModifier(int incrementalSizeModifier) {
    this.incrementalSizeModifier = incrementalSizeModifier;
  }

  /**
   * @param decrementalSizeKeyCode
   */
  public void setDecrementalSizeKeyCode(int decrementalSizeKeyCode) {
    this.decrementalSizeKeyCode = decrementalSizeKeyCode;
  }

  /**
   * Sets the modifiers used with the decremental size key.
   * 
   * @param decrementalSizeModifier a String parsable using
   *          {@link InputModifiers#parseModifierMask(java.lang.String)}.
   */
  public void setDecrementalSizeModifier(String decrementalSizeModifier) {
    setDecrementalSizeModifier(InputModifiers.parseModifierMask(decrementalSizeModifier));
  }

  /**
   * @param decrementalSizeModifier
   */
  public void setDecrementalSizeModifier(int decrementalSizeModifier) {
    this.decrementalSizeModifier = decrementalSizeModifier;
  }

  /**
   * @return the activationModifiers
   */
  public int getActivationModifiers() {
    return activationModifiers;
  }

  /**
   * @param activationModifiers the activationModifiers to set
   */
  public void setActivationModifiers(int activationModifiers) {
    // Only Shift, Alt and Ctrl together with mouse buttons 1 to 3 are accepted; any other bit is
    // rejected.
    if ((activationModifiers & MASK_ALL_RELEVANT) != activationModifiers)
      throw new IllegalArgumentException("Invalid activation modifier.");
    this.activationModifiers = activationModifiers;
  }

  /**
   * @param minimumScale the minimumScale to set
   */
  public void setMinimumScale(float minimumScale) {
    // The minimum is kept between 0.1 and the default scale as it is at the time of the call. For
    // example, 2.0 with a default of 1.5 becomes 1.5, and 0.05 becomes 0.1.
    this.minimumScale = Numbers.clamp(minimumScale, 0.1f, defaultScale);
  }

  /**
   * @return the current minimum scale
   */
  public float getMinimumScale() {
    return this.minimumScale;
  }

  /**
   * @return the defaultScaleStep
   */
  public float getDefaultScaleStep() {
    return defaultScaleStep;
  }

  /**
   * @return the incrementalScaleMouseButton
   */
  public int getIncrementalScaleMouseButton() {
    return incrementalScaleMouseButton;
  }

  /**
   * @return the incrementalScaleModifier
   */
  public int getIncrementalScaleModifier() {
    return incrementalScaleModifier;
  }

  /**
   * @return the decrementalScaleMouseButton
   */
  public int getDecrementalScaleMouseButton() {
    return decrementalScaleMouseButton;
  }

  /**
   * @return the decrementalScaleModifier
   */
  public int getDecrementalScaleModifier() {
    return decrementalScaleModifier;
  }

  /**
   * @return the incrementalSizeKeyCode
   */
  public int getIncrementalSizeKeyCode() {
    return incrementalSizeKeyCode;
  }

  /**
   * @return the incrementalSizeModifier
   */
  public int getIncrementalSizeModifier() {
    return incrementalSizeModifier;
  }

  /**
   * @return the decrementalSizeKeyCode
   */
  public int getDecrementalSizeKeyCode() {
    return decrementalSizeKeyCode;
  }

  /**
   * @return the decrementalSizeModifier
   */
  public int getDecrementalSizeModifier() {
    return decrementalSizeModifier;
  }

  /**
   * @return always false
   */
  public boolean isUseAbsoluteMagnification() {
    return useAbsoluteMagnification;
  }

  /**
   * @param defaultScaleStep the defaultScaleStep to set
   */
  public void setDefaultScaleStep(float defaultScaleStep) {
    // Steps smaller than 0.1 are raised to 0.1.
    this.defaultScaleStep = Math.max(0.1f, defaultScaleStep);
  }

  /**
   * @return the textFormat
   */
  public MessageFormat getTextFormat() {
    return textFormat;
  }

  /**
   * @param textFormat the textFormat to set
   */
  public void setTextFormat(MessageFormat textFormat) {
    this.textFormat = textFormat;
  }

  /**
   * @return the useClickScaling
   */
  public boolean isUseClickScaling() {
    return useClickScaling;
  }

  /**
   * @param useClickScaling the useClickScaling to set
   */
  public void setUseClickScaling(boolean useClickScaling) {
    this.useClickScaling = useClickScaling;
  }

  /**
   * @return the changeFrozenStateInLensArea
   */
  public boolean isChangeFrozenStateInLensArea() {
    return changeFrozenStateInLensArea;
  }

  /**
   * @param changeFrozenStateInLensArea the changeFrozenStateInLensArea to set
   */
  public void setChangeFrozenStateInLensArea(boolean changeFrozenStateInLensArea) {
    this.changeFrozenStateInLensArea = changeFrozenStateInLensArea;
  }

  public void setRestrictToPageBounds(boolean restrictToPageBounds) {
    this.restrictToPageBounds = restrictToPageBounds;
  }

  public boolean isRestrictToPageBounds() {
    return restrictToPageBounds;
  }

  /**
   * Sets the default scale used by {@link #resetScale()}.
   * 
   * @param scale
   */
  public void setDefaultScale(float scale) {
    this.defaultScale = scale;
  }

  /**
   * Gets the default scale used by {@link #resetScale()}.
   * 
   * @return the default scale
   */
  public float getDefaultScale() {
    return defaultScale;
  }

  /**
   * Sets the autoscroll insets
   * 
   * @param insets
   */
  public void setAutoscrollInsets(Insets insets) {
    autoscrollInsets = insets;
  }

  /**
   * Gets the autoscroll insets
   * 
   * @return the autoscroll insets
   */
  public Insets getAutoscrollInsets() {
    return autoscrollInsets;
  }

  /**
   * Set the delay after a mouse over the border until the first autoscroll is executed.
   * 
   * @param delay
   */
  public void setInitialAutoscrollDelay(final int delay) {
    this.initialAutoscrollDelay = delay;
  }

  /**
   * Get the delay after a mouse over the border until the first autoscroll is executed.
   * 
   * @return delay
   */
  public int getInitialAutoscrollDelay() {
    return this.initialAutoscrollDelay;
  }

  /**
   * Set the delay between consecutive autoscroll operations while in autoscrolling mode.
   * 
   * @param delay
   */
  public void setRepeatAutoscrollDelay(final int delay) {
    this.repeatAutoscrollDelay = delay;
  }

  /**
   * Get the delay between consecutive autoscroll operations while in autoscrolling mode.
   * 
   * @return delay
   */
  public int getRepeatAutoscrollDelay() {
    return this.repeatAutoscrollDelay;
  }

}
