/*
 * Swing component that shows a document's pages through an interchangeable page layout, paints
 * them with a time-limited renderer and forwards mouse and key input, tagged with the page it
 * hits, to the tool manager. setDocument wires the document's page list into the layout,
 * subscribes the document listener and swaps the render-controls inventory. Inventory changes come
 * back as property changes, layout invalidation and repaints. Painting walks the layout's rendered
 * pages that meet the clip, rendering each with a snapshot of its page controls, then lets tools
 * draw on top. Scrolling and page-list changes re-derive the current page index, which fires a
 * property change and queues a prefetch task around the new index.
 */
package com.belsatro.jadice.swing.pageview;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentAdapter;
import com.belsatro.jadice.document.DocumentListener;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegmentEvent;
import com.belsatro.jadice.document.Pages;
import com.belsatro.jadice.document.UIDocument;
import com.belsatro.jadice.document.internal.mm.CompositeKey;
import com.belsatro.jadice.document.internal.model.Color;
import com.belsatro.jadice.document.internal.render.GraphicsContext;
import com.belsatro.jadice.document.internal.render.GraphicsContextRenderer;
import com.belsatro.jadice.document.internal.render.NullGraphicsContext;
import com.belsatro.jadice.document.internal.render.j2d.Graphics2DBridge;
import com.belsatro.jadice.document.internal.render.strategies.ApplyImageRenderSettingsIRS;
import com.belsatro.jadice.document.internal.render.strategies.ApplyImageTransformationIRS;
import com.belsatro.jadice.document.internal.render.strategies.ApplySubsamplingIRS;
import com.belsatro.jadice.document.internal.render.strategies.BasicRenderStrategy;
import com.belsatro.jadice.document.internal.render.strategies.CompositeImageRenderStrategy;
import com.belsatro.jadice.document.internal.render.strategies.ConvertColorSpaceIRS;
import com.belsatro.jadice.document.internal.render.strategies.ImageRenderStrategy;
import com.belsatro.jadice.document.internal.render.strategies.RasterCachingIRS;
import com.belsatro.jadice.document.internal.render.strategies.RenderStrategy;
import com.belsatro.jadice.document.internal.render.strategies.TileSlicingIRS;
import com.belsatro.jadice.document.internal.render.strategies.Timeout;
import com.belsatro.jadice.document.internal.render.strategies.TimeoutRenderStrategy;
import com.belsatro.jadice.document.render.BaseRenderSettings;
import com.belsatro.jadice.document.render.InventoryRenderSettingsEvent;
import com.belsatro.jadice.document.render.InventoryRenderSettingsListener;
import com.belsatro.jadice.document.render.RenderControlInventory;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.render.RenderResult;
import com.belsatro.jadice.document.util.SystemEnvironment;
import com.belsatro.jadice.swing.SwingUIDocument;
import com.belsatro.jadice.swing.ViewComponent;
import com.belsatro.jadice.swing.tool.EditEvent;
import com.belsatro.jadice.swing.tool.RenderParameters;
import com.belsatro.util.base.AffineTransforms;
import com.belsatro.util.base.Numbers;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.event.ListEvent;
import com.belsatro.util.concurrent.tasks.AbstractTask;
import com.belsatro.util.concurrent.tasks.Task;
import com.belsatro.util.concurrent.tasks.TaskExecutor;
import com.belsatro.util.concurrent.tasks.TaskScope;
import com.belsatro.util.concurrent.tasks.TaskService;
import com.belsatro.util.concurrent.tasks.ThreadPoolTaskService;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.action.Context;
import com.belsatro.util.swing.edt.CallOnEDT;
import com.belsatro.util.swing.edt.CallableOffEDT;
import com.belsatro.util.swing.plaf.LookAndFeelAddons;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.dnd.Autoscroll;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.Position;

/**
 * Implements Scrollable so an enclosing JScrollPane asks this view for unit and block increments
 * and whether to stretch to the viewport. Implements Autoscroll so drags near the visible edge
 * scroll the view.
 */
public class PageView extends ViewComponent implements Autoscroll, Scrollable {
	/**
	 * Used to log important messages (which should appear in the log file of the customer).
	 */
	static final Logger log = LoggerFactory.getLogger(PageView.class);
	/**
	 * Width in pixels of the band inside each visible edge where autoscroll reacts; autoscroll
	 * also divides the pointer's depth into the band by it, and getAutoscrollInsets adds it as a
	 * margin.
	 */
	public static final Insets scrollInsets = new Insets(8, 8, 8, 8);
	private static final long serialVersionUID = 930251870045788418L;
	public static final String UI_CLASS_ID = "PageViewUI";
	/**
	 * Prefix of the property changes fired by rciListener; the full name appends the source's
	 * simple class name and the setting's property name, giving for example
	 * currentPageControls.BaseRenderSettings.<property>.
	 */
	public static final String CURRENT_PAGE_CONTROLS_PROPERTY = "currentPageControls";
	/**
	 * Fired when the "current" page index value changed.
	 */
	public static final String CURRENT_PAGE_INDEX_PROPERTY = "currentPageIndex";
	/**
	 * Fired by the document listener with the count before and after a batch of list changes.
	 */
	public static final String PAGE_COUNT_PROPERTY = "pageCount";
	public static final String PAGE_LAYOUT_STYLE_PROPERTY = "pageLayoutStyle"; 
	/**
	 * Re-fires the document's own "state" property change under this name.
	 */
	public static final String DOCUMENT_STATE_PROPERTY = "documentState";
	public static final String DOCUMENT_PROPERTY = "document";
	/**
	 * Handed to the TimeoutRenderStrategy built in createRenderStrategy; task outcomes reach
	 * RenderPageScope, and paint cancels every task on a full repaint.
	 */
	private final TaskExecutor<RenderResult> renderExecutor;
	/**
	 * Runs PagePrefetcherTask instances under PrefetchScope, which ignores results; cancelPrefetch
	 * and shutdownPrefetch cancel its tasks but never shut it down.
	 */
	private final TaskExecutor<RenderResult> prefetchExecutor;

	/**
	 * Render strategy used for prefetching pages.
	 */
	private final class PrefetchRenderStrategy extends BasicRenderStrategy {
		/**
		 * Image strategy chain returned instead of the one BasicRenderStrategy would supply; the
		 * view builds only one PrefetchRenderStrategy, for prefetchDummyRenderer.
		 */
		private final CompositeImageRenderStrategy PREFETCH_IMAGE_RENDER_STRATEGY = new CompositeImageRenderStrategy(new ImageRenderStrategy[]{
				new ConvertColorSpaceIRS(), new ApplyImageRenderSettingsIRS(), new ApplySubsamplingIRS(),
				new ApplyImageTransformationIRS(), new RasterCachingIRS(), new TileSlicingIRS()});

		@Override
		public ImageRenderStrategy getImageRenderStrategy() {
			return PREFETCH_IMAGE_RENDER_STRATEGY;
		}
	}
	
	/**
	 * Provides an execution scope for our rendering task executions and
	 * causes a repaint operation to be scheduled, should a RenderResult indicate any damage.
	 * If a Throwable has been thrown, the repaint is also initiated, so that the
	 * real QoS is not left undefined.
	 */
	private final class RenderPageScope implements TaskScope<RenderResult> {
		/**
		 * Only results that report damage notify the repaint aggregator; damage-free results cause
		 * no repaint.
		 */
		public void taskCompleted(RenderResult t) {
			if (t.hasDamage()) {
				if (log.isDebugEnabled())
					log.debug("Some task reported a damage of " + t.getDamage());
				repaintAggregator.damage();
			}
		}

		public void taskFailed(Task<RenderResult> task, Throwable throwable) {
			repaintAggregator.damage();
		}
	}
	
	/**
	 * An empty execution scope.
	 * <p>
	 * Nothing will be done.
	 */
	private static final class PrefetchScope implements TaskScope<RenderResult>  {
		public void taskCompleted(RenderResult t) {
		}
		public void taskFailed(Task<RenderResult> task, Throwable throwable) {
		}
	}
	/**
	 * Acts only while prefetching is enabled; disabling it through setPrefetchEnabled(false)
	 * already cancels everything via shutdownPrefetch.
	 */
	private void cancelPrefetch() {
		if (this.isPrefetchEnabled() && this.prefetchExecutor != null) {
			this.prefetchExecutor.cancelAll();
		}
	}

