package com.belsatro.jadice.document.internal.text;

import com.belsatro.jadice.document.internal.model.ls.Link;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Objects having this interface have textual data belonging to them, i.e. they
 * know the text corresponding to their bounds on some page. They can also be
 * composed of smaller elements that also support this interface, i.e. each text
 * content is either a line, word or glyph or contains some text contents.
 * <p>
 * When the type parameter is supplied to this class it is given the type of the
 * the particular objects that compose the object that implements this
 * interface.
 * 
 * @param <C>
 *          The type of the child elements composing this object.
 */
public interface TextContent<C extends TextContent<?>> extends Iterable<C> {
  /**
   * Counts characters only. A block sums its lines, and a SimpleWord counts its glyphs, so
   * TextExtract adds the word and line separators itself.
   */
  int length();

  /**
   * Returns the items composing this text content.
   * <p>
   * You must not assume that the returned list is newly created, to be
   * modifiable or immutable.
   * 
   * @return All elements that make up this text content.
   */
  List<C> getChildren();

  /**
   * Returns the bounds of this object in page coordinates.
   * <p>
   * You must not modify the returned object.
   * 
   * @return The bounding box of this object
   */
  java.awt.geom.Rectangle2D getBounds();

  /**
   * Returns whether this object contains a specific point. This may be true if
   * the point is inside the bounds but not if it lies in the holes of a
   * complex, non-rectangular text content.
   * 
   * @param location
   *          The location to test. This point is in page coordinates.
   * @return true, if the point is contained in this object.
   */
  boolean contains(Point2D location);

  /**
   * Finds the deepest element in the hierarchy at the given location and fills
   * the given path.
   * 
   * @param location
   *          The location to find the nearest element of. This point is in page
   *          coordinates.
   * @param result
   *          The element path receiving the deepest content element found.
   * 
   * @throws NullPointerException
   *           if <code>location</code> or <code>result</code> is
   *           <code>null</code>.
   */
  void findDeepestElement(Point2D location, ElementPath result);

  /**
   * Finds the deepest element before of this one before the given point and set
   * it as the last element in this hierarchy.
   * 
   * @param location
   *          The location to find the nearest element of. This point is in page
   *          coordinates.
   * @param result
   *          The element path receiving the deepest content element found.
   */
  void findClosestBefore(Point2D location, ElementPath result);

  /**
   * Finds the deepest element before of this one after the given point and set
   * it as the last element in this hierarchy.
   * 
   * @param location
   *          The location to find the nearest element of. This point is in page
   *          coordinates.
   * @param result
   *          The element path receiving the deepest content element found.
   */
  void findClosestAfter(Point2D location, ElementPath result);

  /**
   * Returns the path to an element somewhere in this element or one of its
   * children (the deepest possible object in the hierarchy).
   * 
   * @return The lowest possible element path in the hierarchy below this
   *         element. This can be a deep recursion.
   */
  ElementPath getStartPath();

  /**
   * Returns the path to an element somewhere in this element or one of its
   * children (the deepest possible object in the hierarchy).
   * 
   * @return The lowest possible element path in the hierarchy below this
   *         element. This can be a deep recursion.
   */
  ElementPath getEndPath();

  /**
   * Returns a list of all children that are in the containing area and the
   * boundings of this whole area. For this it is only searched in the bounds of
   * this object, not in the inner geometry.
   * 
   * @param area
   *          The area to retrieve the text contents for. This area is in page
   *          coordinates.
   * @param result
   *          The path of the found subobjects. To avoid copying, you must
   *          neither assume the provided path to be empty nor to be
   *          unmodifiable.
   * @param result2
   *          The list of found text contents having the given base path as their
   *          path root. To avoid copying, you must not assume the provided
   *          list to be empty.
   * @param context
   *          The context transform that has been concatenated to get to this
   *          coordinate system. Apply the inverse of this transform when
   *          appending to the result in order to yield the result in an
   *          appropriate page/document coordinate system.
   */
  void findElementsInArea(Shape area, GeneralPath result,
      List<TextContent<?>> result2, AffineTransform context);

  /**
   * Gets the outgoing link of this element, if it has any.
   * 
   * @return The outgoing link or <code>null</code>.
   */
  Link getLink();

  /**
   * Transforms the point <tt>p</tt> from the coordinate system of this
   * <tt>TextContent</tt> to the coordinate space of the children.
   * 
   * @param p
   *          The point to transform. This point is in page coordinates.
   * @return The transformed point.
   */
  Point2D toChildCoordinates(Point2D p);

}
