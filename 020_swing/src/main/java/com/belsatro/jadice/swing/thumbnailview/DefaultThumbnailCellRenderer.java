package com.belsatro.jadice.swing.thumbnailview;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.Pages;
import com.belsatro.jadice.document.internal.mm.CompositeKey;
import com.belsatro.jadice.document.internal.sparse.SparseDocument;
import com.belsatro.jadice.document.internal.sparse.SparsePage;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.swing.tool.RenderParameters;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.RenderedImage;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.DefaultListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Render the thumbnail view.
 */
public class DefaultThumbnailCellRenderer extends AbstractThumbnailRenderer implements ThumbnailCellRenderer {

  private static final long serialVersionUID = 1L;
  private static final QualifiedLogger LOGGER = LoggerFactory.getQualifiedLogger(DefaultThumbnailCellRenderer.class);

  protected int pageIndex;
  protected ThumbnailView view;

  /**
   * True when painting only because of a repaint. Tool overlays are then skipped and thumbnail
   * generation may be suppressed.
   */
  private boolean isTransientRendering;

  /**
   * Fades in pages whose thumbnail was not ready on an earlier paint: white first, then the image
   * at a rising alpha.
   */
  protected class FadingIcon extends BasicThumbnailRendererIcon {

    private Composite savedComposite;

    protected FadingIcon() {
      super();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.belsatro.jadice.swing.thumbnailview.AbstractThumbnailRenderer.BasicThumbnailRendererIcon#prePaintThumbnailImage(java.awt.Graphics2D, com.belsatro.jadice.document.Page, java.awt.Rectangle)
     */
    @Override
    protected void prePaintThumbnailImage(final Graphics2D g, final Page currentPage, final Rectangle rcThumbnail) {
      // Reset so postPaint restores only a composite that was replaced in this pass.
      savedComposite = null;

      final CompositeKey key = new CompositeKey(view, currentPage);
      if (deferredPages.containsKey(key)) {
        FadeIn fadeEntry = deferredPages.get(key);

        // A null value is the marker left by paintNoThumbnailImage. The first paint with an image
        // creates the FadeIn, which starts its timer.
        if (null == fadeEntry) {
          fadeEntry = new FadeIn(view, currentPage);
          deferredPages.put(key, fadeEntry);
        }

        if (fadeEntry.alpha < 1) {
          g.setColor(Color.WHITE);
          g.fill(rcThumbnail);

          savedComposite = g.getComposite();
          // The image is composited over white at the current alpha, starting at 0.25.
          g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fadeEntry.alpha));
        }
      }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.belsatro.jadice.swing.thumbnailview.AbstractThumbnailRenderer.BasicThumbnailRendererIcon#postPaintThumbnailImage(java.awt.Graphics2D, com.belsatro.jadice.document.Page, com.belsatro.jadice.document.render.RenderControls, java.awt.Rectangle)
     */
    @Override
    protected void postPaintThumbnailImage(final Graphics2D graphics, final Page page, final RenderControls renderControls, final Rectangle rcThumbnail) {
      if (null != savedComposite) {
        // Restored before tool rendering so overlays are drawn fully opaque.
        graphics.setComposite(savedComposite);
      }

      if (!isTransientRendering) {
        // The origin moves to the thumbnail's top-left and drawing is clipped to it, so tools draw
        // in thumbnail-local coordinates.
        Graphics2D gClipped = (Graphics2D) graphics.create(rcThumbnail.x, rcThumbnail.y, rcThumbnail.width,
                rcThumbnail.height);
        view.getToolManager().render(new RenderParameters(view, page, pageIndex, rcThumbnail, gClipped, renderControls));
        gClipped.dispose();
      }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.belsatro.jadice.swing.thumbnailview.AbstractThumbnailRenderer.BasicThumbnailRendererIcon#paintNoThumbnailImage(java.awt.Graphics2D, com.belsatro.jadice.document.Page, java.awt.Rectangle)
     */
    @Override
    protected void paintNoThumbnailImage(final Graphics2D g2, final Page page, final Rectangle rcThumbnail) {
      if (null == view) {
        throw new NullPointerException("View is null");
      }
      if (null == page) {
        throw new NullPointerException("Page is null");
      }

      // Mark the page as deferred
      deferredPages.put(new CompositeKey(view, page), null);

      super.paintNoThumbnailImage(g2, page, rcThumbnail);
    }
  }

  public DefaultThumbnailCellRenderer() {
    super();

    setIcon(new FadingIcon());
    setVerticalTextPosition(SwingConstants.BOTTOM);
    setHorizontalTextPosition(SwingConstants.CENTER);
    setIconTextGap(0);
  }

