package com.belsatro.util.swing.action;

/**
 * Told about problems and notes while a {@link NamedCommandFactory} creates commands.
 */
public interface CommandCreationListener {
	void creationFailure(NamedCommandFactory factory, String commandName, String description, Throwable cause);

	void creationWarning(NamedCommandFactory factory, String commandName, String description);

	void creationInformation(NamedCommandFactory factory, String commandName, String description);
}
