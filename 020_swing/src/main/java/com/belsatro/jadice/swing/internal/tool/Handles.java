package com.belsatro.jadice.swing.internal.tool;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.AnnotationPageSegment;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.swing.tool.RenderParameters;

import java.awt.Cursor;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * Helper class util methods for handle drawing and handling
 *
 */
public final class Handles {

    /** Resize cursors clockwise starting at the top-left corner; shifted by one step per 45 degrees of rotation */
    private static final int[] CURSORS = new int[] {
            Cursor.NW_RESIZE_CURSOR,
            Cursor.N_RESIZE_CURSOR,
            Cursor.NE_RESIZE_CURSOR,
            Cursor.E_RESIZE_CURSOR,
            Cursor.SE_RESIZE_CURSOR,
            Cursor.S_RESIZE_CURSOR,
            Cursor.SW_RESIZE_CURSOR,
            Cursor.W_RESIZE_CURSOR };
            
    /**
     * Rotation shifts the cursor clockwise by one step per 45 degrees, e.g. index 1 (top centre)
     * at 90 degrees gives offset 3, E_RESIZE; index 7 at 90 gives 9 % 8 = 1, N_RESIZE. Angles
     * between multiples of 45 round down through integer division.
     */
    private static int getCursorForIndex(int index, RenderControls renderControls) {
        int angle = renderControls.getBaseRenderSettings().getRotation().degrees();
        int offset = index + (angle / 45);
        return CURSORS[offset%8]; 
    }

    /**
     * Generate the handles for drawing a rectangular selection. The Handles start in the top-left corner and continue
     * clockwise.
     *
     * @param selection the rectangle for which to generate the handles
     * @param renderControls the render controls used to pick the cursors according to the rotation
     *
     * @return an array of {@link Handle} instances with a length of 8
     */
    public static final Handle[] getHandlesForRectangleSelection(Rectangle2D selection, RenderControls renderControls) {
        final double x = selection.getX();
        final double y = selection.getY();
        final double centerX = selection.getCenterX();
        final double centerY = selection.getCenterY();
        final double width = selection.getWidth();
        final double height = selection.getHeight();

        // Index order must match CURSORS: corners at even indices and edge centres at odd ones,
        // clockwise from the top-left.
        Handle[] handles = new Handle[8];

        handles[0] = new Handle(x, y, 0, Handle.Type.PRIMARY, getCursorForIndex(0, renderControls));
        handles[1] = new Handle(centerX, y, 1, Handle.Type.PRIMARY, getCursorForIndex(1, renderControls));
        handles[2] = new Handle(x + width, y, 2, Handle.Type.PRIMARY, getCursorForIndex(2, renderControls));
        handles[3] = new Handle(x + width, centerY, 3, Handle.Type.PRIMARY, getCursorForIndex(3, renderControls));
        handles[4] = new Handle(x + width, y + height, 4, Handle.Type.PRIMARY, getCursorForIndex(4, renderControls));
        handles[5] = new Handle(centerX, y + height, 5, Handle.Type.PRIMARY, getCursorForIndex(5, renderControls));
        handles[6] = new Handle(x, y + height, 6, Handle.Type.PRIMARY, getCursorForIndex(6, renderControls));
        handles[7] = new Handle(x, centerY, 7, Handle.Type.PRIMARY, getCursorForIndex(7, renderControls));

        return handles;
    }

    /**
     * Sets the X location of the given {@link RectangularShape}, while preserving its Y, width and height
     *
     * @param target {@link RectangularShape} instance to change <b>X</b>
     * @param x new <b>X</b> value for the given shape
     */
    public static final void setRectangle2D_X(RectangularShape target, double x) {
        target.setFrame(x, target.getY(), target.getWidth(), target.getHeight());
    }

    /**
     * Sets the Y location of the given {@link RectangularShape}, while preserving its X, width and height
     *
     * @param target {@link RectangularShape} instance to change <b>Y</b>
     * @param y new <b>Y</b> value for the given shape
     */
    public static final void setRectangle2D_Y(RectangularShape target, double y) {
        target.setFrame(target.getX(), y, target.getWidth(), target.getHeight());
    }

    /**
     * Sets the width of the given {@link RectangularShape}, while preserving its X, Y and height
     *
     * @param target {@link RectangularShape} instance to change <b>width</b>
     * @param width new <b>width</b> value for the given shape
     */
    public static final void setRectangle2D_Width(RectangularShape target, double width) {
        target.setFrame(target.getX(), target.getY(), width, target.getHeight());
    }

    /**
     * Sets the height of the given {@link RectangularShape}, while preserving its X, Y and width
     *
     * @param target {@link RectangularShape} instance to change <b>height</b>
     * @param height new <b>height</b> value for the given shape
     */
    public static final void setRectangle2D_Height(RectangularShape target, double height) {
        target.setFrame(target.getX(), target.getY(), target.getWidth(), height);
    }

