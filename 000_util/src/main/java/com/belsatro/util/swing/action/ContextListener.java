package com.belsatro.util.swing.action;

/**
 * Notified when a {@link Context} or a context it reads from changes.
 */
public interface ContextListener {
	/**
	 * @param source the context the listener was added to
	 */
	void contextChanged(Context source);
}
