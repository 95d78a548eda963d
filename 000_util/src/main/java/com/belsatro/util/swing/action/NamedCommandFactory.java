package com.belsatro.util.swing.action;

/**
 * Creates configured commands by name.
 */
public interface NamedCommandFactory {
	String getFactoryName();

	/**
	 * Returns a new command, or <code>null</code> if it cannot be created.
	 */
	Command getCommand(String name);
}
