package com.belsatro.jadice.document;

import com.belsatro.jadice.document.internal.model.RenderRoot;
import com.belsatro.util.base.Objects;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.geom.Rectangle2D;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A convenience implementation of {@link MutablePageSegment}
 * 
 * 
 */
public abstract class AbstractMutablePageSegment extends AbstractPageSegment implements MutablePageSegment, RenderRoot
{
  /**
   * The list is copy-on-write, so fireModified iterates a snapshot. Listeners may add or remove
   * listeners while an event is being delivered without disturbing the loop.
   */
  private final CopyOnWriteArrayList<PageSegmentListener> pageSegmentListeners = new CopyOnWriteArrayList<PageSegmentListener>();

  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(AbstractMutablePageSegment.class);

  /**
   * Fires an modification {@link PageSegmentEvent} with the given <code>pageSegmentEvent</code> to all registered
   * {@link PageSegmentListener}s.
   * 
   * @param pageSegmentEvent
   */
  protected void fireModified(final PageSegmentEvent pageSegmentEvent)
  {
    // Listeners are called on the firing thread in registration order. An exception from one
    // propagates, and the remaining listeners are not called.
    for (final PageSegmentListener listener : pageSegmentListeners)
    {
      listener.pageSegmentModified(pageSegmentEvent);
    }
  }

  /**
   * Fires a "entire content changed" {@link PageSegmentEvent} for this page segment.
   */
  protected void fireModified()
  {
    fireModified(createPageSegmentEvent());
  }

  /**
   * Fire a {@link PageSegmentEvent} to indicate that the contents of the page segment has changed within the given
   * <code>damage</code> rectangle.
   * 
   * @param damage
   *          a rectangle describing the region in integer page coordinates that has been modified. Or <code>null</code>
   *          if the changes were applied to the <u>entire</u> pageSegment.
   */
  protected void fireModified(final Rectangle2D damage)
  {
    final PageSegmentEvent pageSegmentEvent = createPageSegmentEvent();
    // A null damage rectangle marks the whole segment as changed.
    pageSegmentEvent.setDamage(damage);
    fireModified(pageSegmentEvent);
  }

  /**
   * Returns a creational method for a {@link PageSegmentEvent} associated with <code>this</code>, but initialized with
   * no bounds. <br>
   * Overriding implementations CAN redeclare the return type with a covariant one, if a custom {@link PageSegmentEvent}
   * is used instead.
   * 
   * @return A new {@link PageSegmentEvent} with the property {@link PageSegmentEvent#getModifiedPageSegment()} assigned
   *         to this pageSegment and {@link PageSegmentEvent#getBounds()} assigned to <code>null</code>.
   */
  protected PageSegmentEvent createPageSegmentEvent()
  {
    return new PageSegmentEvent(null, null, this, null);
  }

  /** {@inheritDoc} */
  public void addPageSegmentListener(final PageSegmentListener l)
  {
    Objects.assertNotNull("listener", l);
    // addIfAbsent keeps a listener from being registered, and notified, twice.
    pageSegmentListeners.addIfAbsent(l);
  }

  /** {@inheritDoc} */
  public void removePageSegmentListener(final PageSegmentListener l)
  {
    // A null listener is ignored here, while adding one fails the assertion.
    if (l != null)
    {
      pageSegmentListeners.remove(l);
    }
  }
}
