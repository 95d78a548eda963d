/*
 * Holds a rectangle-style annotation whose shape is an Ellipse2D, so its bounds are the ellipse's
 * frame. Each mutator first snapshots a clone and the old bounds, then reframes the shape, marks
 * the annotation modified, and fires a change event with the snapshot and the old and new values.
 */
package com.belsatro.jadice.annotation;

import com.belsatro.jadice.annotation.AnnotationPageSegmentEvent.EventType;

import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;

/**
 * This Annotation essentially is a {@link RectangleAnnotation} however where the edges are joined, 
 * so in fact the content of this Annotation is inscribed in an Ellipse - hence the name.
 *
 */
public class EllipseAnnotation extends RectangleAnnotation {
	/**
	 * Default constructor
	 */
	public EllipseAnnotation() {
		// Replaces the inherited Rectangle2D with a unit ellipse, so every later setFrame call
		// reshapes an ellipse.
		shape = new Ellipse2D.Double(0, 0, 1, 1);
	}
	
	/* (non-Javadoc)
	 * 
	 * @see com.belsatro.jadice.annotation.RectangleAnnotation#translate(double, double)
	 */
	@Override
	public void translate(double x, double y) {
		// A zero offset returns at once, without cloning, marking modified or firing an event.
		if (x == 0 && y == 0) return;

		// The snapshot must be taken before setFrame so that listeners receive the state from
		// before the change.
		final EllipseAnnotation oldClone = clone();
		final Rectangle2D oldBounds = getBounds();
		
		shape.setFrame(oldBounds.getX()+x, oldBounds.getY()+y, oldBounds.getWidth(), oldBounds.getHeight());
		setModified();
		fireAnnotationChange(oldClone, EventType.PROPERTY_LOCATION, oldBounds, shape.getBounds().getLocation());
	}
	
	/* (non-Javadoc)
	 * 
	 * @see com.belsatro.jadice.annotation.RectangleAnnotation#setSize(double, double)
	 */
	@Override
	public void setSize(double width, double height) {
		final EllipseAnnotation oldClone = clone();
		final Rectangle2D oldBounds = getBounds();
		
		// Only width and height change; for example, bounds (10,20,5,5) with setSize(30,40) give
		// the frame (10,20,30,40).
		shape.setFrame(new Rectangle2D.Double(oldBounds.getX(), oldBounds.getY(), width, height));
		setModified();
		fireAnnotationChange(oldClone, EventType.PROPERTY_SIZE, oldBounds.getBounds().getSize(), shape.getBounds().getSize());
	}


	/* (non-Javadoc)
	 * 
	 * @see com.belsatro.jadice.annotation.RectangleAnnotation#setLocation(double, double)
	 */
	@Override
	public void setLocation(double x, double y) {
		final EllipseAnnotation oldClone = clone();
		final Rectangle2D oldBounds = getBounds();

		shape.setFrame(new Rectangle2D.Double(x, y, oldBounds.getWidth(), oldBounds.getHeight()));
		setModified();
		fireAnnotationChange(oldClone, EventType.PROPERTY_LOCATION, oldBounds.getBounds().getLocation(), shape.getBounds().getLocation());
	}

	@Override
	public EllipseAnnotation clone() {
		EllipseAnnotation clone = new EllipseAnnotation();
		copyAttributesTo(clone);
		
		// The copy keeps this annotation's last-modified time.
		clone.setModifyTimestamp(getLastModifiedAt());
		
		return clone;
	}
	
	/* (non-Javadoc)
	 * 
	 * @see com.belsatro.jadice.annotation.RectangleAnnotation#copyAttributesTo(com.belsatro.jadice.annotation.Annotation)
	 */
	@Override
	protected void copyAttributesTo(Annotation a) {
		super.copyAttributesTo(a);
		
		final EllipseAnnotation annotation = (EllipseAnnotation) a;
		// The inherited copy only reframes the target's ellipse; this gives the target its own
		// copy, so later changes to one shape do not affect the other.
		annotation.shape = (Ellipse2D) shape.clone();
	}
	
	/* (non-Javadoc)
	 * 
	 * @see com.belsatro.jadice.annotation.RectangleAnnotation#getShape()
	 */
	@Override
	public RectangularShape getShape() {
		// Returns the live shape rather than a copy, so changes made through it bypass the events.
		return shape;
	}
}
