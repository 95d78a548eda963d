package com.belsatro.util.swing.menu;

import com.belsatro.util.swing.action.Context;

import java.util.EventObject;

/**
 * What a menu is built for.
 */
public interface ContributionContext {
	/**
	 * The event that opened the menu; may be <code>null</code>.
	 */
	EventObject getEvent();

	/**
	 * The context the contributed actions work on; may be <code>null</code>.
	 */
	Context getContext();

	/**
	 * The kind of menu, e.g. "ContextMenu" or "ContextToolbar".
	 */
	String getMenuType();
}
