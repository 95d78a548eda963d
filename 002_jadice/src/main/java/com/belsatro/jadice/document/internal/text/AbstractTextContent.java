/*
 * Supplies default tree behaviour for text content nodes. Each node has a bounding rectangle and a
 * child list, which stays empty unless getChildren is overridden. The search and navigation
 * methods recurse through getChildren and append visited nodes to an ElementPath. updateBounds
 * derives a node's rectangle as the union of its children's bounds, and equality depends only on
 * the concrete class and that rectangle.
 */
package com.belsatro.jadice.document.internal.text;

import com.belsatro.jadice.document.internal.model.ls.Link;
import com.belsatro.util.base.Numbers;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Provides default implementations for methods of {@link TextContent}
 * 
 * @param <C>
 *          the child element type
 */
public abstract class AbstractTextContent<C extends TextContent<?>> implements TextContent<C> {
  enum ChildLayout {
    Manhattan,
    Horizontal,
    Vertical
  };

  /**
   * Created empty by the instance initializer, so it is never null after construction; getBounds
   * hands out this same mutable object.
   */
  protected Rectangle2D.Float bounds;

  {
    bounds = new Rectangle2D.Float();
  }

  @Override
  public List<C> getChildren () {
    return Collections.emptyList();
  }

  @Override
  public Iterator<C> iterator () {
    return getChildren().iterator();
  }

  @Override
  public Rectangle2D getBounds () {
    return bounds;
  }

  @Override
  public boolean contains (Point2D p) {
    return bounds.contains(p);
  }

  @Override
  public void findDeepestElement (Point2D p, ElementPath result) {
    // The node is added only if it contains p; each containing child is then searched in turn, so
    // overlapping children can all append themselves to the same path.
    if (!contains(p)) { return; }

    result.append(this);
    p = toChildCoordinates(p);
    for (TextContent<?> textContent : getChildren())
      textContent.findDeepestElement(p, result);
  }

  /**
   * This can be used to modify the coordinates of the given point used in search operations. E.g. if a text- content is located completely
   * outside of the visible content area (e.g. a textcontent is bounded to -100, -100 or rotated) at a point (0,0) it can be retroactively be
   * moved somewhere (e.g. 100,100) where it actually occurs.
   * 
   * @param p
   *          the original point.
   * @return the modified point
   */
  @Override
  public Point2D toChildCoordinates (Point2D p) {
    return p;
  }

  @Override
  public void findClosestBefore (Point2D p, ElementPath result) {
    result.append(this);
    p = toChildCoordinates(p);
    for (TextContent<?> textContent : getChildren()) {
      if (textContent.contains(p)) {
        textContent.findClosestBefore(p, result);
        return;
      }
    }

    // this seems not to take into account if it is this coordinate system horizontal or vertical
    for (ListIterator<C> iterator = getChildren().listIterator(getChildren().size()); iterator.hasPrevious();) {
      TextContent<?> child = iterator.previous();
      Rectangle2D childBounds = child.getBounds();
      // Because && binds tighter than ||, a child qualifies if it is on the same row and ends at
      // or left of p, or if it lies wholly above p. For example, bounds x 0-50, y 10-20 and p
      // (60,15) match the first case. Scanning from the last child picks the nearest preceding
      // one, and if none matches the path ends at this node.
      if (Numbers.isWithin(p.getY(), childBounds.getMinY(), childBounds.getMaxY()) && childBounds.getMaxX() <= p.getX() || childBounds.getMaxY() <= p.getY()) {
        child.findClosestBefore(p, result);
        return;
      }
    }
  }

  ChildLayout getChildLayout () {
    return ChildLayout.Manhattan;
  }

  @Override
  public void findClosestAfter (Point2D p, ElementPath result) {
    result.append(this);
    p = toChildCoordinates(p);
    for (TextContent<?> textContent : getChildren()) {
      if (textContent.contains(p)) {
        textContent.findClosestAfter(p, result);
        return;
      }
    }

    // Mirrors findClosestBefore but scans first to last: a child qualifies when it is on the same
    // row and starts at or right of p, or lies wholly below p.
    for (TextContent<?> child : this) {
      Rectangle2D childBounds = child.getBounds();
      if (Numbers.isWithin(p.getY(), childBounds.getMinY(), childBounds.getMaxY()) && childBounds.getMinX() >= p.getX()
          || childBounds.getMinY() >= p.getY()) {
        child.findClosestAfter(p, result);
        return;
      }
    }

  }

