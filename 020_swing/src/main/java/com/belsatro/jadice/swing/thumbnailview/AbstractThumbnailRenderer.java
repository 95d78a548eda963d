package com.belsatro.jadice.swing.thumbnailview;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.Pages;
import com.belsatro.jadice.document.render.RenderControls;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.border.Border;

/**
 * Abstract base class for the renderers that are responsible to render a thumbnail icon.
 */
public abstract class AbstractThumbnailRenderer extends JLabel {
  /**
   * The component is reconfigured for each cell before it is painted, so validation, repaint and
   * most property-change calls are dropped. Only "text" property changes are forwarded.
   */
  private static final long serialVersionUID = 1L;

  protected Dimension decoratedThumbnailSize = new Dimension(1, 1);
  private Dimension thumbnailSize = new Dimension(100, 100);
  private Page page;

  private Border thumbnailDecorationBorder;

  public class BasicThumbnailRendererIcon implements Icon {

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
      final Graphics2D g2 = (Graphics2D) g;

      // Pages with zero width or height are treated like a missing page. A zero extent would make
      // the fit-to-box zoom infinite.
      if (null != page && 0 != page.getSize().getWidth() && 0 != page.getSize().getHeight()) {
        final RenderControls renderControls = getThumbnailRenderControls(page);
        final Dimension renderedSize = Pages.getRenderedSize(page, renderControls);
        // Centers the rendered page inside the decorated icon area. For example, a decorated width
        // of 106 and a rendered width of 77 give an x offset of 14; integer division drops the
        // remainder.
        final Rectangle rcThumbnail = new Rectangle(x + (decoratedThumbnailSize.width - renderedSize.width) / 2, y
                + (decoratedThumbnailSize.height - renderedSize.height) / 2, renderedSize.width,
                renderedSize.height);

        final RenderedImage thumbnail = getThumbnail(page, renderControls);

        // The border is painted first, so the image, or the white placeholder, covers whatever the
        // border draws inside the thumbnail rectangle.
        paintThumbnailBorder(c, g2, rcThumbnail);

        // lets paint our icon content
        if (null != thumbnail) {
          prePaintThumbnailImage(g2, page, rcThumbnail);
          paintThumbnailImage(g2, thumbnail, page, rcThumbnail);
          postPaintThumbnailImage(g2, page, renderControls, rcThumbnail);
        } else {
          paintNoThumbnailImage(g2, page, rcThumbnail);
        }
      } else {
        // Receives the undecorated target size, not the icon size.
        paintNoPage(g2, thumbnailSize);
      }
    }

    /**
     * Called if no page could be determined
     * @param graphics
     * @param thumbnailSize
     */
    protected void paintNoPage(Graphics2D graphics, Dimension thumbnailSize) {
      // default implementation simply does nothing
    }

    protected void paintNoThumbnailImage(final Graphics2D g2, final Page page, final Rectangle rcThumbnail) {
      g2.setColor(Color.WHITE);
      g2.fill(rcThumbnail);
    }

    /**
     * Hook method that is called before the thumbnail image is painted.
     *
     * @param g
     *          The graphics context.
     * @param page
     *          The current page.
     * @param rcThumbnail
     *          The bounds of the thumbnail.
     *
     * @see #postPaintThumbnailImage(Graphics2D, Page, RenderControls, Rectangle)
     */
    protected void prePaintThumbnailImage(final Graphics2D g, final Page page, final Rectangle rcThumbnail) {


    }

    /**
     * Hook method that is called after the thumbnail image is painted.
     *
     * @param g
     *          The graphics context.
     * @param page
     *          The current page.
     * @param renderControls
     *          The render controls used while rendering the thumbnail.
     * @param rcThumbnail
     *          The bounds of the thumbnail.
     */
    protected void postPaintThumbnailImage(final Graphics2D g, final Page page, final RenderControls renderControls,
                                           final Rectangle rcThumbnail) {
    }

    protected void paintThumbnailImage(final Graphics2D g, final RenderedImage thumbnail, final Page page,
                                       final Rectangle rcThumbnail) {
      g.drawRenderedImage(thumbnail, AffineTransform.getTranslateInstance(rcThumbnail.x, rcThumbnail.y));
    }

    @Override
    public int getIconWidth() {
      return decoratedThumbnailSize.width;
    }

    @Override
    public int getIconHeight() {
      return decoratedThumbnailSize.height;
    }

