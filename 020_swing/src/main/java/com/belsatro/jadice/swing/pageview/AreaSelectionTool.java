/*
 * Implements a mouse tool that draws, moves and resizes one rectangular selection on a page of a
 * page view, and can drag that selection out through an export handler. handleMousePressed picks
 * one of three gestures: create, move area or drag handle. Each gesture edits its own temporary
 * rectangle, repaints the changed region, and on commit passes a new AreaSelection to
 * setSelection. setSelection stores the selection and currentPage, fires a tool property change on
 * the ToolManager and updates the context toolbar. A "SelectionBus." property change from another
 * source clears this tool's selection, and render draws the committed marquee and handles only
 * while no gesture runs.
 */
package com.belsatro.jadice.swing.pageview;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.Selection;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.text.TextContentService;
import com.belsatro.jadice.swing.dnd.ExportHandler;
import com.belsatro.jadice.swing.dnd.ExportHandlerTransferHandler;
import com.belsatro.jadice.swing.internal.gui.HoverToolbar;
import com.belsatro.jadice.swing.internal.gui.MenuContributorToolbar;
import com.belsatro.jadice.swing.internal.tool.AbstractBaseTool;
import com.belsatro.jadice.swing.internal.tool.Gesture;
import com.belsatro.jadice.swing.internal.tool.Handle;
import com.belsatro.jadice.swing.internal.tool.Handles;
import com.belsatro.jadice.swing.tool.ModifierActivated;
import com.belsatro.jadice.swing.tool.MouseEditEvent;
import com.belsatro.jadice.swing.tool.RenderParameters;
import com.belsatro.jadice.swing.tool.Tool.ActivationRequest;
import com.belsatro.jadice.swing.tool.ToolManager;
import com.belsatro.util.base.AffineTransforms;
import com.belsatro.util.base.Objects;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.effect.EffectContainer;
import com.belsatro.util.swing.menu.ContributionContext;
import com.belsatro.util.swing.menu.MenuBuilder;
import com.belsatro.util.swing.menu.MenuContributor;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.dnd.DragSource;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Implements a Tool for the selection of a rectangular area on a page.
 *<p>
 *  This Tool can be activated using the given modifiers (see {@link #getActivationModifiers()}).
 * The default modifiers are BUTTON1+SHIFT.
 */
public class AreaSelectionTool extends AbstractBaseTool implements SelectionProvider, ModifierActivated {
  private static final Logger LOG = LoggerFactory.getLogger(AreaSelectionTool.class);

  /** The prefix to prepend to all {@link ToolManager} properties to make them visible on the entire {@link ToolManager}. */
  protected static final String SEL_BUS_PROPERTY_PREFIX = "SelectionBus.";

  /**
   * Holds a rectangle in document coordinates and the page it lies on. It counts as valid only
   * when the rectangle is non-empty and the page is non-null, so the no-argument instance stands
   * for "no selection".
   */
  private static class AreaSelection implements Selection {
    Rectangle bounds = new Rectangle();
    Page page;

    public AreaSelection() {
      this(new Rectangle(), null);
    }

    public AreaSelection(final Rectangle bounds, final Page page) {
      this.bounds = bounds;
      this.page = page;
    }

    /**
     * Returns a clone of the selection rectangle in document coordinates.
     * @return A {@link Rectangle} of the selection in document coordinates.
     */
    @Override
    public Rectangle2D getBounds() { return (Rectangle2D) bounds.clone(); }

    /**
     * getBounds returns a clone, so a caller that changes the returned shape does not move the
     * selection.
     */
    public Shape getShape() { return getBounds(); }

    @Override
    public Page getPage() { return page; }

    @Override
    public String getSelectedText() {
      // Returns the text the TextContentService finds inside the rectangle on this page. It
      // returns an empty string if the service finds no text selection there, and null if no
      // service instance is available.
      final TextContentService textContentService = TextContentService.getInstance();
      if (null != textContentService) {
        final Selection selectionInArea = textContentService.getSelectionInArea(page, bounds);
        return (selectionInArea!=null)?selectionInArea.getSelectedText():"";
      }
      return null;
    }

    @Override
    public boolean isValid() { return !bounds.isEmpty() && null != page; }

    /**
     * The copy refers to the same Rectangle instance and page as this object, so both share the
     * bounds; only getBounds hands out independent clones.
     */
    @Override
    protected AreaSelection clone() {
      return new AreaSelection(bounds, page);
    }
  }

  /**
   * Creates a new rectangle spanning from the press point to the current drag point.
   */
  private class CreateAreaGesture extends Gesture {
    private final Point2D start;
    private final Rectangle tmpSelection = new Rectangle();

    public CreateAreaGesture(final Point2D start) {
      this.start = start;
      setSelection(new AreaSelection(new Rectangle(1, 1, 0, 0), currentPage));
      // setSelection copies the rectangle it is given, so the committed selection never shares
      // tmpSelection. It stays empty, and so invalid, until finish commits the drawn rectangle.
      setSelection(new AreaSelection(tmpSelection, currentPage));
    }

    /**
     * Takes the union of the old and new rectangles and widens it by the handle size, so the
     * repaint also erases the previous marquee and handles. setFrameFromDiagonal normalizes the
     * corners, so dragging up and left works too. For example, start (10,10) and drag point (4,30)
     * give x=4, y=10, w=6, h=20.
     */
    @Override
    public void handle(final MouseEditEvent e) {
      // calculate affected area
      final Rectangle oldTmpSel = (Rectangle) tmpSelection.clone();

      if (e.getID() == MouseEvent.MOUSE_DRAGGED)
        tmpSelection.setFrameFromDiagonal(start, e.getConstrainedDocumentPoint());
      oldTmpSel.add(tmpSelection);

      Handles.expandRectangleByHandleSize(oldTmpSel, Handles.getHandlesForRectangleSelection(tmpSelection,
              e.getPageRenderControls()));

      // repaint this area
      getManager().repaint(currentPage, oldTmpSel);
    }

    @Override
    public void render(final RenderParameters params) {
      if (params.getPage() == currentPage)
        paintMarquee(tmpSelection, params);
    }

    @Override
    public void finish(final boolean commit) {
      // On cancel nothing is stored, so the empty selection set in the constructor remains.
      if (commit) {
        setSelection(new AreaSelection(tmpSelection, currentPage));
        updateToolbarLocation(tmpSelection);
        updateToolbarVisibility();
      }
    }
  }

  /**
   * Moves the committed rectangle without resizing it, keeping it inside the page.
   */
  private class DragAreaGesture extends Gesture {
    private final Point2D start;
    private final Point initialLocation;
    private final Rectangle tmpSelection = new Rectangle();
    private final Dimension maxSize = new Dimension();

    /**
     * Dimension stores whole numbers, so fractional page sizes are rounded up here. The start
     * point and the original location are fixed for the whole gesture, and each drag event moves
     * the rectangle relative to them.
     */
    public DragAreaGesture(final Point2D start, final Dimension2D pageSize) {
      this.start = start;
      maxSize.setSize(pageSize);
      tmpSelection.setFrame(selection.bounds);
      initialLocation = selection.bounds.getLocation();
    }

    @Override
    public void handle(final MouseEditEvent e) {
      // calculate affected area
      final Rectangle oldTmpSel = (Rectangle) tmpSelection.clone();

      if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
        final Point2D p = e.getConstrainedDocumentPoint();

        // keep the selection within the page bounds
        final int x = Math.min(Math.max(initialLocation.x + (int) p.getX() - (int) start.getX(), 0), maxSize.width - tmpSelection.width);
        final int y = Math.min(Math.max(initialLocation.y + (int) p.getY() - (int) start.getY(), 0), maxSize.height - tmpSelection.height);

        tmpSelection.setLocation(x, y);
      }
      oldTmpSel.add(tmpSelection);

      Handles.expandRectangleByHandleSize(oldTmpSel, Handles.getHandlesForRectangleSelection(tmpSelection,
              e.getPageRenderControls()));

      // repaint this area
      getManager().repaint(currentPage, oldTmpSel);
    }

    @Override
    public void render(final RenderParameters params) {
      if (params.getPage() == currentPage)
        paintMarquee(tmpSelection, params);
    }

    @Override
    public void finish(final boolean commit) {
      if (commit) {
        setSelection(new AreaSelection(tmpSelection, currentPage));
      }
    }
  }

  /**
   * Resizes the rectangle by one of eight handles, indexed clockwise from top-left as the case
   * labels show.
   */
  private class DragHandleGesture extends Gesture {
    private final Handle handle;
    private final Rectangle tmpSelection = new Rectangle();

    public DragHandleGesture(final Handle h) {
      handle = h;
      tmpSelection.setFrame(selection.bounds);
    }

    @Override
    public void handle(final MouseEditEvent e) {
      final Point2D p = e.getConstrainedDocumentPoint();
      final Rectangle oldTmpSel = (Rectangle) tmpSelection.clone();

      // Each case moves only the edges that belong to its handle. It does so only while the
      // pointer stays strictly beyond the opposite edge, so width and height stay positive and the
      // rectangle never flips. When the left or top edge moves, the size is computed first from
      // the old x or y, and then the edge is set. For example, x=10 and w=40 with the pointer at
      // 20 give w=30 and then x=20, keeping the right edge at 50. Any other index changes nothing
      // but still repaints.
      switch (handle.getIndex()) {
      case 0: // top-left
        if (p.getX() < tmpSelection.getX() + tmpSelection.getWidth()) {
          Handles.setRectangle2D_Width(tmpSelection, tmpSelection.getX() + tmpSelection.getWidth() - p.getX());
          Handles.setRectangle2D_X(tmpSelection, p.getX());
        }
        if (p.getY() < tmpSelection.getY() + tmpSelection.getHeight()) {
          Handles.setRectangle2D_Height(tmpSelection, tmpSelection.getY() + tmpSelection.getHeight() - p.getY());
          Handles.setRectangle2D_Y(tmpSelection, p.getY());
        }
        break;

      case 1: // top
        if (p.getY() < tmpSelection.getY() + tmpSelection.getHeight()) {
          Handles.setRectangle2D_Height(tmpSelection, tmpSelection.getY() + tmpSelection.getHeight() - p.getY());
          Handles.setRectangle2D_Y(tmpSelection, p.getY());
        }
        break;

      case 2: // top-right
        if (p.getX() > tmpSelection.getX()) {
          Handles.setRectangle2D_Width(tmpSelection, p.getX() - tmpSelection.getX());
        }
        if (p.getY() < tmpSelection.getY() + tmpSelection.getHeight()) {
          Handles.setRectangle2D_Height(tmpSelection, tmpSelection.getY() + tmpSelection.getHeight() - p.getY());
          Handles.setRectangle2D_Y(tmpSelection, p.getY());
        }
        break;

      case 3: // right
        if (p.getX() > tmpSelection.getX()) {
          Handles.setRectangle2D_Width(tmpSelection, p.getX() - tmpSelection.getX());
        }
        break;

      case 4: // bottom-right
        if (p.getX() > tmpSelection.getX()) {
          Handles.setRectangle2D_Width(tmpSelection, p.getX() - tmpSelection.getX());
        }
        if (p.getY() > tmpSelection.getY()) {
          Handles.setRectangle2D_Height(tmpSelection, p.getY() - tmpSelection.getY());
        }
        break;

      case 5: // bottom
        if (p.getY() > tmpSelection.getY()) {
          Handles.setRectangle2D_Height(tmpSelection, p.getY() - tmpSelection.getY());
        }
        break;

      case 6: // bottom-left
        if (p.getX() < tmpSelection.getX() + tmpSelection.getWidth()) {
          Handles.setRectangle2D_Width(tmpSelection, tmpSelection.getX() + tmpSelection.getWidth() - p.getX());
          Handles.setRectangle2D_X(tmpSelection, p.getX());
        }
        if (p.getY() > tmpSelection.getY()) {
          Handles.setRectangle2D_Height(tmpSelection, p.getY() - tmpSelection.getY());
        }
        break;

      case 7: // left
        if (p.getX() < tmpSelection.getX() + tmpSelection.getWidth()) {
          Handles.setRectangle2D_Width(tmpSelection, tmpSelection.getX() + tmpSelection.getWidth() - p.getX());
          Handles.setRectangle2D_X(tmpSelection, p.getX());
        }
        break;
      }

      oldTmpSel.add(tmpSelection);
      Handles.expandRectangleByHandleSize(oldTmpSel, Handles.getHandlesForRectangleSelection(tmpSelection, e
              .getPageRenderControls()));

      // repaint this area
      getManager().repaint(currentPage, oldTmpSel);
    }

    @Override
    public void render(final RenderParameters params) {
      if (params.getPage() == currentPage)
        paintMarquee(tmpSelection, params);
    }

    @Override
    public void finish(final boolean commit) {
      if (commit) {
        setSelection(new AreaSelection(tmpSelection, currentPage));
        updateToolbarLocation(lastRenderedPageBounds);
      }
    }
  }

  /**
   * Extended modifier mask that is XORed with dragDefaultsToExport to choose between exporting and
   * moving when a press lands on the selection.
   */
  private int dragActionSwitchModifier = InputEvent.SHIFT_DOWN_MASK;
  /**
   * Press location in component coordinates, used to measure the drag threshold before a
   * drag-and-drop export starts.
   */
  private Point mouseDownPoint;
  private HoverToolbar contextToolbar;
  /**
   * The modifiers which have to be pressed to activate this Tool.
   */
  private int activationModifiers = MouseEvent.BUTTON1_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK;
  /**
   * Never null. "No selection" is an empty, invalid AreaSelection, and setSelection replaces the
   * object instead of changing it.
   */
  private AreaSelection selection = new AreaSelection();
  private final Color selectionColor = UIManager.getColor("Jadice.selection.active.color");
  /**
   * May be null; paintMarquee then fills the rectangle without drawing a border.
   */
  private final Border selectionBorder = UIManager.getBorder("Jadice.selection.active.border");
  private final PropertyChangeListener pageViewPropListener;
  private final String activeSelectionChangedPropertyName;
  private final PropertyChangeListener toolPropertyChangeListener;
  private final String toolNamePrefix;
  private final List<MenuContributor> menuContributors = new ArrayList<MenuContributor>();
  private ExportHandler<Selection> exportHandler;

  /**
   * Set by a press over the selection in export mode, and cleared at the start of every handled
   * press. While it is set, drags start a drag-and-drop export instead of autoscrolling.
   */
  private boolean dndArmed;
  private boolean dragDefaultsToExport;

  public AreaSelectionTool() {
    // Hides the context toolbar when the view switches page or document, because its position
    // refers to the old page.
    this.pageViewPropListener = new PropertyChangeListener() {
      @Override
      public void propertyChange(final PropertyChangeEvent evt) {
        final String propName = evt.getPropertyName();
        if (propName.equals("currentPageIndex") || propName.equals("document")) {
          // hide the context toolbar if a new page/document is set
          getContextToolbar().deactivate();
        }
      }
    };
    this.toolPropertyChangeListener = new PropertyChangeListener() {
      @Override
      public void propertyChange(final PropertyChangeEvent evt) {
        // Events whose source is this tool are skipped, so only another tool announcing a non-null
        // selection clears a valid selection here.
        if (evt.getPropertyName().contains(SEL_BUS_PROPERTY_PREFIX) && evt.getSource() != AreaSelectionTool.this && evt.getNewValue() != null) {
          // if a new selection is notified by another tool, while we have a selection too: Clear our selection
          if (selection.isValid())
            clearSelection();
        }
      }
    };
    toolNamePrefix = ToolManager.getToolPropertyPrefix(getClass());
    // Yields the tool prefix followed by ".SelectionBus.activeSelection". The "SelectionBus." part
    // lets other instances' listeners recognize the event.
    activeSelectionChangedPropertyName = toolNamePrefix + "." + SEL_BUS_PROPERTY_PREFIX + "activeSelection";
  }

  /**
   * Adds menu entries only while a valid selection exists, asking every configured contributor in
   * list order.
   */
  @Override
  public void contribute(final ContributionContext context, final MenuBuilder menu) {
    if (!selection.isValid())
      return;
    for (final MenuContributor mc : menuContributors)
      mc.contribute(context, menu);
  }

  @Override
  protected int getDispatchPriority() { return 51; }

  /**
   * Checks in a fixed order: a handle under the pointer, then the selection area (export or move),
   * then the activation modifiers. Returns null when the event has no page context or when nothing
   * matches.
   */
  @Override
  protected ActivationRequest getActivationFeedback(final MouseEditEvent e) {
    if (!e.hasPageContext())
      return null;

    if (e.hasPageContext()) {
      final Handle hdl = Handles.findHandleAt(e.getDocumentPoint(), e
          .getPageRenderControls(), Handles.getHandlesForRectangleSelection(selection.bounds, e
          .getPageRenderControls()));
      if (null != hdl)
        return new ActivationRequest("drag handle " + hdl.getType().name(), hdl.getCursor());

      // over the selection area -> move or export selection rectangle
      if (isOverSelection(e.getDocumentPoint(), e.getPage())) {
        // == binds tighter than ^, so the test is "switch modifier fully held" XOR
        // dragDefaultsToExport. If the default is move, holding Shift means export; if the default
        // is export, holding Shift means move.
        if (dragDefaultsToExport ^ (e.getModifiersEx() & dragActionSwitchModifier) == dragActionSwitchModifier)
          // drag would export the selection -> special wedge cursor
          return new ActivationRequest("drag selection", (Cursor) UIManager.get("Jadice.cursors.cursor.wedgeCopy"));

        return new ActivationRequest("move selection", Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
      }
    }

    // no mouse button is pressed while the mouse is moved, so ignore the button masks then
    int mask = activationModifiers;
    // With no button down during a move, button bits are removed from the mask. The default
    // BUTTON1|SHIFT then becomes SHIFT alone, so hovering with Shift shows the crosshair.
    if (e.getID() == MouseEvent.MOUSE_MOVED)
      mask &= ~(MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.BUTTON2_DOWN_MASK | MouseEvent.BUTTON3_DOWN_MASK);

    // All bits in the mask must be held; extra modifiers do not prevent activation.
    if ((e.getModifiersEx() & mask) == mask)
      return new ActivationRequest("select area", (Cursor) UIManager.get("Jadice.cursors.cursor.crosshair"));

    return null;
  }

  @Override
  protected ActivationRequest getActivationRequestForMousePressed(final MouseEditEvent e) {
    return getActivationFeedback(e);
  }

  /**
   * Requires both containment in document coordinates and the very same Page object as the
   * selection.
   */
  private boolean isOverSelection(final Point2D p, final Page pg) {
    return selection.bounds.contains(p) && pg == selection.page;
  }

  /**
   * While a drag-and-drop export is armed, the export starts as a COPY once the pointer has moved
   * farther than the platform drag threshold from the press point. Otherwise the view autoscrolls.
   */
  @Override
  protected void handleMouseDragged(final MouseEditEvent e, boolean consumed) {
    if (dndArmed) {
      if (null != mouseDownPoint && exportHandler != null) {
        if (e.getInputEvent().getPoint().distance(mouseDownPoint) > DragSource.getDragThreshold()) {
          LOG.debug("Starting Drag&Drop export");
          new ExportHandlerTransferHandler<>(
              exportHandler,
              getManager().getViewComponent(),
              getManager().getViewComponent().getDocument(),
              selection).exportAsDrag(getManager().getViewComponent(), e.getInputEvent(), TransferHandler.COPY);
        }
      }
    } else {
      autoscroll(e);
    }
  }

  /**
   * Runs only for activated presses with page context. Handles take priority over the area, and
   * they are looked for only when a valid selection lies on the pressed page.
   */
  @Override
  protected void handleMousePressed(final MouseEditEvent e, boolean activated) {
    if (activated && e.hasPageContext()) {
      mouseDownPoint = e.getInputEvent().getPoint();
      switchFocus(e);
      final Point2D p = e.getDocumentPoint();
      final RenderControls renderControls = e.getPageRenderControls();

      dndArmed = false;
      if (SwingUtilities.isLeftMouseButton(e.getInputEvent())) {
        // start a drag handle gesture?
        final Handle hdl = !selection.isValid() || e.getPage() != selection.page ? null
            : Handles.findHandleAt(p, renderControls,
            Handles.getHandlesForRectangleSelection(selection.bounds, renderControls));

        if (null != hdl) {
          startGesture(new DragHandleGesture(hdl));
          e.consume();
          return;
        }

        // click over the selection area -> move selection rectangle
        if (isOverSelection(e.getDocumentPoint(), e.getPage())) {
          // Arms export only if an export handler exists. Without one, even export mode falls back
          // to moving the rectangle.
          if (exportHandler != null && dragDefaultsToExport ^ (e.getModifiersEx() & dragActionSwitchModifier) == dragActionSwitchModifier) {
            // initiate DND action on mouse down
            dndArmed = true;
          } else {
            startGesture(new DragAreaGesture(e.getConstrainedDocumentPoint(), e.getPage().getSize()));
            e.consume();
          }

          // Returns even when only armed, so a press on the selection never starts a new
          // rectangle.
          return;
        }
      }

      // check modifier - if pressed: start a drag area gesture
      if ((e.getModifiersEx() & activationModifiers) == activationModifiers) {
        startGesture(new CreateAreaGesture(e.getConstrainedDocumentPoint()));
        e.consume();
      }
    }

  }

  @Override
  protected void handleMouseClicked(final MouseEditEvent e, boolean consumed) {
    // A click outside the selection with non-empty bounds clears it; a click inside keeps it.
    if (!isOverSelection(e.getDocumentPoint(), e.getPage()) && !selection.bounds.isEmpty()) {
      clearSelection();
      return;
    }
  }

  public boolean isDragDefaultsToExport() {
    return dragDefaultsToExport;
  }

  /**
   * If set to <code>true</code> a drag actions starting over the selection area will default to exporting the selection.
   * Switching to the area selection behavior will be possible by pressing a special key, see {@link #setDragActionSwitchModifier(int)}.<br>
   * The actual operation to perform is defined by the current export handler, see {@link #setExportHandler(ExportHandler)}.
   *
   * @param dragDefaultsToExport
   */
  public void setDragDefaultsToExport (final boolean dragDefaultsToExport) {
    this.dragDefaultsToExport = dragDefaultsToExport;
  }

  /**
   * The value is compared against extended modifiers, so it must be a *_DOWN_MASK constant such as
   * InputEvent.SHIFT_DOWN_MASK.
   */
  public void setDragActionSwitchModifier (final int dragActionSwitchModifier) {
    this.dragActionSwitchModifier = dragActionSwitchModifier;
  }

  public int getDragActionSwitchModifier () {
    return dragActionSwitchModifier;
  }

  @Override
  protected void setManager(final ToolManager toolManager) {
    // The previous manager is read before super replaces it, so its listeners can be removed.
    // Listeners are moved only when the view component is a PageView.
    final ToolManager removalTools = getManager();
    super.setManager(toolManager);

    // register/unregister Listeners to view component
    if (null != removalTools && null != removalTools.getViewComponent() && removalTools.getViewComponent() instanceof PageView) {
      removalTools.getViewComponent().removePropertyChangeListener(pageViewPropListener);
      removalTools.removePropertyChangeListener(toolPropertyChangeListener);
    }

    if (null != toolManager && null != toolManager.getViewComponent() && toolManager.getViewComponent() instanceof PageView) {
      toolManager.addPropertyChangeListener(toolPropertyChangeListener);
      toolManager.getViewComponent().addPropertyChangeListener(pageViewPropListener);
    }
  }

  /**
   * Expects an extended modifier mask. Button bits in it are ignored while the mouse only hovers.
   */
  @Override
  public void setActivationModifiers(final int modifiers) { activationModifiers = modifiers; }

  @Override
  public int getActivationModifiers() {
    return activationModifiers;
  }

  @Override
  protected void render(final RenderParameters params, final boolean finalState) {
    super.render(params, finalState);

    // draw marquee and handles only if no gesture is active
    if (!(selection.isValid() && params.getPage() == currentPage && activeGesture == null))
      return;

    paintMarquee(selection.bounds, params);

    Handles.paintHandles(Handles.getHandlesForRectangleSelection(selection.bounds, params
        .getRenderControls()), params);
  }

  @Override
  protected void setActive(boolean active) {
    // Deactivation clears the selection, which also fires the selection change.
    super.setActive(active);
    if (!active)
      clearSelection();
  }

  /**
   * Maps the document rectangle to device bounds and floors each corner to whole pixels. It fills
   * the rectangle and paints the border with inclusive size x2-x1+1. For example, 10.4 to 50.7
   * gives x1=10 and x2=50, a fill of width 40 and a border of width 41.
   */
  private void paintMarquee(final Rectangle2D r, final RenderParameters params) {
    final Graphics2D g = params.getGraphics();
    final Rectangle2D b = AffineTransforms.createTransformedBounds2D(params.getTransform(), r);

    int x1 = (int) Math.floor(b.getMinX());
    int y1 = (int) Math.floor(b.getMinY());
    int x2 = (int) Math.floor(b.getMaxX());
    int y2 = (int) Math.floor(b.getMaxY());

    b.setFrameFromDiagonal(x1, y1, x2, y2);

    // Only the stroke is restored, even if painting throws; the color set below stays on the
    // graphics.
    final Stroke oldStroke = g.getStroke();
    try {
      // draw transparent rectangle with border
      g.setColor(selectionColor);
      g.fill(b);

      if (null != selectionBorder)
        selectionBorder.paintBorder(getManager().getViewComponent(), g, x1, y1, x2 - x1 + 1, y2 - y1 + 1);
    } finally {
      g.setStroke(oldStroke);
    }
  }

  /**
   * The copy shares its Rectangle instance with the internal selection (see clone).
   */
  public Selection getSelection () {
    return selection.clone();
  }

  @Override
  public List<? extends Selection> getSelections () {
    // Returns an empty list rather than an invalid selection.
    if (selection.isValid()) {
      return Collections.singletonList(getSelection());
    }
    
    return Collections.emptyList();
  }

  /**
   * Defines the {@link Selection} this SelectionProvider should return in future {@link #getSelection()} calls.
   *This method additionally fires a tool property change event on the {@link ToolManager}, with a property name made of the
   *tool property prefix followed by ".SelectionBus.activeSelection".
   *
   * @param sel The new new selection.
   */
  public void setSelection (final Selection sel) {
    // Java evaluates the arguments left to right, so the event's old value is the previous
    // selection captured before the assignment. The stored bounds come from Rectangle2D.getBounds,
    // which encloses fractional values. For example, (10.2, 5.5, 3.0, 2.0) becomes x=10, y=5, w=4,
    // h=3.
    if (Objects.equals(selection, sel))
      return;

    getManager().toolPropertyChanged(this, activeSelectionChangedPropertyName, selection,
        selection = new AreaSelection(sel.getBounds().getBounds(), sel.getPage()));

    // currentPage follows the selection, so clearing the selection sets it to null.
    currentPage = sel.getPage();
    updateToolbarVisibility();
  }

  /**
   * Returns the live {@link List} of configured {@link MenuContributor} instances.
   *
   * @return See Description.
   */
  public List<MenuContributor> getMenuContributors () { return menuContributors; }

  @Override
  protected HoverToolbar getContextToolbar () {
    // Created on first use, which requires a manager with a view component at that time.
    if (null == contextToolbar)
      contextToolbar = new MenuContributorToolbar(this, EffectContainer.get(getManager().getViewComponent()), getManager()
          .getViewComponent());
    return contextToolbar;
  }

  @Override
  protected boolean toolbarShallBeActive() {
    // The toolbar shows only while the tool is active and holds a valid selection.
    return isActive && selection.isValid();
  }

  /** Translates the location of the selection on the current page to component coordinates.<br>
   * If nothing has been rendered yet or no page is current, the origin is returned.
   *
   * @return Calculated point. */
  @Override
  protected Point getPreferredToolbarLocation() {
    if (null != lastRenderControls && null != currentPage) {
      // Uses the settings of the last render for the current page size, so the toolbar sits at the
      // selection's top-left corner as last drawn.
      final AffineTransform at = lastRenderControls.getBaseRenderSettings().getAffineTransform(currentPage.getSize());
      return AffineTransforms.createTransformedBounds(at, selection.bounds).getLocation();
    }
    return new Point();
  }

  public ExportHandler<Selection> getExportHandler() {
    return exportHandler;
  }

  public void setExportHandler(ExportHandler<Selection> exportHandler) {
    this.exportHandler = exportHandler;
  }

  /**
   * An empty rectangle with a null page makes the selection invalid and fires the selection
   * change.
   */
  @Override
  public void clearSelection () {
    setSelection(new AreaSelection());
  }
}
