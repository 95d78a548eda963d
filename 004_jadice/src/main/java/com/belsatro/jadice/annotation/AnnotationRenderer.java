package com.belsatro.jadice.annotation;

import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.ModelElement;

import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AnnotationRenderer is an inernal class which holds the modifiable rendering
 * of an annotation.
 */
public abstract class AnnotationRenderer<T extends Annotation> extends Container
{
  private T annotation;
  /**
   * The modification count of the annotation at the time of the last rendering update.
   */
  protected volatile AtomicInteger lastModCount = new AtomicInteger (-1);

  /**
   * Subclasses must implement this method in order to provide a fresh rendering of the of the annotation.
   * 
   */
  protected abstract void updateRendering ();

  /**
   * Bounds and render filtering go through this overridable method, while getAnnotation is final.
   */
  public T getAnnotationToRender ()
  {
    return getAnnotation ();
  }

  /**
   * The base document rendering resolution in points per inch. This constant is
   * used to compensate the 72 fixed point PDF document resolution.
   * 
   * @return the base document rendering resolution.
   */
  public static final float deviceToBaseFactor ()
  {
    // The value is the fixed 72 points per inch, whatever the device.
    return 72f;
  }
  
  /**
   * Synchronized so that two concurrent iterations cannot rebuild the children at the same time.
   */
  @Override
  public synchronized Iterator<ModelElement> iterator ()
  {
    // Children are rebuilt lazily, only when the annotation's count differs from the last rendered
    // one. The initial -1 forces a build on first use.
    if (lastModCount.get () != getAnnotation ().getModCount ())
    {
      // Old children are removed first. Otherwise each updateRendering would add to the previous
      // rendering.
      removeAll ();
      updateRendering ();
      lastModCount.set (this.getAnnotation ().getModCount ());
    }
    
    return super.iterator ();
  }

  public Rectangle2D getLogicalBoundingBox ()
  {
    // The annotation must be set before bounds are asked for.
    return getAnnotationToRender ().getBounds ();
  }

  public void setAnnotation (T annotation)
  {
    this.annotation = annotation;
  }

  public final T getAnnotation ()
  {
    return annotation;
  }

  /**
   * Increment a ModCount
   */
  public void incrementModCount ()
  {
    // Changing the stored count makes it differ from the annotation's count, so the next
    // iterator() call rebuilds.
    lastModCount.getAndIncrement ();
  }
}