  public ElementPath findClosest (Point2D pd) {
    ElementPath elementPath = new ElementPath();

    ElementPath currentPath = new ElementPath();
    findClosestChild(pd, currentPath, elementPath);

    return elementPath;
  }

  /**
   * Post-order: children are visited before the path ending at this node is compared, and pop
   * restores currentPath for the caller's next sibling.
   */
  private void findClosestChild (Point2D pd, ElementPath currentPath, ElementPath result) {
    currentPath.append(this);
    for (TextContent<?> textContent : getChildren()) {
      AbstractTextContent<?> abstractTextContent = (AbstractTextContent<?>) textContent;
      abstractTextContent.findClosestChild(pd, currentPath, result);
    }

    final double minDist = result.distance(pd);
    final double newDist = currentPath.distance(pd);

    // The candidate wins if nothing is recorded yet, if it is strictly closer by
    // ElementPath.distance and at least as deep, or if it is equally close and deeper, so ties
    // favour deeper elements.
    if (result.isEmpty() || minDist > newDist && result.size() <= currentPath.size() || minDist == newDist && result.size() < currentPath.size())
      result.setTo(currentPath);

    currentPath.pop();
  }

  /**
   * Follows the first child at each level down to a node without children, returning the whole
   * chain starting at this node; getEndPath does the same with the last child.
   */
  @Override
  public ElementPath getStartPath () {
    ElementPath result = new ElementPath();
    TextContent<? extends TextContent<?>> current = this;
    while (true) {
      result.append(current);
      if (current.getChildren().size() > 0) {
        current = current.getChildren().get(0);
      } else {
        break;
      }
    }
    return result;
  }

  @Override
  public ElementPath getEndPath () {
    ElementPath result = new ElementPath();
    TextContent<? extends TextContent<?>> current = this;
    while (true) {
      result.append(current);
      List<? extends TextContent<?>> children = current.getChildren();
      if (children.size() > 0) {
        current = current.getChildren().get(children.size() - 1);
      } else {
        break;
      }
    }
    return result;
  }

  /**
   * Resets to a zero rectangle at the origin, then takes the first child's frame directly so the
   * origin is not unioned in, and adds each later child. With no children the bounds stay zero.
   */
  public void updateBounds () {
    bounds.setRect(0, 0, 0, 0);
    for (TextContent<?> child : getChildren()) {
      if (bounds.isEmpty())
        bounds.setFrame(child.getBounds());
      else
        bounds.add(child.getBounds());
    }
  }

  @Override
  public void findElementsInArea (Shape area, GeneralPath actualArea, List<TextContent<?>> result, AffineTransform inverseLH) {
    // Children fully inside area are added whole and their bounds appended to actualArea, children
    // only overlapping it are searched recursively, and inverseLH is only passed down.
    for (TextContent<?> child : getChildren()) {
      Rectangle2D childBounds = child.getBounds();
      if (area.contains(childBounds)) {
        actualArea.append(childBounds, false); // the actual area used to update selection shape after stuff has been added to selection
        result.add(child);
      } else if (area.intersects(childBounds)) child.findElementsInArea(area, actualArea, result, inverseLH);
    }
  }

  public float getHeight () {
    return bounds.height;
  }

  public float getWidth () {
    return bounds.width;
  }

  public float getX () {
    return bounds.x;
  }

  public float getY () {
    return bounds.y;
  }

  @Override
  public Link getLink () {
    return null;
  }

  /**
   * Hash and equality use only bounds and the runtime class, so updateBounds changes the hash, and
   * two nodes with equal bounds compare equal whatever their children.
   */
  @Override
  public int hashCode () {
    final int prime = 31;
    int result = 1;
    result = prime * result + (bounds == null ? 0 : bounds.hashCode());
    return result;
  }

  @Override
  public boolean equals (Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    AbstractTextContent<?> other = (AbstractTextContent<?>) obj;
    if (bounds == null) {
      if (other.bounds != null)
        return false;
    } else if (!bounds.equals(other.bounds))
      return false;
    return true;
  }
}
