package com.belsatro.jadice.document.internal.text.bbsa;

import com.belsatro.jadice.document.internal.text.Block;
import com.belsatro.jadice.document.internal.text.PositionedBlock;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tools for ordering {@link Block} objects by their position relative to each
 * other.
 * 
 */
public class AssemblerUtils {
	/**
	 * This methods sorts the children elements in order.
	 * 
	 * @param contentInput
	 *            A List containing the Textconten to sort
	 * @param result
	 *            The List of sorted input.
	 */
	public static void sortBlocks(List<Block> contentInput, List<Block> result) {
		// Sorted blocks are appended to result, which is not cleared first.
		if (contentInput.isEmpty()) {
			return;
		}
		sortTextBlocks(contentInput, result);
	}

	/**
	 * Recursively sort the text array parts
	 */
	private static void sortTextBlocks(List<Block> input, List<Block> result) {
		// Each intersection of an x-segment with a y-segment is treated as one group. Both
		// partitions require a non-empty input.
		final List<List<Block>> segmentsY = segmentizeY(input);
		final List<List<Block>> segmentsX = segementizeX(input);

		for (List<Block> segmentX : segmentsX) {
			for (List<Block> segmentY : segmentsY) {
				List<Block> list = new ArrayList<Block>(segmentX);
				// retainAll returns true only when it removed blocks. Recursion therefore always
				// works on a strictly smaller list.
				if (list.retainAll(segmentY) && list.size() > 1) {
					sortTextBlocks(list, result);
				} else if (list.size() > 1) {
					// Each pass emits one block and removes it, until the group is empty.
					while (list.size() > 0) {
						Block first = list.get(0);

						for (int i = 1; i < list.size(); i++) {
							if (list.get(i).getBounds().getY() < first.getBounds().getY()) {
								first = list.get(i);
							} else if (list.get(i).getBounds().getX() < first.getBounds().getX()) {
								first = list.get(i);
							}
						}
						result.add(first);
						list.remove(first);

					}
				} else {
					result.addAll(list);
				}
			}
		}

	}

	/*
	 * This methods should assure that horizontally associated textparts get
	 * sorted together.
	 */
	/**
	 * Creates a List of Lists containing TextBlocks. This methods splits the
	 * input List of TextContent into several parts, so that every TextElement in
	 * a part is horizontally associated with every TextElement in the same
	 * part.
	 * 
	 * @param Content
	 *            The List of text blocks
	 * @return A List containing all Segments. Every TextBlock in an subList of
	 *         this List is horizontaly associated with every other.
	 */
	private static List<List<Block>> segementizeX(List<Block> Content) {
		// Works on a copy, so the input list is left untouched. Content must not be empty, or
		// referenceElement stays null.
		List<Block> text = new ArrayList<Block>(Content);
		List<List<Block>> result = new ArrayList<List<Block>>();
		do {

			double refPointX = Double.MAX_VALUE;
			double lowerXBound = refPointX;
			double upperXBound = refPointX;

			Block referenceElement = null;
			Rectangle2D textBlockAsRect = null;
			List<Block> leftRightList = new ArrayList<Block>();
			result.add(leftRightList);

			for (Block b : text) {
				if (b.getBounds().getMinX() < refPointX) {
					refPointX = b.getBounds().getMinX();
					referenceElement = b;
				}
			}
			// Start with the horizontal extent of the leftmost block
			lowerXBound = referenceElement.getBounds().getMinX();
			upperXBound = referenceElement.getBounds().getMaxX();

			text.remove(referenceElement);
			leftRightList.add(referenceElement);

			int i = 0;
			while (i < text.size()) {

				textBlockAsRect = text.get(i).getBounds();
				// A block joins if the segment's left edge lies inside the block or the block's
				// left edge lies inside the segment. Touching edges count. Example: segment
				// [10,50] and block [40,80] merge to [10,80].
				boolean overlaps = ((lowerXBound >= textBlockAsRect.getMinX()) & (lowerXBound <= textBlockAsRect
						.getMaxX()))
						| ((textBlockAsRect.getMinX() >= lowerXBound) & (textBlockAsRect
								.getMinX() <= upperXBound));

				if (overlaps) {
					lowerXBound = Math.min(lowerXBound, textBlockAsRect.getMinX());
					upperXBound = Math.max(upperXBound, textBlockAsRect.getMaxX());
					leftRightList.add(text.get(i));
					text.remove(text.get(i));
					// The scan restarts at 0 because a widened segment may now overlap blocks it
					// passed earlier.
					i = -1;
				}
				i++;
			}
			Collections.sort(leftRightList, PositionedBlock.COMP_X);
		} while (text.size() > 0);
		return result;
	}

	/**
	 * Same partitioning as segementizeX, along the vertical axis.
	 */
	private static List<List<Block>> segmentizeY(List<Block> Content) {
		List<Block> text = new ArrayList<Block>(Content);
		List<List<Block>> result = new ArrayList<List<Block>>();
		do {

			double refPointY = Double.MAX_VALUE;
			double lowerVerticalBound = refPointY;
			double upperVerticalBound = refPointY;

			Block referenceElement = null;
			Rectangle2D textBlockAsRect = null;
			List<Block> upDownList = new ArrayList<Block>();
			result.add(upDownList);

			for (Block b : text) {
				if (b.getBounds().getMinY() < refPointY) {
					refPointY = b.getBounds().getMinY();
					referenceElement = b;
				}
			}
			lowerVerticalBound = referenceElement.getBounds().getMinY();
			upperVerticalBound = referenceElement.getBounds().getMaxY();

			text.remove(referenceElement);
			upDownList.add(referenceElement);

			int i = 0;
			while (i < text.size()) {

				textBlockAsRect = text.get(i).getBounds();
				boolean overlaps = ((lowerVerticalBound >= textBlockAsRect.getMinY()) & (lowerVerticalBound <= textBlockAsRect
						.getMaxY()))
						| ((textBlockAsRect.getMinY() >= lowerVerticalBound) & (textBlockAsRect
								.getMinY() <= upperVerticalBound));

				if (overlaps) {

					lowerVerticalBound = Math.min(lowerVerticalBound, textBlockAsRect.getMinY());
					upperVerticalBound = Math.max(upperVerticalBound, textBlockAsRect.getMaxY());
					upDownList.add(text.get(i));
					text.remove(text.get(i));
					i = -1;
				}
				i++;
			}
			Collections.sort(upDownList, PositionedBlock.COMP_Y);
		} while (text.size() > 0);

		return result;
	}

}
