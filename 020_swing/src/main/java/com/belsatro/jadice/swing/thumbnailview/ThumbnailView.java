package com.belsatro.jadice.swing.thumbnailview;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.Pages;
import com.belsatro.jadice.document.UIDocument;
import com.belsatro.jadice.document.render.BaseRenderSettings;
import com.belsatro.jadice.document.render.DefaultRenderControls;
import com.belsatro.jadice.document.render.DefaultThumbnailProvider;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.render.ThumbnailProvider;
import com.belsatro.jadice.document.util.GraphicsEnvironment;
import com.belsatro.jadice.swing.ViewComponent;
import com.belsatro.jadice.swing.dnd.CompositeExportHandler;
import com.belsatro.jadice.swing.dnd.CompositeImportHandler;
import com.belsatro.jadice.swing.dnd.ExportHandler;
import com.belsatro.jadice.swing.dnd.ImportHandler;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.jadice.swing.thumbnailview.dnd.FileImportHandler;
import com.belsatro.jadice.swing.thumbnailview.dnd.ImageImportHandler;
import com.belsatro.jadice.swing.thumbnailview.dnd.IntraDOCPPageExportHandler;
import com.belsatro.jadice.swing.thumbnailview.dnd.IntraDOCPPageImportHandler;
import com.belsatro.jadice.swing.thumbnailview.dnd.IntraJVMPageExportHandler;
import com.belsatro.jadice.swing.thumbnailview.dnd.IntraJVMPageImportHandler;
import com.belsatro.jadice.swing.thumbnailview.dnd.PageTextExportHandler;
import com.belsatro.jadice.swing.thumbnailview.dnd.RasterizedPageImageExportHandler;
import com.belsatro.jadice.swing.thumbnailview.dnd.ReorderPageExportHandler;
import com.belsatro.jadice.swing.thumbnailview.dnd.ReorderPageImportHandler;
import com.belsatro.util.concurrent.tasks.Task;
import com.belsatro.util.concurrent.tasks.TaskExecutor;
import com.belsatro.util.concurrent.tasks.TaskScope;
import com.belsatro.util.concurrent.tasks.ThreadPoolTaskService;
import com.belsatro.util.swing.plaf.LookAndFeelAddons;
import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.Position;

/**
 * Shows the pages of the document of a {@link PageView} as a grid of thumbnails, like a list with
 * a selection. Painting and input are done by its {@link ThumbnailViewUI}; drag and drop of pages
 * by the page import and export handlers.
 */
public class ThumbnailView extends ViewComponent implements Scrollable {

  private static final long serialVersionUID = 1L;

  public static final String UI_CLASS_ID = "ThumbnailViewUI";

  static {
    LookAndFeelAddons.contribute(new ThumbnailViewComponentAddon());
  }