	/**
	 * Collects damage notices from RenderPageScope and turns them into repaints of this view;
	 * paintPages and paintToolUIs reset it on ThreadDeath, and setRepaintDelay adjusts its delay.
	 */
	private final RepaintAggregator repaintAggregator = new RepaintAggregator(this, 100);
	private final transient TaskService taskService = ThreadPoolTaskService.getDefault();
	
	/**
	 * This implementation of the {@link MouseListener} interface will forward
	 * the user action to the tool manager.
	 */
	private class EditEventForwarder implements MouseListener, MouseMotionListener, MouseWheelListener {
		/**
		 * Page that got the last press, or the last page a drag found; drags and the release are
		 * forwarded with it so a gesture leaving the page stays bound to a page. Cleared on
		 * release.
		 */
		private RenderedPage currentMouseDownPage;

		/**
		 * Key events carry no location, so they go to the page the layout considers current.
		 */
		void processKeyEvent(KeyEvent e) {
			forwardEvent(e, getCurrentRenderedPage());
		}

		/**
		 * Without a page or document the EditEvent carries a null page, index -1, null bounds and
		 * null controls, so tools still see input over empty space; otherwise it carries the page,
		 * its document index, its on-screen bounds and its effective controls.
		 */
		private void forwardEvent(InputEvent e, RenderedPage currentPage) {
			// The volatile document is read once, so the null check and the page-index lookup use
			// the same instance.
			final UIDocument<Component> localDocument = getDocument();

			if (null == currentPage || localDocument == null) {
				toolManager.handleEditEvent(PageView.class, EditEvent.create(
						PageView.this, e, null, -1, null, null));
			} else {
				PageView.this.toolManager.handleEditEvent(PageView.class,
						EditEvent.create(PageView.this, e, currentPage
								.getPage(), localDocument.getPageIndex(currentPage
								.getPage()), currentPage.getBounds(),
								getPageControls(currentPage.getPage())));
			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			this.forwardEvent(e, this.findEventPage(e));
		}

		/**
		 * Uses the layout's findPageNextTo rather than the strict containment test of getPageAt,
		 * which only the wheel handler uses.
		 */
		private RenderedPage findEventPage(MouseEvent e) {
			return pageLayout.findPageNextTo(e.getPoint());
		}

		/**
		 * A drag that finds a page switches to it; one that finds none keeps the previous page
		 * instead of forwarding null.
		 */
		public void mouseDragged(MouseEvent e) {
			final RenderedPage eventPage = findEventPage(e);
			if (eventPage != null) {
				this.currentMouseDownPage = eventPage;
			}
			this.forwardEvent(e, this.currentMouseDownPage);
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			this.forwardEvent(e, this.findEventPage(e));
		}

		@Override
		public void mouseExited(MouseEvent e) {
			this.forwardEvent(e, this.findEventPage(e));
		}

		public void mouseMoved(MouseEvent e) {
			this.forwardEvent(e, this.findEventPage(e));
		}

		@Override
		public void mousePressed(MouseEvent e) {
			// Taking focus on press lets later key events reach processComponentKeyEvent and from
			// there the tools.
			PageView.this.requestFocus();
			this.currentMouseDownPage = this.findEventPage(e);
			this.forwardEvent(e, this.currentMouseDownPage);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			// The release goes to the pressed page even if the pointer is now elsewhere; clearing
			// afterwards ends the gesture.
			this.forwardEvent(e, this.currentMouseDownPage);
			this.currentMouseDownPage = null;
		}

		public void mouseWheelMoved(MouseWheelEvent e) {
			// Wheel events use strict containment, so a wheel turn over a gap between pages is
			// forwarded with no page.
			this.forwardEvent(e, PageView.this.getPageAt(e.getPoint()));
		}
	}

	/**
	 * Renders the pages within getPrefetchRange of a centre index ahead of time; its key is a
	 * CompositeKey of the page that was current and that index.
	 */
	private class PagePrefetcherTask extends AbstractTask<RenderResult> {
		private final int currentPageIndex;

		protected PagePrefetcherTask(Page currentPage, int index) {
			super(new CompositeKey(new Object[]{currentPage, index}), "Page prefetch at " + index);
			this.currentPageIndex = index;
		}

		/**
		 * Walks outward, alternating sides: centre 5 with range 2 visits 6, 4, 7, 3. With range 0
		 * or less the loop never runs. The result is always null; the work is the side effect of
		 * rendering.
		 */
		public RenderResult call() throws Exception {
			if (PageView.log.isDebugEnabled())
				PageView.log.debug("Prefetching around page " + this.currentPageIndex);

			final UIDocument<Component> _document = PageView.this.getDocument();
			// Re-read on the worker thread, since the document may have been replaced or cleared
			// after the task was queued.
			if (null == _document)
				return null;

			// Drops the task when the centre index no longer lies within the document, for example
			// after pages were removed.
			if (this.currentPageIndex < 0 || this.currentPageIndex >= _document.getPageCount())
				return null;
			for (int i = 1; i <= PageView.this.getPrefetchRange(); ++i) {
				final Page nextPage = _document.getPage(this.currentPageIndex + i);
				if (nextPage != null) {
					prefetch(nextPage, this.currentPageIndex + i);
				}
				final Page prevPage = _document.getPage(this.currentPageIndex - i);
				if (prevPage != null) {
					prefetch(prevPage, this.currentPageIndex - i);
				}
			}
			return null;
		}

		/**
		 * A configured Prefetcher replaces the built-in path. Otherwise the page is rendered into
		 * a NullGraphicsContext with its controls snapshot and the prefetch strategy chain. A
		 * failure of the document exception type is logged as a warning; cancellation and
		 * concurrent modification end the prefetch quietly.
		 */
		private void prefetch(Page page, final int indexToPrefetch) {
			if (PageView.log.isDebugEnabled())
				PageView.log.debug("Prefetching page " + (indexToPrefetch + 1));
			final Prefetcher prefetcher = getPrefetcher();
			if (prefetcher != null) {
				prefetcher.doPrefetch(page);
			} else {
				try {
					NullGraphicsContext g = new NullGraphicsContext();
					final RenderControls pageControls = getPageControls(page).createSnapshot();
					final Dimension size = Pages.getRenderedSize(page, pageControls);
					final Dimension maximumWindowBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getSize();
					// Clip is the rendered page size capped by the screen's maximum window bounds:
					// a 3000×4000 page on a 1920×1080 area is rendered within 1920×1080 at the
					// origin.
					g.setClip(0, 0, Math.min(size.width, maximumWindowBounds.width), Math.min(size.height, maximumWindowBounds.height));
					prefetchDummyRenderer.render(page, g, pageControls);
				} catch (ConcurrentModificationException ex) {
					// Aborted prefetching task.
				} catch (CancellationException ex) {
					// Aborted prefetching task.
				} catch (JadiceException ex) {
					PageView.log.warn("Prefetch failed", ex);
				}
			}
		}
	}

	/**
	 * Defines all available layout styles.
	 * 
	 */
	// TODO Perhaps we've defined more than we can reasonably implement
	// as a default set :-)
	// In such a case we would have to find a better way to define values
	// for this layouts. *Sigh*
	public enum Layout {
		/**
		 * Each constant names the PageLayout class instantiated reflectively through its public
		 * constructor taking a PageView; declaration order is the order validatePageLayout
		 * searches for a fallback.
		 */
		PAGE(SinglePageLayout.class), CONTINUOUS_PAGE(ContinuousPageLayout.class), SPREAD(SpreadLayout.class), CONTINUOUS_SPREAD(
				ContinuousSpreadLayout.class), 
				GRID(GridLayout.class);
		public final Class<? extends PageLayout> layoutClass;

		Layout(Class<? extends PageLayout> clazz) {
			this.layoutClass = clazz;
		}
		
		/**
		 * Builds a throwaway layout for the view just to ask it; any reflective or layout failure
		 * becomes a RuntimeException. doc is null when setPageLayoutStyle runs without a document.
		 */
		public boolean canHandle(PageView v, Document doc) {
			try {
				Constructor<? extends PageLayout> constructor = layoutClass.getConstructor(PageView.class);
				PageLayout instance = constructor.newInstance(v);
				return instance.canHandle(doc);
			} catch (Exception ex) {
				throw new RuntimeException("Can't create PageLayout instance for " + layoutClass, ex);
			}
		}
	}

