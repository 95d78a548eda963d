package com.belsatro.jadice.format.ps.internal;

import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;

import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

/**
 * The standard graphic state used by ps operators. Here are stored all
 * graphic state relevant values, drawing information for all graphic operators
 * found in the postscript language.
 */
public class GraphicsState implements Cloneable {

  private int hintmaskBitSize = 0; // Hintmask Bitsize value from Private Dictionary
  private GeneralPath path = new GeneralPath();   // this path is the data representation of the device coords
  /**
   * A java.awt.Point holds ints, so setLocation rounds each coordinate to the nearest integer.
   */
  private Point point = new Point();
  /**
   * Starts at -1, so the first increaseSegmentCount() call yields 0.
   */
  private int segmentCount = -1; // stores the segmentCount as part of Type2 charstrings.
  private float width;
  private float height;
  /**
   * The flags are kept apart from the values; setWidth and setHeight do not set them, so callers
   * must call the set...Initialized methods themselves.
   */
  private boolean widthInitialized = false;
  private boolean heightInitialized = false;

  /**
   * Maps user space to device space; path holds coordinates already passed through this transform.
   */
  private AffineTransform ctm = new AffineTransform();

  public void setWidthInitialized() {
    widthInitialized = true;
  }

  public boolean isWidthInitialized() {
    return widthInitialized;
  }

  public void setWidth(float _width) {
    width = new Float(_width);
  }

  public float getWidth() {
    return width;
  }

  public void setHeightInitialized() {
    heightInitialized = true;
  }

  public boolean isHeightInitialized() {
    return heightInitialized;
  }

  public void setHeight(float _height) {
    height = new Float(_height);
  }

  public float getHeight() {
    return height;
  }

  public void increaseSegmentCount() {
    ++segmentCount;
  }

  public int getSegmentCount() {
    return segmentCount;
  }

  public void increaseHintmaskBitSize(int bits) {
    hintmaskBitSize += bits;
  }

  public int getHintmaskBitSize() {
    return hintmaskBitSize;
  }

  /**
   * @return GeneralPath the path associated with this graphics state.
   */
  public GeneralPath getPath() {
    return path;
  }

  /**
   * @return Point the current point
   */
  public Point getCurrentPoint() {
    return point;
  }

  /**
   * @return Point the current point in user space.
   */
  public Point2D getCurrentPointUserCoord() {

    // Returns null when there is no path or the path has no current point yet.
    if (path == null)
      return null;

    Point2D dPoint = path.getCurrentPoint();

    if (dPoint == null)
      return null;

    Point2D uPoint = null;
    try {
      // Maps the device point back to user space: with a scale of 2, device (10,4) gives user
      // (5,2).
      uPoint = ctm.inverseTransform(dPoint, null);
    } catch (NoninvertibleTransformException e) {
      throw null;
    }

    return uPoint;

  }

  /**
   * Closes the path via the java.awt.geom.GeneralPath.closePath() method.
   */
  public void closePath() {
    // An empty path has no current point, so closing it is skipped and the path is left as it is.
    if (path.getCurrentPoint() == null)
      return;
    try {
      path.closePath();
    } catch (Exception e) {
      // Ignore.
    }
  }

  public Point2D getCurrentPointDevCoord() {
    if (path == null)
      return null;
    return path.getCurrentPoint();
  }

  /**
   * Get the CTM from the current GraphicState.
   *
   * @return the CTM as an java.awt.geom.AffineTransform-object.
   */
  public AffineTransform getCurrentCTM() {
    // Returns the live transform, not a copy, so any change by the caller affects all later path
    // operations.
    return ctm;
  }

  public double[] getCurrentCTMMatrix() {
    // Six entries in AffineTransform order: m00, m10, m01, m11, m02, m12.
    double mat[] = new double[6];
    ctm.getMatrix(mat);
    return mat;
  }

  /**
   * request reset for a new GeneralPath.
   */
  public void initNewPath() {
    // Also resets the current point to the origin so point and path start out empty together.
    path = new GeneralPath();
    point.setLocation(0, 0);
  }

  public void moveTo(double x, double y) {
    moveTo(new Point2D.Double(x, y));
  }