    /**
     * Determines whether there is a {@link Handle} located at the given location. If there is one, it is
     * returned
     *
     * @param mouseLocation the logical location to check for a handle
     * @param renderControls the render controls used to convert the handle size to logical values
     * @param handles the handles which are iterated through to check for handles
     *
     * @return the {@link Handle} instance found at the given location, or <code>null</code> if none was found
     */
    public static Handle findHandleAt(Point2D mouseLocation, RenderControls renderControls, Handle[] handles) {
        // Null or empty handles give null before renderControls is touched.
        if (null == handles || handles.length == 0)
            return null;

        // convert handle dimension to logical values
        final int handleDimension = renderControls.getBaseRenderSettings().deviceToBase(getMaxHandleSize(handles));

        // The hit box is a square the size of the largest handle icon, converted from device
        // pixels to base units, so it keeps its on-screen size at any zoom.
        final Rectangle2D bounds = new Rectangle2D.Double(0, 0, handleDimension, handleDimension);

        // Integer half, e.g. dimension 9 gives mid 4, so the box spans x-4 to x+5.
        final int mid = handleDimension / 2;

        Point2D handleLocation;
        // Where handle boxes overlap, as on very small selections, the first hit in array order
        // wins.
        for (final Handle handle : handles) {
            handleLocation = handle.getLocation();

            bounds.setFrame(handleLocation.getX() - mid, handleLocation.getY() - mid, bounds.getWidth(),
                    bounds.getHeight());

            if (bounds.contains(mouseLocation))
                return handle;
        }
        return null;
    }

    /**
     * Returns the logical bounding box of the given {@link Annotation}
     *
     * @param annotation the annotation to compute bounding box for
     *
     * @return the bounding box
     */
    public static final Rectangle2D getAnnotationBoundingBox(Annotation annotation) {
        return AnnotationPageSegment.getAnnotationRenderer(annotation).getLogicalBoundingBox();
    }

    /**
     * Computes the union (the inclusive bounds) for the given annotations, and return the result.
     *
     * @param annotations the collection of annotations
     * @return the union
     */
    public static Rectangle2D getUnionBounds(Collection<Annotation> annotations) {
        final Rectangle2D result = new Rectangle2D.Double();
        boolean first = true;

        // A first-element flag keeps the origin out of the union, and an empty collection
        // returns the empty rectangle at (0,0). A box with zero width or height still adds its
        // extent to the union.
        for (Annotation annotation : annotations) {
            if (first) {
                result.setRect(getAnnotationBoundingBox(annotation));
                first = false;
            } else
                result.add(getAnnotationBoundingBox(annotation));
        }
        return result;
    }

    /**
     * Grows the given {@link Rectangle2D} on every side by the maximum dimension of the given Handles
     *
     * @param r the rectangle to resize
     * @param handles the Handles to use as dimension enlargement
     */
    public static void expandRectangleByHandleSize(Rectangle2D r, Handle[] handles) {
        // Grows by the icon size in device pixels without conversion, e.g. 8 turns (10,10,100,50)
        // into (2,2,116,66).
        final int grow = getMaxHandleSize(handles);

        r.setFrame(r.getX() - grow, r.getY() - grow, r.getWidth() + (2 * grow), r.getHeight() + (2 * grow));
    }

    protected static int getMaxHandleSize(Handle[] handles) {
        // Starting at 1 keeps the size positive, also for an empty array.
        int max = 1;
        for (Handle handle : handles) {
            Icon icon = getHandleIcon(handle);

            max = Math.max(max, Math.max(icon.getIconWidth(), icon.getIconHeight()));
        }
        return max;
    }
    
    /**
     * Paints the handles to the screen. The coordinates of the handle are transformed to device coordinates using the
     * location transformation specified in the given renderParameters.
     *
     * @param handles handles to paint
     * @param renderParameters the parameters providing transform, graphics and view component
     */
    public static void paintHandles(Handle[] handles, RenderParameters renderParameters) {
        final Point2D.Double tmpPoint = new Point2D.Double();
        for (Handle handle : handles) {
            Point2D logicalLocation = handle.getLocation();
            // The transform maps logical handle coordinates to device pixels; tmpPoint is reused
            // across iterations.
            renderParameters.getTransform().transform(logicalLocation, tmpPoint);

            final Icon handleIcon = getHandleIcon(handle);
            // The icon is centred on the transformed point; odd sizes lean one pixel right and
            // down, e.g. width 9 covers x-4 to x+4.
            final int iconHalfWidth = handleIcon.getIconWidth() / 2;
            final int iconHalfHeight = handleIcon.getIconHeight() / 2;
            handleIcon.paintIcon(renderParameters.getViewComponent(), renderParameters.getGraphics(),
                    (int)tmpPoint.getX() - iconHalfWidth,
                    (int)tmpPoint.getY() - iconHalfHeight);
        }
    }

    /**
     * Returns the icon to use for the given {@link Handle}
     *
     * @param handle the {@link Handle} for which to get the icon
     * @return the icon to use
     */
    protected static Icon getHandleIcon(Handle handle) {
        final String key;
        switch (handle.getType()) {
        case PRIMARY:
            key = "green"; //$NON-NLS-1$
            break;
        case SECONDARY:
            key = "blue"; //$NON-NLS-1$
            break;
        case ROTATION:
            key = "yellow"; //$NON-NLS-1$
            break;
        // Not reached for the current Type constants; any new constant falls back to the white
        // icon.
        default:
            key = "white"; //$NON-NLS-1$
            break;
        }

        // Icons come from the UIManager defaults under Jadice.handles.handle. plus the colour key,
        // so they must be installed before handles are painted or measured.
        return UIManager.getIcon("Jadice.handles.handle." + key); //$NON-NLS-1$
    }
}
