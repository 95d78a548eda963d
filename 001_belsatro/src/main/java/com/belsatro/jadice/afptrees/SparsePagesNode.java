/*
 * Holds a numbered page range and its pages as a tree node, labelled by from and to and expanded
 * to the page list; the list is stored as given, not copied.
 */
package com.belsatro.jadice.afptrees;

import com.belsatro.jadice.document.Page;

import java.util.List;

/**
 * A Sparse page node container
 */
public class SparsePagesNode {

	private final List<Page> representedPages;
	public List<Page> getRepresentedPages() {
		return representedPages;
	}

	private final int pagesFrom;
	public int getPagesFrom() {
		return pagesFrom;
	}
	
	private final int pagesTo;
	public int getPagesTo() {
		return pagesTo;
	}

	public SparsePagesNode(int pagesFrom, int pagesTo, List<Page> representedPages) {
		this.pagesFrom = pagesFrom;
		this.pagesTo = pagesTo;
		this.representedPages = representedPages;
	}
}
