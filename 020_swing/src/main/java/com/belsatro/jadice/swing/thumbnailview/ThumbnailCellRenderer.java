package com.belsatro.jadice.swing.thumbnailview;

import com.belsatro.jadice.document.Page;

import java.awt.Component;
import java.awt.Rectangle;

/**
 * Interface for objects which render a {@link Page}
 * 
 * 
 */
public interface ThumbnailCellRenderer {
	/**
	 * Returns a component rendering the given <code>cell</code>. If <code>
	 * selected</code> is true, the cell will be drawn as if selected. If
	 * <code>cellHasFocus</code> is true, the cell will be drawn as if it has
	 * the focus.
	 * <p>
	 * In order to make arbitrary rendering possible, this method can use
	 * {@link UserDataElement}s. Without a parent {@link Page} the visible bounds are
	 * not handled.
	 * </p>
	 * <p>
	 * The returned component should be a <b>rubber stamp</b> and should be used
	 * only for rendering. For this reason, it is not necessary to create a new
	 * component each time this method is called in order to speed up the
	 * rendering process.
	 * </p>
	 * 
	 * @param view
	 *            The {@link ThumbnailView} containing the relevant page
	 * @param cell
	 *            the cell to render
	 * @param selected
	 *            is the target cell currently selected?
	 * @param cellHasFocus
	 *            does the target cell have the focus?
	 * @param hover
	 *            indicating whether this cell is under hover
	 * @return the rendered component
	 */
	public Component getThumbnailCellRendererComponent(ThumbnailView view, Page cell, boolean selected,
			boolean cellHasFocus, boolean hover);

	/**
	 * Returns the bounds of the thumbnail for the given cell position.
	 * 
	 * The return value should be the same as the result of
	 * {@link #getThumbnailCellRendererComponent(ThumbnailView, Page, boolean, boolean, boolean)}.getBounds()
	 * 
	 * 
	 * @param view
	 *            Instance of the {@link ThumbnailView} rendering the cell
	 * @param cell
	 *            The cell to render
	 * @param dest
	 *            A rectangle to modify.
	 * 
	 * @return the passed in rectangle, as a convenience.
	 */
	public Rectangle getThumbnailBounds(ThumbnailView view, Page cell, Rectangle dest);
}
