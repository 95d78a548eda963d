/*
 * Lays out the pages of a ThumbnailView's page list in a grid of equal-size cells, paints each
 * page through the view's cell renderer, and converts between pixel locations, grid rows and
 * columns, and page indices. installUI connects the view's selection model, document, property
 * changes, mouse, key and focus events to the inner listeners, and uninstallUI removes them again.
 * ThumbnailTransferHandler exports and imports pages through the view's export and import
 * handlers. DropHandler tracks where a drag would drop, autoscrolls, and accepts or rejects the
 * drag, while paint draws a drop indicator and can animate the neighbouring cells apart. Keyboard
 * actions are Actions instances looked up by name, and EditEventForwarder passes input to the
 * view's tool manager. cellSize and gridSize, recomputed by updateLayout and updateGrid, are the
 * shared state that every geometry method reads.
 */
package com.belsatro.jadice.swing.thumbnailview;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentAdapter;
import com.belsatro.jadice.document.DocumentListener;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegmentEvent;
import com.belsatro.jadice.document.UIDocument;
import com.belsatro.jadice.document.auth.AddPagesIntent;
import com.belsatro.jadice.document.auth.RemovePagesIntent;
import com.belsatro.jadice.document.flavor.AbstractJadiceLocalDataFlavor;
import com.belsatro.jadice.document.flavor.ReorderDataFlavor;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.util.GraphicsEnvironment;
import com.belsatro.jadice.swing.dnd.ExportHandler;
import com.belsatro.jadice.swing.dnd.ExportParameters;
import com.belsatro.jadice.swing.dnd.ImportHandler;
import com.belsatro.jadice.swing.dnd.ImportParameters;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.jadice.swing.tool.EditEvent;
import com.belsatro.jadice.swing.tool.ToolManager;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;
import com.belsatro.util.swing.dnd.BasicDragGestureRecognizer;
import com.belsatro.util.swing.dnd.VisualRepresentationSupportTransferHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.CellRendererPane;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.text.Position;

/**
 * One instance serves one view: installUI stores it in view and uninstallUI sets view back to
 * null, so the inner handlers below all read the geometry and drop state of that single view.
 */
public class BasicThumbnailViewUI extends ThumbnailViewUI {
  /**
   * The <code>TransferHandler</code> responsible for drag and drop
   * support.
   */
  class ThumbnailTransferHandler extends VisualRepresentationSupportTransferHandler implements
      UIResource, ListEventListener<Page> {
    private static final long serialVersionUID = 1L;

    /**
     * Snapshot of the view's selection taken in createTransferable. listChanged shifts it as pages
     * are inserted or deleted, so that exportDone removes the dragged pages even after an import
     * into the same list moved them. Example: selected {3,4}; two pages are inserted at 1..2; the
     * snapshot becomes {5,6} and exportDone removes 6, then 5.
     */
    ListSelectionModel selectedPages = new DefaultListSelectionModel();
    /**
     * Collects the indices of pages inserted while importData listens to the page list. After a
     * successful import it becomes the view's selection, so the newly added pages end up selected.
     */
    ListSelectionModel importedPages = new DefaultListSelectionModel();
    /**
     * Set to true when a transferable is created and back to false after a successful import.
     */
    boolean            transferIsPending = false;
    /**
     * The page list this handler is currently registered on as a ListEventListener, or null.
     * startSynchronizingSelection and stopSynchronizingSelection keep at most one such
     * registration.
     */
    private EventList<Page> synchronizingSelectionFrom;

    /**
     * The clipboard-style check has no drop position, so the lead selection index stands in as the
     * candidate insert position.
     */
    @Override
    public final boolean canImport(final JComponent c, final DataFlavor[] flavors) {
      return canImport(c, flavors, view.getSelectionModel().getLeadSelectionIndex());
    }

    @Override
    public boolean canImport(final TransferHandler.TransferSupport support) {
      // Only JComponent targets can be handled; any other component is refused before the cast in
      // the delegated call.
      if (!(support.getComponent() instanceof JComponent)) {
        return false;
      }

      return canImport((JComponent) support.getComponent(), support.getDataFlavors());
    }

    /**
     * Returns <code>true</code> if the indicated transfer can occur.
     */
    public boolean canImport(final JComponent c, final DataFlavor[] flavors, final int position) {
      // c is cast to ThumbnailView, so this overload expects the view itself. Without an import
      // handler or a document nothing can be imported.
      final ImportHandler handler = ((ThumbnailView) c).getPageImportHandler();

      if (null == handler || null == view.getDocument()) {
        return false;
      }

      // The handler judges each flavor against the target view, document and insert position. The
      // first flavor it supports is enough for a true result.
      final ImportParameters params = new ImportParameters(view, view.getDocument(), position);

      for (final DataFlavor flavor : flavors) {
        if (handler.isDataFlavorSupported(flavor, params)) {
          return true;
        }
      }

      return false;
    }

    /**
     * Removes the exported pages if the action was MOVE.
     */
    @Override
    protected void exportDone(final JComponent c, final Transferable data, final int action) {
      // Only PageTransferables created here and only MOVE transfers delete the source pages; a
      // COPY leaves the list untouched. Removal uses the selectedPages snapshot, not the live
      // selection.
      if (data instanceof PageTransferable && action == TransferHandler.MOVE) {
        final EventList<Page> pages = ((ThumbnailView) c).getPageList();

        // The write lock is held across all removals, so readers of the EventList never see a
        // half-removed selection.
        pages.getReadWriteLock().writeLock().lock();

        // Remove selected pages after move.
        try {
          // Walks from the highest selected index down, so removing one page never shifts an index
          // still to be visited. Example: {2,5} removes 5 and then 2, whereas ascending order
          // would remove 2 and then hit the page that was at 6. An empty snapshot gives -1 for
          // both bounds, and index -1 is never selected.
          for (int i = selectedPages.getMaxSelectionIndex(); i >= selectedPages
              .getMinSelectionIndex(); i--) {
            if (selectedPages.isSelectedIndex(i)) {
              pages.remove(i);
            }
          }
        } finally {
          pages.getReadWriteLock().writeLock().unlock();
        }
      }

      // The list listener is detached once the export finishes, whatever the action was, so later
      // edits no longer touch the snapshot.
      stopSynchronizingSelection(view.getPageList());
    }

    @Override
    public int getSourceActions(final JComponent c) {
      // Without a view or document no drag may start. Otherwise the export handler decides which
      // actions (COPY, MOVE or both) the current selection allows.
      if (null == view || view.getDocument() == null) {
        return NONE;
      }

      final ExportHandler handler = view.getPageExportHandler();

      if (null == handler) {
        return NONE;
      }

      return handler.getExportAction(view.getSelectedPages(), new ExportParameters(view, view
          .getDocument()));
    }

    @Override
    protected Transferable createTransferable(final JComponent c) {
      // The selection is copied before the list listener is attached, so inserts or deletes that
      // happen during the drag, such as a drop into this same view, shift the snapshot along with
      // the pages it names.
      copySelection(view.getSelectionModel(), selectedPages);
      startSynchronizingSelection(view.getPageList());
      transferIsPending = true;

      // The selected pages are captured at this moment; PageTransferable asks the export handler
      // for flavors and data only when they are requested.
      return new PageTransferable(((ThumbnailView) c).getSelectedPages(), (ThumbnailView) c);
    }

    /**
     * Clears the target and adds each selected index as its own one-element interval, so gaps
     * survive: {1,3} stays {1,3} and does not become 1..3. An empty source leaves the target
     * empty.
     */
    private void copySelection(final ListSelectionModel from, final ListSelectionModel to) {
      to.clearSelection();

      for (int i = from.getMaxSelectionIndex(); i >= from.getMinSelectionIndex(); i--) {
        if (from.isSelectedIndex(i)) {
          to.addSelectionInterval(i, i);
        }
      }
    }

    @Override
    public final boolean importData(final JComponent c, final Transferable t) {
      // The non-drop path, paste for example, has no drop action and passes NONE to the
      // three-argument importData.
      return this.importData(c, t, NONE);
    }

    @Override
    public final boolean importData(final TransferHandler.TransferSupport support) {
      // Drops hand over the user's drop action; clipboard transfers pass NONE.
      return this.importData((JComponent) support.getComponent(), support.getTransferable(),
          support.isDrop() ? support.getDropAction() : NONE);
    }

    /**
     * Perform the actual import.
     */
    public boolean importData(final JComponent comp, final Transferable t, final int action) {
      // Precondition: the view has a document. A missing document throws here instead of returning
      // false.
      if (view.getDocument() == null) {
        throw new IllegalStateException("view has no document as import target");
      }

      final int index;
      // The insert position is the current drop location while a drag hovers, otherwise the lead
      // index, and never below 0. Examples: dropLocation 4 gives 4; dropLocation -1 with lead 7
      // gives 7; both -1 gives 0.
      index = Math.max(dropLocation >= 0 ? dropLocation : view.getSelectionModel()
          .getLeadSelectionIndex(), 0);

      // Cleared first so that only pages inserted by this import end up marked in importedPages.
      importedPages.clearSelection();

      final EventList<Page> pages = view.getPageList();
      // The listener must be attached before the handler runs, because listChanged records the
      // indices of the inserted pages while handler.importData adds them.
      startSynchronizingSelection(pages);

      try {
        final ImportHandler handler = view.getPageImportHandler();

        if (null != handler) {
          // A false result from the handler ends the import with the selection untouched; the
          // finally block still detaches the listener.
          if (!handler.importData(t, action, new ImportParameters(view, view.getDocument(), index))) {
            return false;
          }
        } else {
          return false;
        }

        // The indices recorded during the import replace the view's selection; copySelection
        // clears the old selection first.
        copySelection(importedPages, view.getSelectionModel());
        transferIsPending = false;

        // Remove dummy pages.
        pages.getReadWriteLock().writeLock().lock();

        try {
          // ImportHandler.DummyPage entries left in the list are removed through the iterator
          // under the write lock. The list listener is still attached here, so these deletions
          // also shift selectedPages and importedPages.
          for (final Iterator<Page> iterator = pages.iterator(); iterator.hasNext();) {
            if (iterator.next() instanceof ImportHandler.DummyPage) {
              iterator.remove();
            }
          }
        } finally {
          pages.getReadWriteLock().writeLock().unlock();
        }

        return true;
      } catch (final Exception e) {
        e.printStackTrace();
      } finally {
        // Runs on every path, including the early returns above, so the handler never stays
        // registered on the page list after an import.
        stopSynchronizingSelection(pages);
      }

      return false;

    }

    /**
     * Detaches from whichever list synchronizingSelectionFrom holds; the argument does not choose
     * the list.
     */
    private void stopSynchronizingSelection(final EventList<Page> pages) {
      if (null != synchronizingSelectionFrom) {
        synchronizingSelectionFrom.removeListEventListener(this);
      }
      synchronizingSelectionFrom = null;
    }

    private void startSynchronizingSelection(final EventList<Page> pages) {
      // Registering twice on the same list is skipped, and switching lists removes the old
      // registration first, so listChanged is called by at most one list.
      if (synchronizingSelectionFrom == pages) {
        return;
      }

      if (synchronizingSelectionFrom != null) {
        synchronizingSelectionFrom.removeListEventListener(this);
      }

      pages.addListEventListener(this);
      synchronizingSelectionFrom = pages;
    }

    /**
     * ORs together the action bits the import handler reports for each offered flavor at the given
     * drop location. Example: one flavor allows ACTION_COPY (1) and another ACTION_MOVE (2),
     * giving 3. The result is ACTION_NONE without a view, document or handler.
     */
    public int getDropAction(DataFlavor[] flavors, int dropLocation) {
      if (view == null || null == view.getDocument()) {
        return DnDConstants.ACTION_NONE;
      }

      ImportHandler handler = view.getPageImportHandler();

      if (handler == null) {
        return DnDConstants.ACTION_NONE;
      }

      int transferAction = DnDConstants.ACTION_NONE;

      ImportParameters parameters = new ImportParameters(view, view.getDocument(), dropLocation);

      for (DataFlavor flavor : flavors) {
        transferAction |= handler.getImportActionForFlavor(flavor, parameters);
      }

      return transferAction;
    }

    /**
     * Keeps both private selection models aligned with the page list while a transfer listens.
     * Each block of the event is applied in order.
     */
    public void listChanged(ListEvent<Page> listEvent) {
      while (listEvent.nextBlock()) {
        int startIndex = listEvent.getBlockStartIndex();
        int endIndex = listEvent.getBlockEndIndex();

        switch (listEvent.getType()) {
        case ListEvent.DELETE:
          // Deleting a block drops those indices and shifts all later ones down in both models.
          this.selectedPages.removeIndexInterval(startIndex, endIndex);
          this.importedPages.removeIndexInterval(startIndex, endIndex);
          break;
        case ListEvent.INSERT:
          // inserted pages are not part of the exported selection, but of the imported one
          this.selectedPages.insertIndexInterval(startIndex, endIndex - startIndex + 1, true);
          // insertIndexInterval with before=true shifts later indices up by the block length, and
          // the new indices copy the state of the old index at startIndex. Clearing them here
          // keeps inserted pages out of the export snapshot. Example: snapshot {3}, insert 1..2,
          // snapshot becomes {5}.
          this.selectedPages.removeSelectionInterval(startIndex, endIndex);
          // The block length is end - start + 1; a block 1..2 inserts two indices. In
          // importedPages the new indices are then explicitly selected.
          this.importedPages.insertIndexInterval(startIndex, endIndex - startIndex + 1, true);
          this.importedPages.addSelectionInterval(startIndex, endIndex);
          break;
        }
      }
    }

    @Override
    public Icon getVisualRepresentation(Transferable t) {
      // A PageTransferable is also an Icon, so it serves directly as its own drag image.
      if (t instanceof PageTransferable) {
        return (PageTransferable) t;
      }

      return super.getVisualRepresentation(t);
    }
  }

  /**
   * Carries the dragged pages and their view. Flavors and data are supplied by the view's export
   * handler only when a consumer asks for them, and the Icon side paints a stack of sheets topped
   * by the first page's thumbnail.
   */
  static class PageTransferable implements Transferable, Icon {
    /**
     * The list passed to the constructor is stored as given.
     */
    protected final List<Page> pages;
    /**
     * Filled on the first call of getTransferDataFlavors that finds both a handler and a document,
     * and reused afterwards.
     */
    private DataFlavor[]    flavors;
    private final ThumbnailView view;

    public PageTransferable(final List<Page> pages, final ThumbnailView view) {
      this.pages = pages;
      this.view = view;
    }

    public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException,
        IOException {

      // Transfer data needs both a view and a document; their absence throws instead of returning
      // null.
      if (this.view == null || this.view.getDocument() == null) {
        throw new IllegalStateException("Can't create the transfer data without a view or a document");
      }

      // The data comes from the pages captured when this transferable was created, through the
      // export handler. It is null when no handler is installed.
      ExportHandler handler = view.getPageExportHandler();

      if (null != handler) {
        return handler.getTransferData(pages, flavor, new ExportParameters(view,
            view.getDocument()));
      }

      return null;
    }