	/**
	 * The current document's page list, also handed to the layout; null whenever no document is
	 * set.
	 */
	private EventList<Page> pageList;
	private final GraphicsContextRenderer graphicsContextRenderer;
	/**
	 * Chooses between the two inventory policies in updateRenderControlsInventory.
	 */
	private boolean preserveRenderSettingsOnDocumentChange;
	/**
	 * Volatile so getDocument, which prefetch tasks call on worker threads, sees the latest
	 * assignment.
	 */
	private volatile UIDocument<Component> document;
	/**
	 * Starts at -1; currentPageIndexMayHaveChanged compares against it so events fire only on real
	 * transitions.
	 */
	private int lastCurrentPageIndex = -1;
	/**
	 * Enclosing viewport found in installListeners and cleared in uninstallListeners;
	 * viewportListener is registered on it.
	 */
	private JViewport viewport;

	/**
	 * Allows for thread safe access to a PageView's underlying UIDocument.
	 * 
	 * @return the current document, may be null
	 */
	@Override
	@CallableOffEDT
	public UIDocument<Component> getDocument() {
		return document;
	}

	/**
	 * {@link #PageView()} must have been called before this method!
	 */
	@CallOnEDT
	public void setDocument(Document document) {
		TGASwingUtil.ensureEventDispatchThread();

		// Returning early on the same wrapped document keeps listeners and ownership from being
		// registered twice.
		final UIDocument<Component> newDocument = SwingUIDocument.get(document);

		if (this.document == newDocument) {
			return;
		}

		// Detach from the old document: give up ownership, stop listening and unhook the layout
		// from its page list.
		if (null != this.document) {
			this.document.renounceOwnership(this);
			this.document.removeDocumentListener(documentListener);
			this.pageLayout.setPageList(null);
			this.pageList = null;
		}

		// Runs while this.document still holds the old document, because in preserve mode the
		// method reads getDocument() to bind the outgoing inventory to that old document.
		updateRenderControlsInventory(newDocument);

		final UIDocument<Component> oldDocument = this.document;
		this.document = newDocument;
		// A render failure of the previous document no longer forces the broken image.
		this.renderException = null;

		// Attach in the reverse order of the detach above; the layout gets the new list before the
		// listener can deliver events about it.
		if (null != this.document) {
			this.pageList = this.document.getPages();
			this.pageLayout.setPageList(pageList);
			this.document.addDocumentListener(documentListener);
			this.document.assertOwnership(this);
		}

		// When someone sets a new document, we search a suitable layout so that
		// the pageLayout and layoutStyle info stay in sync.
		validatePageLayout();

		// Make sure we don't spawn superfluous render tasks from older documents.
		cancelPrefetch();

		firePropertyChange(DOCUMENT_PROPERTY, oldDocument, this.document);
		invalidate();
		this.repaint();
	}
	
	/**
	 * If the current style cannot handle the document, takes the first Layout in declaration order
	 * that can. When none can, PAGE is requested anyway, and setPageLayoutStyle then returns
	 * unchanged if PAGE also declines.
	 */
	private void validatePageLayout() {
		if (null != document && !this.layoutStyle.canHandle(this, document)) {
			// Maybe the desired layout style is not applicable for the new document!
			// Let's at least try to find a suitable value: 
			for (Layout l : Layout.values()) {
				if (l.canHandle(this, document)) {
					setPageLayoutStyle(l);
					return;
				}
			}
			setPageLayoutStyle(Layout.PAGE);
		}
	}

	/**
	 * Detaches from the document like setDocument(null), but fires no document property change,
	 * leaves the layout style alone and always resets the inventory to the default one.
	 */
	@Override
	@CallableOffEDT
	public void cleanup() {
		final UIDocument<Component> localDoc = getDocument();
		if (null != localDoc) {
			localDoc.renounceOwnership(this);
			localDoc.removeDocumentListener(documentListener);
			this.pageLayout.setPageList(null);
			this.pageList = null;
			this.document = null;
		}
		this.renderControlsInventory.removeInventoryRenderSettingsListener(rciListener); // could be the document's RCI.
		final RenderControlInventory rci = RenderControlInventory.get();
		// The listener is added to the default inventory before it is stored, so its later changes
		// repaint this view.
		rci.addInventoryRenderSettingsListener(rciListener);
		this.renderControlsInventory = rci;
		invalidate();
		this.repaint();
	}

	/**
	 * Updates the {@link #renderControlsInventory} depending on state and contents of the given <tt>newDocument</tt>.
	 */
	private void updateRenderControlsInventory(UIDocument<Component> newDocument) {
		RenderControlInventory rci;
		final RenderControlInventory old_rci = this.renderControlsInventory;

		if (preserveRenderSettingsOnDocumentChange) {
			final UIDocument<Component> localDoc = getDocument();
			if (localDoc != null) {
				RenderControlInventory.bindInventoryToDocument(localDoc, this.renderControlsInventory);
			}
			if (newDocument != null) {
				rci = RenderControlInventory.get(newDocument, true).createSnapshot(); // migrate stored or pending rc
			} else {
				rci = RenderControlInventory.get();   // default rendercontrols
			}
		} else {
			final RenderControlInventory storedRci = (newDocument != null) ? RenderControlInventory.get(newDocument, false) : null;
			if (storedRci == null) {
				rci = RenderControlInventory.get();   // default settings
			} else {
				rci = storedRci.createSnapshot();  // migrate stored rc, save snapshot
			}
		}

		// rciListener leaves the old inventory before the swap and joins the new one after the
		// property change, so it is never registered on two inventories.
		this.renderControlsInventory.removeInventoryRenderSettingsListener(rciListener);
		this.renderControlsInventory = rci;
		firePropertyChange(RENDER_CONTROLS_INVENTORY_PROPERTY, old_rci, rci);
		this.renderControlsInventory.addInventoryRenderSettingsListener(rciListener);
	}

	@CallOnEDT
	public RenderControlInventory getRenderControlsInventory() {
		return renderControlsInventory;
	}

	public static final String RENDER_CONTROLS_INVENTORY_PROPERTY = "renderControlsInventory";

	/**
	 * Fires VISIBLE_RECT_PROPERTY, then re-derives the current page index. The old value is
	 * evaluated before the assignment inside the call stores the new rectangle for the next event.
	 */
	private final transient ChangeListener viewportListener = new ChangeListener() {
		private Rectangle lastVisibleRect = new Rectangle();

		public void stateChanged(ChangeEvent e) {
			PageView.this.firePropertyChange(VISIBLE_RECT_PROPERTY, this.lastVisibleRect, this.lastVisibleRect = PageView.this.getVisibleRect());
			PageView.this.currentPageIndexMayHaveChanged();
		}
	};

	private Exception renderException = null;

