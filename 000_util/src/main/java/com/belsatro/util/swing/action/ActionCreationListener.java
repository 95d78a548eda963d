package com.belsatro.util.swing.action;

/**
 * Told about problems and notes while a {@link NamedActionFactory} creates actions.
 */
public interface ActionCreationListener {
	void creationFailure(NamedActionFactory factory, String actionName, String description, Throwable cause);

	void creationWarning(NamedActionFactory factory, String actionName, String description);

	void creationInformation(NamedActionFactory factory, String actionName, String description);
}