    public DataFlavor[] getTransferDataFlavors() {
      // Computed once. Later calls return the cached array even if the view's selection has
      // changed, and the flavors come from the view's selected pages at that first call, not from
      // the pages field.
      if (null == this.flavors) {
        if (this.view == null) {
          throw new IllegalStateException("Can't create the transfer data without a view");
        }

        final UIDocument document = this.view.getDocument();
        final ExportHandler handler = this.view.getPageExportHandler();

        if (null == handler || document == null) {
          // This empty result is not cached, so a later call made once a handler and a document
          // exist can still fill the cache.
          return new DataFlavor[] {};
        }

        final List<DataFlavor> flavors = handler.populateTransferDataFlavors(this.view
            .getSelectedPages(), new ExportParameters(this.view, this.view.getDocument()));
        this.flavors = flavors.toArray(new DataFlavor[flavors.size()]);
      }

      return this.flavors;
    }

    public boolean isDataFlavorSupported(final DataFlavor flavor) {
      // Goes through getTransferDataFlavors, so a check can trigger the lazy flavor computation
      // and its IllegalStateException. The comparison uses DataFlavor.equals.
      final DataFlavor[] flavors = getTransferDataFlavors();

      for (final DataFlavor flavor2 : flavors) {
        if (flavor2.equals(flavor)) {
          return true;
        }
      }

      return false;
    }

    public int getIconHeight() {
      // Each stacked sheet adds 3 px, for at most five sheets. Example: a 100x140 thumbnail with 8
      // pages gives a 115x155 icon; with 2 pages it gives 106x146.
      return view.getThumbnailSize().height + (Math.min(pages.size(), 5) * 3);
    }

    public int getIconWidth() {
      return view.getThumbnailSize().width + (Math.min(pages.size(), 5) * 3);
    }

    public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
      final Graphics2D g2 = (Graphics2D) g;
      final Dimension thumbnailSize = this.view.getThumbnailSize();

      // Sheets are painted from the deepest offset up to 3 px, so nearer sheets overpaint farther
      // ones. Example: 2 pages draw at offsets 6 and then 3, and the thumbnail lands on top at 0.
      for (int i = Math.min(pages.size(), 5); i > 0; i--) {
        g2.setColor(Color.WHITE);
        g2.fillRect(i * 3, i * 3, thumbnailSize.width, thumbnailSize.height);
        g2.setColor(Color.BLACK);
        g2.drawRect(i * 3, i * 3, thumbnailSize.width, thumbnailSize.height);
      }