	/**
	 * Kept in step with pageLayout by setPageLayoutStyle; PAGE matches the initial
	 * SinglePageLayout.
	 */
	private Layout layoutStyle = Layout.PAGE;
	private transient PageLayout pageLayout = new SinglePageLayout(this);
	private final PresentationRuleManager presentationRuleManager;
	private final transient DocumentListener documentListener = new DocumentAdapter() {

		@Override
		public void listChanged(ListEvent<Page> listChanges) {
			// An event without any change is ignored.
			if (!listChanges.hasNext())
				return;

			// calculate the number of inserted and removed pages (valid during
			// processing only!)
			int deltaPageCount = 0;
			// Captured once, before any block is processed; it serves both for the prefetch
			// distance test and as the prefetch centre.
			final int currentPageIndex = PageView.this.getCurrentPageIndex();
			boolean triggerPrefetch = false;
			boolean modifiedVisible = false;
			while (listChanges.nextBlock()) {
				final int blockStartIndex = listChanges.getBlockStartIndex();
				final int blockEndIndex = listChanges.getBlockEndIndex();
				switch (listChanges.getType()) {
				case ListEvent.INSERT:
					// in case of insertion we must check whether the
					// prefetch range is affected
					deltaPageCount += (blockEndIndex - blockStartIndex + 1);
					triggerPrefetch |= Math.min(Math.abs(blockStartIndex - currentPageIndex), Math.abs(blockEndIndex - currentPageIndex)) <= getPrefetchRange();
					break;
				case ListEvent.DELETE:
					// deleting does not cause an immediate repaint
					deltaPageCount -= (blockEndIndex - blockStartIndex + 1);
					break;
				case ListEvent.UPDATE:
					// in case of modification we must simply check if we
					// intersect any visible bounds
					for (int i = blockStartIndex; !modifiedVisible && i <= blockEndIndex; ++i) {
						final Page modifiedPage = PageView.this.pageList.get(i);

						final RenderedPage rp = PageView.this.pageLayout.getRenderedPage(modifiedPage);
						if (null != rp)
							modifiedVisible |= (rp.getBounds().intersects(PageView.this.getVisibleRect()));
					}
					break;
				}
			}

			final int newPageCount = PageView.this.getPageCount();
			// The old count is rebuilt as new minus delta: 12 pages after inserting 3 and deleting
			// 1 fires 10 -> 12.
			PageView.this.firePropertyChange(PAGE_COUNT_PROPERTY, newPageCount - deltaPageCount, newPageCount);
			PageView.this.currentPageIndexMayHaveChanged();

			if (triggerPrefetch)
				PageView.this.triggerPrefetch(currentPageIndex);

			// The changed page set may no longer suit the current layout style.
			validatePageLayout();
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getPropertyName().equals("state")) {
				PageView.this.firePropertyChange(DOCUMENT_STATE_PROPERTY, evt.getOldValue(), evt.getNewValue());
			}
		}

		@Override
		public void pageSegmentAdded(PageSegmentEvent e) {
			// Added or removed segments can change what the layout computed, so it is invalidated
			// and the whole view repainted.
			pageLayout.invalidate();
			PageView.this.repaint();
		}

		@Override
		public void pageSegmentRemoved(PageSegmentEvent e) {
			pageLayout.invalidate();
			PageView.this.repaint();
		}

		@Override
		public void pageSegmentModified(PageSegmentEvent e) {
			// Repaints only the damaged part of a modified page. Size changes first invalidate the
			// layout; then, if the page is laid out and visible, the damage is mapped through its
			// base render transform, shifted to the page origin and clipped to the page.
			if (pageList == null || pageList.isEmpty()) {
				return;
			}

			// Events for pages outside this view's list are ignored.
			int index = pageList.indexOf(e.getPage());
			if (index < 0) {
				return;
			}

			if (PageSegmentEvent.Type.SIZE.equals(e.getType())) {
				pageLayout.invalidate();
			}

			RenderedPage rp = pageLayout.getRenderedPage(pageList.get(index));
			if (null != rp && rp.getBounds().intersects(getVisibleRect())) {
				// Example: damage (10,10,20,20) under a scale of 2 becomes (20,20,40,40); on a
				// page at (100,50) that is (120,70,40,40) before clipping to the page bounds.
				Rectangle repaintRect = AffineTransforms.createTransformedBounds(
						getPageControls(rp.getPage()).getBaseRenderSettings()
								.getAffineTransform(e.getPage().getSize()),
						e.getDamage());

				repaintRect.translate(rp.getBounds().x, rp.getBounds().y);
				repaintRect = repaintRect.intersection(rp.getBounds());

				PageView.this.repaint(repaintRect);
			}
		}
	};

	/**
	 * Changes with no page, meaning document-wide ones, and changes to the current page are
	 * re-fired as property changes. BaseRenderSettings changes can alter page geometry, so they
	 * also invalidate the layout and revalidate. Every change repaints.
	 */
	transient InventoryRenderSettingsListener rciListener = new InventoryRenderSettingsListener() {
		public void inventoryChanged(final InventoryRenderSettingsEvent e) {
			if (log.isDebugEnabled()) {
				log.debug("RC changed: " + e.getSource().getClass().getSimpleName() + "." + e.getPropertyName() +
						" " + e.getOldValue() + " -> " + e.getNewValue());
			}
			if (e.getPage() == null || e.getPage() == getCurrentPage()) {
				firePropertyChange(CURRENT_PAGE_CONTROLS_PROPERTY + "." + e.getSource().getClass().getSimpleName() + "." + e.getPropertyName(),
						e.getOldValue(), e.getNewValue());
			}
			if (e.getSource() instanceof BaseRenderSettings) {
				PageView.this.pageLayout.invalidate();
				PageView.this.revalidate();
			}
			PageView.this.repaint();
		}
	};

