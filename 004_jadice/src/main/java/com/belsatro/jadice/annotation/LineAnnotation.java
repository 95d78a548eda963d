package com.belsatro.jadice.annotation;

import com.belsatro.jadice.annotation.AnnotationPageSegmentEvent.EventType;

import java.awt.Polygon;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A LineAnnotation is of a simplified {@link PathAnnotation}. There are only two reference points (p1 and p2) possible.
 * Those can get manipulated (get & set) but also the whole current Annotation can be defined by it (see {@link #setP1(Point2D)}).
 * If the Annotation is being resized (setSize) the points are moved so that the line spans the new size.
 *
 */
public class LineAnnotation extends ShapeBasedAnnotation {
	/* (non-Javadoc)
	 * 
	 * @see com.belsatro.jadice.annotation.ShapeBasedAnnotation#getBounds()
	 */
	@Override
	public Rectangle2D getBounds() {
		return shape.getBounds2D();
	}

	/**
	 * Holds exactly two int vertices; p1 and p2 keep the doubles, and the casts truncate toward
	 * zero, so 2.7 becomes 2 and -2.7 becomes -2.
	 */
	protected Polygon shape;

	/**
	 * These are final and changed only in place; getP1 and getP2 hand out copies, so callers
	 * cannot move a point without an event.
	 */
	protected final Point2D p1 = new Point2D.Double();
	protected final Point2D p2 = new Point2D.Double();
	
	/* (non-Javadoc)
	 * 
	 * @see com.belsatro.jadice.annotation.ShapeBasedAnnotation#getShape()
	 */
	@Override
	public Polygon getShape() {
		return shape;
	}
	
	/**
	 * Will make this Annotations shape fit to both p1 and p2
	 */
	protected void updateShape(LineAnnotation oldClone) {
		// The first call, from the constructor, builds the polygon; later calls overwrite its two
		// vertices.
		if (shape == null) {
			Polygon polygon = new Polygon();
			polygon.addPoint((int) p1.getX(), (int) p1.getY());
			polygon.addPoint((int) p2.getX(), (int) p2.getY());
			shape = polygon;
		}
		
		Polygon polygon = shape;
		polygon.xpoints[0] = (int) p1.getX();
		polygon.ypoints[0] = (int) p1.getY();
		polygon.xpoints[1] = (int) p2.getX();
		polygon.ypoints[1] = (int) p2.getY();
		
		// Required after writing xpoints and ypoints directly, otherwise the Polygon keeps
		// returning its cached old bounds.
		polygon.invalidate();
		
		setModified();
		fireAnnotationChange(oldClone, EventType.PROPERTY_SIZE, oldClone.getShape().getBounds().getSize(), shape.getBounds().getSize());
	}
	
	/**
	 * Default Constructor
	 */
	public LineAnnotation() {
		// Creates the polygon, so shape is never null afterwards, which getBounds relies on.
		updateShape(this);
	}
	
	/**
	 * Gets the points of this LineObject and returns them in an array containing the <sup><b>p1</b></sup>&frasl;<sub>p2</sub> Points
	 */
	public Point2D[] getPoints() {
		return new Point2D[] {getP1(), getP2()};
	}

	/**
	 * Sets the size of this Annotation.
	 * @param width The new x-(width-) size
	 * @param height The new y-(height-) size
	 */
	@Override
	public void setSize(double width, double height) {
		final LineAnnotation oldClone = clone();
		
		// Resizing moves whichever coordinates keep the line's direction, for example p1=(0,0),
		// p2=(10,5) with setSize(20,8) gives p2=(20,8); equal y or x values take the "below" or
		// "right" branch.
		if (p1.getY() < p2.getY()) 
			if (p1.getX() < p2.getX()) {
				//    p1 above and left of p2
				p2.setLocation(p1.getX()+width,p1.getY()+height);
			} else {
				//    p1 above and right of p2
				p1.setLocation(p2.getX()+width,p1.getY());
				p2.setLocation(p2.getX(),p1.getY()+height);
			}
		else 
			if(p1.getX() < p2.getX()) {
				//    p1 below and left of p2
				p1.setLocation(p1.getX(),p2.getY()+height);
				p2.setLocation(p1.getX()+width,p2.getY());
			} else {
				//    p1 below and right of p2
				p1.setLocation(p2.getX()+width,p2.getY()+height);
			}
		updateShape(oldClone);
	}

	/**
	 * Sets this Annotations location by moving both points so that the upper left corner of their bounds lies at the given location.
	 * @param x The new x-location
	 * @param y The new y-location
	 */
	@Override
	public void setLocation(double x, double y) {
		final LineAnnotation oldClone = clone();
		
		// The offset puts the upper left corner of the points' bounds on (x, y): p1=(5,8),
		// p2=(2,10), setLocation(0,0) gives dx=-2, dy=-8, p1=(3,0), p2=(0,2).
		final double dx = x - Math.min(p1.getX(), p2.getX());
		final double dy = y - Math.min(p1.getY(), p2.getY());
		
		p1.setLocation(p1.getX()+dx, p1.getY()+dy);
		p2.setLocation(p2.getX()+dx, p2.getY()+dy);
		updateShape(oldClone);
	}

	@Override
	public LineAnnotation clone() {
		// The new instance builds its own polygon, so the clone never shares vertex arrays with
		// this annotation.
		LineAnnotation clone = new LineAnnotation();
		copyAttributesTo(clone);
		
		clone.setModifyTimestamp(getLastModifiedAt());
		
		return clone;
	}
	
	@Override
	protected void copyAttributesTo(Annotation a) {
		super.copyAttributesTo(a);
		final LineAnnotation l = (LineAnnotation) a;
		l.p1.setLocation(p1);
		l.p2.setLocation(p2);
		
		// Rebuilds the copy's polygon from the copied points, with the copy itself passed as the
		// old state.
		l.updateShape(l);
	}	
	
	/**
	 * Internally sets P1 to newValue and fires an event.
	 * @param newValue The new Point2D for P1
	 */
	public void setP1(Point2D newValue) {
		final LineAnnotation oldClone = clone();

		p1.setLocation(newValue);
		updateShape(oldClone); 
	}

	/**
	 * Internally sets P1 from the two coordinates that get delivered to an Point2D and fires an event.
	 * @param x The new x-coordinate of P1
	 * @param y The new y-coordinate of P1
	 */
	public void setP1(double x, double y) {
		final LineAnnotation oldClone = clone();
		
		p1.setLocation(x, y);
		updateShape(oldClone);
	}
	
	/**
	 * Internally sets P2 to newValue and fires an event.
	 * @param newValue The new Point2D for P2
	 */
	public void setP2(Point2D newValue) {
		final LineAnnotation oldClone = clone();

		p2.setLocation(newValue);
		updateShape(oldClone);
	}
	
	/**
	 * Internally sets P2 from the two coordinates that get delivered to an Point2D and fires an event.
	 * @param x The new x-coordinate of P2
	 * @param y The new y-coordinate of P2
	 */
	public void setP2(double x, double y) {
		final LineAnnotation oldClone = clone();
		
		p2.setLocation(x, y);
		updateShape(oldClone);
	}

	/**
	 * @return p1
	 */
	public Point2D getP1() {
		// Returns a copy; changing it does not move the line.
		return (Point2D) p1.clone();
	}
	
	/**
	 * @return p2
	 */
	public Point2D getP2() {
		return (Point2D) p2.clone();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belsatro.jadice.annotation.ShapeBasedAnnotation#translate(double, double)
	 */
	@Override
	public void translate(double x, double y) {		
		// A zero offset returns before cloning, so no event fires.
		if (x == 0 && y == 0) return;

		final LineAnnotation oldClone = clone();
		
		p1.setLocation(p1.getX()+x, p1.getY()+y);
		p2.setLocation(p2.getX()+x, p2.getY()+y);

		updateShape(oldClone);
	}
}
