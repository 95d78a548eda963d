/*
 * Represents a selection with no text. It has empty bounds and shape and empty selected text, and
 * it stays valid only while the page text content it was built from is valid.
 */
package com.belsatro.jadice.document.internal.text;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.Selection;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

public class EmptySelection implements Selection {

	private final PageTextContent content;
	private final Page page;

	/**
	 * Constructs a new {@link EmptySelection} object
	 * @param content
	 * @param page
	 */
	public EmptySelection(PageTextContent content, Page page) {
		this.content = content;
		this.page = page;
	}

	@Override
	public Rectangle2D getBounds() {
		// A new zero-size rectangle at the origin on each call, also used as the shape.
		return new Rectangle();
	}

	@Override
	public Shape getShape() {
		return getBounds();
	}

	@Override
	public Page getPage() {
		return this.page;
	}

	@Override
	public String getSelectedText() {
		return "";
	}

	@Override
	public boolean isValid() {
		// A null content passed to the constructor surfaces here as a NullPointerException.
		return this.content.isValid();
	}
}
