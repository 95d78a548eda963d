package com.belsatro.jadice.annotation;

import com.belsatro.jadice.annotation.AnnotationPageSegmentEvent.EventType;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;

/**
 * Specialization of a {@link ShapeBasedAnnotation} in which the content 
 * is a <code>RectangularShape</code>.
 * 
 * @see AnnotationPageSegment
 * @see AnnotationFactory
 */
public class RectangleAnnotation extends ShapeBasedAnnotation {
	/**
	 * This object is kept and only its frame is changed, so a subclass's shape type, such as
	 * Ellipse2D, survives every resize and move.
	 */
	protected RectangularShape shape = new Rectangle2D.Double(0, 0, 1, 1);
	
	/**
	 * Sets the size of this Annotation.
	 * @param width The new x- (width-) size
	 * @param height The new y- (height-) size
	 */
	@Override
	public void setSize(double width, double height) {
		RectangleAnnotation oldClone = clone();
		Dimension oldSize = getBounds().getBounds().getSize();
		// x and y come from the current bounds, so resizing keeps the upper left corner fixed.
		setRectangle(new Rectangle2D.Double(getBounds().getX(), getBounds().getY(), width, height));
		setModified();
		fireAnnotationChange(oldClone, EventType.PROPERTY_SIZE, oldSize, getRectangle().getBounds().getSize());
	}
	
	/**
	 * Sets the location of this Annotation.
	 * @param x The new x-location
	 * @param y The new y-location
	 */
	@Override
	public void setLocation(double x, double y) {
		RectangleAnnotation oldClone = clone();
		Point oldLocation = getBounds().getBounds().getLocation();
		// Width and height come from the current frame, so only the position changes.
		setRectangle(new Rectangle2D.Double(x, y, getRectangle().getBounds2D().getWidth(), getRectangle().getBounds2D().getHeight()));
		setModified();
		// Event values are integer Points from getBounds(), so a fractional x of 2.6 is reported
		// as 2.
		fireAnnotationChange(oldClone, EventType.PROPERTY_LOCATION, oldLocation, getBounds().getBounds().getLocation());
	}

	@Override
	public RectangleAnnotation clone() {
		RectangleAnnotation clone = new RectangleAnnotation();
		copyAttributesTo(clone);
		
		clone.setModifyTimestamp(getLastModifiedAt());
		
		return clone;
	}
	
	/* (non-Javadoc)
	 * 
	 * @see com.belsatro.jadice.annotation.Annotation#copyAttributesTo(com.belsatro.jadice.annotation.Annotation)
	 */
	@Override
	protected void copyAttributesTo(Annotation a) {
		// setRectangle copies the frame into the target's own shape, so the target keeps its shape
		// type.
		super.copyAttributesTo(a);
		((RectangleAnnotation) a).setRectangle((Rectangle2D) getRectangle().clone());
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belsatro.jadice.annotation.ShapeBasedAnnotation#translate(double, double)
	 */
	@Override
	public void translate(double x, double y) {
		if (x == 0 && y == 0) return;
		Rectangle2D bounds = getBounds();
		// Delegates to setLocation, which clones and fires the PROPERTY_LOCATION event; a zero
		// offset returns first without an event.
		setLocation(bounds.getX() + x, bounds.getY() + y);
	}
	
	/**
	 * Get the shape representing this annotation.
	 * @return the shape
	 */
	@Override
	public RectangularShape getShape() {
		return (RectangularShape) shape.clone();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belsatro.jadice.annotation.ShapeBasedAnnotation#getBounds()
	 */
	@Override
	public Rectangle2D getBounds() {
		return getRectangle().getBounds2D();
	}
	
	/**
	 * Replace the existing rectangle with the given rectangle.
	 * @param rectangle the rectangle
	 */
	public void setRectangle(Rectangle2D rectangle) {
		shape.setFrame(rectangle);
	}
	
	/**
	 * Get the existing rectangle.
	 * @return the rectangle
	 */
	public Rectangle2D getRectangle() {
		// getBounds2D builds a new rectangle, so changing the result does not change the
		// annotation.
		return shape.getBounds2D();
	}
}