  /**
   * Renders the thumbnails in the background; a finished one repaints its page's cell.
   */
  final TaskExecutor<Page> taskExecutor = ThreadPoolTaskService.getDefault().getExecutor(new TaskScope<Page>() {
    @Override
    public void taskCompleted(final Page page) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          repaint(page);
        }
      });
    }

    @Override
    public void taskFailed(Task<Page> task, Throwable t) {
      // the cell keeps its placeholder
    }
  });

  private final EventList<Page> noPages = new BasicEventList<Page>();
  private final ListSelectionModel selectionModel = new DefaultListSelectionModel();
  private final ThumbnailProvider thumbnailProvider = DefaultThumbnailProvider.getInstance();

  private final ImportHandler pageImportHandler = new CompositeImportHandler(new ReorderPageImportHandler(),
      new IntraJVMPageImportHandler(), new IntraDOCPPageImportHandler(), new FileImportHandler(),
      new ImageImportHandler());
  @SuppressWarnings("unchecked")
  private final ExportHandler<List<Page>> pageExportHandler = new CompositeExportHandler<List<Page>>(
      new ReorderPageExportHandler(), new IntraJVMPageExportHandler(), new IntraDOCPPageExportHandler(),
      new PageTextExportHandler(), new RasterizedPageImageExportHandler());

  private PageView pageView;
  private ThumbnailCellRenderer cellRenderer;
  private Dimension thumbnailSize = new Dimension(ThumbnailProvider.DEFAULT_THUMB_WIDTH,
      ThumbnailProvider.DEFAULT_THUMB_HEIGHT);
  private Color selectionBackground;
  private Color selectionForeground;
  private boolean applyPageViewRenderSettings;
  private boolean enableTransientPageRendering = true;

  /**
   * True while the view scrolls; it ends, with a repaint, once the viewport has rested a moment.
   */
  private boolean transientRendering;
  private final Timer transientRenderingEnd = new Timer(200, new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      transientRendering = false;
      repaint();
    }
  });
  private JViewport viewport;
  private final ChangeListener viewportListener = new ChangeListener() {
    public void stateChanged(ChangeEvent e) {
      transientRendering = true;
      transientRenderingEnd.restart();
    }
  };

  /**
   * Passes the page view's document changes on as this view's own, and repaints when the page
   * view's render settings change while they are applied to the thumbnails.
   */
  private final PropertyChangeListener pageViewListener = new PropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent evt) {
      if (PageView.DOCUMENT_PROPERTY.equals(evt.getPropertyName())) {
        firePropertyChange("document", evt.getOldValue(), evt.getNewValue());
      } else if (applyPageViewRenderSettings
          && evt.getPropertyName().startsWith(PageView.CURRENT_PAGE_CONTROLS_PROPERTY)) {
        repaint();
      }
    }
  };

  public ThumbnailView() {
    transientRenderingEnd.setRepeats(false);
    updateUI();
    toolManager.register(ThumbnailNavigationTool.class, true);
    toolManager.register(VisibleBoundsTool.class, true);
  }

  @Override
  public String getUIClassID() {
    return UI_CLASS_ID;
  }

  @Override
  public void updateUI() {
    setUI((ThumbnailViewUI) UIManager.getUI(this));
    invalidate();
  }

  public ThumbnailViewUI getUI() {
    return (ThumbnailViewUI) ui;
  }

  /**
   * Returns the document of the page view, or <code>null</code>.
   */
  @Override
  public UIDocument<Component> getDocument() {
    return null != pageView ? pageView.getDocument() : null;
  }

  /**
   * Returns the pages shown: those of the document, or an empty list without one.
   */
  public EventList<Page> getPageList() {
    final UIDocument<Component> document = getDocument();
    return null != document ? document.getPages() : noPages;
  }

  public PageView getPageView() {
    return pageView;
  }

  /**
   * Shows the pages of the given page view's document, and follows its document changes.
   */
  public void setPageView(PageView pageView) {
    final PageView old = this.pageView;
    if (old == pageView) {
      return;
    }
    final UIDocument<Component> oldDocument = getDocument();
    if (null != old) {
      old.removePropertyChangeListener(pageViewListener);
    }
    this.pageView = pageView;
    if (null != pageView) {
      pageView.addPropertyChangeListener(pageViewListener);
    }
    firePropertyChange("pageView", old, pageView);
    firePropertyChange("document", oldDocument, getDocument());
  }

  public ListSelectionModel getSelectionModel() {
    return selectionModel;
  }

  public void setSelectedIndex(int index) {
    selectionModel.setSelectionInterval(index, index);
  }

  public void clearSelection() {
    selectionModel.clearSelection();
  }

  /**
   * Returns the selected pages in page order.
   */
  public List<Page> getSelectedPages() {
    final List<Page> pages = getPageList();
    final List<Page> selected = new ArrayList<Page>();
    for (int i = Math.max(0, selectionModel.getMinSelectionIndex()); i <= selectionModel.getMaxSelectionIndex()
        && i < pages.size(); i++) {
      if (selectionModel.isSelectedIndex(i)) {
        selected.add(pages.get(i));
      }
    }
    return selected;
  }

  /**
   * Returns the index of the next page, from startIndex on in the bias' direction and wrapping
   * around, whose number starts with prefix, or -1.
   */
  public int getNextMatch(String prefix, int startIndex, Position.Bias bias) {
    final int size = getPageList().size();
    final int step = bias == Position.Bias.Forward ? 1 : -1;
    int index = startIndex;
    do {
      if (Integer.toString(index + 1).startsWith(prefix)) {
        return index;
      }
      index = (index + step + size) % size;
    } while (index != startIndex);
    return -1;
  }

  public ThumbnailCellRenderer getCellRenderer() {
    return cellRenderer;
  }

  public void setCellRenderer(ThumbnailCellRenderer cellRenderer) {
    final ThumbnailCellRenderer old = this.cellRenderer;
    this.cellRenderer = cellRenderer;
    firePropertyChange("cellRenderer", old, cellRenderer);
  }

  /**
   * Returns the size a thumbnail is fitted into.
   */
  public Dimension getThumbnailSize() {
    return thumbnailSize;
  }

  public void setThumbnailSize(Dimension thumbnailSize) {
    final Dimension old = this.thumbnailSize;
    this.thumbnailSize = thumbnailSize;
    firePropertyChange("thumbnailSize", old, thumbnailSize);
  }

  public Color getSelectionBackground() {
    return selectionBackground;
  }

  public void setSelectionBackground(Color selectionBackground) {
    final Color old = this.selectionBackground;
    this.selectionBackground = selectionBackground;
    firePropertyChange("selectionBackground", old, selectionBackground);
  }

  public Color getSelectionForeground() {
    return selectionForeground;
  }

  public void setSelectionForeground(Color selectionForeground) {
    final Color old = this.selectionForeground;
    this.selectionForeground = selectionForeground;
    firePropertyChange("selectionForeground", old, selectionForeground);
  }

  /**
   * Whether the thumbnails take the page view's render settings (rotation, image and text
   * settings), or the defaults.
   */
  public void setApplyPageViewRenderSettings(boolean applyPageViewRenderSettings) {
    this.applyPageViewRenderSettings = applyPageViewRenderSettings;
    repaint();
  }

  public boolean isEnableTransientPageRendering() {
    return enableTransientPageRendering;
  }

  /**
   * Whether thumbnails are rendered while the view scrolls too (documents read sparsely never are).
   */
  public void setEnableTransientPageRendering(boolean enableTransientPageRendering) {
    this.enableTransientPageRendering = enableTransientPageRendering;
  }

  /**
   * Returns <code>true</code> while the view scrolls.
   */
  public boolean isTransientRendering() {
    return transientRendering;
  }

  public ThumbnailProvider getThumbnailProvider() {
    return thumbnailProvider;
  }

  /**
   * Returns the render controls that fit the given page into the thumbnail size.
   */
  public RenderControls getThumbnailRenderControls(Page page) {
    final RenderControls renderControls = applyPageViewRenderSettings && null != pageView
        ? pageView.getPageControls(page).createSnapshot()
        : new DefaultRenderControls();
    final BaseRenderSettings settings = renderControls.getBaseRenderSettings();
    settings.setDeviceResolution(GraphicsEnvironment.getScreenResolution());
    settings.setZoom(1);
    if (null != page) {
      final Dimension size = Pages.getRenderedSize(page, renderControls);
      settings.setZoom(Math.min((float) thumbnailSize.width / size.width, (float) thumbnailSize.height / size.height));
    }
    return renderControls;
  }

  public ImportHandler getPageImportHandler() {
    return pageImportHandler;
  }

  public ExportHandler<List<Page>> getPageExportHandler() {
    return pageExportHandler;
  }

  /**
   * Returns the bounds of the cells from index0 to index1, or <code>null</code>.
   */
  public Rectangle getCellBounds(int index0, int index1) {
    return getUI().getCellBounds(this, index0, index1);
  }

  /**
   * Returns the bounds of the page's cell, or <code>null</code> if the page is not shown.
   */
  public Rectangle getCellBounds(Page page) {
    final int index = getPageList().indexOf(page);
    return index < 0 ? null : getCellBounds(index, index);
  }

  public void ensureIndexIsVisible(int index) {
    final Rectangle r = getCellBounds(index, index);
    if (null != r) {
      scrollRectToVisible(r);
    }
  }

  @Override
  public void repaint(Page page) {
    final Rectangle r = getCellBounds(page);
    if (null != r) {
      repaint(r);
    }
  }

  @Override
  public void repaint(Page page, Rectangle2D pageRect) {
    repaint(page);
  }

  @Override
  public void cleanup() {
    setPageView(null);
    taskExecutor.cancelAll();
  }

  @Override
  public void addNotify() {
    super.addNotify();
    viewport = findViewport();
    if (null != viewport) {
      viewport.addChangeListener(viewportListener);
    }
  }

  @Override
  public void removeNotify() {
    if (null != viewport) {
      viewport.removeChangeListener(viewportListener);
      viewport = null;
    }
    super.removeNotify();
  }

  public Dimension getPreferredScrollableViewportSize() {
    return getPreferredSize();
  }

  /**
   * Scrolls by one cell.
   */
  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
    final Dimension cell = getUI().getCellSize();
    final int increment = orientation == SwingConstants.VERTICAL ? cell.height : cell.width;
    return increment > 0 ? increment : 10;
  }

  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
    return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
  }

  /**
   * The grid wraps at the viewport's width.
   */
  public boolean getScrollableTracksViewportWidth() {
    return true;
  }

  /**
   * A viewport taller than the grid is filled, so drops reach the whole visible area.
   */
  public boolean getScrollableTracksViewportHeight() {
    return getParent() instanceof JViewport && getParent().getHeight() > getPreferredSize().height;
  }
}
