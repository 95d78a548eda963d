package com.belsatro.jadice.swing.internal.tool;

import java.awt.Cursor;
import java.awt.geom.Point2D;

/**
 * Drawing Handle to show at a geometrical location
 *
 */
public class Handle {

    /**
     * Designate what kind of position the handle marks
     */
    public static enum Type {
        /**
         * Designates a primary handle, usually representing a main edge of a selection
         */
        PRIMARY,

        /**
         * Designates a secondary handle, usually representing a center edge of a selection
         */
        SECONDARY,

        /**
         * Designates a rotation handle
         */
        ROTATION
    }

    /**
     * Identifies the handle within its set; Handles numbers them 0 to 7 clockwise from the
     * top-left corner.
     */
    private final int index;
    private final Point2D location;
    private final Cursor cursor;
    private final Type type;
    /**
     * -1 when a Cursor instance was given; otherwise a predefined Cursor type id.
     */
    private final int predefinedCursor;

    /**
     * Create a handle of the given {@link Type} for the given location with the given predefined cursor type
     *
     * @param x the x location for the handle
     * @param y the y location for the handle
     * @param index the index of the handle
     * @param type the type of the Handle (see {@link Type})
     * @param predefinedCursor the id of the predefined cursor
     *
     * @see Cursor#getPredefinedCursor(int)
     */
    public Handle(double x, double y, int index, Type type, int predefinedCursor) {
        this.index = index;
        this.predefinedCursor = predefinedCursor;
        // The cursor stays null, so getCursor looks up predefinedCursor on each call.
        this.cursor = null;
        this.location = new Point2D.Double(x, y);
        this.type = type;
    }

    /**
     * Create a handle of the given {@link Type} for the given location with the given cursor
     *
     * @param x the x location for the handle
     * @param y the y location for the handle
     * @param index the index of the handle
     * @param type the type of the Handle (see {@link Type})
     * @param cursor the cursor instance to use when mouse is over the handle
     */
    public Handle(double x, double y, int index, Type type, Cursor cursor) {
        this.index = index;
        this.cursor = cursor;
        this.predefinedCursor = -1;
        this.location = new Point2D.Double(x, y);
        this.type = type;
    }

    /**
     * Return the logical location of the handle
     *
     * @return the logical location
     */
    public Point2D getLocation() {
        // Returns the internal point itself; changing it moves the handle.
        return location;
    }

    /**
     * Gets the type of this handle (see {@link Type})
     *
     * @return the type
     */
    public Type getType() {
        return type;
    }

    /**
     * Return the cursor to use when the mouse is over the handle
     *
     * @return cursor instance
     *
     * @see Cursor
     */
    public Cursor getCursor() {
        // A supplied Cursor wins; otherwise the predefined type is resolved, e.g.
        // Cursor.N_RESIZE_CURSOR.
        return (null != cursor) ? cursor : Cursor.getPredefinedCursor(predefinedCursor);
    }

    /**
     * Returns the index of this Handle. This index can be used to uniquely identify each handle
     *
     * @return the index of the handle.
     */
    public int getIndex() {
        return index;
    }
}
