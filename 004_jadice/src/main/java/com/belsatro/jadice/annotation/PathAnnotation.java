package com.belsatro.jadice.annotation;

import com.belsatro.jadice.annotation.AnnotationPageSegmentEvent.EventType;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Specialization of a {@link ShapeBasedAnnotation} in which the content is represented by a vector graphic path containing a sequence 
 * of connected lines/curves.
 */
public class PathAnnotation extends ShapeBasedAnnotation {
	protected Path2D path = new GeneralPath();
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belsatro.jadice.annotation.ShapeBasedAnnotation#setSize(double, double)
	 */
	@Override
	public void setSize(double width, double height) {
		Annotation oldClone = clone();
		
		// Events are switched off while the nested translate runs, so listeners see a single
		// PROPERTY_SIZE event; the previous flag is restored afterwards rather than forced on.
		final boolean doFireAnnotationEvents = isDoFireAnnotationEvents();
		setDoFireAnnotationEvents(false);
		// Scaling about the origin also moves the path, so translate restores the old corner, and
		// the divisor of at least 1 avoids dividing by zero. For bounds (10,10,4,2) with
		// setSize(8,6), scaling by (2,3) gives (20,30,8,6), then the path is shifted by (-10,-20).
		final Rectangle2D oldBounds  = getBounds();
		
		/* grow the path to the new size */
		path.transform(AffineTransform.getScaleInstance(
				width / Math.max(1.0d, oldBounds.getWidth()), 
				height / Math.max(1.0d, oldBounds.getHeight())));
		
		/* translate the path on top of the original left/upper corner */
		translate(oldBounds.getX()-getBounds().getX(), oldBounds.getY()-getBounds().getY());
		
		setModified();
		setDoFireAnnotationEvents(doFireAnnotationEvents);
		fireAnnotationChange(oldClone, EventType.PROPERTY_SIZE, oldBounds.getBounds().getSize(), path.getBounds().getSize());
	}

	@Override
	public Annotation clone() {
		PathAnnotation clone = new PathAnnotation();
		copyAttributesTo(clone);
		
		clone.setModifyTimestamp(getLastModifiedAt());
		
		return clone;
	}
	
	@Override
	protected void copyAttributesTo(Annotation a) {
		super.copyAttributesTo(a);
		((PathAnnotation) a).path = (Path2D) path.clone();
	}
	
	/**
	 * Get the PathIterator
	 * @return the PathIterator
	 */
	public PathIterator getPathIterator() {
		return path.getPathIterator(null);
	}
	
	/**
	 * Add a point to the path
	 * @param p the (not <code>null</code>) point
	 */
	public void addPoint(Point2D p) {
		// A snapshot taken before the change, used as the old value in the event.
		final GeneralPath oldClone = new GeneralPath(path);
		final Annotation oldAnnotation = clone();
		// An empty path must start with moveTo, because Path2D rejects lineTo before an initial
		// moveTo.
		if (path.getPathIterator(null).isDone()) {
			path.moveTo(p.getX(), p.getY());
		} else {
			path.lineTo(p.getX(), p.getY());
		}
		
		setModified();
		fireAnnotationChange(oldAnnotation, EventType.PROPERTY_PATH, oldClone, new GeneralPath(path));
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belsatro.jadice.annotation.ShapeBasedAnnotation#getBounds()
	 */
	@Override
	public Rectangle2D getBounds() {
		return path.getBounds2D();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belsatro.jadice.annotation.ShapeBasedAnnotation#getShape()
	 */
	@Override
	public Path2D getShape() {
		return path;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belsatro.jadice.annotation.ShapeBasedAnnotation#translate(double, double)
	 */
	@Override
	public void translate(double x, double y) {
		// A zero offset returns without cloning or firing.
		if (x == 0 && y == 0) return;
		
		final Annotation oldClone = clone();
		
		final Rectangle2D oldBounds = getBounds();
        path.transform(AffineTransform.getTranslateInstance(x, y));

		setModified();
		fireAnnotationChange(oldClone, EventType.PROPERTY_LOCATION, oldBounds, getBounds());
	}
	
	/**
	 * Replace the path with the given path.
	 * @param path the path
	 */
	public void setPath(Path2D path) {
		Annotation oldClone = clone();
		final GeneralPath oldPath = new GeneralPath(this.path);
		// Stores the given instance itself, so later changes by the caller alter this annotation.
		this.path = path;
		
		setModified();
		fireAnnotationChange(oldClone, EventType.PROPERTY_PATH, oldPath, new GeneralPath(path));
	}
	
	/**
	 * Get the path
	 * @return the path
	 */
	public Path2D getPath() {
		// Returns a copy; changes to it do not affect the annotation.
		return (Path2D) path.clone();
	}
	
	/**
	 * Close the path
	 */
	public void close() {
		// An empty path has nothing to close, so it returns without an event.
		if (path.getPathIterator(null).isDone()) return;
		
		final Annotation oldClone = clone();
		final GeneralPath oldPath = new GeneralPath(path);
		path.closePath();
		
		setModified();
		fireAnnotationChange(oldClone, EventType.PROPERTY_PATH, oldPath, new GeneralPath(path));
	}
	
	/**
	 * Unclose the path
	 */
	public void unclose() {
		// Clone, then reset, keeps the path's type and winding rule but drops its segments.
		final Path2D path = (Path2D) this.path.clone();
        /* rebuild the path from the original segments */
        path.reset();
		
		// Segments are read as floats, so the rebuilt coordinates are rounded to float precision.
		float[] seg  = new float[6];
		PathIterator pathIter = getPathIterator();
		
		// Loop (per segment) over the original path
		while(!pathIter.isDone()) {
			switch (pathIter.currentSegment(seg)) {
			// Starting with a Moveto
			case PathIterator.SEG_MOVETO:
				path.moveTo(seg[0], seg[1]);
				break;
			// Quadratic curve with only one control point
			case PathIterator.SEG_QUADTO:
				path.quadTo(seg[0], seg[1], seg[2], seg[3]);
				break;
			// Curve with two control points
			case PathIterator.SEG_CUBICTO:
				path.curveTo(seg[0], seg[1], seg[2], seg[3], seg[4], seg[5]);
				break;
			// Straight line
			case PathIterator.SEG_LINETO:
				path.lineTo(seg[0], seg[1]);
				break;
			// Closing: only kept if it is not the last segment
			case PathIterator.SEG_CLOSE:
				// The iterator advances before the test, so only a trailing close is dropped: M L
				// L Z becomes M L L, while M L Z M L stays unchanged. The continue skips the
				// second next().
				pathIter.next();
				if (!pathIter.isDone())
					path.closePath();
				continue;
			}
			
			pathIter.next();
		}
		// Goes through setPath, so the change produces one PROPERTY_PATH event and a modification.
		setPath(path);
	}
	
    /**
     * If the path is empty, the given location is added as its first 
     * point via {@link #addPoint(Point2D)} instead of moving the path 
     * with <code>super.setLocation(...)</code>. This allows you to 
     * construct a path by calling <code>path.setLocation(p1)</code>, 
     * <code>path.addPoint(p2)</code>, 
     * <code>path.addPoint(p3)</code> ... 
     * <code>path.addPoint(pn)</code>.
     */
    @Override
    public void setLocation(double x, double y) {
    	// getPath returns a copy, which is used here only for the emptiness test.
    	final Path2D path = getPath();
        if (path.getPathIterator(null).isDone()) {
        	// On an empty path the location becomes the first point, added by moveTo.
        	addPoint(new Point2D.Double(x, y));
        } else {
        	super.setLocation(x, y);
        }
    }
}
