package com.belsatro.jadice.document.internal.model;

import com.belsatro.jadice.document.metadata.Metadata;
import com.belsatro.jadice.document.metadata.MetadataProvider;
import com.belsatro.util.base.AffineTransforms;
import com.belsatro.util.base.collections.EmptyEnumeratorIterator;
import com.belsatro.util.swing.internal.image.compositing.BlendMode;
import com.belsatro.util.swing.internal.image.compositing.TransparencyMode;

import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A node of the render tree holding child elements plus graphics state. Most state setters work
 * only while the container is mutable (see isMutable).
 */
public class Container implements RenderElement, MetadataProvider, Iterable<ModelElement> {
  private AffineTransform          transformation     = null;
  private AffineTransform          defaultTransformation = null;

  private Float                    strokingAlpha;
  private Float                    nonStrokingAlpha;

  private Paint                    strokingPaint;
  private Paint                    nonStrokingPaint;
  private Stroke                   stroke;

  private Shape                    clipPath           = null;
  private BlendMode                blendMode;
  private TransparencyMode         transparencyMode;

  /**
   * Created lazily on first insertion; null means empty, and every accessor treats it that way.
   */
  private List<ModelElement>       elements;
  private static final int         INITIAL_CAPACITY   = 2;

  private Container                parent             = null;
  private boolean                  sealed;
  private boolean                  isFormatPush       = false;
  private String                  description        = null;
  private Rectangle2D                boundingBox;
  private Metadata                 metadata;

  public static final Float        ALPHA_MAX   = 1.0f;

  public Container(Container newParent) {
    parent = newParent;
  }

  public Container() {
    parent = null;
  }

  /**
   * Allows to add human readable description to a Container
   * @param description
   */
  public Container(String description) {
    this.description = description;
  }

  /**
   * Returns a description for this container.
   * @return
   */
  public String getDescription() {
    return description;
  }

  @Override
  public Rectangle2D getBoundingBox() {
    // The result is cached on the first call; elements added, elements removed or a transformation
    // set afterwards are not reflected.
    if (null != boundingBox) {
      return boundingBox;
    }

    Rectangle2D result = null;
    for (ModelElement element : this) {
      // Null elements and elements that are not RenderElements do not contribute to the bounds.
      if (element != null && element instanceof RenderElement) {
        RenderElement drawable = (RenderElement) element;

        if (null == result) {
          // AWTShapes go through computeShapeBounds so that stroke width is included for stroked
          // shapes.
          if (drawable instanceof AWTShape) {
            result = computeShapeBounds((AWTShape) drawable);
          } else {
            result = drawable.getBoundingBox();
          }
        } else {
          Rectangle2D.Float mergedResult = new Rectangle2D.Float();
          if (drawable instanceof AWTShape) {
            Rectangle2D.union(computeShapeBounds((AWTShape) drawable), result, mergedResult);
          } else {
            Rectangle2D.union(drawable.getBoundingBox(), result, mergedResult);
          }
          result = mergedResult;
        }
      }
    }

    if (null == result) {
      // With no renderable children the result is an empty rectangle at the origin, still passed
      // through the transformation below.
      result = new Rectangle();
    }

    // The cached bounds are in the parent's coordinate space, after this container's
    // transformation has been applied.
    if (null != getTransformation()) {
      result = AffineTransforms.createTransformedBounds(getTransformation(), result);
    }

    boundingBox = result;
    return result;
  }

  /**
   * Computes the bounds of the given shape depending on the render quality set
   * with the shape. If the shape is stroked the shape is {@link Stroke#createStrokedShape(java.awt.Shape) stroked}
   * first before computation of the bounds because a Path's getBounds() only returns the point bounds with CAP_BUTT
   * 
   * @param shape
   *          the shape to compute the bounds for
   * @return the computed shape's bounds
   */
  private Rectangle2D computeShapeBounds(AWTShape shape) {
    Shape.RenderMode qual = shape.getMode();
    if (qual.equals(Shape.RenderMode.DRAW_PATH) || qual.equals(Shape.RenderMode.DRAW_AND_FILL_PATH)) {
      // The stroke is inherited: the nearest container up the parent chain with a non-null stroke
      // supplies it.
      Stroke s = findStroke();
      if (s != null) {
        // For example, a horizontal line drawn with a 4-unit stroke gets a height of about 4 here
        // instead of the minimum 1 from AWTShape.
        return s.createStrokedShape(shape.getAWTShape()).getBounds2D();
      }
    }
    return shape.getBoundingBox();
  }