      // Precondition: pages is not empty, since get(0) would throw. The thumbnail provider renders
      // the first page with the view's render controls for that page.
      g2.drawRenderedImage(view.getThumbnailProvider().getThumbnail(pages.get(0), null,
          view.getThumbnailRenderControls(pages.get(0)), true), new AffineTransform());
      g2.setColor(Color.BLACK);
      g2.drawRect(0, 0, thumbnailSize.width, thumbnailSize.height);
    }
  }

  /**
   * Constant used to specify that the lead and anchor should be changed in ListSelectionModel.
   * Passed into changeSelection.
   * 
   * @see #changeSelection
   */
  private static final int            CHANGE_LEAD              = 0;

  /**
   * Constant used to specify that the selection state should be updated in ListSelectionModel.
   * Passed into changeSelection.
   * 
   * @see #changeSelection
   */
  private static final int            CHANGE_SELECTION         = 1;

  /**
   * Constant used to specify that the anchor should be extended ListSelectionModel. Passed into
   * changeSelection.
   * 
   * @see #changeSelection
   */
  private static final int            EXTEND_SELECTION         = 2;

  /**
   * Returns the <code>index</code> if it lies below the number of pages, -1 otherwise.
   */
  private static int adjustIndex(final int index, final ThumbnailView list) {
    // Only the upper bound is checked, so negative values such as -1 pass through unchanged and -1
    // stands for "no index" either way. Example with 5 pages: 4 stays 4, 5 becomes -1, -1 stays
    // -1.
    return index < list.getPageList().size() ? index : -1;
  }

  /**
   * Returns a new instance of BasicThumbnailViewUI.
   */
  public static ComponentUI createUI(final JComponent list) {
    // A fresh delegate is returned on each call, so every view has its own grid, drop and
    // animation state.
    return new BasicThumbnailViewUI();
  }

  /**
   * The action's NAME value, set by the Actions constructor, becomes its ActionMap key, and input
   * maps refer to actions by these names.
   */
  private static void putAction(final ActionMap map, final Actions action) {
    map.put(action.getValue(Action.NAME), action);
  }

  /**
   * The size of a single cell. It is set in updateLayout.
   */
  protected Dimension                cellSize                 = new Dimension(0, 0);

  /**
   * Current drag insertion point. -1 means we are currently not dragging anything anywhere over the
   * component.
   */
  private int                        dropLocation             = -1;
  /**
   * True when the pointer was over the leading half of the cell at dropLocation (drop before it).
   * False when dropLocation was set to index + 1 from the trailing half. getDropLineBounds and
   * paintImpl use it to put a drop at a row start onto the end of the previous row instead.
   */
  private boolean                    dropLocationSideLeft;
  /**
   * True when the current drop would be rejected. It selects the "invalid" indicator colour and
   * suppresses the shift animation; cleanup sets it and dragOver recomputes it.
   */
  private boolean                    dropLocationInvalid;

  /**
   * paintCell draws focus only on the lead cell while the view has focus, so a focus change needs
   * just that one cell repainted.
   */
  private final FocusListener        focusListener            = new FocusListener() {
                                                                @Override
                                                                public void focusGained(final FocusEvent e) {
                                                                  repaintCellFocus();
                                                                }

                                                                @Override
                                                                public void focusLost(final FocusEvent e) {
                                                                  repaintCellFocus();
                                                                }

                                                                protected void repaintCellFocus() {
                                                                  // An out-of-range lead becomes -1 and nothing is
                                                                  // repainted.
                                                                  final int leadIndex = adjustIndex(
                                                                      view.getSelectionModel().getLeadSelectionIndex(),
                                                                      view);

                                                                  if (leadIndex != -1) {
                                                                    final Rectangle r = getCellBounds(
                                                                        view, leadIndex, leadIndex);

                                                                    if (r != null) {
                                                                      view.repaint(r.x, r.y, r.width,
                                                                          r.height);
                                                                    }
                                                                  }
                                                                }
                                                              };

  /**
   * The number of columns (width) and rows (height) of the grid.
   */
  private final Dimension            gridSize                 = new Dimension(1, 1);
  /**
   * Cached from the component orientation at install time and on each componentOrientation change.
   * When false, the column geometry is mirrored so that column 0 sits at the right edge.
   */
  private boolean                    isLeftToRight            = true;
  /**
   * Type-ahead search: typed characters select the next page that view.getNextMatch finds for the
   * typed prefix.
   */
  private final KeyListener          keyListener              = new KeyAdapter() {
                                                                // prefix is the text currently searched for;
                                                                // typedString is everything typed within the
                                                                // timeout, and lastTime holds the event time of the
                                                                // previous typed key.
                                                                private String prefix = "";
                                                                private String typedString = "";

                                                                private long lastTime = 0L;

                                                                @Override
                                                                public void keyPressed(
                                                                    final KeyEvent e) {
                                                                  // Keystrokes bound as navigation keys reset the
                                                                  // type-ahead state, so the next typed character
                                                                  // starts a new search.
                                                                  if (isNavigationKey(e)) {
                                                                    prefix = "";
                                                                    typedString = "";
                                                                    lastTime = 0L;
                                                                  }
                                                                }

                                                                /** Check if the key is a navigation key */
                                                                private boolean isNavigationKey(
                                                                    final KeyEvent event) {
                                                                  // A key counts as navigation when the view's
                                                                  // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT input map binds
                                                                  // its keystroke.
                                                                  final InputMap inputMap = view
                                                                      .getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
                                                                  final KeyStroke key = KeyStroke
                                                                      .getKeyStrokeForEvent(event);

                                                                  if (inputMap == null
                                                                      || inputMap.get(key) == null) {
                                                                    return false;
                                                                  }

                                                                  return true;
                                                                }

                                                                @Override
                                                                public void keyTyped(
                                                                    final KeyEvent e) {
                                                                  final EventList<Page> pages = view
                                                                      .getPageList();

                                                                  // No search on an empty list, when Alt, Ctrl or Meta
                                                                  // is held, or for navigation keys, so shortcuts do
                                                                  // not move the selection.
                                                                  if (pages.size() == 0
                                                                      || e.isAltDown()
                                                                      || e.isControlDown()
                                                                      || e.isMetaDown() ||
                                                                      isNavigationKey(e)) {
                                                                    return;
                                                                  }

                                                                  boolean startingFromSelection = true;

                                                                  final char c = e.getKeyChar();

                                                                  final long time = e.getWhen();
                                                                  // Starts from the lead; adjustIndex maps an
                                                                  // out-of-range lead to -1.
                                                                  int startIndex = adjustIndex(
                                                                      view.getSelectionModel()
                                                                          .getLeadSelectionIndex(),
                                                                      view);

                                                                  // A key within timeFactor ms of the previous one
                                                                  // extends typedString. Repeating a one-character
                                                                  // prefix, such as "a" then "a", keeps prefix "a" and
                                                                  // starts one past the lead, cycling through matches.
                                                                  // Otherwise the prefix grows, and the current lead
                                                                  // may match again. After the timeout a new
                                                                  // one-character search starts one past the lead.
                                                                  // Example with 1000 ms: 'b' at 0 and 'o' at 300
                                                                  // search "bo"; 'b' at 2000 searches "b" from lead +
                                                                  // 1.
                                                                  if (time - lastTime < timeFactor) {
                                                                    typedString += c;

                                                                    if (prefix.length() == 1
                                                                        && c == prefix.charAt(0)) {
                                                                      // Subsequent same key presses move the selection down
                                                                      startIndex++;
                                                                    } else {
                                                                      prefix = typedString;
                                                                    }
                                                                  } else {
                                                                    startIndex++;
                                                                    typedString = "" + c;
                                                                    prefix = typedString;
                                                                  }

                                                                  lastTime = time;

                                                                  // A start outside the list wraps to 0. Since that
                                                                  // scan already covers the whole list, the second
                                                                  // search from 0 is skipped.
                                                                  if ((startIndex < 0)
                                                                      || (startIndex >= pages
                                                                          .size())) {
                                                                    startingFromSelection = false;
                                                                    startIndex = 0;
                                                                  }

                                                                  // A negative result means no match from startIndex
                                                                  // forward.
                                                                  int index = view.getNextMatch(
                                                                      prefix, startIndex,
                                                                      Position.Bias.Forward);

                                                                  if (index >= 0) {
                                                                    view.setSelectedIndex(index);
                                                                    view.ensureIndexIsVisible(index);
                                                                  } else if (startingFromSelection) {
                                                                    index = view.getNextMatch(
                                                                        prefix, 0,
                                                                        Position.Bias.Forward);

                                                                    if (index >= 0) {
                                                                      view.setSelectedIndex(index);
                                                                      view.ensureIndexIsVisible(index);
                                                                    }
                                                                  }
                                                                }
                                                              };

  /**
   * Registered only on the document given to attachDocumentListener. It keeps the grid, the view's
   * selection indices and the painting in step with page-list changes and page-segment changes.
   */
  private final DocumentListener     documentListener         = new DocumentAdapter() {
                                                                @Override
                                                                public void listChanged(
                                                                    final ListEvent<Page> evolution) {
                                                                  // An event without change blocks needs no work.
                                                                  if (!evolution.hasNext()) {
                                                                    return;
                                                                  }

                                                                  final ListSelectionModel selModel = view
                                                                      .getSelectionModel();

                                                                  // Grid first, then selection, then repaint:
                                                                  // updateGrid must run before getCellBounds so that
                                                                  // the bounds use the new row and column counts.
                                                                  while (evolution.nextBlock()) {
                                                                    final int startIndex = evolution
                                                                        .getBlockStartIndex();
                                                                    final int endIndex = evolution
                                                                        .getBlockEndIndex();

                                                                    switch (evolution.getType()) {
                                                                    case ListEvent.INSERT:
                                                                      updateGrid();
                                                                      // insertIndexInterval shifts every selected index at
                                                                      // or after startIndex up by the block length, so the
                                                                      // selection keeps naming the same pages. The new
                                                                      // indices copy the selection state of the old index
                                                                      // at startIndex.
                                                                      if (selModel != null) {
                                                                        // new items in the list should be
                                                                        // selected
                                                                        selModel
                                                                            .insertIndexInterval(
                                                                                startIndex, endIndex
                                                                                    - startIndex + 1,
                                                                                true);
                                                                      }

                                                                      // Every page from the first inserted one to the end
                                                                      // moved, so cells from startIndex to the last index
                                                                      // are repainted, and only when that area is visible.
                                                                      // Example: inserting at 3..4 into what is now 10
                                                                      // pages repaints cells 3..9.
                                                                      final Rectangle insRect = getCellBounds(
                                                                          view, startIndex,
                                                                          evolution.getSourceList()
                                                                              .size() - 1);

                                                                      if (null != insRect
                                                                          && view.getVisibleRect()
                                                                              .intersects(insRect)) {
                                                                        view.repaint(insRect);
                                                                      }
                                                                      break;
                                                                    case ListEvent.DELETE:
                                                                      // removeIndexInterval drops the deleted indices and
                                                                      // shifts later ones down. The whole view is
                                                                      // repainted because every following cell moved.
                                                                      updateGrid();
                                                                      if (selModel != null) {
                                                                        selModel.removeIndexInterval(
                                                                            startIndex, endIndex);
                                                                      }
                                                                      view.repaint();
                                                                      break;
                                                                    case ListEvent.UPDATE:
                                                                      // Updated pages keep their positions, so only their
                                                                      // cells are repainted.
                                                                      final Rectangle updRect = getCellBounds(
                                                                          view, startIndex, endIndex);
                                                                      if (null != updRect) {
                                                                        view.repaint(updRect);
                                                                      }
                                                                      break;
                                                                    }
                                                                  }
                                                                }

                                                                @Override
                                                                public void pageSegmentAdded(
                                                                    final PageSegmentEvent event) {
                                                                  // A segment change affects one page, and the view
                                                                  // repaints just that page.
                                                                  view.repaint(event.getPage());
                                                                }

                                                                @Override
                                                                public void pageSegmentModified(
                                                                    final PageSegmentEvent event) {
                                                                  view.repaint(event.getPage());
                                                                }

                                                                @Override
                                                                public void pageSegmentRemoved(
                                                                    final PageSegmentEvent event) {
                                                                  view.repaint(event.getPage());
                                                                }
                                                              };
  /**
   * Repaints on any selection change. The event's first and last indices are clamped into
   * 0..size-1, e.g. 3..9 on 5 pages becomes 3..4.
   */
  private final ListSelectionListener listSelectionListener     = new ListSelectionListener() {
                                                                  @Override
                                                                  public void valueChanged(
                                                                      final ListSelectionEvent e) {
                                                                    // On an empty list both indices become -1,
                                                                    // getCellBounds returns null, and nothing is
                                                                    // repainted.
                                                                    final int size = view
                                                                        .getPageList().size();
                                                                    final int minIndex = Math.min(
                                                                        size - 1,
                                                                        Math.max(
                                                                            e.getFirstIndex(), 0));
                                                                    final int maxIndex = Math.min(
                                                                        size - 1,
                                                                        Math.max(
                                                                            e.getLastIndex(), 0));

                                                                    final Rectangle bounds = getCellBounds(
                                                                        view, minIndex, maxIndex);

                                                                    // The bounds only gate the repaint; a valid range
                                                                    // triggers a repaint of the whole view.
                                                                    if (bounds != null) {
                                                                      view.repaint();
                                                                    }
                                                                  }
                                                                };
  /**
   * Selection and drag gestures. It is registered separately from editEventForwarder, so each
   * mouse event reaches both.
   */
  private final MouseInputListener   mouseHandler             = new MouseHandler();

  /**
   * Sends mouse and key input to the view's tool manager as EditEvents.
   */
  private final EditEventForwarder   editEventForwarder       = new EditEventForwarder();

  /**
   * The preferred size of the view for a single cell.
   */
  private final Dimension            preferredSize            = new Dimension();

  /**
   * The document documentListener is currently registered with, or null. attachDocumentListener
   * reads it to detach from the old document when the document changes.
   */
  private Document                   registeredDocument;

  /**
   * Property names are compared with ==, so they only match the identical String instances, such
   * as the interned literals used when the view fires these events.
   */
  private final PropertyChangeListener propertyChangeListener   = new PropertyChangeListener() {
                                                                  public void propertyChange(
                                                                      final PropertyChangeEvent e) {
                                                                    final String propertyName = e
                                                                        .getPropertyName();

                                                                    // Old selection indices refer to the previous
                                                                    // document's pages, so the selection is cleared
                                                                    // before the listener moves to the new document and
                                                                    // the grid is rebuilt.
                                                                    if (propertyName == "document") {
                                                                      view
                                                                          .getSelectionModel()
                                                                          .clearSelection();

                                                                      attachDocumentListener((Document) e
                                                                          .getNewValue());

                                                                      updateGrid();
                                                                      redrawList();
                                                                    } else if (propertyName == "selectionModel") {
                                                                      // The selection listener moves from the old model to
                                                                      // the new one, so repaints follow whichever model
                                                                      // the view uses.
                                                                      final ListSelectionModel oldModel = (ListSelectionModel) e
                                                                          .getOldValue();
                                                                      final ListSelectionModel newModel = (ListSelectionModel) e
                                                                          .getNewValue();

                                                                      if (oldModel != null) {
                                                                        oldModel
                                                                            .removeListSelectionListener(listSelectionListener);
                                                                      }

                                                                      if (newModel != null) {
                                                                        newModel
                                                                            .addListSelectionListener(listSelectionListener);
                                                                      }

                                                                      updateGrid();
                                                                      redrawList();
                                                                    } else if (propertyName == "cellRenderer") {
                                                                      // Renderer, font and thumbnail size all change the
                                                                      // preferred cell size, so updateLayout recomputes
                                                                      // cellSize and the grid before redrawing.
                                                                      updateLayout();
                                                                      redrawList();
                                                                    } else if (propertyName == "font") {
                                                                      updateLayout();
                                                                      redrawList();
                                                                    } else if (propertyName == "thumbnailSize") {
                                                                      updateLayout();
                                                                      redrawList();
                                                                    } else if (propertyName == "selectionForeground"
                                                                        || propertyName == "selectionBackground") {
                                                                      view.repaint();
                                                                    } else if ("componentOrientation" == propertyName) {
                                                                      // Orientation changes the column mirroring in every
                                                                      // geometry method and may change key bindings, so
                                                                      // the flag, the layout and the focused input map are
                                                                      // all refreshed.
                                                                      isLeftToRight = view.getComponentOrientation().isLeftToRight();
                                                                      updateLayout();
                                                                      redrawList();
                                                                      final InputMap inputMap = getInputMap(JComponent.WHEN_FOCUSED);
                                                                      SwingUtilities
                                                                          .replaceUIInputMap(view,
                                                                              JComponent.WHEN_FOCUSED,
                                                                              inputMap);
                                                                    }
                                                                  }
                                                                };

  /**
   * The cellRendererPane is responsible for laying out and rendering the cells.
   */
  protected CellRendererPane         rendererPane;

  /**
   * Timeout factor used in key navigation
   */
  private long                       timeFactor               = 1000L;

  /**
   * The ThumbnailView that is delegating to this UI.
   */
  protected ThumbnailView            view                     = null;

  /**
   * The last known size of the view.
   */
  protected Dimension                viewSize                 = new Dimension(0, 0);

  /**
   * Turns input into EditEvents for one page: the page under the pointer for mouse events, the
   * lead page for key events. Each event carries the page's on-screen rectangle and render
   * controls, so tools registered for PageView can act on thumbnails.
   */
  private class EditEventForwarder
      implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {

    @Override
    public void keyPressed(final KeyEvent e) {
      forwardKeyEvent(e);
    }

    private void forwardKeyEvent(final KeyEvent e) {
      // Key events act on the lead page; without a valid lead they are dropped.
      final int leadIndex = view.getSelectionModel().getLeadSelectionIndex();
      if (leadIndex < 0 || leadIndex >= view.getPageList().size()) {
        return;
      }
      final Page leadPage = view.getPageList().get(leadIndex);
      forwardEvent(e, leadIndex, leadPage);
    }

    private void forwardEvent(final InputEvent e, final int index, final Page page) {

      final ToolManager toolManager = view.getToolManager();
      final ThumbnailCellRenderer cellRenderer = view.getCellRenderer();

      // Nothing is forwarded without a tool manager or a cell renderer.
      if (null == toolManager || null == cellRenderer) {
        return;
      }

      // Callers have already validated index, so the cell bounds exist. The renderer's rectangle
      // is then shifted by the cell origin. Example: cell at (200,150) and renderer rectangle
      // (10,5,80,110) give (210,155,80,110).
      final Rectangle cellBounds = getCellBounds(view, index);
      final Rectangle actualPageSize = cellRenderer.getThumbnailBounds(view, page, cellBounds);
      actualPageSize.translate(cellBounds.x, cellBounds.y);

      final RenderControls renderControls = view.getThumbnailRenderControls(page);
      // PageView.class selects the tools registered for page views, so the same tools handle
      // thumbnails.
      toolManager.handleEditEvent(PageView.class, EditEvent.create(view, e, page, index, actualPageSize,
          renderControls));

    }

    private void forwardMouseEvent(final MouseEvent e) {
      // locationToIndex snaps to the nearest cell, so points in empty space past the last page
      // still map to the last page. The range check only filters -1 and indices past the end.
      final int index = locationToIndex(view, e.getPoint());

      if (index < 0 || index >= view.getPageList().size()) {
        return;
      }

      final Page page = view.getPageList().get(index);
      forwardEvent(e, index, page);
    }

    @Override
    public void keyReleased(final KeyEvent e) {
      forwardKeyEvent(e);
    }

    @Override
    public void keyTyped(final KeyEvent e) {
      forwardKeyEvent(e);
    }

    @Override
    public void mouseClicked(final MouseEvent e) {
      forwardMouseEvent(e);
    }

    @Override
    public void mouseDragged(final MouseEvent e) {
      forwardMouseEvent(e);
    }

    @Override
    public void mouseEntered(final MouseEvent e) {
      forwardMouseEvent(e);
    }

    @Override
    public void mouseExited(final MouseEvent e) {
      forwardMouseEvent(e);
    }

    @Override
    public void mouseMoved(final MouseEvent e) {
      forwardMouseEvent(e);
    }

    @Override
    public void mousePressed(final MouseEvent e) {
      forwardMouseEvent(e);
    }

    @Override
    public void mouseReleased(final MouseEvent e) {
      forwardMouseEvent(e);
    }

    /**
     * Tools see the wheel event first; if none consumed it, it is passed up to the parent
     * container so that scrolling still works.
     */
    @Override
    public void mouseWheelMoved(final MouseWheelEvent e) {
      forwardMouseEvent(e);

      if (!e.isConsumed()) {
        dispatchMouseWheelToAncestor(e);
      }
    }

    /**
     * Causes the mouse wheel event <code>e</code> to be dispatched to the ancestor of the
     * <code>ThumbnailView</code>.
     * 
     * @param e the mouse wheel event
     */
    private void dispatchMouseWheelToAncestor(final MouseWheelEvent e) {
      // The point is translated by the view's and the parent's positions before dispatch and
      // translated back afterwards, so later listeners of the same event see the original
      // coordinates. The tree lock keeps the hierarchy stable meanwhile.
      synchronized (view.getTreeLock()) {
        final Container parent = view.getParent();
        if (parent != null) {
          e.translatePoint(view.getX() + parent.getX(), view.getY()
              + parent.getY());
          parent.dispatchEvent(e);
          e.translatePoint(-(view.getX() + parent.getX()),
              -(view.getY() + parent.getY()));
        }
      }
    }
  }

  /**
   * The keyboard actions of the <code>ThumbnailView</code>, identified by their name.
   * 
   * @see ActionMap
   */
  private class Actions extends AbstractAction {
    /**
     * Each name constant below is the NAME value of one action. actionPerformed and isEnabled
     * compare names with ==, which matches because the constructor stores the very same constant
     * instance.
     */
    private static final long serialVersionUID = 1L;
    private final static String SELECT_PREVIOUS_COLUMN = "selectPreviousColumn";
    private final static String SELECT_PREVIOUS_COLUMN_EXTEND = "selectPreviousColumnExtendSelection";
    private final static String SELECT_PREVIOUS_COLUMN_CHANGE_LEAD = "selectPreviousColumnChangeLead";
    private final static String SELECT_NEXT_COLUMN = "selectNextColumn";
    private final static String SELECT_NEXT_COLUMN_EXTEND = "selectNextColumnExtendSelection";
    private final static String SELECT_NEXT_COLUMN_CHANGE_LEAD = "selectNextColumnChangeLead";
    private final static String SELECT_PREVIOUS_ROW = "selectPreviousRow";
    private final static String SELECT_PREVIOUS_ROW_EXTEND = "selectPreviousRowExtendSelection";
    private final static String SELECT_PREVIOUS_ROW_CHANGE_LEAD = "selectPreviousRowChangeLead";
    private final static String SELECT_NEXT_ROW = "selectNextRow";
    private final static String SELECT_NEXT_ROW_EXTEND = "selectNextRowExtendSelection";
    private final static String SELECT_NEXT_ROW_CHANGE_LEAD = "selectNextRowChangeLead";
    private final static String SELECT_FIRST_ROW = "selectFirstRow";
    private final static String SELECT_FIRST_ROW_EXTEND = "selectFirstRowExtendSelection";
    private final static String SELECT_FIRST_ROW_CHANGE_LEAD = "selectFirstRowChangeLead";
    private final static String SELECT_LAST_ROW = "selectLastRow";
    private final static String SELECT_LAST_ROW_EXTEND = "selectLastRowExtendSelection";
    private final static String SELECT_LAST_ROW_CHANGE_LEAD = "selectLastRowChangeLead";
    private final static String SCROLL_UP = "scrollUp";
    private final static String SCROLL_UP_EXTEND = "scrollUpExtendSelection";
    private final static String SCROLL_UP_CHANGE_LEAD = "scrollUpChangeLead";
    private final static String SCROLL_DOWN = "scrollDown";
    private final static String SCROLL_DOWN_EXTEND = "scrollDownExtendSelection";
    private final static String SCROLL_DOWN_CHANGE_LEAD = "scrollDownChangeLead";
    private final static String SELECT_ALL = "selectAll";
    private final static String CLEAR_SELECTION = "clearSelection";
    private final static String ADD_TO_SELECTION = "addToSelection";
    private final static String TOGGLE_AND_ANCHOR = "toggleAndAnchor";
    private final static String EXTEND_TO = "extendTo";
    private final static String MOVE_SELECTION_TO = "moveSelectionTo";
    private final static String NAVIGATE = "navigate";
    private final static String REMOVE = "remove";

    /**
     * The name becomes the action's NAME value, which serves as its ActionMap key and selects its
     * branch in actionPerformed.
     */
    Actions(final String name) {
      super(name);
    }

    /**
     * Each keyboard action becomes a changeSelection call in one of three modes: replace the
     * selection, extend it from the anchor, or move only the lead. The last argument is the scroll
     * direction (-1 up, 1 down, 0 none) for adjustScrollPositionIfNecessary.
     */
    public void actionPerformed(final ActionEvent e) {
      final String name = (String) getValue(Action.NAME);
      final ListSelectionModel selModel = view.getSelectionModel();
      EventList<Page> pagelist = view.getPageList();

      if (name == SELECT_PREVIOUS_COLUMN) {
        changeSelection(CHANGE_SELECTION, getNextColumnIndex(-1), -1);
      } else if (name == SELECT_PREVIOUS_COLUMN_EXTEND) {
        changeSelection(EXTEND_SELECTION, getNextColumnIndex(-1), -1);
      } else if (name == SELECT_PREVIOUS_COLUMN_CHANGE_LEAD) {
        changeSelection(CHANGE_LEAD, getNextColumnIndex(-1), -1);
      } else if (name == SELECT_NEXT_COLUMN) {
        changeSelection(CHANGE_SELECTION, getNextColumnIndex(1), 1);
      } else if (name == SELECT_NEXT_COLUMN_EXTEND) {
        changeSelection(EXTEND_SELECTION, getNextColumnIndex(1), 1);
      } else if (name == SELECT_NEXT_COLUMN_CHANGE_LEAD) {
        changeSelection(CHANGE_LEAD, getNextColumnIndex(1), 1);
      } else if (name == SELECT_PREVIOUS_ROW) {
        changeSelection(CHANGE_SELECTION, getNextRowIndex(-1), -1);
      } else if (name == SELECT_PREVIOUS_ROW_EXTEND) {
        changeSelection(EXTEND_SELECTION, getNextRowIndex(-1), -1);
      } else if (name == SELECT_PREVIOUS_ROW_CHANGE_LEAD) {
        changeSelection(CHANGE_LEAD, getNextRowIndex(-1), -1);
      } else if (name == SELECT_NEXT_ROW) {
        changeSelection(CHANGE_SELECTION, getNextRowIndex(1), 1);
      } else if (name == SELECT_NEXT_ROW_EXTEND) {
        changeSelection(EXTEND_SELECTION, getNextRowIndex(1), 1);
      } else if (name == SELECT_NEXT_ROW_CHANGE_LEAD) {
        changeSelection(CHANGE_LEAD, getNextRowIndex(1), 1);
      } else if (name == SELECT_FIRST_ROW) {
        changeSelection(CHANGE_SELECTION, 0, -1);
      } else if (name == SELECT_FIRST_ROW_EXTEND) {
        changeSelection(EXTEND_SELECTION, 0, -1);
      } else if (name == SELECT_FIRST_ROW_CHANGE_LEAD) {
        changeSelection(CHANGE_LEAD, 0, -1);
      } else if (name == SELECT_LAST_ROW) {
        // On an empty list size - 1 is -1; changeSelection clamps it to 0.
        changeSelection(CHANGE_SELECTION, pagelist.size() - 1, 1);
      } else if (name == SELECT_LAST_ROW_EXTEND) {
        changeSelection(EXTEND_SELECTION, pagelist.size() - 1, 1);
      } else if (name == SELECT_LAST_ROW_CHANGE_LEAD) {
        changeSelection(CHANGE_LEAD, pagelist.size() - 1, 1);
      } else if (name == SCROLL_UP) {
        changeSelection(CHANGE_SELECTION, getNextPageIndex(-1), -1);
      } else if (name == SCROLL_UP_EXTEND) {
        changeSelection(EXTEND_SELECTION, getNextPageIndex(-1), -1);
      } else if (name == SCROLL_UP_CHANGE_LEAD) {
        changeSelection(CHANGE_LEAD, getNextPageIndex(-1), -1);
      } else if (name == SCROLL_DOWN) {
        changeSelection(CHANGE_SELECTION, getNextPageIndex(1), 1);
      } else if (name == SCROLL_DOWN_EXTEND) {
        changeSelection(EXTEND_SELECTION, getNextPageIndex(1), 1);
      } else if (name == SCROLL_DOWN_CHANGE_LEAD) {
        changeSelection(CHANGE_LEAD, getNextPageIndex(1), 1);
      } else if (name == SELECT_ALL) {
        selectAll();
      } else if (name == CLEAR_SELECTION) {
        clearSelection(view);
      } else if (name == ADD_TO_SELECTION) {
        // Adds the lead to the selection but restores the previous anchor, which
        // addSelectionInterval would otherwise move. Doing it inside setValueIsAdjusting lets
        // listeners see one change.
        final int index = adjustIndex(selModel.getLeadSelectionIndex(), view);
        if (!selModel.isSelectedIndex(index)) {
          final int lead = selModel.getAnchorSelectionIndex();
          selModel.setValueIsAdjusting(true);
          selModel.addSelectionInterval(index, index);
          selModel.setAnchorSelectionIndex(lead);
          selModel.setValueIsAdjusting(false);
        }
      } else if (name == TOGGLE_AND_ANCHOR) {
        // Toggles the lead index. addSelectionInterval and removeSelectionInterval also make it
        // the anchor.
        final int index = adjustIndex(selModel.getLeadSelectionIndex(), view);
        if (selModel.isSelectedIndex(index)) {
          selModel.removeSelectionInterval(index, index);
        } else {
          selModel.addSelectionInterval(index, index);
        }
      } else if (name == EXTEND_TO) {
        // A leadRow of 0 skips scrolling, since the lead cell is where the user already is.
        changeSelection(EXTEND_SELECTION, adjustIndex(selModel
            .getLeadSelectionIndex(), view), 0);
      } else if (name == MOVE_SELECTION_TO) {
        changeSelection(CHANGE_SELECTION, adjustIndex(selModel
            .getLeadSelectionIndex(), view), 0);
      } else if (name == NAVIGATE) {
        // Shows the lead page in the linked page view, if there is one.
        final PageView pageView = view.getPageView();

        if (null != pageView) {
          pageView.setCurrentPageIndex(view.getSelectionModel().getLeadSelectionIndex());
        }
      } else if (name == REMOVE) {
        // Removes only when the document grants RemovePagesIntent for the selected pages.
        // removeAll matches pages by equality and runs under the list's write lock.
        final List<Page> selectedPages = view.getSelectedPages();

        if (view.getDocument().getPermissions().isPermissionGranted(view.getDocument(),
            new RemovePagesIntent(selectedPages))) {

          pagelist.getReadWriteLock().writeLock().lock();

          try {
            pagelist.removeAll(selectedPages);
          } finally {
            pagelist.getReadWriteLock().writeLock().unlock();
          }

        }

      }
    }

    /**
     * Scrolls so the new lead cell becomes visible, unless the direction is 0, the cell is empty,
     * or it is already fully visible. Moving down snaps to a row boundary; moving up limits the
     * target height to the viewport.
     */
    private void adjustScrollPositionIfNecessary(final int leadIndex, final int leadRow) {
      if (leadRow == 0) {
        return;
      }

      Rectangle newCellBounds = view.getCellBounds(leadIndex, leadIndex);
      final Rectangle visibleRect = view.getVisibleRect();

      if (newCellBounds.isEmpty() || visibleRect.contains(newCellBounds)) {
        // The new cell lies fully inside the visible rect, do nothing
        return;
      }

      // Example: viewport y 0..500, cell height 200, new cell at 400..600. targetY = 100 falls in
      // row 0 (0..200), which starts above targetY, so the next row at 200 is taken. Scrolling to
      // 200..700 shows the lead row fully, with no partial row at the top.
      if (leadRow > 0 && (newCellBounds.y < visibleRect.y
          || newCellBounds.y + newCellBounds.height > visibleRect.y + visibleRect.height)) {
        // Scroll down so that the new cell ends at the bottom, aligned to a row

        int targetY = Math.max(0, newCellBounds.y + newCellBounds.height - visibleRect.height);
        // Uses the column of the new cell, so the target cell lies in the same column one or more
        // rows up.
        final int targetIndex = locationToIndex(view, new Point(newCellBounds.x, targetY));

        Rectangle targetCellBounds = view.getCellBounds(targetIndex, targetIndex);
        if (targetCellBounds.y < targetY && targetCellBounds.y < newCellBounds.y) {
          // If the target cell is above the new target Y and its top location
          // if above the new cell, scroll down past the next row

          targetCellBounds.y += targetCellBounds.height;
          final int tmpTargetIndex = locationToIndex(view, targetCellBounds.getLocation());
          targetCellBounds = view.getCellBounds(tmpTargetIndex, tmpTargetIndex);
        }

        newCellBounds = targetCellBounds;
        newCellBounds.height = visibleRect.height;
      } else {
        newCellBounds.height = Math.min(newCellBounds.height, visibleRect.height);
      }

      view.scrollRectToVisible(newCellBounds);
    }

    /**
     * The lead is clamped into 0..size-1, e.g. -1 becomes 0 and 12 becomes 9 on 10 pages; an empty
     * list also yields 0. Scrolling happens before the selection changes.
     */
    private void changeSelection(int type, final int newLeadIndex, final int leadRow) {
      final int size = view.getPageList().size();
      final int lead = Math.max(0, Math.min(size - 1, newLeadIndex));
      final ListSelectionModel selModel = view.getSelectionModel();

      // Moving only the lead makes no sense unless several intervals can be selected, so other
      // modes fall back to a plain selection change.
      if (type == CHANGE_LEAD
          && view.getSelectionModel().getSelectionMode() != ListSelectionModel.MULTIPLE_INTERVAL_SELECTION) {
        // The selection mode doesn't support multiple selection.
        // Change CHANGE_LEAD to CHANGE_SELECTION and allow the actual
        // selection to change.
        type = CHANGE_SELECTION;
      }

      adjustScrollPositionIfNecessary(lead, leadRow);

      // EXTEND selects from the anchor to the new lead, with no anchor treated as 0. CHANGE
      // selects only the lead. CHANGE_LEAD casts to DefaultListSelectionModel, which isEnabled
      // demands for those actions.
      if (type == EXTEND_SELECTION) {
        final int anchor = adjustIndex(selModel.getAnchorSelectionIndex(), view);
        view.getSelectionModel().setSelectionInterval(anchor == -1 ? 0 : anchor, lead);
      } else if (type == CHANGE_SELECTION) {
        view.setSelectedIndex(lead);
      } else { // type == CHANGE_LEAD
        ((DefaultListSelectionModel) selModel).moveLeadSelectionIndex(lead);
      }
    }

    private void clearSelection(final ThumbnailView p_list) {
      p_list.clearSelection();
    }

    /**
     * Steps the lead one column and wraps across row ends. Example, 4 columns: lead 7 (row 1,
     * column 3) +1 gives column 0 of row 2, index 8; lead 4 -1 gives column 3 of row 0, index 3.
     * Without a lead, or with one page, the result is 0.
     */
    private int getNextColumnIndex(final int amount) {
      final int leadIndex = adjustIndex(view.getSelectionModel().getLeadSelectionIndex(), view);
      final int size = view.getPageList().size();

      if (leadIndex == -1 || (size == 1)) { // nothing selected yet
        // With one column there is no horizontal neighbour. The -1 returned here is clamped by
        // changeSelection to index 0.
        return 0;
      } else if (gridSize.width <= 1) {
        return -1;
      } else {
        int column = convertModelToColumn(leadIndex);
        int row = convertModelToRow(leadIndex);

        column += amount;

        if (column >= gridSize.width) {
          column = 0;
          row += amount;
        }

        // Stepping left from column 0 wraps to the end of the previous row; in row 0 it returns
        // -1, which changeSelection clamps to 0.
        if (column < 0) {
          if (row > 0) {
            column = gridSize.width - 1;
            row--;
          } else {
            return -1;
          }
        }

        // Row is kept inside the grid, and getModelIndex then caps the index at the last page for
        // a partly filled last row.
        row = Math.max(0, Math.min(gridSize.height - 1, row));

        return getModelIndex(column, row);
      }
    }

    /**
     * Moves one full row, i.e. gridSize.width indices, in the given direction. The result may
     * leave the list, e.g. lead 2 up with 4 columns gives -2, and changeSelection clamps it.
     */
    private int getNextRowIndex(final int direction) {
      int leadIndex = adjustIndex(view.getSelectionModel().getLeadSelectionIndex(), view);
      final int size = view.getPageList().size();

      if (leadIndex == -1) { // nothing selected yet
        // Without a lead, moving down starts at the first page and moving up at the last; an empty
        // list gives -1.
        leadIndex = size > 0 ? direction > 0 ? 0 : size - 1 : -1;
      } else if (size == 1) {
        leadIndex = 0;
      } else {
        leadIndex += gridSize.width * direction;
      }
      return leadIndex;
    }

    /**
     * Moves by the number of whole rows that fit in the visible height times the column count.
     * Example: 500 px visible, 200 px cells, 4 columns moves 8 indices. The result is clamped to
     * the list, and an empty list gives -1.
     */
    private int getNextPageIndex(int direction) {
      if (view.getPageList().size() == 0) {
        return -1;
      }

      final Rectangle visibleRect = view.getVisibleRect();
      int leadIndex = view.getSelectionModel().getLeadSelectionIndex();

      if (!view.getComponentOrientation().isLeftToRight()) {
        direction = -direction;
      }

      // Integer division counts only whole rows, so a partly visible row is not part of the step.
      leadIndex += gridSize.width * (visibleRect.height / cellSize.height) * direction;

      return Math.max(0, Math.min(view.getPageList().size() - 1, leadIndex));
    }

    /**
     * Disabled entirely without a view. The CHANGE_LEAD variants need a DefaultListSelectionModel
     * because changeSelection casts to it.
     */
    @Override
    public boolean isEnabled() {
      if (view == null) {
        return false;
      }

      // "Name" is the value of Action.NAME, so this reads the same key actionPerformed uses.
      final Object name = getValue("Name");

      if (name == SELECT_PREVIOUS_COLUMN_CHANGE_LEAD
          || name == SELECT_NEXT_COLUMN_CHANGE_LEAD
          || name == SELECT_PREVIOUS_ROW_CHANGE_LEAD
          || name == SELECT_NEXT_ROW_CHANGE_LEAD
          || name == SELECT_FIRST_ROW_CHANGE_LEAD
          || name == SELECT_LAST_ROW_CHANGE_LEAD
          || name == SCROLL_UP_CHANGE_LEAD
          || name == SCROLL_DOWN_CHANGE_LEAD) {
        return view.getSelectionModel() instanceof DefaultListSelectionModel;
      } else if (name == SELECT_ALL) {
        return view.getPageList().size() > 0;
      } else if (name == CLEAR_SELECTION) {
        return !view.getSelectionModel().isSelectionEmpty();
      } else if (name == REMOVE) {
        final List<Page> selectedPages = view.getSelectedPages();
        // Remove is enabled only with a non-empty selection for which the document grants
        // RemovePagesIntent.
        return selectedPages != null && (!selectedPages.isEmpty())
            && view.getDocument().getPermissions().isPermissionGranted(view.getDocument(),
                new RemovePagesIntent(selectedPages));
      }

      return true;
    }

    /**
     * In single-selection mode it keeps one index (the lead, else the lowest selected, else 0) and
     * scrolls to it. Otherwise it selects 0..size-1 and then restores the old anchor and lead in
     * one adjusting batch. An empty list changes nothing.
     */
    private void selectAll() {
      final int size = view.getPageList().size();

      if (size > 0) {
        final ListSelectionModel selModel = view.getSelectionModel();
        final int oldLeadIndex = adjustIndex(selModel.getLeadSelectionIndex(), view);

        // A full-range selection is impossible in this mode, so the most relevant single index is
        // chosen instead.
        if (selModel.getSelectionMode() == ListSelectionModel.SINGLE_SELECTION) {
          int newLeadIndex;

          if (oldLeadIndex == -1) {
            final int minIndex = adjustIndex(selModel.getMinSelectionIndex(), view);
            newLeadIndex = (minIndex == -1) ? 0 : minIndex;
          } else {
            newLeadIndex = oldLeadIndex;
          }

          selModel.setSelectionInterval(newLeadIndex, newLeadIndex);
          view.ensureIndexIsVisible(newLeadIndex);
        } else {
          selModel.setValueIsAdjusting(true);

          final int oldAnchorIndex = adjustIndex(selModel.getAnchorSelectionIndex(), view);
          selModel.setSelectionInterval(0, size - 1);

          // setSelectionInterval moved anchor and lead to 0 and size-1, so they are put back where
          // they were.
          setLeadAnchorWithoutSelection(selModel, oldAnchorIndex, oldLeadIndex);

          selModel.setValueIsAdjusting(false);
        }
      }
    }

    /**
     * Restores anchor and lead without changing which indices are selected. Example after
     * selectAll on 10 pages with old anchor 2 and lead 5: anchor 0 and lead 9 become lead 5 and
     * then anchor 2.
     */
    private void setLeadAnchorWithoutSelection(final ListSelectionModel selModel,
        final int anchorIndex, int leadIndex) {

      // A missing lead falls back to the anchor and a missing anchor to the lead; with neither,
      // both are cleared.
      if (leadIndex == -1) {
        leadIndex = anchorIndex;
      }

      if (leadIndex == -1) {
        selModel.setAnchorSelectionIndex(-1);
        selModel.setLeadSelectionIndex(-1);
      } else {
        if (selModel.isSelectedIndex(leadIndex)) {
          // re-apply selection in case we are in a state of temporary selection
          // like, for instance, we are rubber-band selecting just now, or we are
          // dragging an item from selection to do DnD
          selModel.addSelectionInterval(leadIndex, leadIndex);
        } else {
          selModel.removeSelectionInterval(leadIndex, leadIndex);
        }
        // The anchor is set last because addSelectionInterval and removeSelectionInterval just
        // made leadIndex the anchor too.
        selModel.setAnchorSelectionIndex(anchorIndex == -1 ? leadIndex : anchorIndex);
      }
    }
  }

  /**
   * Drop target for the view. Each dragOver works out the insertion index, decides whether the
   * drop is allowed and with which action, and drives autoscroll through a Swing timer while the
   * pointer rests near the edge.
   */
  class DropHandler implements DropTargetListener, UIResource, ActionListener {

    /**
     * Width in px of the band just inside the visible rectangle where a resting pointer triggers
     * autoscroll.
     */
    private static final int AUTOSCROLL_INSET = 10;

    /**
     * Last pointer position seen in a drag. The timer tick scrolls toward it, and dragOver
     * compares new positions against it for hysteresis.
     */
    private Point lastPosition;
    /**
     * Created on the first accepted dragEnter by initPropertiesIfNecessary; null until then.
     */
    private Timer timer;
    /**
     * Largest movement in px per axis between dragOver events that still counts as resting, so the
     * timer keeps running.
     */
    private int hysteresis = 10;
    /**
     * outer is the visible rectangle; inner is outer shrunk by the inset. A pointer between the
     * two triggers scrolling.
     */
    private final Rectangle outer = new Rectangle();
    private final Rectangle inner = new Rectangle();

    /**
     * Timer tick. It synchronizes with the timer block in dragOver and scrolls only while the last
     * position lies in the band between inner and outer.
     */
    public synchronized void actionPerformed(final ActionEvent e) {
      if (view == null || lastPosition == null) {
        return;
      }

      updateAutoscrollRegion();

      if (outer.contains(lastPosition) && !inner.contains(lastPosition)) {
        autoscroll(view, lastPosition);
      }

    }

    /**
     * This handler belongs to one view; events from any other component throw.
     */
    private void assertEventSource(final DropTargetEvent e) {
      if (e.getDropTargetContext().getComponent() != view) {
        throw new IllegalStateException(
            "Drop target component is not valid. Only associated ThumbnailView is accepted.");
      }
    }

    /**
     * Autoscrolls the component if the point lies outside the inner bounds.
     */
    private void autoscroll(final JComponent scrollable, final Point point) {

      // Scrolls by asking for a strip just outside the visible area to become visible. Vertical
      // steps use a full unit increment, horizontal steps a tenth, e.g. a 50 px unit scrolls 5 px
      // sideways per tick.
      if (scrollable instanceof Scrollable) {
        final Scrollable s = (Scrollable) scrollable;

        // Y (vertical) scrolling

        if (point.y < inner.y) {
          final int inc = s.getScrollableUnitIncrement(outer, SwingConstants.VERTICAL, -1);
          scrollable.scrollRectToVisible(new Rectangle(inner.x, outer.y - inc, inner.width, inc));
        } else if (point.y > inner.y + inner.height) {
          final int inc = s.getScrollableUnitIncrement(outer, SwingConstants.VERTICAL, 1);
          scrollable.scrollRectToVisible(new Rectangle(inner.x, outer.y + outer.height, inner.width,
              inc));
        }

        // X (horizontal) scrolling
        if (point.x < inner.x) {
          final int inc = s.getScrollableUnitIncrement(outer, SwingConstants.HORIZONTAL, -1) / 10;
          scrollable.scrollRectToVisible(new Rectangle(outer.x - inc, inner.y, inc, inner.height));
        } else if (point.x > inner.x + inner.width) {
          final int inc = s.getScrollableUnitIncrement(outer, SwingConstants.HORIZONTAL, 1) / 10;
          scrollable.scrollRectToVisible(new Rectangle(outer.x + outer.width, inner.y, inc,
              inner.height));
        }
      }
    }

    /**
     * Resets drag state after exit or drop: repaints away the indicator, stops autoscroll, and
     * forgets the position. Setting dropLocationInvalid to true suppresses further shift
     * animation.
     */
    private void cleanup() {
      setDropLocation(-1, false);

      // must stop timer
      if (timer != null) {
        timer.stop();
      }

      lastPosition = null;
      dropLocationInvalid = true;
    }

    /**
     * Rejects at once without a view, a transfer handler or a document. Otherwise the drag is
     * accepted only when the handler can import one of the offered flavors.
     */
    public void dragEnter(final DropTargetDragEvent dtde) {

      if (view == null || view.getTransferHandler() == null
          || view.getDocument() == null) {
        dtde.rejectDrag();
        return;
      }

      assertEventSource(dtde);

      final TransferHandler handler = view.getTransferHandler();
      lastPosition = dtde.getLocation();

      // Runs with the current dropLocation, which is still -1 on a fresh entry; the autoscroll
      // region and timer are set up only for acceptable drags.
      if (canImport(handler, dtde.getCurrentDataFlavors())) {
        // Do autoscrolling
        updateAutoscrollRegion();
        initPropertiesIfNecessary();
      } else
        dtde.rejectDrag();
    }

    public void dragExit(final DropTargetEvent dte) {
      cleanup();
    }

    /**
     * A ThumbnailTransferHandler is asked at the current drop location; any other handler only
     * gets the flavors.
     */
    private boolean canImport(final TransferHandler p_handler, final DataFlavor[] p_flavors) {

      if (p_handler == null) {
        return false;
      }

      return p_handler instanceof ThumbnailTransferHandler ? ((ThumbnailTransferHandler) p_handler)
          .canImport(view, p_flavors, dropLocation) : p_handler.canImport(view, p_flavors);
    }

    /**
     * Recomputes the drop location from the pointer, decides validity and action, and feeds the
     * autoscroll timer.
     */
    public void dragOver(final DropTargetDragEvent dtde) {

      if (view == null) {
        dtde.rejectDrag();
        return;
      }

      assertEventSource(dtde);

      TransferHandler handler = view.getTransferHandler();
      Point location;

      if (handler != null && null != view.getDocument()) {
        location = dtde.getLocation();
        // Drop location is updated first because both the reorder rule and the action query below
        // use it.
        updateDropLocation(location);
        final ListSelectionModel selModel = view.getSelectionModel();

        dropLocationInvalid = false;

        // Reordering within the same document: with a contiguous selection, a drop location inside
        // the selection or right after it is invalid, so a block cannot be dropped onto itself.
        // Example: selection 3..5 makes locations 3 to 6 invalid, while 2 and 7 stay valid.
        for (final DataFlavor flavor : dtde.getCurrentDataFlavors()) {
          if (ReorderDataFlavor.isReorderFlavor(flavor)
              && AbstractJadiceLocalDataFlavor.isFromSameDocument(flavor, view.getDocument())) {
            dropLocationInvalid = isSelectionContinuous() &&
                ((selModel.isSelectedIndex(dropLocation)) || (dropLocation > 0 && selModel
                    .isSelectedIndex(dropLocation - 1)));
            break;
          }
        }

        // Also invalid when no offered flavor can be imported at this location.
        dropLocationInvalid |= !canImport(handler, dtde.getCurrentDataFlavors()) ? true : false;

        if (dropLocationInvalid) {
          dtde.rejectDrag();
        } else if (handler instanceof ThumbnailTransferHandler) {
          // The accepted action is what the handler supports for these flavors ANDed with the
          // user's action. Example: handler 3 (copy or move) with user MOVE (2) gives 2; a
          // move-only handler with user COPY gives 0 and the drag is rejected.
          final int transferAction = ((ThumbnailTransferHandler) handler).getDropAction(dtde
              .getCurrentDataFlavors(), dropLocation)
              & dtde.getDropAction();

          if (transferAction != DnDConstants.ACTION_NONE) {
            dtde.acceptDrag(transferAction);
          } else {
            dtde.rejectDrag();
          }
        } else {
          dtde.acceptDrag(dtde.getDropAction());
        }

        // Starts autoscroll only while the pointer rests. Example with hysteresis 10: moving from
        // (100,100) to (105,108) starts or keeps the timer, while moving to (120,100) stops it.
        if (null != timer) {
          final Point point = location;

          synchronized (this) {
            if (Math.abs(point.x - lastPosition.x) <= hysteresis
                && Math.abs(point.y - lastPosition.y) <= hysteresis) {
              if (!timer.isRunning()) {
                timer.start();
              }
            } else if (timer.isRunning()) {
              timer.stop();
            }

            lastPosition = point;
          } // end synchronized
        }// end if (null != timer)

        return;
      }

      dtde.rejectDrag(); // No document / handler -> reject
    }

    /**
     * Repeats the validation and action check from dragOver, then imports. importData receives the
     * user's drop action.
     */
    public void drop(final DropTargetDropEvent dtde) {

      final TransferHandler handler;
      boolean dropSuccess;

      try {
        if (view == null || view.getDocument() == null) {
          dtde.rejectDrop();
          return;
        }

        assertEventSource(dtde);

        handler = view.getTransferHandler();

        if (handler == null) {
          dtde.rejectDrop();
        } else if (canImport(handler, dtde.getCurrentDataFlavors())) {
          if (handler instanceof ThumbnailTransferHandler) {
            final int transferAction = ((ThumbnailTransferHandler) handler).getDropAction(dtde
                .getCurrentDataFlavors(), dropLocation)
                & dtde.getDropAction();

            if (transferAction != DnDConstants.ACTION_NONE) {
              dtde.acceptDrop(transferAction);
            } else {
              dtde.rejectDrop();
              return;
            }

            // importData reads dropLocation, which cleanup resets only afterwards in the finally
            // block.
            dropSuccess = ((ThumbnailTransferHandler) handler).importData(view, dtde.getTransferable(),
                dtde.getDropAction());

            dtde.dropComplete(dropSuccess);

          } else {
            dtde.acceptDrop(dtde.getDropAction());
            dropSuccess = handler.importData(view, dtde.getTransferable());
            dtde.dropComplete(dropSuccess);
          }
        } else {
          dtde.rejectDrop();
        }
      } finally {
        // Runs on every path, including rejections and early returns, so no indicator or timer
        // outlives the drop.
        cleanup();
      }
    }

    /**
     * A changed user action is checked again with the same rules as a fresh entry.
     */
    public void dropActionChanged(final DropTargetDragEvent dtde) {
      dragEnter(dtde);
    }

    /**
     * The timer is built once from desktop properties, falling back to 50 ms delay and interval
     * and 10 px hysteresis. Coalescing merges queued ticks into one.
     */
    private void initPropertiesIfNecessary() {
      if (null == timer) {
        final int initialDelay = getIntProperty("DnD.Autoscroll.initialDelay", 50);
        final int interval = getIntProperty("DnD.Autoscroll.interval", 50);
        timer = new Timer(interval, this);
        timer.setCoalesce(true);
        timer.setInitialDelay(initialDelay);
        hysteresis = getIntProperty("DnD.Autoscroll.cursorHysteresis", 10);
      }
    }

    /**
     * Missing or non-Integer properties fall back to defaultValue.
     */
    private int getIntProperty(final String name, final int defaultValue) {
      final Object val = Toolkit.getDefaultToolkit().getDesktopProperty(name);

      if (null != val && val instanceof Integer) {
        return (Integer) val;
      } else {
        return defaultValue;
      }
    }

    /**
     * The inner rectangle shrinks by AUTOSCROLL_INSET on a side only if the visible extent is at
     * least twice the inset; otherwise that axis has no band and never autoscrolls. Example: a
     * visible area 300x15 gives inner (x+10, y, 280, 15).
     */
    private void updateAutoscrollRegion() {
      final Rectangle visibleRect = view.getVisibleRect();
      outer.setBounds(visibleRect.x, visibleRect.y, visibleRect.width, visibleRect.height);
      final Insets insets = new Insets(0, 0, 0, 0);

      if (view instanceof Scrollable) {
        // Tweak scroll area dimensions to avoid autoscrolling jitter.
        if (visibleRect.width >= AUTOSCROLL_INSET * 2) {
          insets.right = insets.left = AUTOSCROLL_INSET;
        }
        if (visibleRect.height >= AUTOSCROLL_INSET * 2) {
          insets.bottom = insets.top = AUTOSCROLL_INSET;
        }
      }

      inner.setBounds(visibleRect.x + insets.left, visibleRect.y + insets.top, visibleRect.width
          - (insets.left + insets.right), visibleRect.height - (insets.top + insets.bottom));
    }

    /**
     * Called to update our cached drop index state.
     * 
     * @param p_location - the drop location of the current operation
     */
    protected void updateDropLocation(final Point p_location) {
      // One column compares y with the cell centre, a grid compares x. The leading half drops
      // before the cell (index, sideLeft true), the trailing half after it (index + 1, false).
      // Example: a grid cell 6 spanning x 200..300 gives 6 at x=240 and 7 at x=260.
      final int index = locationToIndex(view, p_location);

      if (index >= 0) {
        final Rectangle bounds = getCellBounds(view, index);

        // && binds tighter than ||, so this reads: single column and upper half, or grid and left
        // half.
        if (gridSize.width <= 1 && p_location.y <= bounds.getCenterY() || gridSize.width > 1
            && p_location.x <= bounds.getCenterX()) {
          setDropLocation(index, true);
        } else {
          setDropLocation(index + 1, false);
        }
      } else {
        setDropLocation(-1, false);
      }
    }
  }

  /**
   * Handles mouse selection and drag gestures on the view.
   */
  private final class MouseHandler extends MouseInputAdapter implements BasicDragGestureRecognizer.BeforeDrag {

    /**
     * Decides when a press followed by motion becomes a drag; this handler is its BeforeDrag
     * callback.
     */
    private final BasicDragGestureRecognizer dragGestureRecognizer;
    /**
     * Records whether mousePressed already applied the selection for a press that might have
     * started a drag, so mouseReleased does not apply it twice.
     */
    private boolean dragPressDidSelection;

    public MouseHandler() {
      super();
      final BasicDragGestureRecognizer dragGestureRecognizer = this.dragGestureRecognizer = new BasicDragGestureRecognizer();

      // UIManager.getInt yields 0 for a missing key, so any non-positive value falls back to 10
      // px.
      final int dmt = UIManager.getInt("ThumbnailView.DnD.gestureMotionThreshold");
      dragGestureRecognizer.setDragThreshold(dmt > 0 ? dmt : 10);
    }

    /**
     * Ctrl+Shift sets anchor..index to the anchor's own state; Ctrl toggles the clicked index;
     * Shift replaces the selection with anchor..index; a plain click selects one index. A missing
     * anchor counts as index 0, unselected. Example: anchor 2 selected, Ctrl+Shift-click on 6 adds
     * 2..6.
     */
    private void adjustSelection(final MouseEvent e) {

      final int index = locationToIndex(view, e.getPoint());

      final ListSelectionModel selModel = view.getSelectionModel();
      int anchorIndex = adjustIndex(selModel.getAnchorSelectionIndex(), view);
      final boolean anchorSelected;

      if (anchorIndex == -1) {
        anchorIndex = 0;
        anchorSelected = false;
      } else {
        anchorSelected = selModel.isSelectedIndex(anchorIndex);
      }

      if (e.isControlDown()) {
        if (e.isShiftDown()) {
          if (anchorSelected) {
            selModel.addSelectionInterval(anchorIndex, index);
          } else {
            selModel.removeSelectionInterval(anchorIndex, index);
          }
        } else if (selModel.isSelectedIndex(index)) {
          selModel.removeSelectionInterval(index, index);
        } else {
          selModel.addSelectionInterval(index, index);
        }
      } else if (e.isShiftDown()) {
        selModel.setSelectionInterval(anchorIndex, index);
      } else {
        selModel.setSelectionInterval(index, index);
      }
    }

    private boolean shouldIgnore(final MouseEvent e) {

      return e.isConsumed() || view == null || !view.isEnabled();
    }

    /**
     * A Ctrl press deferred its selection, so a Ctrl-drag adds the pressed cell just before the
     * drag starts and the dragged pages include it.
     */
    public void dragStarting(final MouseEvent e) {
      if (e.isControlDown()) {
        final int index = locationToIndex(view, e.getPoint());
        final ListSelectionModel selModel = view.getSelectionModel();
        selModel.addSelectionInterval(index, index);
      }
    }

    @Override
    public void mousePressed(final MouseEvent e) {
      if (shouldIgnore(e)) {
        return;
      }

      final int index = locationToIndex(view, e.getPoint());
      final ListSelectionModel selModel = view.getSelectionModel();

      // With dragging possible and a press on a cell: Ctrl defers to release, a press on a
      // selected cell without Shift keeps the multi-selection for dragging, and anything else
      // selects now. Without dragging, the selection stays adjusting until release.
      if (SwingUtilities.isLeftMouseButton(e)) {
        boolean shouldSelect = true;

        if (isDragEnabled()) {

          if (index != -1 && dragGestureRecognizer.mousePressed(e)) {
            dragPressDidSelection = false;

            if (e.isControlDown()) {
              // do nothing for control - wait for mouse released
              return;
            } else if (!e.isShiftDown() && selModel.isSelectedIndex(index)) {
              // A press on a selected item keeps the selection,
              // the drag gesture decides what happens next.
              selModel.addSelectionInterval(index, index);
              return;
            }
            // Otherwise perform (extend) selection now,
            // even if further dragging occurs
            shouldSelect = false;
            dragPressDidSelection = true;
          }
        } else {
          view.getSelectionModel().setValueIsAdjusting(true);
        }
        // Focus is requested here only on the path that did not select on press; mouseReleased
        // requests it when the recognizer returns an event.
        if (shouldSelect
            && !view.hasFocus()
            && view.isRequestFocusEnabled()) {
          view.requestFocus();
        }
        adjustSelection(e);
      } else if (SwingUtilities.isRightMouseButton(e)) {
        // Request focus before updating the list selection.

        if (!view.hasFocus() && view.isRequestFocusEnabled()) {
          view.requestFocus();
        }

        // A right click on a selected item keeps the selection.
        if (selModel.isSelectedIndex(index)) {
          return;
        }
        selModel.setSelectionInterval(index, index);

      }
    }

    /**
     * Dragging needs a document, an export handler, and at least one flavor for the current
     * selection. It is evaluated again on every press, drag and release.
     */
    private boolean isDragEnabled() {
      if (null == view || null == view.getDocument()) {
        return false;
      }

      final ExportHandler handler = view.getPageExportHandler();

      return handler != null ? !handler.populateTransferDataFlavors(view
          .getSelectedPages(), new ExportParameters(view, view.getDocument()))
          .isEmpty() : false;

    }

    @Override
    public void mouseDragged(final MouseEvent e) {
      if (shouldIgnore(e)) {
        return;
      }

      final int index = locationToIndex(view, e.getPoint());

      // With dragging possible, the recognizer gets the motion and may start a drag. Otherwise a
      // plain drag moves a single selection with the pointer, while Shift or Ctrl drags change
      // nothing.
      if (isDragEnabled()) {
        dragGestureRecognizer.mouseDragged(e, this);
      } else if (e.isShiftDown() || e.isControlDown()) {
        /*
         * do nothing - everything was done on mousePressed
         */
      } else if (index != -1) {
        final Rectangle cellBounds = getCellBounds(view, index, index);

        if (cellBounds == null) {
          return;
        }

        final ListSelectionModel selModel = view.getSelectionModel();
        selModel.setSelectionInterval(index, index);

        // The view scrolls only while the single selection just set is in effect.
        if (selModel.getMinSelectionIndex() == index) {
          view.scrollRectToVisible(cellBounds);
        }

      }
    }

    @Override
    public void mouseReleased(final MouseEvent e) {
      if (shouldIgnore(e)) {
        return;
      }

      // A non-null event from the recognizer is used as the click whose selection was deferred at
      // press time. If the press already selected, nothing more is done.
      if (isDragEnabled()) {
        final MouseEvent doublecheck = dragGestureRecognizer.mouseReleased(e);

        if (doublecheck != null) {
          if (!view.hasFocus() && view.isRequestFocusEnabled()) {
            view.requestFocus();
          }

          if (!dragPressDidSelection) {
            adjustSelection(doublecheck);
          }
        }
      } else {
        // Ends the adjusting batch that mousePressed opened when dragging was not possible.
        view.getSelectionModel().setValueIsAdjusting(false);
      }
    }
  }

  /**
   * Column under x, clamped into the grid. Example: left inset 5, cells 100 wide, x=250 gives
   * column 2. Right-to-left with width 400, right inset 5 and x=250 gives (400-250-5-1)/100 = 1.
   * With a zero cell width the result is 0.
   */
  private int convertLocationToColumn(final int x) {
    if (cellSize.width <= 0) {
      return 0;
    }

    final Insets insets = view.getInsets();
    final int column;

    if (isLeftToRight) {
      column = (x - insets.left) / cellSize.width;
    } else {
      column = (view.getWidth() - x - insets.right - 1) / cellSize.width;
    }

    if (column < 0) {
      return 0;
    }

    // With an empty grid (width 0) this upper clamp returns -1, which convertLocationToModel then
    // reports as no index.
    if (column >= gridSize.width) {
      return gridSize.width - 1;
    }

    return column;
  }

  /**
   * Combines row and column, and returns -1 only when either is -1.
   */
  private int convertLocationToModel(final int x, final int y) {
    final int row = convertLocationToRow(y);
    final int column = convertLocationToColumn(x);

    if (row >= 0 && column >= 0) {
      return getModelIndex(column, row);
    }

    return -1;
  }

  /**
   * Row under y, clamped to 0..size-1, a bound on the page count rather than the row count.
   * getModelIndex then caps the index. Example: 3 columns and 7 pages, a point in row 5 gives
   * index 15, capped to 6. An empty list gives -1.
   */
  private int convertLocationToRow(final int y) {
    final int size = view.getPageList().size();

    if (size <= 0) {
      return -1;
    }

    final Insets insets = view.getInsets();
    return Math.max(0, Math.min(size - 1, cellSize.height == 0 ? 0 : (y - insets.top) / cellSize.height));
  }

  /**
   * Column of a page index. Example with 4 columns: index 9 is column 1. Out-of-range indices give
   * -1, and a zero-width grid gives 0.
   */
  private int convertModelToColumn(final int index) {
    final int size = view.getPageList().size();

    if (index < 0 || index >= size) {
      return -1;
    }

    if (gridSize.width == 0) {
      return 0;
    }

    return index % gridSize.width;
  }

  /**
   * Row of a page index. Example with 4 columns: index 9 is row 2. Out-of-range indices give -1,
   * and a zero-width grid gives 0.
   */
  private int convertModelToRow(final int index) {
    final int size = view.getPageList().size();

    if (index < 0 || index >= size) {
      return -1;
    }

    if (gridSize.width == 0) {
      return 0;
    }

    return index / gridSize.width;
  }

  /**
   * Initialize the keyboard actions of the <code>ThumbnailView<code>.
   * 
   * @see ActionMap
   * @param p_map the ActionMap to be populated with keyboard actions
   */
  private void createActionMap(final ActionMap p_map) {
    // Registers every Actions name, each under its own name, so the focused input map can bind
    // keystrokes to them.
    putAction(p_map, new Actions(Actions.SELECT_PREVIOUS_COLUMN));
    putAction(p_map, new Actions(Actions.SELECT_PREVIOUS_COLUMN_EXTEND));
    putAction(p_map, new Actions(Actions.SELECT_PREVIOUS_COLUMN_CHANGE_LEAD));
    putAction(p_map, new Actions(Actions.SELECT_NEXT_COLUMN));
    putAction(p_map, new Actions(Actions.SELECT_NEXT_COLUMN_EXTEND));
    putAction(p_map, new Actions(Actions.SELECT_NEXT_COLUMN_CHANGE_LEAD));
    putAction(p_map, new Actions(Actions.SELECT_PREVIOUS_ROW));
    putAction(p_map, new Actions(Actions.SELECT_PREVIOUS_ROW_EXTEND));
    putAction(p_map, new Actions(Actions.SELECT_PREVIOUS_ROW_CHANGE_LEAD));
    putAction(p_map, new Actions(Actions.SELECT_NEXT_ROW));
    putAction(p_map, new Actions(Actions.SELECT_NEXT_ROW_EXTEND));
    putAction(p_map, new Actions(Actions.SELECT_NEXT_ROW_CHANGE_LEAD));
    putAction(p_map, new Actions(Actions.SELECT_FIRST_ROW));
    putAction(p_map, new Actions(Actions.SELECT_FIRST_ROW_EXTEND));
    putAction(p_map, new Actions(Actions.SELECT_FIRST_ROW_CHANGE_LEAD));
    putAction(p_map, new Actions(Actions.SELECT_LAST_ROW));
    putAction(p_map, new Actions(Actions.SELECT_LAST_ROW_EXTEND));
    putAction(p_map, new Actions(Actions.SELECT_LAST_ROW_CHANGE_LEAD));
    putAction(p_map, new Actions(Actions.SCROLL_UP));
    putAction(p_map, new Actions(Actions.SCROLL_UP_EXTEND));
    putAction(p_map, new Actions(Actions.SCROLL_UP_CHANGE_LEAD));
    putAction(p_map, new Actions(Actions.SCROLL_DOWN));
    putAction(p_map, new Actions(Actions.SCROLL_DOWN_EXTEND));
    putAction(p_map, new Actions(Actions.SCROLL_DOWN_CHANGE_LEAD));
    putAction(p_map, new Actions(Actions.SELECT_ALL));
    putAction(p_map, new Actions(Actions.CLEAR_SELECTION));
    putAction(p_map, new Actions(Actions.ADD_TO_SELECTION));
    putAction(p_map, new Actions(Actions.TOGGLE_AND_ANCHOR));
    putAction(p_map, new Actions(Actions.EXTEND_TO));
    putAction(p_map, new Actions(Actions.MOVE_SELECTION_TO));
    putAction(p_map, new Actions(Actions.NAVIGATE));
    putAction(p_map, new Actions(Actions.REMOVE));

    // Cut, copy and paste are wrapped so the event source becomes the view and enablement follows
    // the view's document, permissions and export and import handlers.
    p_map.put(TransferHandler.getCutAction().getValue(Action.NAME),
        new TransferHandlerActionWrapper(TransferHandler.getCutAction()));
    p_map.put(TransferHandler.getCopyAction().getValue(Action.NAME),
        new TransferHandlerActionWrapper(TransferHandler.getCopyAction()));
    p_map.put(TransferHandler.getPasteAction().getValue(Action.NAME),
        new TransferHandlerActionWrapper(TransferHandler.getPasteAction()));
  }

  /**
   * Passes everything through to the standard TransferHandler action except actionPerformed, which
   * rewrites the source, and isEnabled, which adds the view's own checks.
   */
  private final class TransferHandlerActionWrapper implements Action {

    Action delegate;

    TransferHandlerActionWrapper(final Action delegate) {
      super();
      this.delegate = delegate;
    }

    public void actionPerformed(final ActionEvent e) {
      // The delegate has to see the view as source.
      e.setSource(view);
      // The incoming event is modified in place before the delegate runs.
      delegate.actionPerformed(e);
    }

    public Object getValue(final String key) {
      return delegate.getValue(key);
    }

    public void putValue(final String key, final Object newValue) {
      delegate.putValue(key, newValue);
    }

    public void setEnabled(final boolean b) {
      delegate.setEnabled(b);
    }

    /**
     * Enabled only when all of these hold: a document exists, the delegate is enabled, the system
     * clipboard is reachable, and the action has a name. Paste also needs an import handler and
     * the document's permission to add pages. A selection must exist, and cut or copy need the
     * matching bit in the export action.
     */
    public boolean isEnabled() {
      final UIDocument document = view.getDocument();

      // No document, can't act.
      if (document == null) {
        return false;
      }

      if (!delegate.isEnabled()) {
        return false;
      }

      // We don't have access to the system clipboard.
      if (!GraphicsEnvironment.isSystemClipboardAccessible()) {
        return false;
      }

      // "Name" is the value of Action.NAME, and the delegate's name tells cut, copy and paste
      // apart.
      final String name = (String) getValue("Name");

      if (name == null) {
        return false;
      }

      // On paste action ->
      // no import handler or adding pages is forbidden - leave kindly
      if ("paste".equals(name)
          && (view.getPageImportHandler() == null || !document.getPermissions().isPermissionGranted(
              document, new AddPagesIntent(-1)))) {
        return false;
      }

      // Nothing selected -> can't act
      if (view.getSelectedPages().isEmpty()) {
        return false;
      }

      // Example for the checks below: an export action of 3 (copy or move) enables both cut and
      // copy, while 1 (copy only) enables copy alone.
      final ExportHandler exportHandler = view.getPageExportHandler();

      // On cut action -> only if the export supports moving
      if ("cut".equals(name)) {
        // The export handler is asked for the selected pages. Cut needs its MOVE bit and copy its
        // COPY bit.
        return exportHandler != null ? (exportHandler.getExportAction(view.getSelectedPages(),
            new ExportParameters(view, document)) & DnDConstants.ACTION_MOVE) != 0 : false;
      } else if ("copy".equals(name)) {// On copy action -> only if the export supports copying
        return exportHandler != null ? (exportHandler.getExportAction(view.getSelectedPages(),
            new ExportParameters(view, document)) & DnDConstants.ACTION_COPY) != 0 : false;
      }

      // We're fine
      return true;
    }

    public void addPropertyChangeListener(final PropertyChangeListener listener) {
      delegate.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(final PropertyChangeListener listener) {
      delegate.removePropertyChangeListener(listener);
    }
  }

  /**
   * Returns the bounds of the cell at the given index, or null if the index is invalid.
   */
  private Rectangle getCellBounds(final ThumbnailView p_list, final int index) {
    final int width;
    final int height;
    final Insets insets = p_list.getInsets();
    final int row = convertModelToRow(index);
    final int column = convertModelToColumn(index);

    if (row == -1 || column == -1) {
      return null;
    }

    width = cellSize.width;
    height = cellSize.height;

    int cx;
    final int cy = insets.top + (height * row);

    if (isLeftToRight) {
      cx = insets.left + (column * cellSize.width);
    } else {
      // Right-to-left mirrors the columns: column 0 sits at the right edge and each later column
      // steps one cell width to the left.
      cx = p_list.getWidth() - insets.right - ((column + 1) * cellSize.width);
    }

    return new Rectangle(cx, cy, width, height);
  }

  /**
   * Return the bounds of the specified range of cells in origin coordinates. Both the cells at
   * <code>index0</code> and <code>index1</code> are included in the result.
   * 
   * @see #getCellBounds
   */
  @Override
  public Rectangle getCellBounds(final ThumbnailView p_list, final int index0, final int index1) {

    // Accepts the indices in either order. The result is null if the lower index lies past the
    // end, and just the first cell when both are equal.
    final int minIndex = Math.min(index0, index1);
    final int maxIndex = Math.max(index0, index1);

    if (minIndex >= p_list.getPageList().size()) {
      return null;
    }

    final Rectangle minBounds = getCellBounds(p_list, minIndex);

    if (minBounds == null) {
      return null;
    }

    if (minIndex == maxIndex) {
      return minBounds;
    }

    final Rectangle maxBounds = getCellBounds(p_list, maxIndex);

    if (maxBounds != null) {
      // A range spanning rows covers whole rows, so the rectangle starts at x 0 with the view's
      // full width before it is united with the last cell.
      if (convertModelToRow(minIndex) != convertModelToRow(maxIndex)) {
        minBounds.x = 0;
        minBounds.width = p_list.getWidth();
      }

      minBounds.add(maxBounds);
    }

    return minBounds;
  }

  @Override
  public Dimension getCellSize() {
    // The live field is returned; updateLayout replaces it with a new Dimension rather than
    // changing it.
    return cellSize;
  }

  /**
   * Returns the input map for the given condition; only WHEN_FOCUSED has one.
   */
  InputMap getInputMap(final int p_condition) {
    // Only the focused condition has a map; every other condition yields null.
    if (p_condition == JComponent.WHEN_FOCUSED) {
      return (InputMap) UIManager.get("ThumbnailView.focusInputMap");
    }

    return null;
  }

  /**
   * Convert the row and column index to a cell index in the model.
   */
  private int getModelIndex(final int column, final int row) {
    // row * columns + column, capped at the last page. Example: 4 columns, 7 pages, column 3 of
    // row 1 gives 7, capped to 6.
    return Math.min(view.getPageList().size() - 1, row * gridSize.width + column);
  }

  /**
   * Returns the preferred size of the specified component. This method is used as an implementation
   * detail of
   * 
   * @ see JComponent#getPreferredSize
   */
  @Override
  public Dimension getPreferredSize(final JComponent p_c) {
    // The grid's cells plus the insets. Example: 4x3 cells of 100x140 with insets 5 give 410x430.
    final Dimension size = new Dimension(cellSize.width * gridSize.width, cellSize.height
        * gridSize.height);
    final Insets i = p_c.getInsets();

    size.width += i.left + i.right;
    size.height += i.top + i.bottom;

    return size;
  }

  /**
   * Returns the maximum size for the p_component. This method is used as an implementation detail of
   * 
   * @ see JComponent#getMaximumSize
   */
  @Override
  public Dimension getMaximumSize(final JComponent p_c) {
    // Allows every page laid out in a single row and also in a single column, i.e. the page count
    // times the cell size in each dimension.
    Dimension size = new Dimension(cellSize.width * view.getPageList().size(), cellSize.height
        * view.getPageList().size());
    Insets i = p_c.getInsets();

    size.width += i.left + i.right;
    size.height += i.top + i.bottom;

    return size;
  }

  /**
   * Returns the origin of the specified item in the cordinate system of the p_list.
   * 
   * @return the origin of the cells bounds or null if the item's index is invalid
   */
  @Override
  public Point indexToLocation(final ThumbnailView p_list, final int p_i) {
    Rectangle r = getCellBounds(p_list, p_i, p_i);
    if (r != null) {
      return new Point(r.x, r.y);
    }
    return null;
  }

  /**
   * Initialize the default fonts, colors and other UIResource properties of the view.
   */
  protected void installDefaults() {
    // No layout manager: the renderer pane is sized by CellRendererPane.paintComponent as each
    // cell is painted.
    view.setLayout(null);
    view.setApplyPageViewRenderSettings(true);

    LookAndFeel.installBorder(this.view, "ThumbnailView.border");
    LookAndFeel.installColorsAndFont(this.view, "ThumbnailView.background",
        "ThumbnailView.foreground", "ThumbnailView.font");
    LookAndFeel.installProperty(this.view, "opaque", Boolean.TRUE);

    // A renderer comes from the look and feel only if none is set. Selection colours are replaced
    // only when unset or UI-provided, so colours the application set survive.
    if (view.getCellRenderer() == null) {
      view.setCellRenderer((ThumbnailCellRenderer) UIManager.get("ThumbnailView.cellRenderer"));
    }

    Color sbg = view.getSelectionBackground();
    if (sbg == null || sbg instanceof UIResource) {
      view.setSelectionBackground(UIManager.getColor("ThumbnailView.selectionBackground"));
    }

    Color sfg = view.getSelectionForeground();
    if (sfg == null || sfg instanceof UIResource) {
      view.setSelectionForeground(UIManager.getColor("ThumbnailView.selectionForeground"));
    }

    // The type-ahead timeout is shared with JList's List.timeFactor key, with 1000 ms as the
    // fallback.
    Long l = (Long) UIManager.get("List.timeFactor");
    timeFactor = (l != null) ? l.longValue() : 1000L;
  }

  protected void installKeyboardActions() {

    // Install the keyboard actions.
    InputMap inputMap = getInputMap(JComponent.WHEN_FOCUSED);
    // replaceUIInputMap and replaceUIActionMap install these maps as UI parents, so bindings the
    // application added on the view stay in place.
    SwingUtilities.replaceUIInputMap(view, JComponent.WHEN_FOCUSED, inputMap);
    ActionMap map = new ActionMap();
    createActionMap(map);
    SwingUtilities.replaceUIActionMap(view, map);

  }

  protected void installListeners() {
    // Don't override user explicitly set values ...
    TransferHandler handler = view.getTransferHandler();

    // A drop target and transfer handler are installed only when none is set or the current one
    // came from the UI, so a handler set by the application is kept.
    if (handler == null || handler instanceof UIResource) {
      view.setDropTarget(new DropTarget(view, new DropHandler()));
      view.setTransferHandler(new ThumbnailTransferHandler());
    }

    // Forward all edit events to edit event
    // handlers registered for the page view.
    view.addMouseListener(this.editEventForwarder);
    view.addMouseMotionListener(this.editEventForwarder);
    view.addMouseWheelListener(this.editEventForwarder);
    view.addKeyListener(this.editEventForwarder);

    view.addFocusListener(focusListener);
    view.addMouseListener(mouseHandler);
    view.addMouseMotionListener(mouseHandler);
    view.addPropertyChangeListener(propertyChangeListener);
    view.addKeyListener(keyListener);
    // Starts listening to the current document; attachDocumentListener accepts null.
    attachDocumentListener(this.view.getDocument());

    ListSelectionModel selectionModel = view.getSelectionModel();

    if (selectionModel != null) {
      selectionModel.addListSelectionListener(listSelectionListener);
    }
  }

  @Override
  public void installUI(final JComponent p_c) {
    // Order matters: installDefaults sets the border and renderer that updateLayout reads for
    // insets and cell size, so layout runs last.
    view = (ThumbnailView) p_c;
    rendererPane = new CellRendererPane();
    view.add(rendererPane);

    // We need a non zero value.
    gridSize.width = 1;
    // The cached orientation must be set before the first layout so that column mirroring starts
    // out right.
    isLeftToRight = view.getComponentOrientation().isLeftToRight();

    installDefaults();
    installListeners();
    installKeyboardActions();
    updateLayout();
  }

  /**
   * Returns <code>true</code> if the selected indices form one continuous range.
   */
  private boolean isSelectionContinuous() {
    // True when the selected indices form one run. Examples: {3,4,5} is true and {3,5} is false.
    // An empty selection loops over index -1 only and counts as continuous.
    ListSelectionModel selModel = view.getSelectionModel();

    int previous = -1;

    for (int i = selModel.getMinSelectionIndex(); i <= selModel.getMaxSelectionIndex(); i++) {
      if (!selModel.isSelectedIndex(i)) {
        continue;
      }

      if (previous >= 0 && previous != i - 1) {
        return false;
      }

      previous = i;
    }

    return true;
  }

  /**
   * Returns the index of the cell at the given location, or -1 if there are no cells.
   * 
   * @see #indexToLocation
   */
  @Override
  public int locationToIndex(final ThumbnailView p_view, final Point p_location) {
    // Points outside the grid snap to the nearest cell, and points past the last page map to the
    // last page. -1 comes back only when the list is empty or the grid has no columns.
    return convertLocationToModel(p_location.x, p_location.y);
  }

  @Override
  public void paint(final Graphics p_g, final JComponent p_c) {
    // The clip is saved because paintImpl narrows it per cell and restores it only to its own
    // saved copy.
    final Shape clip = p_g.getClip();

    // Cancel pending tasks when the whole visible area gets repainted
    if (p_g.getClipBounds().equals(p_c.getVisibleRect())) {
      view.taskExecutor.cancelAll();
    }

    paintImpl(p_g, p_c);
    p_g.setClip(clip);

    // The drop line is drawn after the cells so it lies on top of them.
    if (UIManager.getBoolean("ThumbnailView.useDropLocationIndicator")) {
      paintDropLine(p_g);
    }
  }

  protected void paintCell(final Graphics p_g, final int p_row, final Rectangle p_bounds,
      final ThumbnailCellRenderer p_renderer, final List<Page> p_dataModel,
      final ListSelectionModel p_selModel, final int p_leadIndex) {
    final Page page = p_dataModel.get(p_row);
    // The index passed as p_row is a page index. Only the lead cell is drawn focused, and only
    // while the view has focus.
    final boolean cellHasFocus = view.hasFocus() && (p_row == p_leadIndex);
    final boolean isSelected = p_selModel.isSelectedIndex(p_row);
    final Component rendererComponent = p_renderer.getThumbnailCellRendererComponent(
        view, page, isSelected, cellHasFocus, view.isTransientRendering());
    // The renderer component is stamped into the cell through the renderer pane; the final true
    // asks the pane to validate it before painting.
    rendererPane.paintComponent(p_g, rendererComponent, view, p_bounds.x,
        p_bounds.y,
        p_bounds.width,
        p_bounds.height, true);
  }

  /**
   * Draws the drop indicator in the gap between cells: a bar that is size pixels thick on each
   * side at its ends and narrows to line±1 in the middle. Example: a 6 px indicator width gives
   * size 4, so the ends span line-4 to line+4.
   */
  private void paintDropLine(final Graphics p_g) {
    if (dropLocation < 0) {
      return;
    }

    Rectangle bounds = getDropLineBounds();

    Color c = p_g.getColor();
    p_g.setColor(UIManager.getColor(dropLocationInvalid ? "ThumbnailView.dropLocationIndicatorColorInvalid"
        : "ThumbnailView.dropLocationIndicatorColorValid"));

    int[] xPoints;
    int[] yPoints;

    int size;
    int delta;
    final int start;
    final int d1;
    final int d2;
    final int end;
    final int line;
    int dl;
    int dr;
    int far;

    // One column means a horizontal gap between rows; otherwise the gap between columns is
    // vertical and the same numbers are computed along the other axis.
    if (gridSize.width == 1) {
      size = bounds.height * 2 / 3;
      line = bounds.y + bounds.height / 2;
      start = bounds.x;
      d1 = start + size - 1;
      d2 = start + bounds.width - size;
      end = start + bounds.width - 1;
      delta = line - size;
      dl = line - 1;
      dr = line + 1;
      far = line + size;
    } else {
      size = bounds.width * 2 / 3;
      line = bounds.x + bounds.width / 2;
      start = bounds.y;
      d1 = start + size - 1;
      d2 = start + bounds.height - size;
      end = start + bounds.height - 1;
      delta = line - size;
      dl = line - 1;
      dr = line + 1;
      far = line + size;
    }

    // At the very first and the very last position one side of the bar is flattened, since that
    // gap lies on the list's edge.
    if (dropLocation == 0) {
      dl = delta;
    } else if (dropLocation == view.getPageList().size()) {
      far = dr;
    }

    // The points describe a horizontal bar, with the first array along the gap and the second
    // across it.
    xPoints = new int[] { start, start, d1, d2, end, end, d2, d1, start };
    yPoints = new int[] { delta, far, dr, dr, far, delta, dl, dl, delta };

    // In a grid the line runs vertically
    if (gridSize.width != 1) {
      int[] temp = xPoints;
      xPoints = yPoints;
      yPoints = temp;
    }

    p_g.drawPolygon(xPoints, yPoints, xPoints.length);
    p_g.fillPolygon(xPoints, yPoints, xPoints.length);
    p_g.setColor(c);
  }

  /**
   * The indicator strip lies centred on the cell edge at dropLocation. One column gives a
   * horizontal strip at the top of that row. A grid gives a vertical strip at the left of that
   * column, or at the right end of the previous row when a row-start location came from a trailing
   * half.
   */
  private Rectangle getDropLineBounds() {
    Rectangle dropLineBounds = null;

    final int dropLineWidth = UIManager.getInt("ThumbnailView.dropLocationIndicatorWidth");

    if (gridSize.width == 1) {
      // With one column the row is dropLocation itself.
      int row = dropLocation / gridSize.width;
      dropLineBounds = new Rectangle(0, row * cellSize.height - dropLineWidth / 2, cellSize.width, dropLineWidth);
    } else {
      int row = dropLocation / gridSize.width;
      int column = dropLocation % gridSize.width;

      // Example with 4 columns: dropLocation 8 from the right half of cell 7 gives row 1, column
      // 4, the right edge of cell 7.
      if (column == 0 && !dropLocationSideLeft) {
        row--;
        column = gridSize.width;

      }

      dropLineBounds = new Rectangle(column * cellSize.width - dropLineWidth / 2, row * cellSize.height, dropLineWidth, cellSize.height);
    }
    return dropLineBounds;
  }

  /**
   * Offset in px for one cell that moves toward its target by at most animationStep per tick.
   * Example: from 0 toward 8 it goes 3, 6, 8.
   */
  private static class ShiftAnimation {
    private final static int animationStep = 3;

    private int currentShift;
    private int targetShift;

    public void setTargetShift(int targetShift) {
      this.targetShift = targetShift;
    }

    public int getCurrentShift() {
      return currentShift;
    }

    public void step() {
      if (currentShift == targetShift) {
        return;
      }

      // min() stops the last step exactly at the target instead of overshooting it.
      currentShift += (currentShift < targetShift ? 1 : -1) * Math.min(animationStep, Math.abs(currentShift - targetShift));
    }

    public boolean isComplete() {
      return currentShift == targetShift;
    }

    public int getTargetShift() {
      return targetShift;
    }
  }

  /**
   * Animation state per page index, created in paintImpl and pruned by the timer once a cell is
   * back at rest.
   */
  private final Map<Integer, ShiftAnimation> pendingAnimations = new HashMap<Integer, ShiftAnimation>();

  /**
   * Ticks every 33 ms. Each tick steps every unfinished animation, drops finished ones whose
   * target is 0, stops itself when nothing is left moving, and repaints the span of animated
   * cells.
   */
  private final Timer animationTimer = new Timer(33, new ActionListener() {
    
    public void actionPerformed(ActionEvent e) {
      if (pendingAnimations.isEmpty()) {
        animationTimer.stop();
        return;
      }

      boolean hasNotCompletedAnimations = false;
      int minAnimationIndex = Integer.MAX_VALUE;
      int maxAnimationIndex = 0;

      for (Iterator<Map.Entry<Integer, ShiftAnimation>> iterator = pendingAnimations.entrySet().iterator(); iterator.hasNext();) {
        Map.Entry<Integer, ShiftAnimation> entry = iterator.next();
        ShiftAnimation animation = entry.getValue();

        // An animation stays in the map after it reaches a non-zero target, so the cell keeps its
        // shift until paintImpl sets the target back to 0.
        if (animation.isComplete() && animation.getTargetShift() == 0) {
          iterator.remove();
        } else if (!animation.isComplete()) {
          hasNotCompletedAnimations = true;
          animation.step();
        }

        // Removed entries still widen the range, so their final rest position gets repainted.
        final int index = entry.getKey();
        minAnimationIndex = Math.min(minAnimationIndex, index);
        maxAnimationIndex = Math.max(maxAnimationIndex, index);
      }

      if (!hasNotCompletedAnimations) {
        animationTimer.stop();
      }

      // One neighbour on each side is included, clamped to the list; a null result, e.g. for an
      // empty list, skips the repaint.
      final Rectangle visibleCellBounds = getCellBounds(view, Math.max(0, minAnimationIndex - 1), Math.min(view.getPageList().size() - 1, maxAnimationIndex + 1));
      
      if (null == visibleCellBounds) {
        return;
      }

      // Widened by the maximum shift on both sides along the shift axis, so cells drawn partly
      // outside their normal bounds are repainted too.
      final int shift = UIManager.getInt("ThumbnailView.dropLocationShift");

      if (gridSize.width > 1) {
        visibleCellBounds.width += 2 * shift;
        visibleCellBounds.x -= shift;
      } else {
        visibleCellBounds.height += 2 * shift;
        visibleCellBounds.y -= shift;
      }

      view.repaint(visibleCellBounds);
      
    }
  });

  /**
   * Paints only the rows and columns that intersect the clip. Near a valid drop location it shifts
   * cells apart using ShiftAnimation offsets and starts the animation timer if any cell is still
   * moving.
   */
  private void paintImpl(final Graphics g, final JComponent c) {
    final Dimension size = view.getSize();

    // A resize since the last layout triggers updateLayout, so the columns follow the new width
    // before painting.
    if (!size.equals(viewSize)) {
      updateLayout();
    }

    final ThumbnailCellRenderer renderer = view.getCellRenderer();
    final List<Page> dataModel = view.getPageList();
    final ListSelectionModel selModel = view.getSelectionModel();

    if ((renderer == null) || (dataModel == null) || (dataModel.size() == 0)) {
      return;
    }

    // Paint the visible grid.
    Rectangle clip = g.getClipBounds();
    final int startColumn;
    final int maxColumn;
    final int incr;

    // Right-to-left walks the columns from the clip's right side toward its left, with incr = -1.
    if (c.getComponentOrientation().isLeftToRight()) {
      startColumn = convertLocationToColumn(clip.x);
      maxColumn = convertLocationToColumn(clip.x + clip.width - 1);
      incr = 1;
    } else {
      startColumn = convertLocationToColumn(clip.x + clip.width - 1);
      maxColumn = convertLocationToColumn(clip.x);
      incr = -1;
    }

    // Rows are clamped by convertLocationToRow, so the loops never start outside the list.
    final int startRow = convertLocationToRow(clip.y);
    final int maxRow = convertLocationToRow(clip.y + clip.height - 1);

    final int leadIndex = adjustIndex(selModel.getLeadSelectionIndex(), view);

    final boolean useAnimation = UIManager.getBoolean("ThumbnailView.useDropLocationAnimation");
    final int range = (useAnimation ? UIManager.getInt("ThumbnailView.dropLocationRange") : 0);
    final int shift = useAnimation ? UIManager.getInt("ThumbnailView.dropLocationShift") : 0;
    // direction is the step per cell of the shift. Example: shift 20 and range 4 give 5; integer
    // division drops any remainder.
    final int direction = useAnimation ? shift / range : 0;

    // Example with 4 columns: dropLocation 8 with sideLeft false belongs to row 1, the end of the
    // previous row, so that row's cells spread.
    int dropLocationRow = dropLocation / gridSize.width;

    if (dropLocation % gridSize.width == 0 && !dropLocationSideLeft) {
      dropLocationRow--;
    }

    final Shape clipSave = g.getClip();

    for (int row = startRow; row <= maxRow; row++) {

      // column != maxColumn + incr ends the loop in either direction.
      for (int column = startColumn; column != maxColumn + incr; column += incr) {
        final int index = (row * gridSize.width) + column;

        // Past the last page the rest of this row is empty, so the row loop moves on.
        if (index >= dataModel.size()) {
          break;
        }

        Rectangle bounds = getCellBounds(view, index, index);
        
        ShiftAnimation animation = useAnimation ? pendingAnimations.get(index) : null;

        // Cells within range of the drop spread away from it in its row, or in any row for one
        // column. Example: range 4, direction 5, dropLocation 6: index 5 shifts -20, 4 shifts -15,
        // 2 shifts -5, 6 shifts +20, 7 shifts +15, 9 shifts +5.
        if (useAnimation && !dropLocationInvalid && dropLocation >= 0 && (row == dropLocationRow || gridSize.width == 1) && index >= dropLocation - range && index < dropLocation + range) {
          int targetShift;

          if (dropLocation > index) {
            targetShift = -direction * ((range - (dropLocation - index)) + 1); 

          } else {
            targetShift = direction * ((range - (index - dropLocation + 1)) + 1);
          }

          // An animation starts at offset 0 the first time a cell comes into range.
          if (null == animation) {
            animation = new ShiftAnimation();
            pendingAnimations.put(index, animation);
          }

          animation.setTargetShift(targetShift);

        } else if (null != animation) {
          // A cell that leaves the range eases back to its normal position instead of jumping.
          animation.setTargetShift(0);
        }
        
        // The current offset, not the target, is applied, so the cell moves gradually as the timer
        // steps it.
        if (null != animation) {
          if (gridSize.width == 1) {
            bounds.y += animation.getCurrentShift();
          } else {
            bounds.x += animation.getCurrentShift();
          }
        }

        if (null != bounds) {
          // Each cell is clipped to its own, possibly shifted, bounds and the clip is restored
          // afterwards, so a renderer cannot paint into its neighbours.
          g.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);
          paintCell(g, index, bounds, renderer, dataModel, selModel, leadIndex);
          g.setClip(clipSave);
        }
      }
    }

    // The timer is started only if some animation is still unfinished; it stops itself when all
    // are done.
    if (useAnimation) {
      if (!animationTimer.isRunning()) {
        for (ShiftAnimation animation : pendingAnimations.values()) {
          if (!animation.isComplete()) {
            animationTimer.start();
            break;
          }
        }
      }      
    }

    // Clears the components the renderer pane collected while stamping cells.
    rendererPane.removeAll();
  }

  /**
   * Revalidates and repaints the view.
   */
  private void redrawList() {
    // revalidate picks up the new preferred size and repaint redraws the cells.
    view.revalidate();
    view.repaint();
  }

  /**
   * Selects the index following the lowest selected index.
   */
  protected void selectNextIndex() {
    // Example: with nothing selected the minimum is -1, so page 0 is selected when the list is not
    // empty. Nothing happens at the last page.
    int i = view.getSelectionModel().getMinSelectionIndex();

    if (i + 1 < view.getPageList().size()) {
      i++;
      view.setSelectedIndex(i);
      view.ensureIndexIsVisible(i);
    }
  }

  /**
   * Selects the index preceding the lowest selected index.
   */
  protected void selectPreviousIndex() {
    // Nothing happens when the lowest selected index is 0 or nothing is selected.
    int i = view.getSelectionModel().getMinSelectionIndex();

    if (i > 0) {
      i--;
      view.setSelectedIndex(i);
      view.ensureIndexIsVisible(i);
    }
  }

  /**
   * Repaints the area of the old indicator before changing the location and the area of the new
   * one afterwards, so no stale indicator remains. An unchanged index returns at once, leaving
   * sideLeft as it was.
   */
  private void setDropLocation(int index, boolean sideLeft) {
    if (dropLocation == index) {
      return;
    }

    // Negative locations have nothing painted, so there is nothing to erase.
    if (dropLocation >= 0) {
      repaintDropLocation();
    }

    dropLocation = index;
    dropLocationSideLeft = sideLeft;

    if (dropLocation >= 0) {
      repaintDropLocation();
    }
  }

  /**
   * With animation, the cells within range on both sides plus the shift margin are repainted; with
   * only the indicator, its strip widened by 1 px on each side is repainted.
   */
  private void repaintDropLocation() {
    if (view == null)
      return;

    final int size = view.getPageList().size();
    boolean useAnimation = UIManager.getBoolean("ThumbnailView.useDropLocationAnimation");

    Rectangle visibleCellBounds = null;

    if (useAnimation) {
      final int range = UIManager.getInt("ThumbnailView.dropLocationRange");

      // Range and shift come from UIManager; the same keys drive paintImpl, so the repaint covers
      // exactly the cells it may shift.
      visibleCellBounds = getCellBounds(view, Math.max(0, dropLocation - range), Math.min(size - 1, dropLocation + range));
      final int shift = useAnimation ? UIManager.getInt("ThumbnailView.dropLocationShift") : 0;

      if (gridSize.width > 1) {
        visibleCellBounds.width += 2 * shift;
        visibleCellBounds.x -= shift;
      } else {
        visibleCellBounds.height += 2 * shift;
        visibleCellBounds.y -= shift;
      }
    } else if (UIManager.getBoolean("ThumbnailView.useDropLocationIndicator")) {
      visibleCellBounds = getDropLineBounds();
      // One extra pixel on each side of the strip is included in the repaint area.
      visibleCellBounds.x--;
      visibleCellBounds.width += 2;
    }

    if (null != visibleCellBounds && !visibleCellBounds.isEmpty()) {
      view.repaint(visibleCellBounds);
    }

  }

  /**
   * Uninitialize the fonts, colors and other UIResource properties of the view.
   */
  protected void uninstallDefaults() {
    // Only values the UI installed are removed; application-set font, colours, renderer and
    // transfer handler stay.
    LookAndFeel.uninstallBorder(view);

    if (view.getFont() instanceof UIResource) {
      view.setFont(null);
    }

    if (view.getForeground() instanceof UIResource) {
      view.setForeground(null);
    }

    if (view.getBackground() instanceof UIResource) {
      view.setBackground(null);
    }

    if (view.getCellRenderer() instanceof UIResource) {
      view.setCellRenderer(null);
    }

    if (view.getTransferHandler() instanceof UIResource) {
      view.setTransferHandler(null);
    }
  }

  protected void uninstallKeyboardActions() {

    // Passing null removes the UI's parent maps and leaves any maps set by the application.
    SwingUtilities.replaceUIActionMap(view, null);
    SwingUtilities.replaceUIInputMap(view, JComponent.WHEN_FOCUSED, null);

  }

  /**
   * Reverses installListeners. documentListener is also removed from the page list as a
   * ListEventListener, and attachDocumentListener(null) detaches it from the registered document.
   */
  @SuppressWarnings("unchecked")
  protected void uninstallListeners() {
    view.removeFocusListener(focusListener);
    view.removeMouseListener(mouseHandler);
    view.removeMouseMotionListener(mouseHandler);
    view.removePropertyChangeListener(propertyChangeListener);
    view.removeKeyListener(keyListener);

    view.removeMouseListener(editEventForwarder);
    view.removeMouseMotionListener(editEventForwarder);
    view.removeMouseWheelListener(editEventForwarder);
    view.removeKeyListener(editEventForwarder);

    EventList<Page> pages = view.getPageList();

    if (pages != null) {
      pages.removeListEventListener((ListEventListener<Page>) documentListener);
    }

    attachDocumentListener(null);

    ListSelectionModel selectionModel = view.getSelectionModel();

    if (selectionModel != null) {
      selectionModel.removeListSelectionListener(listSelectionListener);
    }
  }

  @Override
  public void uninstallUI(final JComponent c) {
    // Listeners go first while view is still set. view is cleared last, so the null checks in
    // DropHandler and Actions reject any event that arrives afterwards.
    uninstallListeners();
    uninstallDefaults();
    uninstallKeyboardActions();
    // Sizes are reset to 1x1 rather than 0x0.
    cellSize = new Dimension(1, 1);
    viewSize = new Dimension(1, 1);
    view.remove(rendererPane);
    rendererPane = null;
    view = null;
  }

  /**
   * Updates the <code>gridSize</code> -- total grid size
   */
  protected void updateGrid() {
    // Columns are the usable width divided by the cell width, at least 1; rows are the page count
    // divided by the columns, rounded up. Example: width 410, insets 5 and 5, cells 100 wide give
    // 4 columns; 10 pages then give 3 rows.
    final int oldw = gridSize.width;
    final int oldh = gridSize.height;
    final int count = view.getPageList().size();
    final Insets insets = view.getInsets();

    if (count == 0) {
      // An empty list has a 0x0 grid, which convertModelToColumn, convertModelToRow and
      // convertLocationToColumn each treat specially.
      gridSize.width = gridSize.height = 0;
      preferredSize.height = insets.top + insets.bottom;
      return;
    } else {
      gridSize.width = Math.max(1, (viewSize.width - insets.left - insets.right) / cellSize.width);
      gridSize.height = count / gridSize.width;

      if ((count % gridSize.width) > 0) {
        gridSize.height++;
      }
    }

    // A new column count moves every cell, so the whole view is revalidated and repainted.
    if (oldw != gridSize.width) {
      view.revalidate();
      view.repaint();
    }

    // update whole region below if height changed
    if (oldh != gridSize.height) {
      // repaint from bottom of old height (or new height, whichever is smaller)
      // to bottom of what may be a larger region
      int yStart = insets.top + insets.bottom + oldh * cellSize.height;
      // Only the band between the old and the new bottom is repainted. Example: cells 140 high,
      // top and bottom insets 5 each, rows 2 to 3 give y 290 to 430.
      int yEnd = insets.top + insets.bottom + gridSize.height * cellSize.height;
      int nWidth = gridSize.width * cellSize.width + insets.left + insets.right;

      view.revalidate();
      view.repaint(0, Math.min(yStart, yEnd), nWidth, Math.max(yStart,
          yEnd) - Math.min(yStart, yEnd));
    }
  }

  /**
   * Recomputes the cell size from the renderer and updates the grid.
   */
  protected void updateLayout() {
    final Insets insets = view.getInsets();

    // The cell size is the preferred size of the renderer component for no page, unselected and
    // unfocused, so every cell shares it. A renderer must be set before this runs.
    cellSize = view.getCellRenderer().getThumbnailCellRendererComponent(
        view, null, false, false, false).getPreferredSize();

    // getSize(viewSize) fills the existing Dimension; paintImpl compares this value with the
    // current size to detect resizes.
    viewSize = view.getSize(viewSize);

    preferredSize.width = cellSize.width + insets.left + insets.right;
    preferredSize.height = cellSize.height + insets.top + insets.bottom;

    updateGrid();
  }

  /**
   * Detaches from the previous document before attaching to the new one. Passing the same document
   * again does nothing, and null only detaches.
   */
  private void attachDocumentListener(final Document newDocument) {
    if (newDocument == registeredDocument) {
      return;
    }

    if (null != registeredDocument) {
      registeredDocument.removeDocumentListener(documentListener);
      registeredDocument = null;
    }

    if (newDocument != null) {
      newDocument.addDocumentListener(documentListener);
      registeredDocument = newDocument;
    }
  }
}
