package com.belsatro.util.swing.menu;

import javax.swing.Action;

/**
 * Collects the actions {@link MenuContributor}s contribute. An action's value "ItemType" (an
 * {@link ItemType}) tells how it is shown; actions without one are shown as plain items.
 */
public interface MenuBuilder {
	/**
	 * How an action is shown.
	 */
	enum ItemType {
		DEFAULT, CHECKBOX, RADIOBUTTON
	}

	/**
	 * Adds the action to the default group.
	 */
	void installAction(Action action);

	/**
	 * Adds the action to the named group; groups are separated from each other.
	 */
	void installAction(String group, Action action);
}
