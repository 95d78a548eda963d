package com.belsatro.jadice.document.internal.text;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.Selection;
import com.belsatro.jadice.document.text.Granularity;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * The text content of a page, organized as a tree of {@link Block}s.
 */
public interface PageTextContent extends TextContent<Block> {

	/**
	 * This method returns whether or not the content service data is still valid for the page. Since the page's
	 * underlying layer structure can be manipulated at all times, the content service information might be invalid at
	 * any one time.
	 * 
	 * @return Whether the content service does have up-to-date information, but no guarantee can be given, since this
	 *         state can change while the result is actually inspected.
	 */
	public boolean isValid();

	/**
	 * @param position
	 * @return the path to the element at the given position
	 */
	public ElementPath findElementAt(Point2D position);

	/**
	 * Returns the text from the first path through the last path.
	 */
	public TextExtract getTextExtract(ElementPath first, ElementPath last);

	/**
	 * @return the page this content belongs to
	 */
	public Page getPage();

	/**
	 * Returns a selection of the content inside the given area.
	 */
	public Selection getSelectionInArea(Rectangle area);

	/**
	 * Selects from a to b, snapped to the given granularity.
	 */
	public Selection getSelectionBetween(Point2D a, Point2D b, Granularity granularity);

	public Selection getSelectionBetween(ElementPath a, ElementPath b, Granularity granularity);

	/**
	 * Builds an extract from the given list of content elements.
	 */
	public TextExtract getTextExtract(List<TextContent<?>> proximalContent);
}
