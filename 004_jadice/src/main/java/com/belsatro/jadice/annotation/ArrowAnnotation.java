package com.belsatro.jadice.annotation;

import com.belsatro.jadice.document.util.GraphicsEnvironment;

import java.awt.Polygon;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A graphical object with a tip that indicates a direction.
 */
public class ArrowAnnotation extends LineAnnotation
{

  /**
   * Sets the tip of the arrow. This is the point (p2) that the arrow points
   * towards.
   * 
   * @param tip
   *          The p2 point to set.
   */
  public void setTip (Point2D tip)
  {
    this.setP2 (tip);
  }

  /**
   * Sets the bottom of the arrow. This is the point (p1) where the arrow begins
   * to be drawn.
   * 
   * @param bottom
   *          The p1 point to set.
   */
  public void setBottom (Point2D bottom)
  {
    this.setP1 (bottom);
  }

  /** stores the angle of the arrow head */
  private int headAngle = 20;
  /** stores the length of the arrow head in points or percent */
  private int headLength = 25;
  /** Flag whether the head length is given in percent (true) or absolute points (false) */
  private boolean headLengthInPercent = true;


  public ArrowAnnotation ()
  {
    super ();
    // Builds the shape at once, with the annotation itself as the old state. This already fires a
    // change event during construction.
    updateShape (this);
  }

  /**
   * @return geometrie points of head as array with 2 points]
   */
  public Point2D[] getHeadEdges ()
  {
    // no rotation case
    double dx = p2.getX () - p1.getX ();
    double dy = p2.getY () - p1.getY ();
    // A zero-length arrow collapses both barbs onto the tip. This also avoids dividing by zero in
    // the asin step below.
    if (dx == 0 && dy == 0)
    {
      return new Point2D[] { p2, p2 };
    }
    // asin only gives angles in [-pi/2, pi/2], so arrows pointing left are mirrored. For example,
    // p1=(0,0) and p2=(-10,0) give rot 0, which becomes pi.
    double rot = Math.asin (dy / Math.sqrt ((dx * dx) + (dy * dy)));
    rot = (dx < 0) ? Math.PI - rot : rot;
    double headLengthInPoints;
    // In percent mode, 25 on an arrow 200 long gives a head 50 long. In absolute mode, 25 at a
    // resolution of 96 gives 25*72*100/96 = 1875.
    if (isHeadLengthInPercent ())
    {
      // calculate the length of the arrow
      double lengthInPixels = Math.sqrt ((dx * dx) + (dy * dy));
      // calculate the arrows length
      headLengthInPoints = (headLength * lengthInPixels) / 100;
    }
    else
    {
      // head length in points
      headLengthInPoints = (getHeadLength () * 72 * 100) / GraphicsEnvironment.getScreenResolution ();
    }

    // calculate the arrows edges in screen points
    double rot1 = rot + ((headAngle * Math.PI) / 180);
    // Each barb lies headAngle degrees either side of the shaft. The default of 20 is about 0.349
    // radians.
    double rot2 = rot - ((headAngle * Math.PI) / 180);
    Point2D[] dPts = new Point2D[2];
    // Subtracting moves back from the tip toward the tail.
    double x = p2.getX () - (headLengthInPoints * Math.cos (rot1));
    double y = p2.getY () - (headLengthInPoints * Math.sin (rot1));
    dPts[0] = new Point2D.Double (x, y);
    x = p2.getX () - (headLengthInPoints * Math.cos (rot2));
    y = p2.getY () - (headLengthInPoints * Math.sin (rot2));
    dPts[1] = new Point2D.Double (x, y);
    return dPts;
  }

  @Override
  protected void updateShape (LineAnnotation oldShape)
  {
    Point2D[] dPts = getHeadEdges ();

    // 0: p1, 1: p2, 2: dPts[0], 3: p2, 4: dPts[1], 5: p2, 6: p1
    shape = new Polygon (new int[7], new int[7], 7);
    // The path runs tail to tip, out to each barb and back, then returns to the tail. getPoints
    // reads the barbs from indices 2 and 4. The int casts truncate every coordinate.
    shape.xpoints[0] = (int) p1.getX ();
    shape.ypoints[0] = (int) p1.getY ();
    shape.xpoints[1] = (int) p2.getX ();
    shape.ypoints[1] = (int) p2.getY ();
    shape.xpoints[2] = (int) dPts[0].getX ();
    shape.ypoints[2] = (int) dPts[0].getY ();
    shape.xpoints[3] = (int) p2.getX ();
    shape.ypoints[3] = (int) p2.getY ();
    shape.xpoints[4] = (int) dPts[1].getX ();
    shape.ypoints[4] = (int) dPts[1].getY ();
    shape.xpoints[5] = (int) p2.getX ();
    shape.ypoints[5] = (int) p2.getY ();
    shape.xpoints[6] = (int) p1.getX ();
    shape.ypoints[6] = (int) p1.getY ();
    // Required because xpoints and ypoints were written directly, and Polygon caches its bounds.
    shape.invalidate ();
    setModified ();
    fireAnnotationChange (oldShape, AnnotationPageSegmentEvent.EventType.PROPERTY_SIZE, oldShape.getBounds (), shape.getBounds ().getSize ());
  }

