package com.belsatro.jadice.document.internal.text;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;

/**
 * A block with no associated bounds and no lines, holding only unpositioned text
 */
public class UnpositionedBlock extends AbstractTextContent<Line> implements Block {
	private final String unpositionedText;
	
	/**
	 * Constructs a unpositioned block with the given text
	 * 
	 * @param unpositionedText
	 *            the text to be associated with this block
	 */
	public UnpositionedBlock(String unpositionedText) {
		// This rejects empty text, so length() is always at least 1.
		if (unpositionedText.isEmpty())
			throw new IllegalArgumentException(
					"An unpositioned block must have at least one character");
		
		this.unpositionedText = unpositionedText;
	}
	

	@Override
	public int length() {
		return unpositionedText.length();
	}
	
	/**
	 * There is no position, so this returns a new empty rectangle at the origin on each call.
	 */
	@Override
	public Rectangle2D getBounds() {
		return new Rectangle();
	}
	
	@Override
	public AffineTransform getTransform() {
		return new AffineTransform();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Line> getChildren() {
		return Collections.emptyList();
	}

	@Override
	public BlockCharacteristics getBlockCharacteristics() {
		return Block.BlockCharacteristics.NONE;
	}
	
	@Override
	public Rectangle2D getInnerBounds() {
		return new Rectangle();
	}
	
	@Override
	public void updateBounds() {
	}
}