  /**
   * Start a new subpath at the given point. The point is transformed with
   * the current CTM before it is added to the path; the transformed device
   * point is stored as the current point.
   *
   * @param p the point which was processed by the postscript-operator
   */
  public void moveTo(Point2D p) {
    // transform with a null destination allocates a new point, so the caller's p is never
    // modified.
    Point2D devP = ctm.transform(p, null);
    path.moveTo((float) devP.getX(), (float) devP.getY());
    point.setLocation(devP);
  }

  public void curveTo(double x1, double y1, double x2, double y2, double x3, double y3) {
    curveTo(new Point2D.Double(x1, y1), new Point2D.Double(x2, y2), new Point2D.Double(x3, y3));
  }

  /**
   * Adds a curve from the current point to a particular point.
   *
   * @param point1 The first control point in user coordinates. Because of the coordinate transformation,
   *               this point must not be modified. Instead, a new Point2D.Double has to be created and transformed.
   * @param point2 The second control point in user coordinates.
   * @param point3 The final point.
   * @throws PostscriptException if no current point is defined before calling this method.
   */
  public void curveTo(Point2D point1, Point2D point2, Point2D point3) {
    // A curve needs a start point; on an empty path this raises nocurrentpoint before anything is
    // added.
    if (path.getCurrentPoint() == null)
      throw new PostscriptException(PostscriptException.Type.NOCURRENTPOINT, "curveto");
    Point2D devPoint1 = ctm.transform(point1, null);
    Point2D devPoint2 = ctm.transform(point2, null);
    Point2D devPoint3 = ctm.transform(point3, null);
    // this means a cubic bezier curve:
    path.curveTo((float) devPoint1.getX(), (float) devPoint1.getY(), (float) devPoint2.getX(), (float) devPoint2.getY(), (float) devPoint3.getX(), (float) devPoint3.getY());
    // Taken from the path, so the current point here is the end point in device coordinates.
    point.setLocation(path.getCurrentPoint());
  }

  public void lineTo(double x, double y) {
    lineTo(new Point2D.Double(x, y));
  }

  /**
   * Add lines to the shape of the GraphicsState. Transform the points
   * with the current CTM. Store the device points in the GraphicState.
   * <p>
   * If there is no current point, a nocurrentpoint error is thrown.
   *
   * @param p the point which was processed by the postscript-operator
   */
  public void lineTo(Point2D p) {
    if (path.getCurrentPoint() == null) {
      throw new PostscriptException(PostscriptException.Type.NOCURRENTPOINT, "lineTo");
    }
    Point2D devPoint = ctm.transform(p, null);
    path.lineTo((float) devPoint.getX(), (float) devPoint.getY());
    point.setLocation(devPoint);
  }

  public void rmoveTo(double dx, double dy) {
    rmoveTo(new Point2D.Double(dx, dy));
  }

  /**
   * Move the current point. The p-coordinates are increments to the current
   * point coordinates in user space which are transformed to the device space.
   *
   * @param p the point which was processed by the postscript-operator
   */
  public void rmoveTo(Point2D p) {
    Point2D currentPoint = path.getCurrentPoint();
    if (currentPoint == null) {
      throw new PostscriptException(PostscriptException.Type.NOCURRENTPOINT, "rmoveTo");
    }
    // Transform the deltas without translation.
    Point2D devPoint = ctm.deltaTransform(p, null);
    double newx = currentPoint.getX() + devPoint.getX();
    double newy = currentPoint.getY() + devPoint.getY();
    devPoint = new Point2D.Double(newx, newy);

    // Use the transformed coords for the new path.
    path.moveTo((float) newx, (float) newy);
    // Taken from the path, so the stored current point is in device coordinates.
    point.setLocation(path.getCurrentPoint());
  }

  /**
   * Provides a copy of this GraphicsState.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    GraphicsState newgs;
    // returns the standard implementation of Object.clone().
    newgs = (GraphicsState) super.clone();
    // ctm, path and point are copied so that drawing on one state does not change a saved copy;
    // the counters and sizes are primitives and are already copied by super.clone().
    newgs.ctm = (AffineTransform) ctm.clone();
    if (newgs.path != null)
      newgs.path = (GeneralPath) path.clone();
    if (newgs.point != null)
      newgs.point = (Point) point.clone();
    return newgs;
  }

}
