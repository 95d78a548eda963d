package com.belsatro.jadice.search;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.Selection;
import com.belsatro.jadice.document.internal.text.ElementPath;
import com.belsatro.jadice.document.internal.text.TextContentServiceInternal;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.text.Granularity;
import com.belsatro.jadice.document.text.TextContentService;
import com.belsatro.jadice.search.internal.util.OrientationAwareTextMouseCursors;
import com.belsatro.jadice.swing.ViewComponent;
import com.belsatro.jadice.swing.dnd.ExportHandler;
import com.belsatro.jadice.swing.dnd.ExportHandlerTransferHandler;
import com.belsatro.jadice.swing.internal.gui.HoverToolbar;
import com.belsatro.jadice.swing.internal.gui.MenuContributorToolbar;
import com.belsatro.jadice.swing.internal.tool.Gesture;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.jadice.swing.search.tool.AbstractSelectionRendererTool;
import com.belsatro.jadice.swing.tool.EditEvent;
import com.belsatro.jadice.swing.tool.ModifierActivated;
import com.belsatro.jadice.swing.tool.MouseEditEvent;
import com.belsatro.jadice.swing.tool.RenderParameters;
import com.belsatro.jadice.swing.tool.Tool;
import com.belsatro.jadice.swing.tool.ToolManager;
import com.belsatro.util.base.AffineTransforms;
import com.belsatro.util.base.Objects;
import com.belsatro.util.concurrent.tasks.Task;
import com.belsatro.util.concurrent.tasks.TaskScope;
import com.belsatro.util.concurrent.tasks.ThreadPoolTaskService;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.effect.EffectContainer;
import com.belsatro.util.swing.menu.ContributionContext;
import com.belsatro.util.swing.menu.MenuBuilder;
import com.belsatro.util.swing.menu.MenuContributor;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.event.InputEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * <p>
 * A tool that enables the selection of text on the pages of a document. The activation
 * and behavior of the tool can be customized through a variety of <code>bean</code> properties.
 * </p>
 *
 * <ul>
 * <li>{@link #setActivationModifiers(int)} : specifies the mouse event modifiers (like <code>Mouse1</code>,
 * <code>Ctrl+Shift</code>, etc.) required to initiate a selection.</li>
 *
 * <li>{@link #setActivationModifiers(int)} <code>(InputEvent.BUTTON1_DOWN_MASK)</code> : configures the tool to activate upon
 * pressing the <i>left mouse button</i> (<code>Mouse1</code>)</li>
 *
 * <li>{@link #setEnableDragExport(boolean)} : enables or disables drag-and-drop export functionality when the tool is active.
 * When enabled, users can drag selected text to external targets (e.g., desktop or other applications). This requires a
 * configured {@link #getExportHandler() ExportHandler}.</li>
 * </ul>
 *
 *
 * <p>
 * <b> Selection of different text granularities </b>
 * </p>
 *
 * <p>
 * The selection granularity is determined by the number of consecutive mouse clicks. Clicking the mouse button activates the
 * basic selection mode with character-level precision:
 * </p>
 *
 * <ul>
 * <li>A <b>double-click</b> switches to <i>word-level selection</i>. Further mouse drags will expand or contract the selection
 * by <i>whole words</i>.</li>
 *
 * <li>Similarly, a <b>triple-click</b> selects entire <i>lines</i>. Additional mouse events adjust the selection by moving it
 * line-by-line.</li>
 *
 * <li>Finally, performing four or more consecutive mouse clicks enables <i>block-level selection</i>. Further movements extend
 * or shrink the selection one <i>block</i> at a time.</li>
 * </ul>
 *
 * <p>
 * When the tool is active and an <code>ExportHandler</code> is configured, the user can perform drag-and-drop operations to
 * export the selected text to external applications.
 * </p>
 *
 * <p>
 * Additionally, a <code>HoverToolbar</code> can be optionally configured to provide quick access to selection and text actions
 * associated with the current selection.
 * </p>
 *
 *
 */
public final class TextSelectionTool extends AbstractSelectionRendererTool implements ModifierActivated {

  private static final Logger LOG = LoggerFactory.getLogger(TextSelectionTool.class);

  /**
   * Pairs a document point with its page; neither may be null.
   */
  private static class PagePoint {

    private final Page page;
    private final Point2D point;

    public PagePoint(final Point2D point, final Page page) {
      if (page == null) {
        throw new IllegalArgumentException("page must not be null");
      }

      if (point == null) {
        throw new IllegalArgumentException("point must not be null");
      }
      this.point = point;
      this.page = page;
    }

    public Page getPage() {
      return this.page;
    }

    public Point2D getPoint() {
      return this.point;
    }
  }

  private class SelectTextGesture extends Gesture {

    private final Granularity granularity;
    private final PagePoint startPoint;
    private PagePoint currentPoint;
    private List<Selection> currentSelection;
    private final Cursor oldCursor;
    private final JComponent viewComponent;

    public SelectTextGesture(final Point2D startPoint,
                             final Page startPage,
                             final Granularity granularity,
                             final JComponent viewComponent) {
      this.granularity = granularity;
      this.viewComponent = viewComponent;
      // The cursor is captured before anything changes it, so finish can restore it.
      this.oldCursor = viewComponent.getCursor();
      if (startPoint == null) {
        throw new IllegalArgumentException("startPoint may not be null");
      }
      this.startPoint = new PagePoint(startPoint, startPage);

      // clear current selections
      clearSelection();
      // Repaints the current page so the highlight of the cleared selection disappears.
      getManager().repaint(currentPage);
    }

    /**
     * The selection is computed lazily and cached in currentSelection; null marks it stale. Until
     * the first move has set currentPoint, the cached list stays empty.
     */
    private List<Selection> getSelections() {
      List<Selection> currentSelection = this.currentSelection;

      if (currentSelection == null) {
        this.currentSelection = currentSelection = new ArrayList<Selection>();

        // only when we actually have a current point we can compute a
        // selection
        if (this.currentPoint != null) {
          final PagePoint start = getStartPoint();
          final PagePoint current = this.currentPoint;
          if ((start != null) && (current != null)) {
            // Pages are compared by identity.
            if (start.getPage() == current.getPage()) {
              populateSinglePageSelection(currentSelection, start, current);
            } else {
              populateMultiPageSelections(currentSelection, start, current);
            }
          }
        }
      }

      if (LOG.isDebugEnabled()) {
        for (Selection selection : currentSelection) {
          LOG.debug("Selection: >>>" + selection.getSelectedText() + "<<<");
        }
      }
      return currentSelection;
    }

    private void populateSinglePageSelection(final List<Selection> currentSelection,
                                             final PagePoint start,
                                             final PagePoint current) {

      final Selection selectionBetween =
              textContentService.getSelectionBetween(start.getPage(), start.getPoint(), current.getPoint(), granularity);

      if (null != selectionBetween) {
        currentSelection.add(selectionBetween);
      }
    }

    /**
     * Builds one selection per page from the earlier point to the later one: the start page from
     * its point to the page end, every page in between in full, and the last page from its
     * beginning to its point. Leaves the list empty if there is no view component or document.
     */
    private void populateMultiPageSelections(final List<Selection> currentSelection,
                                             PagePoint start,
                                             PagePoint current) {

      final ViewComponent viewComponent = getManager().getViewComponent();
      if (viewComponent == null) {
        return;
      }

      final Document document = viewComponent.getDocument();

      if (document == null) {
        return;
      }

      int startPageIdx = document.getPageIndex(start.getPage());
      int endPageIdx = document.getPageIndex(current.getPage());

      // A drag towards an earlier page is normalised here, so the loop below always walks forward
      // and the null end and start arguments below refer to the right pages.
      if (startPageIdx > endPageIdx) {
        PagePoint tmp = start;
        start = current;
        current = tmp;

        int i = startPageIdx;
        startPageIdx = endPageIdx;
        endPageIdx = i;
      }

      final Selection startPageSelection =
              textContentService.getSelectionBetween(start.getPage(), start.getPoint(), null, granularity);

      if (null != startPageSelection) {
        currentSelection.add(startPageSelection);
      }

      // Counts the pages strictly between the two ends. For example, indices 2 and 5 give 2, so
      // pages 3 and 4 are selected whole; adjacent pages give 0 and add nothing in between.
      int pagesFromStartToEnd = endPageIdx - startPageIdx - 1;
      if (pagesFromStartToEnd > 0) {
        Page page;

        for (int i = 1; i <= pagesFromStartToEnd; i++) {
          page = document.getPage(startPageIdx + i);

          final Selection s = textContentService.getSelection(page);
          if (null != s) {
            currentSelection.add(s);
          }
        }
      }

      final Selection finishingPageSelection = textContentService.getSelectionBetween(current.getPage(), null, current.getPoint(), granularity);

      if (null != finishingPageSelection) {
        currentSelection.add(finishingPageSelection);
      }
    }

    public PagePoint getStartPoint() {
      return this.startPoint;
    }

    @Override
    public void handle(final MouseEditEvent op) {
      if (op.hasPageContext()) {
        final PagePoint newCurrentPoint = new PagePoint(op.getConstrainedDocumentPoint(), op.getPage());

        if (!Objects.equals(this.currentPoint, newCurrentPoint)) {
          // The old selection is read before currentSelection is reset below and the new one after
          // it, so the index holds the pages of both, and the areas of both are repainted.
          final Map<Page, List<Selection>> active = new HashMap<Page, List<Selection>>();

          final List<Selection> oldSelection = getSelections();

          buildSelectionIndex(active, oldSelection);

          // switch focus before the currentPoint object is replaced
          switchFocus(op);

          // Replacing the point and dropping the cache makes the next getSelections call recompute
          // against the new position.
          this.currentPoint = newCurrentPoint;
          this.currentSelection = null;
          final List<Selection> activeSelections = getSelections();
          buildSelectionIndex(active, activeSelections);

          // determine bounds of the move to request scrolling before repaint.
          autoscroll(op);

          // now perform repaint
          for (final Map.Entry<Page, List<Selection>> entry : active.entrySet()) {
            getManager().repaint(entry.getKey(),
                                 getUnionSelectionBounds(entry.getKey(),
                                                         entry.getValue()));
          }

          // The cursor is chosen from the unconstrained document point, while the selection itself
          // uses the constrained one.
          final ElementPath elementPath = textContentService.getElementAt(op.getPage(), op.getDocumentPoint());

          if (elementPath != null && elementPath.getBlock() != null) {
            op.getSource().setCursor(OrientationAwareTextMouseCursors.getCursor(op, elementPath.getBlock()));
          } else {
            op.getSource().setCursor(OrientationAwareTextMouseCursors.getDefaultTextCursor());
          }
        }
      }
    }

    /**
     * Groups selections by page, appending to lists already in the index.
     */
    private void buildSelectionIndex(final Map<Page, List<Selection>> index, final List<Selection> selections) {
      List<Selection> selectionsPerPage;

      for (final Selection selection : selections) {
        selectionsPerPage = index.get(selection.getPage());

        if (null == selectionsPerPage) {
          selectionsPerPage = new ArrayList<Selection>();

          index.put(selection.getPage(), selectionsPerPage);
        }

        selectionsPerPage.add(selection);
      }
    }

    public void render(final RenderParameters renderParameters) {
      renderSelections(renderParameters,
                       getSelections());
    }

    /**
     * The collected selection is committed whether or not the gesture was accepted, and the cursor
     * captured at construction is restored.
     */
    public void finish(final boolean accepted) {
      setSelections(getSelections());

      this.viewComponent.setCursor(this.oldCursor);
    }

    public boolean supportsMultiplePages() {
      return true;
    }
  }

  private boolean enableDragExport = true;

  private boolean enableHoverToolbar = true;

  private boolean dndArmed;

  private HoverToolbar selectionToolbar;

  /**
   * The hover toolbar is positioned relative to the shown page, so it is hidden when the page
   * index or the document changes.
   */
  private final PropertyChangeListener pageViewPropListener = new PropertyChangeListener() {
    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
      final String propertyName = evt.getPropertyName();
      if (propertyName.equals("currentPageIndex") || propertyName.equals("document")) {
        deactivateToolbar();
      }
    }
  };

  private final List<MenuContributor> menuContributors = new ArrayList<MenuContributor>();

  private ExportHandler<Selection> exportHandler;

  private int activationModifiers = InputEvent.BUTTON1_DOWN_MASK;

  private Point mouseDownPoint;

  private final TextContentServiceInternal textContentService;

  public TextSelectionTool() {
    // Enables clearing of the selection on click, limited by shallRemoveOnClick to single left
    // clicks.
    setRemoveOnClick(true);

    // Text content is computed in the background; each finished page is repainted so its text
    // becomes selectable and visible. A failed task triggers no repaint.
    this.textContentService = TextContentServiceInternal.getInstance(ThreadPoolTaskService.getDefault().getExecutor(new TaskScope<TextContentService.TextContentResult>() {

      @Override
      public void taskCompleted(final TextContentService.TextContentResult result) {
        // repaint the page once its text content has been computed in the background
        getManager().getViewComponent().repaint(result.getPage());
      }

      public void taskFailed(Task<TextContentService.TextContentResult> task, Throwable t) {
      }
    }));
  }

  protected boolean shallHandleEditEvent(final boolean original, final EditEvent editEvent) {
    return original;
  }

  /**
   * Drag export starts only once an armed press has moved further than the platform drag
   * threshold. Only the first selection is handed to the export handler.
   */
  protected void handleMouseDragged(final MouseEditEvent op, final boolean active) {
    if (this.dndArmed && null != this.mouseDownPoint && null != this.exportHandler &&
        op.getInputEvent().getPoint().distance(this.mouseDownPoint) > DragSource.getDragThreshold()) {
      if (getSelections().size() > 0) {
        LOG.debug("Starting Drag&Drop export");
        final ExportHandlerTransferHandler transferHandler =
                new ExportHandlerTransferHandler(this.exportHandler, getManager().getViewComponent(), getManager().getViewComponent().getDocument(), getSelections().get(0));
        transferHandler.exportAsDrag(getManager().getViewComponent(), op.getInputEvent(), DnDConstants.ACTION_COPY);
      }
    }
  }

  protected Tool.ActivationRequest getActivationFeedback(final MouseEditEvent op) {
    if (!op.hasPageContext()) {
      return null;
    }

    final ElementPath elementPath = textContentService.getElementAt(op.getPage(), op.getDocumentPoint());

    //
    //check whether there is a text line at the cursor location
    //
    if (op.hasPageContext() && elementPath != null && elementPath.getLine() != null) {
      // check whether drag export is active or not
      final boolean dragExportActive = isOverSelection(op.getDocumentPoint(), op.getPage()) && isEnableDragExport() && null != this.exportHandler;

      return new Tool.ActivationRequest((dragExportActive
              ? (isEnableDragExport() ? "drag text" : "copy text")
              : "select text"),
                                   dragExportActive
                                           ? OrientationAwareTextMouseCursors.getCopyCursor(op, elementPath.getBlock())
                                           : OrientationAwareTextMouseCursors.getCursor(op, elementPath.getBlock()));
    }

    return null;
  }

  private boolean isOverSelection(final Point2D documentPoint, final Page page) {
    final List<? extends Selection> activeSelections = getSelections();

    if (null != activeSelections && !activeSelections.isEmpty()) {
      for (final Selection selection : activeSelections) {
        // The test is done in document coordinates, the same space the selection shapes use.
        if (selection.getShape().contains(documentPoint) && selection.getPage() == page) {
          return true;
        }
      }

      return false;
    }

    return false;
  }

  protected Tool.ActivationRequest getActivationRequestForMousePressed(final MouseEditEvent op) {
    // Only the left button can start a selection or a drag export.
    if (!SwingUtilities.isLeftMouseButton(op.getInputEvent())) {
      return null;
    }

    return getActivationFeedback(op);
  }

  public void setSelections(final List<Selection> selections) {
    doSetSelections(selections);
  }

  protected void handleMousePressed(final MouseEditEvent op, final boolean startOfDrag) {
    if (startOfDrag) {
      if (op.hasPageContext()) {
        // Kept in component coordinates so that handleMouseDragged can compare it with the drag
        // threshold.
        this.mouseDownPoint = op.getInputEvent().getPoint();

        //
        // switch the focus first
        //
        switchFocus(op);

        //
        // if the cursor is not at a position where text is, activation will not work.
        //
        ElementPath elementPath = textContentService.getElementAt(op.getPage(), op.getDocumentPoint());

        // Presses outside a text line start nothing and leave dndArmed unchanged.
        if (null == elementPath || null == elementPath.getLine()) {
          return;
        }

        // A single click on an existing selection only arms drag export and returns without
        // starting a gesture, so the selection survives the press.
        if (null != this.exportHandler && op.getClickCount() == 1 && isOverSelection(op.getDocumentPoint(), op.getPage())) {
          if (isEnableDragExport()) {
            this.dndArmed = true;

            return;
          }
        }

        this.dndArmed = false;

        final int eventModifiers = op.getModifiersEx();
        // Every activation modifier must be present; extra ones are allowed. With the default
        // BUTTON1_DOWN_MASK, a Ctrl+left click still starts a selection.
        if ((eventModifiers & this.activationModifiers) == this.activationModifiers) {
          Granularity granularity = Granularity.GLYPH;

          // Click count selects granularity: 1 is glyph, 2 word, 3 line, 4 and more block.
          if (op.getClickCount() > 3) {
            granularity = Granularity.BLOCK;
          } else if (op.getClickCount() > 2) {
            granularity = Granularity.LINE;
          } else if (op.getClickCount() > 1) {
            granularity = Granularity.WORD;
          }

          startGesture(new SelectTextGesture(op.getConstrainedDocumentPoint(),
                                             op.getPage(),
                                             granularity,
                                             op.getSource())
          );

          //handle the first point also to make a selection
          if (op.getClickCount() > 1) {
            this.activeGesture.handle(op);
          }

          setCursor(OrientationAwareTextMouseCursors.getCursor(op, elementPath.getBlock()));
        }
      }
    }
  }

  @Override
  public void setRemoveOnClick(boolean removeOnClick) {
    super.setRemoveOnClick(removeOnClick);
  }

  @Override
  protected boolean shallRemoveOnClick(MouseEditEvent op) {
    // Only a single left click clears the selection; double and triple clicks must keep it so they
    // can replace it at a coarser granularity.
    return SwingUtilities.isLeftMouseButton(op.getInputEvent()) && op.getClickCount() == 1;
  }

  @Override
  public void contribute(final ContributionContext context, final MenuBuilder builder) {
    // Without a selection no contributor is asked; null contributors are skipped.
    if (getSelections().size() == 0) {
      return;
    }

    for (final MenuContributor m : getMenuContributors()) {
      if (null != m) {
        m.contribute(context,
                     builder);
      }
    }
  }

  public void setEnableDragExport(final boolean enableDragExport) {
    this.enableDragExport = enableDragExport;
  }

  public boolean isEnableDragExport() {
    return this.enableDragExport;
  }

  /**
   * The toolbar shows only while the tool is active and something is selected.
   */
  protected boolean toolbarShallBeActive() {
    return isActive && getSelections().size() > 0;
  }

  protected Point getPreferredToolbarLocation() {
    return getUnionSelectionBounds(this.currentPage,
                                   getSelections(),
                                   this.lastRenderControls,
                                   this.lastRenderedPageBounds).getLocation();
  }

  /**
   * Returns the union in page coordinates of the valid selections lying on the given page, or an
   * empty rectangle at the origin if there are none. The first hit uses setFrame because
   * Rectangle.add on the initial empty rectangle would stretch the union to include (0,0).
   */
  protected Rectangle getUnionSelectionBounds(final Page currentPage, final List<? extends Selection> selections) {
    final Rectangle unionBounds = new Rectangle();

    if (selections != null && !selections.isEmpty()) {
      for (final Selection s : selections) {
        if (s.isValid() && s.getPage() == currentPage) {
          if (unionBounds.isEmpty()) {
            unionBounds.setFrame(s.getBounds());
          } else {
            unionBounds.add(s.getBounds());
          }
        }
      }
    }
    return unionBounds;
  }

  protected Rectangle getUnionSelectionBounds(final Page currentPage, final List<? extends Selection> selections, final RenderControls lastRenderControls, final Rectangle lastRenderedPageBounds) {
    // Maps the page-space union into view coordinates using the base render settings for the page
    // size.
    final AffineTransform at = lastRenderControls.getBaseRenderSettings().getAffineTransform(this.currentPage.getSize());
    // we simply use the base render settings after our page is scaled to the
    // destination (compare getPreferredToolbarLocation()).
    return AffineTransforms.createTransformedBounds(at, getUnionSelectionBounds(currentPage, selections));
  }

  /**
   * Created once, on first use, and reused afterwards.
   */
  protected HoverToolbar getContextToolbar() {
    if (null == this.selectionToolbar) {
      this.selectionToolbar =
              new MenuContributorToolbar(this,
                                         EffectContainer.get(getManager().getViewComponent()),
                                         getManager().getViewComponent());
    }

    return this.selectionToolbar;
  }

  public void setEnableHoverToolbar(final boolean enableHoverToolbar) {
    this.enableHoverToolbar = enableHoverToolbar;
  }

  public boolean isEnableHoverToolbar() {
    return this.enableHoverToolbar;
  }

  /**
   * Moves the page view listener from the old manager's view to the new one, and only when that
   * view is a PageView.
   */
  @Override
  protected void setManager(final ToolManager manager) {
    // Taken before super.setManager, which replaces the manager.
    final ToolManager oldManager = getManager();

    super.setManager(manager);

    // The cast to Object lets the instanceof test compile whatever the declared type of the view
    // component.
    if (null != oldManager && null != oldManager.getViewComponent() && (Object) oldManager.getViewComponent() instanceof PageView) {
      oldManager.getViewComponent().removePropertyChangeListener(this.pageViewPropListener);
    }

    if (null != manager && null != manager.getViewComponent() && (Object) manager.getViewComponent() instanceof PageView) {
      manager.getViewComponent().addPropertyChangeListener(this.pageViewPropListener);
    }
  }

  /**
   * The {@link MenuContributor}s registered with the tool will present the menu entries on demand if this tool is active.
   *
   * @return the tool's modifiable list of {@link MenuContributor}s.
   */
  public List<MenuContributor> getMenuContributors() {
    return this.menuContributors;
  }

  public ExportHandler<Selection> getExportHandler() {
    return this.exportHandler;
  }

  public void setExportHandler(final ExportHandler<Selection> exportHandler) {
    this.exportHandler = exportHandler;
  }

  public void setActivationModifiers(final int activationModifiers) {
    this.activationModifiers = activationModifiers;
  }

  public int getActivationModifiers() {
    return this.activationModifiers;
  }


  @Override
  protected void setActive(final boolean active) {
    // Deactivation clears the selection before the superclass handles the state change.
    if (!active) {
      clearSelection();
    }

    super.setActive(active);
  }
}