	/**
	 * Create a {@link PageView}.
	 */
	@CallOnEDT
	public PageView() {
		TGASwingUtil.ensureEventDispatchThread();

		// Any tool-manager property change except statusFeedback repaints the view and tells this
		// view's action Context, if one exists, that its state changed.
		toolManager.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if ("statusFeedback".equals(evt.getPropertyName()))
					return;

				repaint();

				final Context context = Context.get(PageView.this);

				if (context != null) {
					context.contextChanged();
				}
			}
		});

		presentationRuleManager = new PresentationRuleManager(this);

		setAutoscrolls(true);

		// Render tasks and prefetch tasks use separate executors from the default thread-pool
		// service; the prefetch one is requested with an extra argument of 1.
		this.renderExecutor = taskService.getExecutor(new RenderPageScope());
		this.prefetchExecutor = ThreadPoolTaskService.getDefault().getExecutor(new PrefetchScope(), 1);
		// renderExecutor and renderTimeout must be set before graphicsContextRenderer is built,
		// because createRenderStrategy reads both. The default budget is 200 milliseconds.
		this.renderTimeout = new Timeout(200, TimeUnit.MILLISECONDS); // Default value.
		this.graphicsContextRenderer = new GraphicsContextRenderer(createRenderStrategy());
		this.prefetchDummyRenderer = new GraphicsContextRenderer(new PrefetchRenderStrategy());

		// Installs the PageViewUI delegate that UIManager maps to UI_CLASS_ID.
		updateUI();

		// The field initializer already stored the default inventory before this body ran.
		this.renderControlsInventory.addInventoryRenderSettingsListener(this.rciListener); // this is the default RCI
	}

	/**
	 * Called once from the constructor; a subclass override runs before the subclass's own fields
	 * are initialised.
	 */
	RenderStrategy createRenderStrategy() {
		return new TimeoutRenderStrategy(this.renderExecutor, this.renderTimeout);
	}

	@CallOnEDT
	public Page getCurrentPage() {
		final UIDocument<Component> localDoc = this.getDocument();
		if (localDoc == null) {
			return null;
		}

		// The layout picks the index from the visible rectangle; indices outside the page list,
		// such as -1, give null.
		final int currentPageIndex = this.pageLayout.getCurrentPageIndex(this.getVisibleRect());

		if (currentPageIndex < 0 || currentPageIndex >= localDoc.getPages().size()) {
			return null;
		}

		return localDoc.getPage(currentPageIndex);
	}

	/**
	 * Strict containment in layout order; the first match wins, and a point in a gap returns null.
	 */
	@CallOnEDT
	public RenderedPage getPageAt(Point point) {
		List<RenderedPage> pages = this.pageLayout.getRenderedPages();
		for (RenderedPage page : pages) {
			if (page.getBounds().contains(point))
				return page;
		}
		return null;
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// Paired with uninstallListeners in removeNotify, so re-adding the component installs the
		// listeners once again.
		installListeners();
	}

	@Override
	@CallOnEDT
	public void autoscroll(final Point p) {
		final JScrollPane scrollPane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
		if (null == scrollPane)
			return;

		final JScrollBar hScrollBar = scrollPane.getHorizontalScrollBar();
		final JScrollBar vScrollBar = scrollPane.getVerticalScrollBar();

		final Rectangle visibleRect = this.getVisibleRect();

		if (p.x <= visibleRect.x + scrollInsets.left) {
			final float a = ((float) visibleRect.x + scrollInsets.left - p.x) / scrollInsets.left;
			final int diff = (int) (hScrollBar.getUnitIncrement(-1) * a);
			if (log.isDebugEnabled())
				log.debug("Autoscroll right by " + diff + ", a=" + a + ", for Point " + p);
			hScrollBar.setValue(hScrollBar.getValue() - diff);
		} else if (p.x >= visibleRect.x + visibleRect.width - scrollInsets.right) {
			final float a = ((float) p.x - (visibleRect.x + visibleRect.width - scrollInsets.right)) / scrollInsets.right;
			final int diff = (int) (hScrollBar.getUnitIncrement(1) * a);
			if (log.isDebugEnabled())
				log.debug("Autoscroll right by " + diff + ", a=" + a + ", for Point " + p);
			hScrollBar.setValue(hScrollBar.getValue() + diff);
		}

		// Checked separately from the horizontal axis, so a pointer in a corner scrolls both ways
		// at once.
		if (p.y <= visibleRect.y + scrollInsets.top) {
			final float a = ((float) visibleRect.y + scrollInsets.top - p.y) / scrollInsets.top;
			final int diff = (int) (vScrollBar.getUnitIncrement(-1) * a);
			if (log.isDebugEnabled())
				log.debug("Autoscroll up by " + diff + ", a=" + a + ", for Point " + p);
			vScrollBar.setValue(vScrollBar.getValue() - diff);
		} else if (p.y >= visibleRect.y + visibleRect.height - scrollInsets.bottom) {
			final float a = ((float) p.y - (visibleRect.y + visibleRect.height - scrollInsets.bottom)) / scrollInsets.bottom;
			final int diff = (int) (vScrollBar.getUnitIncrement(1) * a);
			if (log.isDebugEnabled())
				log.debug("Autoscroll down by " + diff + ", a=" + a + ", for Point " + p);
			vScrollBar.setValue(vScrollBar.getValue() + diff);
		}
	}

	@Override
	protected synchronized void finalize() throws Throwable {
		removeMouseListener(this.eventForwarder);
		removeMouseMotionListener(this.eventForwarder);
		super.finalize();
	}

	@Override
	@CallOnEDT
	public Insets getAutoscrollInsets() {
		final Rectangle bounds = this.getVisibleRect();

		final Dimension b = this.getSize();

		return new Insets(
				bounds.y + scrollInsets.top,
				bounds.x + scrollInsets.left,
				b.height - bounds.y - bounds.height + scrollInsets.bottom,
				b.width - bounds.x - bounds.width + scrollInsets.right);

	}

	@Override
	@CallableOffEDT
	public String getUIClassID() {
		return UI_CLASS_ID;
	}

	/**
	 * Visible part of the current page relative to its top-left corner: page (50,0,600,800) and
	 * visible (0,100,400,300) intersect at (50,100,350,300), which becomes (0,100,350,300).
	 * Requires a current rendered page.
	 */
	private Rectangle getCurrentPageVisibleBoundsDisplayUnits() {
		final Rectangle r = this.getCurrentRenderedPage().getBounds();
		final Rectangle r2 = this.getVisibleRect().intersection(r);
		r2.translate(-r.x, -r.y);
		return r2;
	}

	RenderedPage getCurrentRenderedPage() {
		return this.pageLayout.getCurrentRenderedPage(this.getVisibleRect());
	}

	private final EditEventForwarder eventForwarder = new EditEventForwarder();

	/**
	 * While autoscrolls is on, a right-button drag scrolls the 1×1 rectangle under the pointer
	 * into view, pushing the view along when the pointer leaves it.
	 */
	private final transient MouseMotionListener dragScrollListener = new MouseMotionAdapter() {
		@Override
		public void mouseDragged(MouseEvent e) {
			if (PageView.this.getAutoscrolls()) {
				if (SwingUtilities.isRightMouseButton(e)) {
					((JComponent) e.getSource()).scrollRectToVisible(new Rectangle(e.getX(), e.getY(), 1, 1));
				}
			}
		}
	};

	/**
	 * The viewport is looked up again on every call, since the component may have been
	 * re-parented; the listener moves from the old viewport to the new one around the viewport
	 * property change.
	 */
	private void installListeners() {
		addMouseListener(eventForwarder);
		addMouseMotionListener(eventForwarder);
		addMouseWheelListener(eventForwarder);

		addMouseMotionListener(dragScrollListener);

		if (null != this.viewport)
			this.viewport.removeChangeListener(this.viewportListener);

		this.firePropertyChange("viewport", this.viewport, this.viewport = this.findViewport());

		if (null != this.viewport)
			this.viewport.addChangeListener(this.viewportListener);
	}

	@Override
	protected void processComponentKeyEvent(KeyEvent e) {
		this.eventForwarder.processKeyEvent(e);
		if (!e.isConsumed())
			super.processComponentKeyEvent(e);
	}

	/**
	 * This trivial implementation always returns <tt>true</tt>.
	 */
	@Override
	@Deprecated
	@CallOnEDT
	public boolean isFocusTraversable() {
		return true;
	}

	public static final String VISIBLE_RECT_PROPERTY = "visibleRect";
	/**
	 * Volatile because cleanup, which may run off the event thread, replaces it; rciListener is
	 * moved to whichever inventory is stored here.
	 */
	private volatile RenderControlInventory renderControlsInventory = RenderControlInventory.get();
	private Border pageBorder;
	private Border currentPageBorder;
	/**
	 * Shared with the render strategy; paintPages starts it once per paint pass rather than per
	 * page.
	 */
	private final Timeout renderTimeout;
	private final GraphicsContextRenderer prefetchDummyRenderer;
	/**
	 * Prefetching is off and the range 0 until configured, so no prefetch runs by default.
	 */
	private boolean prefetchEnabled;
	private int prefetchRange;
	private Prefetcher prefetcher;

	/**
	 * Initialises the PageView UI contribution.
	 */
	static {
		LookAndFeelAddons.contribute(new PageViewComponentAddon());
	}

	@Override
	@CallOnEDT
	public void paint(Graphics g) {
		// A clip equal to the whole visible rectangle counts as a full repaint; partial repaints,
		// such as those following reported damage, leave running render tasks alone.
		if (this.getVisibleRect().equals(g.getClipBounds())) {
			// When a complete repaint(), i.e. not a call with specific bounds is done on the component
			// we have to cancel all running render threads immediately.
			this.renderExecutor.cancelAll();
		}

		// paint the background the way the UI implementation likes it
		this.getUI().paintBackground((Graphics2D) g, this);
		final Dimension size = this.getSize();

		// cache current page information 		
		final List<RenderedPage> renderedPages = (null != this.pageList) ? new ArrayList<RenderedPage>(this.pageLayout.getRenderedPages()) : new LinkedList<RenderedPage>();
		// Only paintPages sets renderException and setDocument clears it, so once a page fails
		// every later paint of that document shows the broken image.
		if (this.renderException != null) {
			paintDefaultImage((Graphics2D) g, size, "broken");
			paintDebugWatermark((Graphics2D) g);
		} else if (renderedPages.size() == 0) {
			paintDefaultImage((Graphics2D) g, size, "blindimage");
			paintDebugWatermark((Graphics2D) g);
		} else {
			final Rectangle damaged = getViewportBounds(g);

			// Each pass gets its own Graphics copy, so transforms or clips set by one pass do not
			// leak into the next; all three are disposed in finally.
			final Graphics2D pagesG = (Graphics2D) g.create();
			final Graphics2D watermarkG = (Graphics2D) g.create();
			final Graphics2D toolsG = (Graphics2D) g.create();
			try {
				paintPages(pagesG, renderedPages, damaged);
				paintDebugWatermark(watermarkG);
				paintToolUIs(toolsG, renderedPages, damaged);
			} finally {
				pagesG.dispose();
				watermarkG.dispose();
				toolsG.dispose();
			}
		}
	}

	/**
	 * Returns the clip bounds of the given graphics, enlarged by the insets of the page border.
	 */
	private Rectangle getViewportBounds(Graphics g) {
		// Each side is widened by the sum of both opposite insets: clip (100,100,200,200) with
		// 5-pixel insets all round gives (90,90,220,220).
		final Rectangle damaged = g.getClip().getBounds();
		final Insets insets = getPageBorder().getBorderInsets(this);

		damaged.x -= insets.left + insets.right;
		damaged.y -= insets.top + insets.bottom;
		damaged.width += 2 * (insets.left + insets.right);
		damaged.height += 2 * (insets.top + insets.bottom);
		return damaged;
	}

	/**
	 * Pages outside the clip are skipped. The UI paints each page's decoration, marked as current
	 * only when more than one page is laid out. The bridge context is then clipped to the page and
	 * translated to its origin, and the page is rendered with a controls snapshot. The saved
	 * transform and clip are restored after every page, so translations never accumulate.
	 */
	private void paintPages(Graphics2D g_, final List<RenderedPage> renderedPages, final Rectangle clipBounds) {
		final AffineTransform savedTransform = g_.getTransform();
		final Shape savedClip = g_.getClip();
		final GraphicsContext g = new Graphics2DBridge(g_);
		final Page currentPage = this.getCurrentPage();
		this.renderTimeout.start(); // Start the time-out request timer
		for (final RenderedPage page : renderedPages) {
			if (!page.getBounds().intersects(clipBounds)) {
				continue;
			}
			final RenderControls pageControls = getPageControls(page.getPage()).createSnapshot();
			try {
				this.getUI().paintPageDecoration(g_, this, page.getBounds(), (page.getPage() == currentPage && renderedPages.size() > 1));
				g.clipRect(page.getBounds().x, page.getBounds().y, page.getBounds().width, page.getBounds().height);
				g.setColor(Color.BLACK);
				g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.translate(page.getBounds().x, page.getBounds().y);
				this.graphicsContextRenderer.render(page.getPage(), g, pageControls);
			} catch (ThreadDeath td) {
				// log an INFO message, cancel the repainter-thread and rethrow the exception 
				if (log.isInfoEnabled())
					log.info("Got a ThreadDeath while painting: Clear damage and rethrow ThreadDeath");

				this.repaintAggregator.reset();
				throw td;
			} catch (JadiceException e) {
				if (log.isInfoEnabled())
					log.info("Caught exception during rendering. Setting broken-image flag.", e);
				this.renderException = e;
				// This repaint is what makes the broken image appear.
				this.repaint();
			} catch (ConcurrentModificationException e) {
				// tear down a current repaint-action
				this.repaint();
			} finally {
				// Always restore the graphic context's state before proceeding.
				g.setTransform(savedTransform);
				g.setClip(savedClip);
			}
		}
	}

	/**
	 * Each page gets a fresh Graphics copy translated to its origin, so tools draw in
	 * page-relative display coordinates; the tool manager also receives the page, its document
	 * index, its bounds and a controls snapshot.
	 */
	private void paintToolUIs(Graphics2D finalG, List<RenderedPage> renderedPages, Rectangle damaged) {
		final UIDocument<Component> localDocument = this.getDocument();
		if (localDocument == null) {
			return;
		}

		for (RenderedPage p : renderedPages) {
			if (!p.getBounds().intersects(damaged)) {
				continue;
			}

			final RenderControls pageControls = getPageControls(p.getPage()).createSnapshot();
			final Graphics2D g = (Graphics2D) finalG.create();
			try {
				g.translate(p.getBounds().x, p.getBounds().y);
				this.toolManager.render(new RenderParameters(this, p.getPage(), localDocument.getPageIndex(p.getPage()), p.getBounds(), g, pageControls));
			} catch (ThreadDeath td) {
				// log an INFO message, cancel the repainter-thread and rethrow the exception 
				if (log.isInfoEnabled())
					log.info("Got a ThreadDeath while painting: Clear damage and rethrow ThreadDeath");

				this.repaintAggregator.reset();
				throw td;
			} catch (ConcurrentModificationException e) {
				// tear down a current repaint-action
				this.repaint();
			} finally {
				g.dispose();
			}
		}
	}

	@CallOnEDT
	public RenderControls getDocumentControls() {
		return this.renderControlsInventory.getDocumentRenderControl();
	}

	@CallOnEDT
	public RenderControls getCurrentPageControls() {
		return getPageControls(getCurrentPage());
	}

	/**
	 * A null page falls back to the document controls instead of throwing like the two-argument
	 * form; this path never creates page-specific controls.
	 */
	@CallOnEDT
	public RenderControls getPageControls(Page p) {
		RenderControls controls = (p == null) ? null : getPageControls(p, false);

		if (null == controls) {
			controls = getDocumentControls();
		}
		return controls;
	}

	/**
	 * doCreate is passed to the inventory; when it returns nothing, the document-wide controls are
	 * used instead.
	 */
	@CallOnEDT
	public RenderControls getPageControls(Page p, boolean doCreate) {
		if (p == null) {
			throw new IllegalArgumentException("page must not be null.");
		}
		RenderControls pageControls = this.renderControlsInventory.getPageRenderControl(p, doCreate);

		if (pageControls == null) {
			pageControls = this.getDocumentControls();
		}

		return pageControls;
	}

	/**
	 * The icon key is a fixed prefix plus key. Background icons paint across the whole size;
	 * others are centred, so a 40×40 icon in 600×400 lands at (280,180). A missing icon is only
	 * logged at debug level.
	 */
	private void paintDefaultImage(Graphics2D finalG, Dimension size, String key) {
		Icon icon = UIManager.getIcon("Jadice.icons." + key);

		if (icon != null) {
			if (icon instanceof JadiceBackgroundIcon) {
				((JadiceBackgroundIcon) icon).paint(finalG, size);
			} else {
				int x = size.width / 2 - icon.getIconWidth() / 2;
				int y = size.height / 2 - icon.getIconHeight() / 2;
				icon.paintIcon(this, finalG, x, y);
			}
		} else {
			if (PageView.log.isDebugEnabled()) {
				log.debug("Default image " + key + " not found.");
			}
		}
	}

	/**
	 * Drawn only with debug logging on and the omit property unset; font, text, colour and font
	 * render context all come from UIManager.
	 */
	private void paintDebugWatermark(Graphics2D finalG) {
		if (!log.isDebugEnabled() || null != SystemEnvironment.getSystemPropertySecure("com.belsatro.internal.omit.debug.watermark", null))
			return;

		final Rectangle bounds = this.getVisibleRect();
		final Graphics2D g = (Graphics2D) finalG.create();
		try {
			final Font font = UIManager.getFont("PageView.debug.watermark.font");
			final String str = UIManager.getString("PageView.debug.watermark.text");
			final Rectangle2D textRect = font.getStringBounds(str, (FontRenderContext) UIManager.get("PageView.debug.watermark.fontrendercontext"));
			g.setColor(UIManager.getColor("PageView.debug.watermark.color"));
			g.setFont(font);
			g.drawString(str, bounds.width - (int) textRect.getWidth() - 20, bounds.y + 20 + (int) textRect.getHeight());
		} finally {
			g.dispose();
		}
	}

	@Override
	public void removeNotify() {
		// Listeners come off and prefetches are cancelled before the peer is released.
		uninstallListeners();
		shutdownPrefetch();
		super.removeNotify();
	}

	@Override
	@CallOnEDT
	public void reshape(int x, int y, int w, int h) {
		final int oldWidth = this.getWidth();
		final int oldHeight = this.getHeight();
		super.reshape(x, y, w, h);
		// Only real size changes invalidate the layout; pure moves keep it.
		if (oldWidth != this.getWidth() || oldHeight != this.getHeight())
			pageLayout.invalidate();
	}

	@CallOnEDT
	public void setUI(PageViewUI ui) {
		TGASwingUtil.ensureEventDispatchThread();
		super.setUI(ui);
	}

	private void shutdownPrefetch() {
		if (prefetchExecutor != null) {
			prefetchExecutor.cancelAll();
			// NOSHUTDOWN despite the problem of memory leaks, shutting this down
			// is strictly taboo any time during the application's lifetime since
			// every PageView uses this very thing.
		}
	}

	/**
	 * Mirrors installListeners and fires a viewport change to null.
	 */
	private void uninstallListeners() {
		removeMouseListener(this.eventForwarder);
		removeMouseMotionListener(this.eventForwarder);
		removeMouseWheelListener(this.eventForwarder);

		removeMouseMotionListener(dragScrollListener);

		if (null != this.viewport)
			this.viewport.removeChangeListener(this.viewportListener);

		this.firePropertyChange("viewport", this.viewport, this.viewport = null);
	}

	@Override
	@CallOnEDT
	public void updateUI() {
		TGASwingUtil.ensureEventDispatchThread();
		this.setUI(UIManager.getUI(this));
		this.invalidate();
	}

	@CallOnEDT
	public PageViewUI getUI() {
		return (PageViewUI) this.ui;
	}

	/**
	 * For layouts to figure out the preferred size of the layout region.
	 */
	@CallOnEDT
	Dimension getPreferredPageLayoutSize() {
		// Layouts receive the viewport size, or null without one; with no document the preferred
		// size is empty.
		final JViewport vp = findViewport();
		return (null != this.pageList)
				? this.pageLayout.getPreferredSize((vp != null) ? vp.getSize() : null)
				: (new Dimension());
	}

	@CallOnEDT
	public void setCurrentPageIndex(int index) {
		TGASwingUtil.ensureEventDispatchThread();
		if (this.pageList == null) {
			throw new IllegalArgumentException("Document/page list must not be null.");
		}
		// Clamped to the list: 50 in a 10-page list becomes 9, -3 becomes 0, and an empty list
		// yields -1.
		this.pageLayout.setCurrentPageIndex(Math.min(this.pageList.size() - 1, Math.max(0, index)));
	}

	@CallOnEDT
	public int getCurrentPageIndex() {
		return this.pageLayout.getCurrentPageIndex(this.getVisibleRect());
	}

	/**
	 * Convenient replacement for code like
	 * <p>
	 * <tt><pre>
	 * pageView.setCurrentPageIndex(Math.max(0, pageView.getCurrentPageIndex()-1));
	 * </pre></tt>
	 * <p>
	 * since internally the conversion of page index to navigation index depends on the underlying PageLayout instance.
	 * <p>
	 * Clients may use this method in order to implement relative navigation, e.g.
	 * 
	 * <pre>
	 * pageView.setCurrentPageIndex(pageView.getAdjacentNavigationIndex(Position.Bias.Forward));
	 * </pre>
	 * 
	 * to navigate to the next intended page in the current layout.
	 * <p>
	 * The returned indices are zero-based indices of the pages contained in the underlying page list.
	 * 
	 * @return the page index adjacent to the current one in the direction given by the {@link Position.Bias}.
	 *         A value that is considered "too high" or "too low" should be taken as a hint that there cannot be
	 *         further pages in the current navigation direction.
	 */
	@CallOnEDT
	public int getAdjacentNavigationIndex(Position.Bias dir) {
		return pageLayout.getAdjacentNavigationIndex(this.getVisibleRect(), dir);
	}

	/**
	 * Reads the document through getDocument, so it works off the event thread; 0 without a
	 * document.
	 */
	public int getPageCount() {
		UIDocument<Component> localDocument = this.getDocument();
		return null != localDocument ? localDocument.getPageCount() : 0;
	}

	public Document.State getDocumentState() {
		UIDocument<Component> localDocument = this.getDocument();
		return null != localDocument ? localDocument.getState() : Document.BasicState.UNKNOWN;
	}

	@CallOnEDT
	public Point getPanPoint() {
		// Top-left of the current page's visible part, in page units.
		return this.getCurrentPageVisibleBounds().getLocation();
	}

	/**
	 * Maps the visible part of the current page back to page units through the inverse base render
	 * transform; under a pure scale of 2, display (0,100,350,300) becomes (0,50,175,150). Without
	 * a current page it returns an empty Rectangle.
	 */
	@CallOnEDT
	public Rectangle getCurrentPageVisibleBounds() {
		final Page currentPage = this.getCurrentPage();
		if (null == currentPage)
			return new Rectangle();
		final Rectangle r = this.getCurrentPageVisibleBoundsDisplayUnits();
		return this.getPageControls(currentPage).getBaseRenderSettings().getInverseTransform(currentPage.getSize()).createTransformedShape(r)
				.getBounds();
	}

	/**
	 * Called after scrolling and page-list changes. Only when the index differs from the last one
	 * seen does it fire the change, prefetch around the new index and repaint so the current-page
	 * decoration moves.
	 */
	void currentPageIndexMayHaveChanged() {
		final int newCurrentPageIndex = this.getCurrentPageIndex();

		if (this.lastCurrentPageIndex != newCurrentPageIndex) {
			final int oldCurrentPageIndex = this.lastCurrentPageIndex;
			this.lastCurrentPageIndex = newCurrentPageIndex;
			firePropertyChange(CURRENT_PAGE_INDEX_PROPERTY, oldCurrentPageIndex, newCurrentPageIndex);
			this.triggerPrefetch(newCurrentPageIndex);
			this.repaint();
		}
	}

	/**
	 * Skipped when prefetching is off, no page is current or the index is negative.
	 */
	private void triggerPrefetch(int index) {
		final Page currentPage = this.getCurrentPage();
		if (this.isPrefetchEnabled() && prefetchExecutor != null && null != currentPage && index >= 0) {
			prefetchExecutor.execute(new PagePrefetcherTask(currentPage, index));
		}
	}

	@CallOnEDT
	public Layout getPageLayoutStyle() {
		return this.layoutStyle;
	}

	@CallOnEDT
	public void setPageLayoutStyle(Layout l) {
		TGASwingUtil.ensureEventDispatchThread();
		if (l == null) {
			throw new IllegalArgumentException("layout must not be null.");
		}
		final UIDocument<Component> localDoc = getDocument();

		// check if layout is not null - just in case
		if (null != l.layoutClass) {
			try {
				if (!l.canHandle(this, localDoc)) {
					return;
				}

				// Both values come from the old layout, so they must be read before it is
				// detached.
				int index = getCurrentPageIndex();
				Rectangle bounds = getCurrentPageVisibleBounds();

				if (null != this.pageLayout)
					this.pageLayout.setPageList(null);

				final Constructor<? extends PageLayout> c = l.layoutClass.getConstructor(PageView.class);
				this.pageLayout = c.newInstance(this);
				this.pageLayout.setPageList(localDoc != null ? localDoc.getPages() : null);

				Layout previous = this.layoutStyle;

				this.layoutStyle = l;

				firePropertyChange(PAGE_LAYOUT_STYLE_PROPERTY, previous, l);

				if (null != this.pageList && index >= 0)
					this.scrollRectToVisible(this.pageList.get(index), bounds);

				this.repaint();
			} catch (final Exception ex) {
				log.error("Can't change layout to " + l, ex);
			}
		}
	}

	@CallOnEDT
	public void setPageBorder(Border pageBorder) {
		TGASwingUtil.ensureEventDispatchThread();
		final Border oldValue = this.pageBorder;
		this.pageBorder = pageBorder;
		// Changes to the border widen the clip used by paint through getViewportBounds.
		firePropertyChange("pageBorder", oldValue, pageBorder);
	}

	@CallOnEDT
	public Border getPageBorder() {
		return this.pageBorder;
	}

	/**
	 * rect is in page units. A page that is not current becomes current first, and pages outside
	 * the document are ignored; the rectangle is then mapped to display units and scrolled into
	 * view.
	 */
	@CallOnEDT
	public void scrollRectToVisible(Page page, Rectangle2D rect) {
		final UIDocument<Component> localDocument = this.getDocument();
		if (localDocument == null) {
			return;
		}
		if (page != this.getCurrentPage()) {
			final int pageIndex = localDocument.getPageIndex(page);
			if (pageIndex < 0)
				return;
			this.setCurrentPageIndex(pageIndex);
		}
		RenderedPage rp = this.pageLayout.getRenderedPage(page);
		if (null == rp)
			return;
		this.scrollRectToVisible(this.documentUnitBoundsToRenderedBounds(rect, rp));
	}

	@Override
	public void repaint(Page page) {
		// Repaints the bounds of each rendered page wrapping this page.
		List<RenderedPage> pages = this.pageLayout.getRenderedPages();
		for (RenderedPage rp : pages) {
			if (rp.getPage() == page)
				this.repaint(rp.getBounds());
		}
	}

	/**
	 * Repaints that specific part of the given page that is transformed from the given document rectangle. The computation takes the current view-port into account.
	 */
	@Override
	public void repaint(Page page, Rectangle2D rect) {
		List<RenderedPage> pages = this.pageLayout.getRenderedPages();
		for (RenderedPage rp : pages) {
			if (rp.getPage() == page)
				this.repaint(this.documentUnitBoundsToRenderedBounds(rect, rp));
		}
	}

	/**
	 * Helper for methods like {@link #repaint(Page, Rectangle2D)} or {@link #scrollRectToVisible(Page, Rectangle2D)} .
	 * 
	 * @return the target rectangle in display units, limited to the size of the view port, kept within the page and
	 *         translated by the page's location
	 */
	private Rectangle documentUnitBoundsToRenderedBounds(Rectangle2D rect, RenderedPage rp) {
		// Example: a scale of 2 maps (100,100,400,300) to (200,200,800,600). A 500×400 viewport
		// trims it to (200,200,500,400). On a 1200×1600 page x stays within 0..700 and y within
		// 0..1200, so both remain 200. A page origin of (20,30) gives (220,230,500,400).
		final Rectangle localRect = this.getPageControls(rp.getPage()).getBaseRenderSettings().getAffineTransform(rp.getPage().getSize()).createTransformedShape(rect)
				.getBounds();
		final Rectangle pageBounds = rp.getBounds();
		final Rectangle viewPort = this.getVisibleRect();
		localRect.width = Math.min(localRect.width, viewPort.width);
		localRect.height = Math.min(localRect.height, viewPort.height);
		localRect.x = Numbers.clamp(localRect.x, 0, pageBounds.width - localRect.width);
		localRect.y = Numbers.clamp(localRect.y, 0, pageBounds.height - localRect.height);
		localRect.translate(rp.getBounds().x, rp.getBounds().y);
		return localRect;
	}

	@Override
	@CallOnEDT
	public Dimension getPreferredScrollableViewportSize() {
		return this.getPreferredSize();
	}

	@Override
	@CallOnEDT
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		// A percentage of the visible extent from UIManager: height 600 at 10 percent scrolls 60
		// pixels.
		final int rel = UIManager.getInt("PageView.unitScrollIncrementPercent");
		return ((orientation == SwingConstants.VERTICAL) ? visibleRect.height : visibleRect.width) * rel / 100;
	}

	@Override
	@CallOnEDT
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		// Vertical block scrolling aims at page boundaries: it first reveals unseen parts of the
		// current page, then jumps to the adjacent page from the layout. It falls back to a full
		// visible height whenever no useful distance results.
		if (orientation == SwingConstants.VERTICAL) {
			// implementation of vertical navigation inside of the scrolling view port.
			// guess this is going to depend on the page layout used
			// in particular the layout of the prepended and appended gaps that can be
			// atomically displayed in the current view port.

			RenderedPage curr = this.getCurrentRenderedPage();

			if (curr == null) {
				return visibleRect.height;
			}

			if (direction > 0) {
				// down
				// is there any part of the current page that we have not seen so far?
				if (curr.getBounds().y > visibleRect.y) {
					// The current page's top is below the visible top, so scrolling exactly that
					// distance aligns them.
					return curr.getBounds().y - visibleRect.y;
				} else {
					int nextPage = this.getAdjacentNavigationIndex(Position.Bias.Forward);
					RenderedPage rp = this.getRenderedPageForIndex(nextPage);

					// The layout gave back the same page, so there is nothing further to align to.
					if (rp == curr) {
						return visibleRect.height;
					} else if (null != rp) {
						int delta = rp.getBounds().y - visibleRect.y;
						// A next page at or above the visible top is already counted as visible,
						// so the page after it is tried instead.
						if (delta <= 0) {
							// delta is too low. This may happen,  if the next page shall
							// be considered currently visible and thus the current page
							// has already been addressed. We must include the gap.
							rp = this.getRenderedPageForIndex(nextPage + 1);

							if (rp != null) {
								delta = rp.getBounds().y - visibleRect.y;
							}
						}
						return delta > 0 ? delta : visibleRect.height;
					}
				}
			} else {
				// up				
				// is there any part of the current page that we have not seen so far?
				if (curr.getBounds().y < visibleRect.y) {
					// The hidden upper part is revealed at most one view height at a time: 900
					// hidden pixels in a 600-pixel view scroll 600.
					int l = visibleRect.y - curr.getBounds().y;
					return Math.min(l, visibleRect.height);
				} else {
					int nextPage = this.getAdjacentNavigationIndex(Position.Bias.Backward);
					RenderedPage rp = this.getRenderedPageForIndex(nextPage);

					if (rp == curr) {
						return visibleRect.height;
					} else if (null != rp) {
						// TODO Check if this works as expected!
						// The same remarks from above apply

						int delta = visibleRect.y - rp.getBounds().y;
						if (delta <= 0) {
							rp = this.getRenderedPageForIndex(nextPage - 1);

							if (rp != null) {
								delta = visibleRect.y - rp.getBounds().y;
							}
						}
						return delta > 0 ? delta : visibleRect.height;
					}
				}

			}
			return visibleRect.height;
		} else {
			// Horizontal block scrolling always moves a full visible width.
			return visibleRect.width;
		}
	}

	/**
	 * Returns null without a layout or page list, or for an index outside the list.
	 */
	RenderedPage getRenderedPageForIndex(int index) {
		if (this.pageLayout == null || this.pageList == null)
			return null;
		return index < 0 || index >= this.pageList.size() ? null : this.pageLayout.getRenderedPage(this.pageList.get(index));
	}

	@Override
	@CallOnEDT
	public boolean getScrollableTracksViewportWidth() {
		// Stretches to the viewport only when it is wider than the preferred size; otherwise the
		// scroll pane scrolls horizontally. The height check below works the same way.
		final JViewport vp = this.findViewport();
		return (null != vp) && vp.getWidth() > this.getPreferredSize().width;
	}

	@Override
	@CallOnEDT
	public boolean getScrollableTracksViewportHeight() {
		final JViewport vp = this.findViewport();
		return (null != vp) && vp.getHeight() > this.getPreferredSize().height;
	}

	/**
	 * Accessor for the {@link PresentationRuleManager}. Use that instance to establish your logic in order to customize the view on the documents' {@link RenderControlInventory}.
	 */
	public PresentationRuleManager getPresentationRuleManager() {
		return this.presentationRuleManager;
	}

	@CallOnEDT
	public Border getCurrentPageBorder() {
		return this.currentPageBorder;
	}

	@CallOnEDT
	public void setCurrentPageBorder(Border currentPageBorder) {
		TGASwingUtil.ensureEventDispatchThread();
		// Unlike setPageBorder, fires no property change and requests no repaint.
		this.currentPageBorder = currentPageBorder;
	}

	/**
	 * A non-null prefetcher replaces the built-in NullGraphicsContext rendering in
	 * PagePrefetcherTask.
	 */
	public void setPrefetcher(Prefetcher prefetcher) {
		this.prefetcher = prefetcher;
	}

	public Prefetcher getPrefetcher() {
		return this.prefetcher;
	}

	public void setPreserveRenderSettingsOnDocumentChange(boolean preserveRenderSettingsOnDocumentChange) {
		this.preserveRenderSettingsOnDocumentChange = preserveRenderSettingsOnDocumentChange;
	}

	public boolean isPreserveRenderSettingsOnDocumentChange() {
		return preserveRenderSettingsOnDocumentChange;
	}

	/**
	 * Controls whether the component decides to automatically prefetch undisplayed but adjacent pages.
	 * <p>
	 * If set to <tt>false</tt>, all pending prefetch tasks will be cancelled.
	 */
	public void setPrefetchEnabled(boolean prefetchEnabled) {
		// Only a real change acts; disabling cancels every prefetch task.
		if (this.prefetchEnabled != prefetchEnabled) {
			this.prefetchEnabled = prefetchEnabled;
			if (!prefetchEnabled)
				this.shutdownPrefetch();
		}
	}

	public boolean isPrefetchEnabled() {
		return prefetchEnabled;
	}

	/**
	 * Controls how many pages will be prefetched in each direction in terms of the current index.
	 * <p>
	 * Will have no effect if {@link #isPrefetchEnabled() prefetching} is turned off.
	 */
	public void setPrefetchRange(int prefetchRange) {
		// Applies to later prefetch tasks and insertion checks; with 0 or less the prefetch loop
		// never runs.
		this.prefetchRange = prefetchRange;
	}

	public int getPrefetchRange() {
		return prefetchRange;
	}

	/**
	 * Forwarded to the repaint aggregator that turns reported render damage into repaints.
	 */
	public void setRepaintDelay(int delay) {
		this.repaintAggregator.setRepaintDelay(delay);
	}

	public int getRepaintDelay() {
		return this.repaintAggregator.getRepaintDelay();
	}
}
