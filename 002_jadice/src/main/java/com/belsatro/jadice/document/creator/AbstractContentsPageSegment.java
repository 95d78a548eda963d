package com.belsatro.jadice.document.creator;

import com.belsatro.jadice.document.AbstractPageSegment;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Resolution;
import com.belsatro.jadice.document.internal.LogMessages;
import com.belsatro.jadice.document.internal.model.Color;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.util.FloatDimension;

import java.awt.GraphicsEnvironment;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.util.Locale;

/**
 * A page segment implementation that uses some basic graphical drawing
 * capabilities.
 * <p>
 * Clients complete the instantiation process by providing the actual contents
 * of the page segment via the <code>doCreateContents</code> callback method.
 * Basically this method is invoked whenever the rendering must be regenerated.
 */
public abstract class AbstractContentsPageSegment extends AbstractPageSegment {

  private Dimension2D pageSize;

  /**
   * Creates a new contents page segment.
   */
  public AbstractContentsPageSegment() {
    super();
  }

  /**
   * Creates a new contents page segment.
   * 
   * @param pageSize the size of this page segment (nullable)
   * @throws JadiceException if the given pageSize is not valid.
   */
  public AbstractContentsPageSegment(Dimension2D pageSize) throws JadiceException {
    super();

    setPageSize(pageSize);
  }

  @Override
  protected CacheableRendering doCreateCacheableRendering() throws JadiceException {
    final Container container = new Container();
    final ContainerGraphicalState gState = new ContainerGraphicalState(container);

    // These defaults sit on the root state, and child states inherit them unless they set their
    // own.
    gState.setFontFamilyName("sansserif");
    gState.setFontSize(12f);

    // The root fills white and strokes black unless contents override this.
    gState.container.setNonStrokingPaint(Color.WHITE);
    gState.container.setStrokingPaint(Color.BLACK);

    doCreateContents(gState);

    return new CacheableRendering(container, 3000);
  }

  /**
   * Draws the contents of this page segment using the given graphical state.
   * 
   * @param graphics the root graphical state to draw with
   */
  protected abstract void doCreateContents(GraphicalState graphics);

  /**
   * Family names are returned in their English form, whatever the default locale is.
   */
  protected final String[] getAvailableFontFamilies() {
    return GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames(
        Locale.ENGLISH);
  }

  /**
   * Returns a default {@link Resolution}. Subclasses may override this
   * method where appropriate.
   */
  @Override
  public Resolution getResolution() {
    return new Resolution();
  }

  /**
   * Null is allowed and means the size is derived from the rendering bounds. A zero or negative
   * width or height is rejected and leaves the field unchanged.
   */
  protected void setPageSize(Dimension2D pageSize) throws JadiceException {
    if (pageSize != null) {
      if (pageSize.getWidth() <= 0)
        throw new JadiceException(LogMessages.ILLEGAL_PAGE_SEGMENT_SIZE, "width", pageSize.getWidth());
      if (pageSize.getHeight() <= 0)
        throw new JadiceException(LogMessages.ILLEGAL_PAGE_SEGMENT_SIZE, "height", pageSize.getHeight());
    }

    this.pageSize = pageSize;
  }

  @Override
  public Dimension2D getSize() {
    if (pageSize != null) return pageSize;
    // This forces a rendering whenever no explicit size was set.
    final Rectangle2D b = getBounds();
    // The size runs from the origin to the far corner of the bounds. For example, x=10, y=20,
    // w=100, h=50 gives 110 x 70.
    return new FloatDimension(b.getX() + b.getWidth(), b.getY() + b.getHeight());
  }

  @Override
  public Rectangle2D getBounds() {
    return createRendering().getBoundingBox();
  }
}
