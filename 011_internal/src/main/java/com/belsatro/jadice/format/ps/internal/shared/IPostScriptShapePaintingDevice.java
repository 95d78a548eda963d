package com.belsatro.jadice.format.ps.internal.shared;

import java.awt.geom.Point2D;

/**
 * Receives Type 2 CharString path operators, one method per operator. Offsets are relative to the
 * current point, and the h and v variants move along a single axis. restspecialCoords carries the
 * operator's remaining operands. The two flex1 overloads differ by arity: six points plus fd, or
 * five points plus a final d6.
 */
public interface IPostScriptShapePaintingDevice {

  /** moves current point */
  void rmoveto(double dx, double dy);

  /** moves current point in x-dim */
  void hmoveto(double dx);

  /** moves current point in y-dim */
  void vmoveto(double dy);

  /** draws line from current point to relative coordinates */
  void rlineto(Point2D.Double[] coordinates);

  /** draws line from current point in x-dim */
  void hlineto(Double coordinates, double[] restspecialCoords);

  /** draws line from current point in y-dim */
  void vlineto(Double coordinates, double[] restspecialCoords);

  /** draws bezier curve */
  void rrcurveto(Point2D.Double[] coordinates);

  /** draws horizontal bezier curve */
  void hhcurveto(double[] restspecialCoords);

  /** draws horizontal-vertical bezier curve */
  void hvcurveto(double[] restspecialCoords);

  /** draws bezier curve with line */
  void rcurveline(double[] restspecialCoords);

  /** draws line with bezier curve */
  void rlinecurve(double[] restspecialCoords);

  /** draws vertical-horizontal bezier curve */
  void vhcurveto(double[] restspecialCoords);

  /** draws vertical bezier curve */
  void vvcurveto(double[] restspecialCoords);

  /** draws two curves */
  void flex1(Point2D.Double bezierPoint1, Point2D.Double bezierPoint2, Point2D.Double bezierPoint3,
             Point2D.Double bezierPoint4, Point2D.Double bezierPoint5, Point2D.Double bezierPoint6, double fd);

  /** draws two curves */
  void hflex(double dX1, Point2D.Double bezierPoint2, double dX3, double dX4, double dX5, double dX6);

  /** draws two curves */
  void hflex1(Point2D.Double bezierPoint1, Point2D.Double bezierPoint2, double dY2, Point2D.Double bezierPoint3, double dX5);

  /** draws two curves */
  void flex1(Point2D.Double bezierPoint1, Point2D.Double bezierPoint2, Point2D.Double bezierPoint3,
             Point2D.Double bezierPoint4, Point2D.Double bezierPoint5, double d6);
}
