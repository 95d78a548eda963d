package com.belsatro.jadice.document.internal.text;

import com.belsatro.jadice.document.internal.model.ls.Link;
import com.belsatro.jadice.document.internal.model.ls.Linkable;

/**
 * @param <C>
 *            The special kind of {@link TextContent} which can be linked to.
 */
public abstract class LinkableTextContent<C extends TextContent<?>> extends AbstractTextContent<C> implements Linkable {

	/**
	 * Null until setLink is called, so getLink may return null.
	 */
	private Link link;

	/**
	 * @return the link
	 */
	@Override
	public Link getLink() {
		return link;
	}

	/**
	 * @param link
	 *            the link to set
	 */
	public void setLink(Link link) {
		this.link = link;
	}
}
