package com.belsatro.jadice.document.internal;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Page;

/**
 * A helper class holding a page together with its document and page index.
 */
public class PageAddress {

	public final Document document;
	public final Page page;
	/**
	 * Stored as given; no check is made that the page belongs to the document or sits at this
	 * index.
	 */
	public final int pageIndex;

	/**
	 * Constructs a new page address for the given data.
	 */
	public PageAddress(Document document, Page page, int pageIndex) {
		this.document = document;
		this.page = page;
		this.pageIndex = pageIndex;
	}

}
