package com.belsatro.jadice.document.util;

import java.awt.geom.Dimension2D;
import java.io.Serializable;

/**
 * The <code>FloatDimension</code> class extends {@link Dimension2D} with single precision floating point dimensions.
 * 
 */
public class FloatDimension extends Dimension2D implements Serializable {
	private static final long serialVersionUID = 2953232176360889056L;

	/**
	 * The <code>float</code> width of this {@link Dimension2D}.
	 */
	private float width;

	/**
	 * The <code>float</code> height of this {@link Dimension2D}.
	 */
	private float height;

	/**
	 * Creates a zero dimension.
	 */
	public FloatDimension() {
		this(0.0F, 0.0F);
	}

	/**
	 * Constructs a <code>Dimension</code> with the specified width and height.
	 * 
	 * @param width
	 *           the width of the dimension.
	 * @param height
	 *           the height of the dimension.
	 */
	public FloatDimension(final float width, final float height) {
		super();
		this.width = width;
		this.height = height;
	}

	/**
	 * Constructs a <code>FloatDimension</code> with the specified {@link Dimension2D}'s width and height.
	 * 
	 * @param dimension
	 *           the dimension to clone.
	 */
	public FloatDimension(final Dimension2D dimension) {
		// Narrows to float: precision is lost, and values beyond the float range become infinity.
		this((float) dimension.getWidth(), (float) dimension.getHeight());
	}

	/**
	 * Constructs a <code>FloatDimension</code> with the given <code>double</code>-arguments <code>width</code> and
	 * <code>height</code>. Internally, the <code>double</code> is cast to <code>float</code>.
	 * 
	 * @param width
	 *           the <code>double</code> width.
	 * @param height
	 *           the <code>double</code> height.
	 */
	public FloatDimension(final double width, final double height) {
		this((float) width, (float) height);
	}

	/*
	 * @see java.awt.geom.Dimension2D#getWidth()
	 */
	@Override
	public double getWidth() {
		// Widens the stored float, so after setSize(0.1, 0.1) this returns 0.10000000149011612,
		// not 0.1.
		return this.width;
	}

	/*
	 * @see java.awt.geom.Dimension2D#getHeight()
	 */
	@Override
	public double getHeight() {
		return this.height;
	}

	/*
	 * @see java.awt.geom.Dimension2D#setSize(double, double)
	 */
	@Override
	public void setSize(final double width, final double height) {
		this.width = (float) width;
		this.height = (float) height;
	}

	/*
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same bit patterns as equals, which keeps the two consistent. The zero dimension
		// hashes to 31 * (31 * 1 + 0) + 0 = 961.
		result = prime * result + Float.floatToIntBits(this.height);
		result = prime * result + Float.floatToIntBits(this.width);
		return result;
	}

	/*
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires the exact class, so a subclass instance never equals a FloatDimension of the
		// same size.
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		final FloatDimension other = (FloatDimension) obj;
		// Comparing bits makes NaN equal NaN and 0.0F differ from -0.0F, unlike ==.
		if (Float.floatToIntBits(this.height) != Float.floatToIntBits(other.height)) {
			return false;
		}
		if (Float.floatToIntBits(this.width) != Float.floatToIntBits(other.width)) {
			return false;
		}
		return true;
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return this.getClass().getName() + "[width=" + Float.toString(this.width) + ",height=" + Float.toString(this.height)
        + "]";
	}
}
