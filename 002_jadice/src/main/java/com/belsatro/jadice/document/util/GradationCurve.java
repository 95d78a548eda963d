package com.belsatro.jadice.document.util;

import java.awt.Point;
import java.awt.Polygon;
import java.util.Properties;
import java.util.Random;

/**
 * A gradation curve defining a mapping for gray values. The mapping can e.g. be applied during gray scale displays.
 * Intensity mapping is done according to the defining ({@link #addControlPoint(Point)}) and the loaded
 * ({@link #load(Properties, String)}) points. A new curve passes through the two points (0,0) and (255,255).
 * 
 */

public class GradationCurve extends NaturalCubicSpline1D implements Cloneable {
	private static final long serialVersionUID = -3994727402919324811L;

	/**
	 * Cached hash, where -1 means not computed. Insert, set and remove reset it, and a hash that
	 * happens to be -1 is recomputed on every call.
	 */
	private int hashCode = -1;

	/**
	 * Cached output of getLookupTable. Only computeCurve clears it.
	 */
	private byte[] lookupTable = null;

	/**
	 * Constructor creating a gradation curve which only passes through (0,0) and (255,255).
	 */
	public GradationCurve() {
		super();
		addControlPoint(new Point(0, 0));
		addControlPoint(new Point(255, 255));
	}

	/**
	 * Constructor taking a curve and cloning it.
	 * 
	 * @param curve
	 *           the gradation curve to be cloned.
	 */
	public GradationCurve(final GradationCurve curve) {
		// Starts from the two default points. setControlPoint then overwrites indices 0 and 1 and
		// appends every further point, because an index at or past the count goes to
		// addControlPoint. A null curve gives the default curve.
		this();

		if (curve != null) {
			for (int index = 0; index < curve.getPointCount(); index++) {
				setControlPoint(index, new Point(curve.getControlPoint(index)));
			}
		}
	}

	/**
	 * Constructor taking a polygon of points used to define the curve.
	 * 
	 * @param points
	 *           a polygon of points.
	 */
	GradationCurve(final Polygon points) {
		super();
		// Uses the polygon as given, without copying, sorting or range checks, and without the
		// default end points.
		this.points = points;
	}

	/*
	 * @see com.belsatro.jadice.document.util.ControlCurve#addControlPoint(java.awt.Point)
	 */
	@Override
	public int addControlPoint(final Point point) {

		// Keeps points sorted by x. The new point goes before the first point with a larger x, or
		// at the end. For example, adding (100,80) to x values 0,100,255 inserts at index 2 and
		// moves the point to (101,80).
		final int pointCount = getPointCount();

		for (int index = 0; index < pointCount; index++) {
			if (this.getControlPoint(index).x > point.x) {
				return insertControlPoint(index, point);
			}
		}

		return insertControlPoint(pointCount, point);
	}

	/*
	 * @see com.belsatro.jadice.document.util.ControlCurve#getControlPoint(int)
	 */
	@Override
	public Point getControlPoint(final int index) {
		return super.getControlPoint(index);
	}

	/*
	 * @see com.belsatro.jadice.document.util.ControlCurve#insertControlPoint(int, java.awt.Point)
	 */
	@Override
	public int insertControlPoint(final int index, final Point point) {
		// Check for duplicate point or in case of inserting at 0 or n
		if (index > 0) {

			// Moves x past the previous point so x values stay strictly increasing. This changes
			// the caller's Point, and unlike setControlPoint there is no clamp to 0..255.
			final Point beforePoint = getControlPoint(index - 1);
			if (point.x <= beforePoint.x) {
				point.x = beforePoint.x + 1;
			}
		}
		if (index < getPointCount()) {
			final Point afterPoint = getControlPoint(index);
			if (point.x >= afterPoint.x) {
				point.x = afterPoint.x - 1;
				if (index > 0 && point.x <= getControlPoint(index - 1).x) {
					throw new IllegalArgumentException("No free x value between the neighbouring points");
				}
			}
		}
		this.hashCode = -1;
		return super.insertControlPoint(index, point);
	}

	/*
	 * @see com.belsatro.jadice.document.util.ControlCurve#removeControlPoint(int)
	 */
	@Override
	public void removeControlPoint(final int index) {

		// Refuses any removal while only two points remain, whatever the index.
		if (getPointCount() <= 2) {
			throw new IllegalArgumentException("The first and last point may not be removed");
		}

		this.hashCode = -1;
		super.removeControlPoint(index);
	}