  /**
   * Default implementation of {@link #getThumbnailCellRendererComponent(ThumbnailView, Page, boolean, boolean, boolean)}.
   *
   * @param view
   *          The owner of the cell.
   * @param page
   *          The page the cell is for.
   * @param isSelected
   *          whether cell is selected or not.
   * @param cellHasFocus
   *          whether cell has focus or not.
   * @param isRepaint
   *          <code>true</code> if the cell is only rendered because it is painted as a result of a <code>repaint()</code> call.
   *
   * @return the component used to paint the cell.
   */
  @Override
  public Component getThumbnailCellRendererComponent(final ThumbnailView view, final Page page, final boolean isSelected,
                                                     final boolean cellHasFocus, final boolean isRepaint) {

    this.view = view;
    isTransientRendering = isRepaint;

    setPage(page);

    setComponentOrientation(view.getComponentOrientation());
    Color bg;
    Color fg;

    if (isSelected) {
      bg = view.getSelectionBackground();
      fg = view.getSelectionForeground();
    } else {
      bg = view.getBackground();
      fg = view.getForeground();
    }

    setBackground(bg);
    setForeground(fg);

    // SparsePage gives its index directly. Otherwise indexOf scans the page list and returns -1
    // when the page is absent, which makes the label "0".
    if (null != page) {
      // This ought to be more efficient than a indexOf DocumentView.getPageList().indexOf ...

      if (page instanceof SparsePage)
        pageIndex = ((SparsePage) page).getIndex();
      else
        pageIndex = this.view.getPageList().indexOf(page);

      setText(getPageLabel(page));
      setToolTipText(getPageTooltip(page));
    } else {
      // Set dummy values to make layout work.
      pageIndex = -1;
      // A four-digit label reserves layout space for the text row.
      setText("9999");
      setToolTipText("Dummy");
    }

    setEnabled(view.isEnabled());
    setFont(view.getFont());
    Border border = null;
    // With focus, the selected-focus border is tried first and the plain focus border is the
    // fallback. Without focus, an empty 1-pixel border is used.
    if (cellHasFocus) {
      if (isSelected) {
        border = UIManager.getBorder("ThumbnailView.focusSelectedCellHighlightBorder");
      }
      if (border == null) {
        border = UIManager.getBorder("ThumbnailView.focusCellHighlightBorder");
      }
    } else {
      border = getNoFocusBorder();
    }
    setBorder(border);

    if (null == getThumbnailDecorationBorder()) {
      // Looked up only while no decoration is set. If UIManager returns null, the lookup repeats
      // on every call.
      setThumbnailDecorationBorder(UIManager.getBorder("ThumbnailView.pageBorder"));
    }

    // Taken from the view on every call, so the decorated size follows the view.
    setThumbnailSize(view.getThumbnailSize());

    // Opaque only when selected, so the selection background is filled.
    setOpaque(isSelected);

    return this;
  }

  @Override
  protected RenderControls getThumbnailRenderControls(Page page) {
    return view.getThumbnailRenderControls(page);
  }

  @Override
  public Rectangle getThumbnailBounds(final ThumbnailView view, final Page page, final Rectangle rcBounds) {
    // Use cell renderer in "paint mode" on a "virtual" paint context
    getThumbnailCellRendererComponent(view, page, false, false, false);

    // Only the width and height of rcBounds are used. The result is relative to the cell's
    // top-left corner.
    final Rectangle rcIn = new Rectangle(getInsets().left, getInsets().top, rcBounds.width
            - (getInsets().left + getInsets().right), rcBounds.height
            - (getInsets().top + getInsets().bottom));

    final Rectangle rcLabel = new Rectangle();
    final Rectangle rcIcon = new Rectangle();

    SwingUtilities.layoutCompoundLabel(this, getFontMetrics(getFont()), getText(), getIcon(), getVerticalAlignment(),
            getHorizontalAlignment(), getVerticalTextPosition(), getHorizontalTextPosition(), rcIn, rcIcon, rcLabel,
            getIconTextGap());

    final RenderControls renderControls = view.getThumbnailRenderControls(page);
    // determine icon size
    Dimension renderedSize = Pages.getRenderedSize(page, renderControls);

    // Uses the same centering as paintIcon, so these bounds match where the image is painted.
    final Rectangle rcThumbnail = new Rectangle(rcIcon.x + (decoratedThumbnailSize.width - renderedSize.width) / 2,
            rcIcon.y + (decoratedThumbnailSize.height - renderedSize.height) / 2, renderedSize.width,
            renderedSize.height);

    return rcThumbnail;
  }