  /**
   * Find the first stroke in the ancestor hierarchy
   * 
   * @return the first stroke in the ancestor hierarchy, null if no stroke has been found
   */
  private Stroke findStroke() {
    Stroke stroke = getStroke();
    if (stroke != null) {
      return stroke;
    }
    if (parent != null) {
      return parent.findStroke();
    }
    return null;
  }

  /**
   * Appends the specified element to the end of the modifiable list.
   * 
   * @param element
   */
  public boolean add(ModelElement element) {
    if (null == elements) {
      elements = new ArrayList<ModelElement>(INITIAL_CAPACITY);
    }
    return elements.add(element);
  }

  /**
   * Appends all of the elements to the end of the modifiable list, in the order that they are returned by the spcified
   * Collection's Iterator. Passing null instead of an existing list results in an IllegalArgumentException.
   * 
   * @param list
   */
  public void addAll(List<? extends ModelElement> list) {
    if (list == null) {
      throw new IllegalArgumentException("elements must not be null");
    }
    if (null == elements) {
      elements = new ArrayList<ModelElement>(INITIAL_CAPACITY);
    }
    elements.addAll(list);
  }

  public void insertAt(int n, ModelElement element) {
    if (null == elements) {
      elements = new ArrayList<ModelElement>(INITIAL_CAPACITY);
    }

    // n must be between 0 and size(); otherwise ArrayList throws IndexOutOfBoundsException.
    elements.add(n, element);
  }

  public int indexOf(ModelElement element) {
    if (null != elements) {
      return elements.indexOf(element);
    }

    return -1;
  }

  @Override
  public Iterator<ModelElement> iterator() {
    if (null == elements) {
      return new EmptyEnumeratorIterator<ModelElement>();
    } else {
      return elements.iterator();
    }
  }

