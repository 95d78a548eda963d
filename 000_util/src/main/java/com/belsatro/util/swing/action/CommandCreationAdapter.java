package com.belsatro.util.swing.action;

/**
 * A {@link CommandCreationListener} that ignores everything; subclasses override what they need.
 */
public abstract class CommandCreationAdapter implements CommandCreationListener {
	public void creationFailure(NamedCommandFactory factory, String commandName, String description, Throwable cause) {
	}

	public void creationWarning(NamedCommandFactory factory, String commandName, String description) {
	}

	public void creationInformation(NamedCommandFactory factory, String commandName, String description) {
	}
}