  /**
   * Returns the headAngle.
   * 
   * @return The headAngle to get
   */
  public int getHeadAngle ()
  {
    return headAngle;
  }

  /**
   * Returns the headLength.
   * 
   * @return The headLength to get
   */
  public int getHeadLength ()
  {
    return headLength;
  }

  /**
   * Sets the headAngle.
   * 
   * @param headAngle
   *          The headAngle to set.
   */
  public void setHeadAngle (int headAngle)
  {
    if (this.headAngle != headAngle)
    {
      // The clone is taken before the field changes, so the event carries the previous shape.
      ArrowAnnotation oldShape = clone ();
      Integer ovalue = new Integer (this.headAngle);
      this.headAngle = headAngle;
      // updateShape already marks the annotation modified and fires PROPERTY_SIZE. Listeners
      // therefore receive that event and then PROPERTY_ARROW_ANGLE.
      updateShape (oldShape);
      setModified ();
      fireAnnotationChange (oldShape, AnnotationPageSegmentEvent.EventType.PROPERTY_ARROW_ANGLE, ovalue, new Integer (this.headAngle));
    }
  }

  /**
   * Sets the headLength.
   * 
   * @param headLength
   *          The headLength to set.
   */
  public void setHeadLength (int headLength)
  {
    if (this.headLength != headLength)
    {
      ArrowAnnotation oldShape = clone ();
      Integer ovalue = new Integer (this.headLength);
      this.headLength = headLength;
      // As with the angle, listeners get PROPERTY_SIZE first, then PROPERTY_ARROW_LENGTH.
      updateShape (oldShape);
      setModified ();
      fireAnnotationChange (oldShape, AnnotationPageSegmentEvent.EventType.PROPERTY_ARROW_LENGTH, ovalue, new Integer (this.headLength));
    }
  }

  @Override
  public Point2D[] getPoints ()
  {
    // The barbs come back as the truncated int polygon values, not the exact results of
    // getHeadEdges.
    return new Point2D[] { p1, p2, new Point2D.Double (shape.xpoints[2], shape.ypoints[2]), new Point2D.Double (shape.xpoints[4], shape.ypoints[4]) };
  }

  @Override
  public Rectangle2D getBounds ()
  {
    // The bounds include the head, not only the p1 to p2 line.
    return shape.getBounds2D ();
  }

  @Override
  public ArrowAnnotation clone ()
  {
    // The constructor builds a default shape, so the shape is rebuilt below once the attributes
    // are copied. Unlike updateShape, this rebuild fires no event.
    final ArrowAnnotation newObject = new ArrowAnnotation ();

    this.copyAttributesTo (newObject);

    // ermitteln der beiden arrowedges
    Point2D[] dPts = newObject.getHeadEdges ();
    newObject.shape = new Polygon (new int[7], new int[7], 7);
    newObject.shape.xpoints[0] = (int) newObject.p1.getX ();
    newObject.shape.ypoints[0] = (int) newObject.p1.getY ();
    newObject.shape.xpoints[1] = (int) newObject.p2.getX ();
    newObject.shape.ypoints[1] = (int) newObject.p2.getY ();
    newObject.shape.xpoints[2] = (int) dPts[0].getX ();
    newObject.shape.ypoints[2] = (int) dPts[0].getY ();
    newObject.shape.xpoints[3] = (int) newObject.p2.getX ();
    newObject.shape.ypoints[3] = (int) newObject.p2.getY ();
    newObject.shape.xpoints[4] = (int) dPts[1].getX ();
    newObject.shape.ypoints[4] = (int) dPts[1].getY ();
    newObject.shape.xpoints[5] = (int) newObject.p2.getX ();
    newObject.shape.ypoints[5] = (int) newObject.p2.getY ();
    newObject.shape.xpoints[6] = (int) newObject.p1.getX ();
    newObject.shape.ypoints[6] = (int) newObject.p1.getY ();
    newObject.shape.invalidate ();

    // The source's modify timestamp is carried over, so the clone reports the same last-modified
    // time.
    newObject.setModifyTimestamp (getLastModifiedAt ());

    return newObject;
  }

  @Override
  protected void copyAttributesTo (Annotation annotation)
  {
    super.copyAttributesTo (annotation);

    ArrowAnnotation arrow = (ArrowAnnotation) annotation;
    arrow.headAngle = headAngle;
    arrow.headLength = headLength;
    // All three head fields must be copied so that the clone's getHeadEdges gives the same barbs.
    arrow.headLengthInPercent = headLengthInPercent;
  }

  public boolean isHeadLengthInPercent ()
  {
    return headLengthInPercent;
  }

  public void setHeadLengthInPercent (boolean b)
  {
    // The shape is rebuilt so that the head matches the new length mode.
    if (headLengthInPercent != b)
    {
      ArrowAnnotation oldShape = clone ();
      headLengthInPercent = b;
      updateShape (oldShape);
    }
  }

}
