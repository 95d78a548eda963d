package com.belsatro.jadice.swing.thumbnailview;

import com.belsatro.jadice.document.config.Jadice;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.swing.effect.EffectContainer;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * A {@link PageSorter} is a {@link JComponent} to arrange {@link Page}s in a 2D
 * grid. It allows manual arrangement via drag and drop of single or multiple
 * pages. It makes use of the {@link ThumbnailView} and encapsulates it in a
 * {@link JScrollPane} which is embedded into a {@link EffectContainer}.
 * 
 * 
 */
public class PageSorter extends JComponent {

	private static final long serialVersionUID = -5140730344794951507L;

	/**
	 * Important: must be false on release!
	 */
	static final boolean DEBUG = false;

	private final ThumbnailView thumbnailView;

	private final EffectContainer effectContainer;

	private final JScrollPane scrollPane;

	/**
	 * Creates a new {@link PageSorter} {@link JComponent}. In order to display
	 * a {@link PageView} you must use a {@link PageViewLink} with another
	 * {@link PageView} or call setPageView on
	 * {@link PageSorter#getThumbnailView()}.
	 * 
	 * 
	 */
	public PageSorter() {
		// With BorderLayout.CENTER, the scroll pane fills the whole component.
		setLayout(new BorderLayout());
		// Each builder receives the result of the previous one, so the order is fixed. These
		// overridable methods run from the constructor, before any subclass field initializers.
		thumbnailView = buildThumbnailView();
		effectContainer = buildEffectContainer(thumbnailView);
		scrollPane = buildScrollPane(effectContainer);
		add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * Creates a new {@link PageSorter} {@link JComponent} for a given
	 * {@link PageView} pv.
	 * 
	 * 
	 * @param pv
	 *            the {@link PageView} to display
	 */
	public PageSorter(PageView pv) {
		// The delegated constructor builds all components before the page view is bound.
		this();
		thumbnailView.setPageView(pv);
	}

	protected JScrollPane buildScrollPane(JComponent sortingView) {
		JScrollPane sp = new JScrollPane();
		JViewport jvp = new JViewport();
		jvp.setView(sortingView);
		sp.setViewport(jvp);
		// Scrolling moves 10 pixels per unit.
		sp.getVerticalScrollBar().setUnitIncrement(10);
		sp.getHorizontalScrollBar().setUnitIncrement(10);
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// The vertical bar is always shown, so the viewport width does not change when the content
		// height crosses the visible height.
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		return sp;
	}

	protected ThumbnailView buildThumbnailView() {
		return Jadice.create(ThumbnailView.class);
	}

	protected EffectContainer buildEffectContainer(JComponent comp) {
		return new EffectContainer(comp);
	}

	/**
	 * Returns the {@link ThumbnailView} that is embedded into this
	 * {@link PageSorter} to sort pages.
	 * 
	 * @return the {@link ThumbnailView} that is embedded into this
	 *         {@link PageSorter}
	 */
	public ThumbnailView getThumbnailView() {
		return thumbnailView;
	}

	/**
	 * Returns the size of the individual thumbnails that are displayed in the
	 * thumbnail view.
	 * 
	 * @return the size of the individual thumbnails that are displayed in the
	 *         thumbnail view.
	 */
	public Dimension getThumbnailSize() {
		return thumbnailView.getThumbnailSize();
	}

	/**
	 * Returns the underlying pageView to be sorted.
	 * 
	 * @return the underlying pageView to be sorted
	 */
	public PageView getPageView() {
		return thumbnailView.getPageView();
	}

	/**
	 * Sets the size of the individual thumbnails to be displayed.
	 * 
	 * @param prefSize
	 *            the preferred size of the individual thumbnails
	 */
	public void setThumbnailSize(Dimension prefSize) {
		thumbnailView.setThumbnailSize(prefSize);
	}

	/**
	 * Sets the underlying pageView to be sorted. If the given pageView is null,
	 * the previous page view of this thumbnail view's model is unregistered,
	 * and the result of <code>getPageView()</code> becomes <code>null</code>.
	 * 
	 * If you wish to successfully sort a {@link PageView}, you have two
	 * possibilities:
	 * 
	 * 1. Create a {@link PageViewLink} with another {@link PageView} to which
	 * the {@link PageViewLink} controls the synchronization of this
	 * {@link ThumbnailView} to be sorted.
	 * 
	 * 2. Call {@link #setPageView(PageView)} on {@link PageSorter} that encapsulates a
	 * {@link ThumbnailView}.
	 * 
	 * @param pv
	 *            the {@link PageView} to be sorted
	 */
	public void setPageView(PageView pv) {
		thumbnailView.setPageView(pv);
	}

	/**
	 * Exposes the container that wraps the thumbnail view.
	 */
	public EffectContainer getEffectContainer() {
		return effectContainer;
	}

	public JScrollPane getScrollPane() {
		return scrollPane;
	}

}
