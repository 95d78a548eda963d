/*
 * Computes bounds and other results of affine transforms on shapes and rectangles, and offers a
 * read-only transform wrapper. For a rectangle, the bounds come from its four transformed corners,
 * with no path object built. The integer variants round those bounds outward. The nested subclass
 * copies a transform's matrix and overrides the mutators listed in it to throw.
 */
package com.belsatro.util.base;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Helpers for affine transforms.
 */
public final class AffineTransforms {
	private AffineTransforms() {
	}

	public static Shape createTransformedShape(AffineTransform at, Shape s) {
		return at.createTransformedShape(s);
	}

	/**
	 * The bounds of the transformed shape. A rectangle's bounds come from its four transformed
	 * corners.
	 */
	public static Rectangle2D createTransformedBounds2D(AffineTransform at, Shape s) {
		// A rectangle takes the corner path. Any other shape is transformed into a new shape, and
		// that shape's bounds are taken.
		if (s instanceof Rectangle2D) {
			Rectangle2D r = (Rectangle2D) s;
			return createTransformedBounds2D(at, r.getX(), r.getY(), r.getWidth(), r.getHeight());
		}
		return at.createTransformedShape(s).getBounds2D();
	}

	public static Rectangle2D createTransformedBounds2D(AffineTransform at, double x, double y, double w, double h) {
		// Corners go in x,y pairs: top-left, top-right, bottom-left, bottom-right. Transforming
		// them in place overwrites the array, so for a 90° rotation of (0,0,2,1) they become
		// (0,0),(0,2),(-1,0),(-1,2), giving bounds (-1,0,1,2).
		double[] p = { x, y, x + w, y, x, y + h, x + w, y + h };
		at.transform(p, 0, p, 0, 4);
		// Taking the minimum and maximum over all four corners keeps width and height non-negative
		// however the transform flips or rotates.
		double minX = Math.min(Math.min(p[0], p[2]), Math.min(p[4], p[6]));
		double minY = Math.min(Math.min(p[1], p[3]), Math.min(p[5], p[7]));
		double maxX = Math.max(Math.max(p[0], p[2]), Math.max(p[4], p[6]));
		double maxY = Math.max(Math.max(p[1], p[3]), Math.max(p[5], p[7]));
		return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
	}

	/**
	 * The integer rectangle enclosing the transformed shape.
	 */
	public static Rectangle createTransformedBounds(AffineTransform at, Shape s) {
		// getBounds widens to whole pixels, so (0.5,0.5,1,1) becomes (0,0,2,2).
		return createTransformedBounds2D(at, s).getBounds();
	}

	public static Rectangle createTransformedBounds(AffineTransform at, double x, double y, double w, double h) {
		return createTransformedBounds2D(at, x, y, w, h).getBounds();
	}

	/**
	 * The transform without its translation.
	 */
	public static AffineTransform getNonTranslatingTransform(AffineTransform at) {
		// Keeps the four linear entries in the constructor's m00, m10, m01, m11 order and sets m02
		// and m12 to zero. A scale of 2 translated by (5,7) becomes a bare scale of 2.
		return new AffineTransform(at.getScaleX(), at.getShearY(), at.getShearX(), at.getScaleY(), 0, 0);
	}

	/**
	 * The angle (radians) by which the transform turns the x axis.
	 */
	public static double getXAxisRotation(AffineTransform at) {
		// deltaTransform ignores translation, so the unit x vector shows only the linear part. A
		// 90° rotation maps it to (0,1), and atan2 gives π/2.
		Point2D p = at.deltaTransform(new Point2D.Double(1, 0), null);
		return Math.atan2(p.getY(), p.getX());
	}

	/**
	 * A copy of the transform that refuses every change.
	 */
	public static AffineTransform immutableTransform(AffineTransform at) {
		return new ImmutableTransform(at);
	}

	private static final class ImmutableTransform extends AffineTransform {
		private static final long serialVersionUID = 1L;

		ImmutableTransform(AffineTransform at) {
			super(at);
		}

		private void refuse() {
			throw new UnsupportedOperationException("immutable transform");
		}

		@Override public void translate(double tx, double ty) { refuse(); }
		@Override public void rotate(double theta) { refuse(); }
		@Override public void rotate(double theta, double x, double y) { refuse(); }
		@Override public void rotate(double vx, double vy) { refuse(); }
		@Override public void rotate(double vx, double vy, double x, double y) { refuse(); }
		@Override public void quadrantRotate(int n) { refuse(); }
		@Override public void quadrantRotate(int n, double x, double y) { refuse(); }
		@Override public void scale(double sx, double sy) { refuse(); }
		@Override public void shear(double shx, double shy) { refuse(); }
		@Override public void setToIdentity() { refuse(); }
		@Override public void setToTranslation(double tx, double ty) { refuse(); }
		@Override public void setToRotation(double theta) { refuse(); }
		@Override public void setToRotation(double theta, double x, double y) { refuse(); }
		@Override public void setToRotation(double vx, double vy) { refuse(); }
		@Override public void setToRotation(double vx, double vy, double x, double y) { refuse(); }
		@Override public void setToQuadrantRotation(int n) { refuse(); }
		@Override public void setToQuadrantRotation(int n, double x, double y) { refuse(); }
		@Override public void setToScale(double sx, double sy) { refuse(); }
		@Override public void setToShear(double shx, double shy) { refuse(); }
		@Override public void setTransform(AffineTransform tx) { refuse(); }
		@Override public void setTransform(double m00, double m10, double m01, double m11, double m02, double m12) { refuse(); }
		@Override public void concatenate(AffineTransform tx) { refuse(); }
		@Override public void preConcatenate(AffineTransform tx) { refuse(); }
		@Override public void invert() { refuse(); }

		/** A clone is a mutable copy, as callers clone to concatenate. */
		@Override public Object clone() { return new AffineTransform(this); }
	}
}
