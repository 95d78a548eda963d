package com.belsatro.jadice.document.util;

import java.awt.Polygon;

/**
 * This class implements a quick version of a natural cubic spline. It calculates the polynomials that fulfill the
 * properties (i) interpolate to the y-values, (ii) have continuous first and second derivative at the nodes, and (iii)
 * have vanishing second derivative at the two end points.
 * 
 */
public class NaturalCubicSpline1D extends ControlCurve
{

  private static final long serialVersionUID = 872213325505868936L;

  /**
   * u[i] is the width of segment i, x[i+1] - x[i]; p holds the second derivative at each node,
   * zero at both ends.
   */
  private double[] u;
  private double[] p;


  /**
   * This method is called when the spline has to be constructed for any evaluation of its value.
   */
  protected void computeCurve()
  {
    int nOfPoints = points.npoints;
    int[] xOfPoints = points.xpoints;
    int[] yOfPoints = points.ypoints;

    double[] a = new double[nOfPoints];
    double[] b = new double[nOfPoints];

    u = new double[nOfPoints];
    p = new double[nOfPoints];

    // Diagonal of the tridiagonal system, equal to 2 * (u[i-1] + u[i]).
    for (int i = 1; i < nOfPoints - 1; i++)
      a[i] = 2.0 * (xOfPoints[i + 1] - xOfPoints[i - 1]);

    for (int i = 0; i < nOfPoints - 1; i++)
      u[i] = xOfPoints[i + 1] - xOfPoints[i];

    for (int i = 1; i < nOfPoints - 1; i++)
      b[i] = 6.0 * ((yOfPoints[i + 1] - yOfPoints[i]) / u[i] - (yOfPoints[i] - yOfPoints[i - 1]) / u[i - 1]);

    p[0] = 0;
    p[nOfPoints - 1] = 0;

    // Forward elimination; the back substitution below only works on the values it leaves.
    for (int i = 1; i < nOfPoints - 1; i++)
    {
      b[i + 1] -= b[i] * u[i] / a[i];
      a[i + 1] -= u[i] * u[i] / a[i];
    }

    for (int i = nOfPoints - 2; i > 0; i--)
      p[i] = (b[i] - u[i] * p[i + 1]) / a[i];

    curveChanged = false;
  }


  /**
   * Zero at t = 0 and t = 1, so the curvature term never moves the curve off the nodes.
   */
  private double f(double t)
  {
    return (t * t * t - t);
  }


  @Override
  public Polygon getCurve()
  {
    Polygon polygon = new Polygon();

    int nOfPoints = points.npoints;
    int[] xOfPoints = points.xpoints;
    int[] yOfPoints = points.ypoints;

    double t;
    int NOOfIntermediatePointsPerSegment = 20;

    if (curveChanged)
      computeCurve();

    // 20 samples per segment at t = 0, 0.05, ... 0.95; the last node is added separately below.
    // Coordinates are truncated to int.
    for (int i = 0; i < nOfPoints - 1; i++)
      for (double j = 0; j < (double) NOOfIntermediatePointsPerSegment; j++)
      {
        t = 1.0 * j / (double) NOOfIntermediatePointsPerSegment;
        double x = xOfPoints[i] + t * u[i];
        double y = t * yOfPoints[i + 1] + (1 - t) * yOfPoints[i] + u[i] * u[i]
            * (f(t) * p[i + 1] + f(1 - t) * p[i]) / 6;
        polygon.addPoint((int) x, (int) y);
      }

    polygon.addPoint(xOfPoints[nOfPoints - 1], yOfPoints[nOfPoints - 1]);

    return polygon;
  }


  public double getValueAt(double x)
  {
    int nOfPoints = points.npoints;
    int[] xOfPoints = points.xpoints;
    int[] yOfPoints = points.ypoints;

    if (curveChanged)
      computeCurve();

    int i = 0;

    // Assumes ascending x. Returns NaN at or before the first node and beyond the last; x equal to
    // the last node is still evaluated.
    while ((i < nOfPoints) && (x > xOfPoints[i]))
      i++;

    if ((i == nOfPoints) || (i == 0))
      return Double.NaN;

    i--;

    double t = (x - xOfPoints[i]) / u[i]; // parameterization of segment

    return t * yOfPoints[i + 1] + (1 - t) * yOfPoints[i] + u[i] * u[i] * (f(t) * p[i + 1] + f(1 - t) * p[i]) / 6;
  }

}
