package com.belsatro.jadice.document;

import com.belsatro.jadice.document.internal.text.PageTextContent;
import com.belsatro.jadice.document.internal.text.TextContentServiceInternal;
import com.belsatro.jadice.document.text.TextContentService;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;

/**
 * A class serving static utility methods which help you to select rectangular areas or text within a page.
 * <p>
 * This class resembles a factory for {@link Selection}s. Selections may be rectangular introducing a screen area (rect
 * selections) or semantically introducing a text selection (text selections). For query of these two selection types,
 * one specific factory method exists (see {@link #selectRect(Page)} etc.).
 * <p>
 * The factory methods of this class require a page from which the selection will be derived.
 * 
 * 
 * @!published
 */
public class Selections {

  /** {@link Selection} implementation which specifies rectangular areas */
  private static final class SelectionImpl implements Selection {

    /** Area */
    private final Rectangle2D bounds;

    /** The affected page */
    private final Page page;

    /**
     * Public constructor of the selection implementation.
     * 
     * @param page
     *          the affected page
     * @param bounds
     *          the rectangluar bounds.
     */
    public SelectionImpl(final Page page, final Rectangle2D bounds) {
      // The rectangle is stored as given. selectRect passes a clone, but getBounds and getShape
      // return this same object, so changes to it alter the selection.
      this.bounds = bounds;
      this.page = page;
    }

    /**
     * @see com.belsatro.jadice.document.Selection#isValid()
     */
    public boolean isValid() {
      // A rectangular selection never becomes invalid.
      return true;
    }

    /**
     * @see com.belsatro.jadice.document.Selection#getShape()
     */
    public Shape getShape() {
      return bounds;
    }

    /**
     * @see com.belsatro.jadice.document.Selection#getSelectedText()
     */
    public String getSelectedText() {
      // query the text content of the page
      final PageTextContent textContent = TextContentServiceInternal.getInstance().getTextContent(page,
          TextContentServiceInternal.Priority.EXPLICIT);

      // if the text content is != null, create a selection and return the string
      if (textContent != null) {
        // The text content is looked up on every call, and nothing is cached. The int casts
        // truncate toward zero, so (10.7, 5.9, 3.5, 2.5) becomes (10, 5, 3, 2).
        final Selection selection = textContent.getSelectionInArea(new Rectangle((int) bounds.getX(), (int) bounds.getY(),
            (int) bounds.getWidth(), (int) bounds.getHeight()));

        if (selection != null) {
          return selection.getSelectedText();
        }
      }

      // Empty text is returned both when the page has no text content and when the area selects
      // nothing.
      return "";
    }

    /**
     * @see com.belsatro.jadice.document.Selection#getPage()
     */
    public Page getPage() {
      return page;
    }

    /**
     * @see com.belsatro.jadice.document.Selection#getBounds()
     */
    public Rectangle2D getBounds() {
      return bounds;
    }

  }

  /**
   * Creates a rectangle selection which specifies a selection of a whole page.
   * <p>
   * Forwards to {@link #selectRect(Page, Rectangle2D)}.
   * 
   * @param page
   *          the page
   * @return a new {@link Selection} which specifies the whole area of the document.
   * @throws IllegalArgumentException
   *           if <code>page</code> is <code>null</code>
   */
  public static Selection selectRect(final Page page) throws IllegalArgumentException {

    // Check argument validity
    if (page == null) {
      throw new IllegalArgumentException("page must not be null");
    }

    // Forward
    final Dimension2D size = page.getSize();
    // The whole page is the rectangle from the origin to the page size, in the page's own size
    // units.
    return selectRect(page, new Rectangle2D.Double(0, 0, size.getWidth(), size.getHeight()));
  }

  /**
   * Creates a rectangle selection
   * 
   * @param page
   *          the page to select the rectangle from
   * @param bounds
   *          the bounds to specify
   * @return a new rectangular selection
   * @throws IllegalArgumentException
   *           if <code>page</code> / <code>bounds</code> are <code>null</code>.
   */
  public static Selection selectRect(final Page page, final Rectangle2D bounds) throws IllegalArgumentException {

    // Check argument validity
    if (page == null) {
      throw new IllegalArgumentException("page must not be null");
    }
    if (bounds == null) {
      throw new IllegalArgumentException("bounds must not be null");
    }

    // The caller's rectangle is cloned, so later changes to it do not move the selection.
    return new SelectionImpl(page, (Rectangle2D) bounds.clone());
  }

  /**
   * Returns a text selection which introduces the whole text content.
   * 
   * @param page
   *          the page to select the text from
   * @return the text area.
   * @throws IllegalArgumentException
   *           if <code>page</code> is <code>null</code>
   */
  public static Selection selectText(final Page page) throws IllegalArgumentException {

    if (page == null) {
      throw new IllegalArgumentException("page must not be null");
    }

    return TextContentService.getInstance().getSelection(page);
  }

  /**
   * Returns a text selection which introduces the text content bounded in the specified rectangular area.
   * 
   * @param page
   *          the page to select the text from
   * @param bounds
   *          the bounds for which to get a text selection
   * @return the text area
   * @throws IllegalArgumentException
   *           if <code>page</code> / <code>bounds</code> are <code>null</code>.
   */
  public static Selection selectText(final Page page, final Rectangle2D bounds) throws IllegalArgumentException {

    // Check argument validity
    if (page == null) {
      throw new IllegalArgumentException("page must not be null");
    }
    if (bounds == null) {
      throw new IllegalArgumentException("bounds must not be null");
    }

    // convert rectangle
    final Rectangle b;
    if (bounds instanceof Rectangle) {
      // A Rectangle is passed on as is, without a copy.
      b = (Rectangle) bounds;
    } else {
      // Double bounds are truncated toward zero by the int casts. For example, a width of 99.9
      // becomes 99.
      b = new Rectangle((int) bounds.getX(), (int) bounds.getY(), (int) bounds.getWidth(), (int) bounds.getHeight());
    }

    return TextContentService.getInstance().getSelectionInArea(page, b);
  }

}
