package com.belsatro.jadice.document.util;

import java.awt.Point;
import java.awt.Polygon;
import java.io.Serializable;

/**
 * A mapping curve, defined by n points. The curve always passes through the points. Theses points are called control
 * points. Of course classes implementing this interface may define a curve which passes also through other points,
 * which are not overt. The type of interpolation depends on the projecting class.
 */
public abstract class ControlCurve implements Serializable {
	private static final long serialVersionUID = -3491282692912338803L;

	/*
	 * the polygon decribing the curve.
	 */
	protected Polygon points;

	/*
	 * flag indication whether the curve has changed.
	 */
	protected boolean curveChanged = true;

	/**
	 * Constructor.
	 */
	public ControlCurve() {
		points = new Polygon();
	}

	/**
	 * appends the specified point to the control points defining the curve.
	 * 
	 * @param point
	 *           the new control point
	 * @return the array index of the inserted control point.
	 */
	public int addControlPoint(final Point point) {
		// Appends without sorting or range checks, so the returned index is always the last one.
		points.addPoint(point.x, point.y);
		curveChanged = true;
		return points.npoints - 1;
	}

	/**
	 * inserts the specified point (left from the specified position) into the control points.
	 * 
	 * @param index
	 *           the position of the new point (point will be appended, when <code>index == getPointCount()</code>.
	 * @param point
	 *           the new control point
	 * @return the array index of the inserted control point.
	 */
	public int insertControlPoint(final int index, final Point point) {
		// Append or insert new (dummy) point
		if (index >= 0 && index <= points.npoints) {
			// Grows the polygon by one slot first. Its arrays are enlarged as needed, so the shift
			// below never runs past their end.
			points.addPoint(0, 0);

			// Shift points starting with last one
			for (int j = points.npoints - 1; j > index; j--) {
				points.xpoints[j] = points.xpoints[j - 1];
				points.ypoints[j] = points.ypoints[j - 1];
			}
			// Fill in new point
			points.xpoints[index] = point.x;
			points.ypoints[index] = point.y;
			curveChanged = true;
			return index;
		}
		// Returns -1 when index was out of range and nothing was inserted.
		return -1;
	}

	/**
	 * sets a specific control point.
	 * 
	 * @param index
	 *           the position of the control point.
	 * @param point
	 *           the control point to be set.
	 */
	public void setControlPoint(final int index, final Point point) {
		// Out-of-range indices are ignored without notice.
		if (index >= 0 && index < points.npoints) {
			points.xpoints[index] = point.x;
			points.ypoints[index] = point.y;
			curveChanged = true;
		}
	}

	/**
	 * removes a specific control point.
	 * 
	 * @param index
	 *           the position of the control poin
	 */
	public void removeControlPoint(final int index) {
		if (index >= 0 && index < points.npoints) {
			// Shrinks the count first so the loop stops at the new last slot. The old last entry
			// stays in the arrays but lies outside npoints.
			points.npoints--;
			for (int j = index; j < points.npoints; j++) {
				points.xpoints[j] = points.xpoints[j + 1];
				points.ypoints[j] = points.ypoints[j + 1];
			}
			curveChanged = true;
		}
	}

	/**
	 * retrieves a specific control point.
	 * 
	 * @param index
	 *           the index of the control point.
	 * @return the control point.
	 */
	public Point getControlPoint(final int index) {
		if (index >= 0 && index < points.npoints) {
			// Returns a copy, so changing it does not alter the curve; null for an out-of-range
			// index.
			return new Point(points.xpoints[index], points.ypoints[index]);
		} else {
			return null;
		}
	}

	/**
	 * Return the number of control points made up by this Curve.
	 * 
	 * @return the number of interpolating points.
	 */
	public int getPointCount() {
		return points.npoints;
	}

	/**
	 * return the polygon decribing the curve. Polygon is not encapsulated, so it can be used for drawing the mapping
	 * curve.
	 * 
	 * @return the polygon describing the actual curve.
	 */
	public abstract Polygon getCurve();

	/**
	 * returns the control points.
	 * 
	 * @return the control points.
	 */
	public Polygon getControlPoints() {
		// Returns the live polygon. Edits through it change the curve but do not set curveChanged.
		return points;
	}
}