	/**
	 * Resets the gradation curve to the linear gradation. This means, that there only exists two points: (0,0), (255,
	 * 255).
	 */
	public synchronized void reset() {
		while (getPointCount() > 0) {
			// Calls the superclass directly to get past the two-point limit while emptying the
			// curve.
			super.removeControlPoint(0);
		}
		addControlPoint(new Point(0, 0));
		addControlPoint(new Point(255, 255));
	}

	/*
	 * @see com.belsatro.jadice.document.util.ControlCurve#setControlPoint(int, java.awt.Point)
	 */
	@Override
	public void setControlPoint(final int index, final Point point) {

		// Point can only be set for an existing position
		if (index >= getPointCount()) {
			// An index at or past the count adds the point in its sorted position instead, which
			// need not be index.
			addControlPoint(point);
			return;
		}

		// Reduce point to range (0..255)
		if (point.x < 0) {
			// Clamps both coordinates to 0..255 before the neighbour checks. This changes the
			// caller's Point.
			point.x = 0;
		}
		if (point.y < 0) {
			point.y = 0;
		}
		if (point.x > 255) {
			point.x = 255;
		}
		if (point.y > 255) {
			point.y = 255;
		}

		// Check for duplicate Point or in case of inserting at 0 oder n
		if (index > 0) {
			// Keeps x strictly between the neighbours; setting index 1 of x values 0,100,255 to
			// x=0 gives x=1.
			final Point beforePoint = getControlPoint(index - 1);
			if (point.x <= beforePoint.x) {
				point.x = beforePoint.x + 1;
			}
		}

		if (index < getPointCount() - 1) {
			final Point afterPoint = getControlPoint(index + 1);
			if (point.x >= afterPoint.x) {
				point.x = afterPoint.x - 1;
			}
		}

		this.hashCode = -1;
		super.setControlPoint(index, point);
	}

	/**
	 * Replaces the control points by those stored in the given properties under the given prefix.
	 */
	public void load(final Properties properties, final String prefix) {

		final String prefix2;
		if (null == prefix) {
			prefix2 = "";
		} else {
			// Keys are prefix.point.N.x and prefix.point.N.y, or point.N.x and point.N.y when the
			// prefix is null.
			prefix2 = prefix + ".";
		}

		String sx, sy;
		int x, y, index = 0;

		// Starts empty, without the default end points, so a properties object with no matching
		// keys leaves a curve with no points.
		points = new Polygon();

		// Reads indices from 0 upward and stops at the first missing key or non-integer value.
		// Later entries are ignored.
		while (((sx = properties.getProperty(prefix2 + "point." + index + ".x")) != null)
		    && ((sy = properties.getProperty(prefix2 + "point." + index + ".y")) != null)) {
			try {
				x = Integer.parseInt(sx);
				y = Integer.parseInt(sy);
				addControlPoint(new Point(x, y));
				index++;
			} catch (final NumberFormatException nfe) {
				break;
			}
		}
	}

	/**
	 * Stores the control points in the given properties under the given prefix.
	 */
	public void save(final Properties properties, final String prefix) {

		final String prefix2;
		if (null == prefix) {
			prefix2 = "";
		} else {
			// Uses the same key scheme as load, so save followed by load restores the points.
			prefix2 = prefix + ".";
		}

		for (int index = 0; index < points.npoints; index++) {
			properties.setProperty(prefix2 + "point." + index + ".x", points.xpoints[index] + "");
			properties.setProperty(prefix2 + "point." + index + ".y", points.ypoints[index] + "");
		}
	}

	/**
	 * return the mapped value for any given argument value.
	 * 
	 * @param value
	 *           the value to map
	 * @return the mapped value
	 */
	public int getValueAt(final int value) {

		double valueResult;
		int valueValue;
		int signum = 0;
		int valueArg;

		// A negative argument is mapped by its magnitude.
		if (value < 0) {
			signum = 1;
			valueArg = -value;
		} else {
			valueArg = value;
		}

		final int numPoints = getPointCount();

		// With no points the result is 0. At or beyond the first and last x, the end y values are
		// returned as they are, without the sign.
		if (numPoints == 0) {
			return 0;
		} else if (valueArg <= this.points.xpoints[0]) {
			return this.points.ypoints[0];
		} else if (valueArg >= this.points.xpoints[numPoints - 1]) {
			return this.points.ypoints[numPoints - 1];
		}

		// Interior values come from the spline, are clamped to 0..255, and then get the sign back.
		valueResult = getValueAt((double) valueArg);

		if (valueResult < 0.0) {
			valueResult = 0.0;
		}
		if (valueResult > 255.0) {
			valueResult = 255.0;
		}
		if (signum != 0) {
			valueResult = -valueResult;
		}

		// NaN maps to 0. The cast truncates toward zero, so 127.9 gives 127.
		if (!Double.isNaN(valueResult)) {
			valueValue = (int) valueResult;
		} else {
			valueValue = 0;
		}

		return valueValue;
	}

