/*
 * Generic grouping node for the tree, tagged with a category enum value and a display label. Its
 * child items are held in a glazed lists EventList that is created on first access.
 */
package com.belsatro.jadice.afptrees;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;

public class PageMetaDataCategory<T> {
	public enum PageMetaDataCategories {
		NOP, TLE,RESOURCES;
	}

	private final PageMetaDataCategories type;
	private EventList<T>                 children;
	private final String                 label;

	public PageMetaDataCategories getType() {
		return type;
	}

	public PageMetaDataCategory( PageMetaDataCategories type, String label ) {
		this.type = type;
		this.label = label;
	}

	/**
	 * Creates an empty BasicEventList on first call, so callers never receive null.
	 */
	protected EventList<T> getChildren() {
		if ( children == null ) {
			setChildren( new BasicEventList<T>() );
		}
		return children;
	}

	protected void setChildren( EventList<T> children ) {
		this.children = children;
	}

	public void addChild( T child ) {
		getChildren().add( child );
	}

	public String getLabel() {
		return label;
	}
}
