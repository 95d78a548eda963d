package com.belsatro.jadice.swing.tool;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.util.base.Numbers;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

/**
 * Represents a {@link MouseEvent} that occurred within a ViewComponent.
 *
 */
public class MouseEditEvent extends EditEvent {

    private static final long serialVersionUID = 1L;

    private final MouseEvent mouseEvent;

    MouseEditEvent(final JComponent source, final MouseEvent mouseEvent, final Page page, final int pageIndex, final Rectangle pageBounds, final RenderControls pageRenderControls) {
        super(source, mouseEvent, page, pageIndex, pageBounds, pageRenderControls);
        this.mouseEvent = mouseEvent;
    }

    // delegated methods from MouseEvent

    public int getButton() {
        return mouseEvent.getButton();
    }

    public int getClickCount() {
        return mouseEvent.getClickCount();
    }

    /**
     * @return a point relative to the page bounds
     * @see #isWithinPageBounds()
     */
    public Point getPoint() {
        // MouseEvent.getPoint returns a new Point, so translating it leaves the event unchanged.
        final Point point = mouseEvent.getPoint();
        if (hasPageContext()) {
            // Example: a click at (150, 220) on a page drawn at (100, 200) gives (50, 20). Without
            // a page the point stays in view coordinates.
            point.translate(-pageBounds.x, -pageBounds.y);
        }
        return point;
    }

    /**
     * Convenience method which provides a bounds constrained version of
     * {@link #getPoint()}. It constrains the point to fall within the
     * bounds.
     *
     * @return {@link #getPoint()} clamped to the size of {@link #getRenderedSize()}
     */
    public Point getConstrainedPoint() {
        if (!hasPageContext()) {
            throw new IllegalStateException("Can't provide this information unless I have a context page");
        }
        final Point point = mouseEvent.getPoint();
        point.translate(-pageBounds.x, -pageBounds.y);
        // Both ends are inclusive. On a page 800 wide, x 950 becomes 800 and x -10 becomes 0.
        point.x = Numbers.clamp(point.x, 0, pageBounds.width);
        point.y = Numbers.clamp(point.y, 0, pageBounds.height);
        return point;
    }

    /**
     * Translates the equivalent of {@link #getPoint()} into document coordinates.
     *
     * @see RenderSettings#getInverseTransform(Dimension)
     * @see #getPoint()
     */
    public Point2D getDocumentPoint() {
    	if (!hasPageContext()) {
    		throw new IllegalStateException("Can't provide this information unless I have a context page");
    	}
    	// The inverse transform maps page-relative pixels back into document units, using the base
    	// render settings and the page size.
    	return getPageRenderControls().getBaseRenderSettings().getInverseTransform(getPage().getSize()).transform(getPoint(), null);
    }

    /**
     * Like the equivalent of {@link #getConstrainedPoint()} but translated into document coordinates.
     *
     * @see RenderSettings#getInverseTransform(Dimension)
     * @see #getConstrainedPoint()
     */
    public Point2D getConstrainedDocumentPoint() {
    	if (!hasPageContext()) {
    		throw new IllegalStateException("Can't provide this information unless I have a context page");
    	}
    	return getPageRenderControls().getBaseRenderSettings().getInverseTransform(getPage().getSize()).transform(getConstrainedPoint(), null);
    }

    /** @return the x-coordinate in view component coordinates */
    public int getX() {
        // Unlike getPoint, this value is not made relative to the page.
        return mouseEvent.getX();
    }

    /** @return the y-coordinate in view component coordinates */
    public int getY() {
        return mouseEvent.getY();
    }

    @Override
    public MouseEvent getInputEvent() {
        return (MouseEvent) inputEvent;
    }

    /**
     * @return if the mouse event occured on a page or in a blank space
     */
    public boolean isWithinPageBounds() {
        if (!hasPageContext()) {
            return false;
        }
        // The raw view point is tested because the rendered bounds are also in view coordinates;
        // the page-relative getPoint would not match them.
        return getRenderedPageBounds().contains(mouseEvent.getPoint());
    }
}