	/**
	 * Returns a clone of this Gradation Curve.
	 * 
	 * @throws CloneNotSupportedException
	 *            If the underlying class implementation is not cloneable this exception is thrown.
	 */
	@Override
	protected GradationCurve clone() throws CloneNotSupportedException {
		// Copies through the copy constructor rather than Object.clone, so it never throws.
		return new GradationCurve(this);
	}

	/**
	 * Returns whether the given object is a gradation curve with the same control points.
	 * 
	 * @param object
	 *           A given gradation curve.
	 * @return <code>true</code> if the point of the object are identical with the point of the given curve.
	 */
	@Override
	public boolean equals(final Object object) {
		// Compares control points in order; instanceof lets subclass instances compare equal.
		if (!(object instanceof GradationCurve)) {
			return false;
		}

		final Polygon p1 = (((GradationCurve) object).getControlPoints());
		final Polygon p2 = getControlPoints();

		if (p1.npoints != p2.npoints) {
			return false;
		}

		for (int i = 0; i < p1.npoints; i++) {
			if (p1.xpoints[i] != p2.xpoints[i]) {
				return false;
			}
			if (p1.ypoints[i] != p2.ypoints[i]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * tells, whether this GradationCurve equals the curve y=x.
	 * 
	 * @return <code>true</code> if this GradationCurve describes the unity function.
	 */
	public boolean isLinearIdentity() {
		// Only the exact two-point curve (0,0),(255,255) counts. Extra points lying on y=x make
		// this false.
		if (getPointCount() != 2) {
			return false;
		}

		// We got exactly two points
		final Polygon points = getControlPoints();
		if (points.xpoints[0] == 0 && points.ypoints[0] == 0 && points.xpoints[1] == 255 && points.ypoints[1] == 255) {
			return true;
		}

		return false;
	}

	@Override
	public int hashCode() {
		if (this.hashCode == -1) {
			int h = 0;
			// The fixed seed plus the point count gives the same weights per position on every
			// run, so equal point lists hash alike.
			final Random rnd = new Random(98723649832745L + getPointCount());

			final Polygon points = getControlPoints();
			for (int i = 0; i < points.npoints; i++) {
				h += points.xpoints[i] * rnd.nextInt() + points.ypoints[i] * rnd.nextInt();
			}
			this.hashCode = h;
		}
		return this.hashCode;
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The default curve prints as GradationCurve[0/0,255/255,].
		return "GradationCurve" + toString("[");
	}

	private String toString(final String prefix) {
		StringBuffer sb = new StringBuffer();
		sb.append(prefix);

		Polygon points = getControlPoints();
		for (int i = 0; i < points.npoints; i++) {
			sb.append(points.xpoints[i]);
			sb.append("/");
			sb.append(points.ypoints[i]);
			sb.append(",");
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Return a lookup table with 'intervalBits' entries, computed by mapping the values in inverted order.
	 * 
	 * @return the lookup table for this GradationCurve.
	 */
	public byte[] getLookupTable(final int intervalBits) {

		// Recompute interpolation function if needed
		if (this.curveChanged) {
			computeCurve();
		}

		// Compute output LUT if not already done
		if (null == this.lookupTable) {
			// intervalBits is used as the entry count. Once built, the table is returned unchanged
			// for any later intervalBits until computeCurve clears it.
			this.lookupTable = new byte[intervalBits];

			// compute look up table entry by using getValueAt
			for (int i = 0; i < intervalBits; i++) {
				final int j = intervalBits - 1 - i;
				final byte b = (byte) this.getValueAt(j);
				// Byte casts wrap modulo 256, so with 256 entries each unsigned entry is 255 -
				// map(255 - i). The identity curve therefore yields table[i] == i.
				this.lookupTable[i] = (byte) (intervalBits - 1 - b);
			}
		}

		return this.lookupTable;
	}

	/*
	 * Removes the cached lookup table after computing the new gradation curve.
	 */
	@Override
	protected void computeCurve() {
		super.computeCurve();

		// Cleared after the new spline exists, so the next getLookupTable rebuilds from it.
		this.lookupTable = null;
	}
}
