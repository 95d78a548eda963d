package com.belsatro.util.swing.action;

import javax.swing.JPopupMenu;

/**
 * Creates menus by name.
 */
public interface NamedMenuComponentFactory {
	String getFactoryName();

	/**
	 * Returns a new popup menu whose actions are bound to the context.
	 */
	JPopupMenu getContextMenu(String name, Context context);
}