    protected void paintThumbnailBorder(final Component c, final Graphics2D g2, Rectangle rect) {
      if (null != thumbnailDecorationBorder) {
        final Insets insets = thumbnailDecorationBorder.getBorderInsets(c);
        // The border is drawn outside the thumbnail rectangle. A rect of (10,10,80,100) with
        // insets of 1 on every side paints at (9,9,82,102).
        thumbnailDecorationBorder.paintBorder(c, g2, rect.x - insets.left, rect.y - insets.top, rect.width
                + insets.left + insets.right, rect.height + insets.top + insets.bottom);
      }
    }

  }

  public AbstractThumbnailRenderer() {
    setIcon(new BasicThumbnailRendererIcon());
  }

  /**
   * Configure the thumbnail size.
   *
   * @param size
   *          The requested size. Note that a border might increase this.
   *
   * @see #setThumbnailDecorationBorder(Border)
   */
  public void setThumbnailSize(Dimension size) {
    // The caller's Dimension is kept as it is. Mutating it later does not update
    // decoratedThumbnailSize; only another call to this setter does.
    thumbnailSize = size;
    updateDecoratedThumbnailSize();
  }

  /**
   * Target size for thumbnails (not counting decoration border size).
   */
  public Dimension getThumbnailSize() {
    return thumbnailSize;
  }

  /**
   * The page for which a thumbnail is to be generated.
   */
  protected Page getPage() {
    return page;
  }

  protected void setPage(Page page) {
    this.page = page;
  }

  private void updateDecoratedThumbnailSize() {
    // Works on a copy so the += below never changes thumbnailSize.
    decoratedThumbnailSize = new Dimension(thumbnailSize);

    Insets borderInsets  = thumbnailDecorationBorder != null ? thumbnailDecorationBorder.getBorderInsets(this) : new Insets(0, 0, 0, 0);
    // The wider horizontal inset is applied on both sides so the icon stays horizontally
    // symmetric. For example, 100x100 with insets top 1, left 1, bottom 3, right 3 gives 106x104.
    final int inset = Math.max(borderInsets.left, borderInsets.right);
    decoratedThumbnailSize.width += 2 * inset;
    decoratedThumbnailSize.height += borderInsets.top + borderInsets.bottom;
  }

  /**
   * Template method for subclasses to provide custom render controls.
   *
   * @param page
   *          The page to generate the render controls for.
   * @return The render controls to use when rendering the thumbnail.
   */
  protected abstract RenderControls getThumbnailRenderControls(Page page);

  protected abstract RenderedImage getThumbnail(final Page page, final RenderControls renderControls);

  public Border getThumbnailDecorationBorder() {
    return thumbnailDecorationBorder;
  }

  /**
   * Set a border that will surround the thumbnail image. This can be used to
   * draw a drop shadow, for example.
   *
   * @param thumbnailDecorationBorder
   *          The border to use or <code>null</code>. The border may not be clipped.
   */
  public void setThumbnailDecorationBorder(Border thumbnailDecorationBorder) {
    this.thumbnailDecorationBorder = thumbnailDecorationBorder;
    updateDecoratedThumbnailSize();
  }

  /**
   * These no-op overrides also mean that repaint() on this component never reaches the screen.
   * Callers must repaint the containing view instead.
   */
  @Override
  public void validate() {
  }


  @Override
  public void invalidate() {
  }

  @Override
  public void repaint() {
  }

  @Override
  public void revalidate() {
  }

  @Override
  public void repaint(long tm, int x, int y, int width, int height) {
  }

  @Override
  public void repaint(Rectangle r) {
  }

  @Override
  protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {

    // only text changes are propagated
    if ("text".equals(propertyName)) {
      super.firePropertyChange(propertyName, oldValue, newValue);
    }
  }

  @Override
  public void firePropertyChange(String propertyName, byte oldValue, byte newValue) {
  }

  @Override
  public void firePropertyChange(String propertyName, char oldValue, char newValue) {
  }

  @Override
  public void firePropertyChange(String propertyName, short oldValue, short newValue) {
  }

  @Override
  public void firePropertyChange(String propertyName, int oldValue, int newValue) {
  }

  @Override
  public void firePropertyChange(String propertyName, long oldValue, long newValue) {
  }

  @Override
  public void firePropertyChange(String propertyName, float oldValue, float newValue) {
  }

  @Override
  public void firePropertyChange(String propertyName, double oldValue, double newValue) {
  }

  @Override
  public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
  }
}