  /**
   * Returns an iterator over the elements in this list in reverse sequential order.
   * 
   * @return an iterator over the elements in this list in reverse sequential order
   */
  public Iterator<ModelElement> iteratorReversed() {
    if (null == elements) {
      return new EmptyEnumeratorIterator<ModelElement>();
    }
    return new Iterator<ModelElement>() {
      // Starts past the last element and walks backwards; remove is not supported.
      private final ListIterator<ModelElement> forward = elements.listIterator(elements.size());

      @Override
      public boolean hasNext() {
        return forward.hasPrevious();
      }

      @Override
      public ModelElement next() {
        return forward.previous();
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  /**
   * Returns the number of elements in this list.
   * 
   * @return the number of elements in this list
   */
  public int size() {
    return (null == elements) ? 0 : elements.size();
  }

  /**
   * Returns true if this list contains no elements.
   * 
   * @return true if this list contains no elements.
   */
  public boolean isEmpty() {
    if (null == elements) {
      return true;
    }

    return elements.isEmpty();
  }

  /**
   * A container is mutable as long as it contains no elements and has not been sealed.
   * 
   * @return true if this container is still mutable
   */
  public boolean isMutable() {
    // Graphics state must therefore be set before the first element is added. Emptying the list
    // through remove or removeAll makes an unsealed container mutable again.
    return (null == elements || 0 == elements.size()) && !sealed;
  }

  public Container getParent() {
    return parent;
  }

  public AffineTransform getTransformation() {
    return transformation;
  }

  public void setTransformation(AffineTransform newValue) {
    // Rejects a singular matrix by its determinant m00*m11 - m01*m10. For example, scale(2,0)
    // gives 0 and is rejected. This check runs before the mutability check.
    if ((Math.abs(newValue.getScaleX() * newValue.getScaleY() - newValue.getShearX() * newValue.getShearY()) <= Double.MIN_VALUE)) {
      throw new IllegalArgumentException("Transformation must be invertible");
    }
    ensureMutable();
    this.transformation = newValue;
  }

  /**
   * Returns the current stroking painter.
   * 
   * @return the current stroking painter.
   */
  public Paint getStrokingPaint() {
    return strokingPaint;
  }

  /**
   * Sets the new stroking painter.
   * @param newValue
   */
  public void setStrokingPaint(Paint newValue) {
    // Allow this only on mutable containers
    ensureMutable();
    this.strokingPaint = newValue;
  }

  /**
   * Returns the current non-stroking Paint.
   * 
   * @return the current non-stroking Paint.
   */
  public Paint getNonStrokingPaint() {
    return nonStrokingPaint;
  }

  public void setNonStrokingPaint(Paint newValue) {
    ensureMutable();
    this.nonStrokingPaint = newValue;
  }

  /**
   * Stroking and non-stroking paint are set to the same value.
   */
  public void setPaints(Paint strokingPaint) {
    ensureMutable();
    this.strokingPaint = strokingPaint;
    this.nonStrokingPaint = strokingPaint;
  }
  /**
   * Returns the current stroke.
   * 
   * @return the current stroke
   */
  public Stroke getStroke() {
    return stroke;
  }

  public void setStroke(Stroke newValue) {
    ensureMutable();
    this.stroke = newValue;
  }

  /**
   * Returns the current blend mode.
   * 
   * @return the current blend mode
   */
  public BlendMode getBlendMode() {
    return blendMode;
  }

  public void setBlendMode(BlendMode blendMode) {
    ensureMutable();
    this.blendMode = blendMode;
  }

  /**
   * Returns the current strokingAlpha.
   * The strokingAlpha value will be used to draw shapes, lines or text and override the alpha channel of the strokingPaint.
   * If there is no strokingAlpha a null value will be returned.
   * 
   * @return the current strokingAlpha
   */
  public Float getStrokingAlpha() {
    return strokingAlpha;
  }

  /**
   * Neither alpha setter checks mutability, so alphas can change even after sealing.
   */
  public void setStrokingAlpha(Float strokingAlpha) {
    this.strokingAlpha = strokingAlpha;
  }

  /**
   * Returns the current non-stroking alpha.
   * The non-strokingAlpha value will be used to fill shapes or text and override the alpha channel of the nonStrokingPaint.
   * If there is no non-stroking alpha a null value will be returned.
   *
   * @return the current non-stroking alpha
   */
  public Float getNonStrokingAlpha() {
    return nonStrokingAlpha;
  }

  public void setNonStrokingAlpha(Float nonStrokingAlpha) {
    this.nonStrokingAlpha = nonStrokingAlpha;
  }

  private void ensureMutable() {
    if (!isMutable()) {
      throw new IllegalStateException("Graphics state modifcations of a container, but container is not mutable");
    }
  }

  /**
   * Returns true if this container is used to push the graphics state only.
   * 
   * @return true if this container is only use to push the graphics state.
   */
  public boolean isFormatPush() {
    return isFormatPush;
  }

  public void setFormatPush(boolean isFormatPush) {
    this.isFormatPush = isFormatPush;
  }

  public void setParent(Container parent) {
    this.parent = parent;
  }

  public Shape getClipPath() {
    return clipPath;
  }

  /**
   * Clip path, transparency mode, parent, format-push flag and default transformation are likewise
   * not guarded by ensureMutable.
   */
  public void setClipPath(Shape newValue) {
    this.clipPath = newValue;
  }

  /**
   * Seals this container. This means it is definitely immutable and may not be changed again.
   */
  public void seal() {
    // Sealing is one-way; nothing here resets the flag.
    this.sealed = true;
  }

  /**
   * Removes the specified element from this list, if it is present. Returns true if this list
   * changed as a result of the call (that is, if the list contained the specified element).
   * 
   * @param element
   * @return True if the element was removed.
   */
  public boolean remove(ModelElement element) {
    if (null != this.elements) {
      return this.elements.remove(element);
    }
    return false;
  }

  /**
   * Removes all of the elements from this list. The list will be empty after this call returns.
   */
  public void removeAll() {
    if (null != this.elements) {
      this.elements.clear();
    }
  }

  @Override
  public Metadata getMetadata() {
    return metadata;
  }

  /**
   * @param metadata
   *          the metadata to set
   */
  public void setMetadata(Metadata metadata) {
    // Metadata, like the rest of the guarded graphics state, can only be set while the container
    // is empty and unsealed.
    ensureMutable();
    this.metadata = metadata;
  }

  public TransparencyMode getTransparencyMode() {
    return transparencyMode;
  }

  public void setTransparencyMode(TransparencyMode mode) {
    transparencyMode = mode;
  }

  public AffineTransform getDefaultTransformation() {
    return defaultTransformation;
  }

  public void setDefaultTransformation(AffineTransform defaultTransformation) {
    this.defaultTransformation = defaultTransformation;
  }
}
