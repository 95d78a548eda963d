package com.belsatro.util.swing.action;

/**
 * Told about problems and notes while a {@link NamedMenuComponentFactory} creates menus.
 */
public interface MenuComponentCreationListener {
	void creationFailure(NamedMenuComponentFactory factory, String menuName, String description, Throwable cause);

	void creationWarning(NamedMenuComponentFactory factory, String menuName, String description);

	void creationInformation(NamedMenuComponentFactory factory, String menuName, String description);
}
