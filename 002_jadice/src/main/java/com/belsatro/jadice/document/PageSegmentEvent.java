package com.belsatro.jadice.document;

import java.awt.geom.Rectangle2D;

/**
 * The {@link PageSegmentEvent} enables a {@link PageSegment} to notify other
 * classes about changes in its state or content.
 */
public class PageSegmentEvent extends AbstractPageEvent implements Cloneable {

  /**
   * Transient: neither segment nor layer is serialized, so both are null after deserialization.
   */
  private transient PageSegment pageSegment;
  private transient DocumentLayer     layer;

  /**
   * Kinds of modification a {@link PageSegmentEvent} may report.
   */
  public static enum Type {
    /**
     * The output's size of the modified {@link PageSegment} may have changed.
     */
    SIZE,
    /**
     * The rendering output of the modified {@link PageSegment} has changed, but the size
     * has not changed.
     */
    CONTENT;
  }

  /**
   * The damaged area; by default everything.
   */
  private Rectangle2D damage = new Rectangle2D.Float(0, 0, Float.MAX_VALUE,
      Float.MAX_VALUE);

  /**
   * The type of modification result.
   */
  private Type type = Type.CONTENT;

  /**
   * Type defaults to CONTENT. Damage defaults to (0, 0, Float.MAX_VALUE, Float.MAX_VALUE), meaning
   * everything.
   */
  public PageSegmentEvent(final Document document, final Page page,
      final PageSegment pageSegment, final DocumentLayer layer) {
    this(document, page, pageSegment, layer, Type.CONTENT);
  }

  public PageSegmentEvent(final Document document, final Page page,
      final PageSegment pageSegment, final DocumentLayer layer,
      final Type type) {
    // setPageSegment rejects null, so every event carries a segment. The layer may be null.
    super(document, page);
    setPageSegment(pageSegment);
    setLayer(layer);
    setType(type);
  }

  /**
   * Creates a new PageSegmentEvent based on another one.
   * 
   * @param document
   *          the document of the new event
   * @param original
   *          the event to copy
   */
  public PageSegmentEvent(final Document document,
      final PageSegmentEvent original) {
    // Copies page, segment, layer and type, but not damage. The new event starts with the full
    // default damage area.
    this(document, original.getPage(), original.getPageSegment(),
        original.getLayer(), original.getType());
  }

  /**
   * Creates an event without a document.
   */
  public PageSegmentEvent(final Page page, final PageSegment pageSegment,
      final DocumentLayer layer) {
    this(null, page, pageSegment, layer);
  }

  /**
   * Returns the pageSegment, that has been modified.
   * 
   * @return the modified page segment
   */
  public PageSegment getPageSegment() {
    return pageSegment;
  }

  /**
   * Sets the pageSegment, that has triggered this {@link PageSegmentEvent}.
   * 
   * @param pageSegment
   *          the page segment, must not be <code>null</code>
   */
  protected void setPageSegment(final PageSegment pageSegment) {
    if (pageSegment == null)
      throw new IllegalArgumentException("pageSegment must not be null.");
    this.pageSegment = pageSegment;
  }

  /**
   * Returns the layer, that is affected by this {@link PageSegmentEvent}.
   * 
   * @return the affected layer
   */
  public DocumentLayer getLayer() {
    return layer;
  }

  /**
   * Sets the layer, that has been modified.
   * 
   * @param layer
   *          the affected layer
   */
  public void setLayer(final DocumentLayer layer) {
    this.layer = layer;
  }

  @Override
  public Document getDocument() {
    return super.getDocument();
  }

  /**
   * Sets the area of the event's {@link PageSegment} that has changed.
   * 
   * @param damage
   *          the damaged area, must not be <code>null</code>
   */
  public void setDamage(final Rectangle2D damage) {
    // Stored by reference; getDamage() hands out this same rectangle.
    if (damage == null)
      throw new NullPointerException("damage must not be null.");
    this.damage = damage;
  }

  /**
   * Retrieves the area of the {@link PageSegment} that has changed.
   * 
   * @return The damaged area.
   */
  public Rectangle2D getDamage() {
    return damage;
  }

  /**
   * Returns the type of the {@link PageSegmentEvent}.
   * 
   * @return a non-<code>null</code> type.
   */
  public Type getType() {
    return type;
  }

  /**
   * Changes the type of this {@link PageSegmentEvent}.
   * 
   * @param type
   *          The type of this event.
   */
  public void setType(final Type type) {
    if (type == null)
      throw new NullPointerException("type must not be null.");
    this.type = type;
  }

  /**
   * Creates a shallow copy of this PageSegmentEvent.
   */
  @Override
  public PageSegmentEvent clone() {
    // Shallow: the clone shares segment, layer and the damage rectangle with the original.
    // Mutating that rectangle affects both.
    try {
      return (PageSegmentEvent) super.clone();
    } catch (final CloneNotSupportedException e) {
      // cannot happen: this class implements Cloneable
      return null;
    }
  }
}