  /**
   * Get the tooltip text for the automatic tooltip for each page element generated by the default implementation of {@link #getThumbnailCellRendererComponent(ThumbnailView, Page, boolean, boolean, boolean)}.
   *
   * @param currentPage
   *          The page which should get a tooltip.
   *          A page may be null.
   *
   * @return The tooltip text or null.
   * 	A result of <code>null</code> disables the automatic tooltip creation.
   */
  protected String getPageTooltip(final Page currentPage) {
    return currentPage.toString();
  }

  @Override
  protected RenderedImage getThumbnail(final Page page, final RenderControls renderControls) {
    LOGGER.debug("[view={0}] getThumbnail(page={1}, renderControls={2})", System.identityHashCode(view), System.identityHashCode(page), renderControls.hashCode());

    // During transient rendering a thumbnail is only requested if transient page rendering is enabled
    // for a non-sparse document
    boolean wantThumbnail = !isTransientRendering || (view.isEnableTransientPageRendering() && view.getDocument() != null && !(view.getDocument() instanceof SparseDocument));
    return view.getThumbnailProvider().getThumbnail(page, view.taskExecutor, renderControls, wantThumbnail);
  }

  /**
   * Get the text displayed for the label automatically created for each page by the
   * default implementation of
   * {@link #getThumbnailCellRendererComponent(ThumbnailView, Page, boolean, boolean, boolean)}
   * . The default implementation is to simply return the index of the page in the document/page list.
   *
   * @param currentPage
   *          The page for which a label should be created. A page may be null.
   *
   * @return The label text. A result of <code>null</code> disables the automatic
   *         label generation.
   */
  protected String getPageLabel(final Page currentPage) {
    return Integer.toString(pageIndex + 1);
  }

  /**
   * Width difference for the thumbnail icon if rendered "with" or "without" focus.
   */
  protected static final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

  /**
   * Safe version of noFocusBorder.
   */
  private static final Border SAFE_NO_FOCUS_BORDER = new EmptyBorder(1, 1, 1, 1);

  private static Border getNoFocusBorder() {
    if (System.getSecurityManager() != null) {
      return SAFE_NO_FOCUS_BORDER;
    } else {
      return noFocusBorder;
    }
  }

  // ---- fade-in handling ---

  private final float alphaIncrement = 0.25f;
  /**
   * The period is 1000/30 = 33 ms. Alpha goes 0.25, 0.5, 0.75, 1.0, so the timer stops after 3
   * ticks, about 100 ms.
   */
  private final int fadeFPS = 30;

  private class FadeIn implements ActionListener {

    private final Timer timer;

    public float alpha = alphaIncrement;
    /**
     * Weak, so a running timer does not keep the page alive.
     */
    private final WeakReference<Page> pageRef;
    private final ThumbnailView view;

    public FadeIn(final ThumbnailView view, final Page page) {
      this.view = view;

      this.pageRef = new WeakReference<>(page);
      timer = new Timer(1000 / fadeFPS, this);

      timer.start();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
      alpha += alphaIncrement;

      Page page = pageRef.get();
      if (null != page) {
        if (alpha >= 1) {
          timer.stop();
          // Once fully opaque, the entry is removed and later paints skip the fade.
          deferredPages.remove(new CompositeKey(view, page));
        }

        // Repaints only this page's cell. A null result means the page has no cell and nothing is
        // repainted.
        final Rectangle rc = view.getCellBounds(page);
        if (null != rc) {
          view.repaint(rc);
        }
      } else {
        // the page no longer exists
        timer.stop();
      }

    }
  }

  /**
   * Contains those pages that are currently not drawn fully: The actual rendering was deferred - but a fade-in animation is performed and the view has to be repainted to finish the animation.
   */
  private final transient Map<CompositeKey, FadeIn> deferredPages = new WeakHashMap<>();

  // ---- override (clone) some default functions for layout performance ---

  public static class UIResource extends DefaultListCellRenderer implements javax.swing.plaf.UIResource {

    private static final long serialVersionUID = 1L;
  }

  /*
   * (non-Javadoc)
   * @see javax.swing.JComponent#isOpaque()
   */
  /**
   * Overridden for performance reasons.
   */
  @Override
  public boolean isOpaque() {
    // Reports non-opaque when the background equals that of an opaque grandparent, so the fill is
    // skipped. The parent is normally the intermediate painting container.
    Color back = getBackground();
    Component p = getParent();
    if (p != null) {
      p = p.getParent();
    }

    // p should be parent's parent, but it could be
    // a renderer with corner cases, ie JComboBox
    boolean colorMatch = (back != null) && (p != null)
            && back.equals(p.getBackground())
            && p.isOpaque();
    return !colorMatch && super.isOpaque();
  }

}
