package com.belsatro.util.swing.action;

/**
 * Creates actions by name.
 */
public interface ActionFactory {
	/**
	 * Returns a new action of the given name bound to the context, or <code>null</code> if the name
	 * is unknown.
	 */
	CommandAction getAction(Context context, String name);
}
