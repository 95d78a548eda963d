package com.belsatro.jadice.annotation;

import com.belsatro.jadice.document.Resolution;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * Base class for shape-based annotations.
 * 
 * <p>This class provides some of the base functionality which is needed to use with simple shapes like 
 * ellipses or polygons (those can be defined by a {@link Shape} object). Those annotations usually support
 * some basic operations like {@link Annotation#setSize(double, double) setSize} or {@link #translate(double, double) translate}.</p>
 * 
 * @see Annotation
 *
 */
public abstract class ShapeBasedAnnotation extends Annotation {
	/** The line width. */
	protected float lineWidth;

	/** Whether the line should by used to paint the shape-outline.*/
	protected boolean linePainted;

	/** Whether the shape should be painted with {@link #fillColor}.*/
	protected boolean filled;
	
	/** Property that defines whether this annotation can be resized by the user interactively. */
	protected boolean allowResize = true;
	
	/** The fill color. Defaults to {@link Color#BLACK}. */
	protected Color fillColor = Color.BLACK;

	/** The stroke color. Defaults to {@link Color#BLACK}. */
	protected Color strokeColor = Color.BLACK;
	
	/** Flag that indicates whether the annotation is shown in reduced (iconified) state. */
	protected boolean iconified = false;
	
	public float getLineWidth() {
		return lineWidth;
	}

	/**
	 * Sets the width of the outline/the {@link #strokeColor} stroke.
	 * 
	 * <p>If the current line width is changed an 
	 * {@link AnnotationPageSegmentEvent} of type {@link AnnotationPageSegmentEvent.EventType#PROPERTY_LINE_WIDTH}
	 * is fired.</p>
	 * 
	 * @param lineWidth 
	 * 	 The width of the annotation outline.
	 */
	public void setLineWidth(float lineWidth) {
		// Exact float comparison: setting the same width again fires no event and leaves the
		// modified state alone.
		if (this.lineWidth != lineWidth) {
			// The snapshot is taken before any field changes, so listeners get the state from
			// before the new width.
			Annotation oldState = clone();
			
			float oldLineWidth = this.lineWidth;
			this.lineWidth = lineWidth;
			setModified();

			fireAnnotationChange(oldState, AnnotationPageSegmentEvent.EventType.PROPERTY_LINE_WIDTH,
					oldLineWidth, this.lineWidth);
		}
	}

	/**
	 * creates a RGB color with alpha value
	 * 
	 * @param c
	 *            color
	 * @param alpha
	 *            alpha value with range 0 .. 1
	 * 
	 * @return a color in RGB color space with new alpha value
	 */
	protected static Color createColorWithAlpha(Color c, float alpha) {
		// The alpha is truncated, not rounded: 0.5 gives 127, not 128. An alpha outside 0..1 gives
		// a component outside 0..255, which Color rejects with an IllegalArgumentException.
		return new Color(c.getRed(), c.getGreen(), c.getBlue(),
				(int) (alpha * 255));
	}

	public boolean isFilled() {
		return filled;
	}

	/**
	 * Defines whether the shape should be filled.
	 * 
	 * <p>If the current filled state is changed an 
	 * {@link AnnotationPageSegmentEvent} of type {@link AnnotationPageSegmentEvent.EventType#PROPERTY_FILLED}
	 * is fired.</p>
	 * @param isFilled
	 * 		Whether the shapes outline should be filled with {@link #fillColor}.
	 */
	public void setFilled(boolean isFilled) {
		if (this.filled != isFilled) {
			// The old value is boxed before the field is overwritten, so the event reports the
			// previous state.
			Object oldVal = this.filled ? Boolean.TRUE : Boolean.FALSE;
			this.filled = isFilled;
			setModified();

			fireAnnotationChange(this, AnnotationPageSegmentEvent.EventType.PROPERTY_FILLED,
					oldVal, this.filled ? Boolean.TRUE : Boolean.FALSE);
		}
	}

	public boolean isLinePainted() {
		return linePainted;
	}

	/**
	 * Defines whether the outline/the {@link #strokeColor} stroke should be painted.
	 * 
	 * <p>If the current line painted state is changed an 
	 * {@link AnnotationPageSegmentEvent} of type {@link AnnotationPageSegmentEvent.EventType#PROPERTY_LINE_PAINTED}
	 * is fired.</p>
	 * 
	 * @param isDrawn A flag whether the annotation border should be drawn
	 */
	public void setLinePainted(boolean isDrawn) {
		if (this.linePainted != isDrawn) {
			// The snapshot must come before the flag changes so that it holds the old line-painted
			// state.
			Annotation oldShape = clone();

			Object oldVal = this.linePainted ? Boolean.TRUE : Boolean.FALSE;
			this.linePainted = isDrawn;
			setModified();

			fireAnnotationChange(oldShape, AnnotationPageSegmentEvent.EventType.PROPERTY_LINE_PAINTED,
					oldVal, this.linePainted ? Boolean.TRUE : Boolean.FALSE);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>This function fires an {@link AnnotationPageSegmentEvent} of type {@link AnnotationPageSegmentEvent.EventType#PROPERTY_LOCATION}.</p>
	 */
	@Override
	public void setLocation(double x, double y) {
		// Clone before translating, so the event carries the location from before the move.
		Annotation oldAnnotation = clone();

		// The delta moves the upper-left corner of the shape bounds to (x, y). For example, bounds
		// at (10, 20) with setLocation(50, 60) translate by (40, 40).
		Rectangle2D bounds = getShape().getBounds2D();

		boolean doFireAnnotationEvents = isDoFireAnnotationEvents();
		// Events are muted during translate so that only the single PROPERTY_LOCATION event below
		// fires. The caller's previous flag is restored rather than forced to true.
		setDoFireAnnotationEvents(false);
		translate(x - bounds.getX(), y - bounds.getY());
		setModified();
		setDoFireAnnotationEvents(doFireAnnotationEvents);

		fireAnnotationChange(oldAnnotation, AnnotationPageSegmentEvent.EventType.PROPERTY_LOCATION, bounds
				.getBounds().getLocation(), this.getBounds().getBounds()
				.getLocation());
	}

	@Override
	protected void copyAttributesTo(Annotation annotation) {
		super.copyAttributesTo(annotation);

		// The target must be a ShapeBasedAnnotation; any other type throws a ClassCastException.
		ShapeBasedAnnotation sba = (ShapeBasedAnnotation)annotation;
		
		sba.iconified = iconified;
		sba.allowResize = this.allowResize;
		sba.filled = this.filled;
		sba.linePainted = this.linePainted;
		sba.lineWidth = this.lineWidth;
		// fillColor is assigned by reference, while strokeColor gets a new Color with the same
		// RGBA. A null source value leaves the target's own stroke color unchanged.
		sba.fillColor = this.fillColor;
		
		if (strokeColor != null) {
			sba.strokeColor = new Color(strokeColor.getRed(), strokeColor.getGreen(), strokeColor.getBlue(), strokeColor.getAlpha());
		}

		// The resolution is cloned so the copy does not share it. A null source value leaves the
		// target's existing resolution unchanged.
		if (strokeResolution != null) {
			sba.strokeResolution = strokeResolution.clone();
		}
		
		sba.setType(getType());
	}
	
	/**
	 * Special accessor for the subclasses to provide their abstract shape to this class.
	 * 
	 * @return the shape of the specific extension; may not be <code>null</code>
	 */
	public abstract Shape getShape();

	/**
	 * Query whether resizing of this shape is allowed.
	 * 
	 * @return <code>true</code> if this shape may be resized, <code>false</code> otherwise
	 */
	public boolean isAllowResize() {
		return allowResize;
	}

	/**
	 * Set whether resizing of this shape is allowed.
	 * 
	 * <p>This is a hint to a UI and therefore the annotation itself doesn't enforce that behavior.</p>
	 * 
	 * @param allowResize
	 *            <code>true</code> if this shape may be resized, <code>false</code> otherwise
	 *            
	 * <p>If the current allow resize state is changed an 
	 * {@link AnnotationPageSegmentEvent} of type {@link AnnotationPageSegmentEvent.EventType#PROPERTY_ALLOW_RESIZE}
	 * is fired.</p>
	 */
	public void setAllowResize(boolean allowResize) {
		if (this.allowResize != allowResize) {
			boolean oldAllowResize = this.allowResize;
			this.allowResize = allowResize;
			setModified();

			fireAnnotationChange(this, AnnotationPageSegmentEvent.EventType.PROPERTY_ALLOW_RESIZE,
					oldAllowResize, allowResize);
		}
	}
	
	public Color getFillColor() {
		return fillColor;
	}

	/**
	 * Set the color that shall be used to fill the shape
	 * 
	 * <p>If the current fill color is changed an 
	 * {@link AnnotationPageSegmentEvent} of type {@link AnnotationPageSegmentEvent.EventType#PROPERTY_FILL_COLOR}
	 * is fired.</p>
	 * 
	 * @param fillColor
	 *            the non <code>null</code> {@link Color} to use for filling.
	 */
	public void setFillColor(Color fillColor) {
		// A null color is ignored, which keeps fillColor non-null so the equals call below cannot
		// fail.
		if (fillColor == null) {
			return;
		}
		
		if (!this.fillColor.equals(fillColor)) {
			Object oldVal = this.fillColor;
			this.fillColor = fillColor;
			setModified();

			fireAnnotationChange(this, AnnotationPageSegmentEvent.EventType.PROPERTY_FILL_COLOR,
					oldVal, fillColor);
		}
	}

	/**
	 * Set the color that shall be used to stroke the annotation.
	 * 
	 * <p>If the current stroke color is changed an 
	 * {@link AnnotationPageSegmentEvent} of type {@link AnnotationPageSegmentEvent.EventType#PROPERTY_STROKE_COLOR}
	 * is fired.</p>
	 *  
	 * @param strokeColor
	 *            the non <code>null</code> {@link Color} to use for stroking.
	 */
	public void setStrokeColor(Color strokeColor) {
		// A null color is ignored, which keeps strokeColor non-null for the equals call below.
		if (strokeColor == null) {
			return;
		}

		if (!this.strokeColor.equals(strokeColor)) {
			Object oldVal = this.strokeColor;
			this.strokeColor = strokeColor;
			setModified();

			fireAnnotationChange(this, AnnotationPageSegmentEvent.EventType.PROPERTY_STROKE_COLOR,
					oldVal, strokeColor);
		}
	}
	
	public Color getStrokeColor() {
		return strokeColor;
	}

	@Override
	abstract public Rectangle2D getBounds();
	
	/**
	 * The resolution of the stroke; <code>null</code> if none is set.
	 */
	protected Resolution strokeResolution = null;
	
	public Resolution getStrokeResolution() {
		return strokeResolution;
	}

	public void setStrokeResolution(Resolution strokeResolution) {
		// Unlike the other setters, this one fires no event and does not call setModified.
		this.strokeResolution = strokeResolution;		
	}
	
	public boolean isIconified() {
		return iconified;
	}

	public void setIconified(boolean iconified) {
		// This fires no event and does not call setModified.
		this.iconified = iconified;
	}

}
