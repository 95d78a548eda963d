package com.belsatro.util.swing.action;

import javax.swing.Action;
import javax.swing.JToggleButton;

/**
 * A toggle button for an action, following its selected state, that shows only the action's icon
 * when it has one and paints no focus.
 */
public class NonUglyActionJToggleButton extends JToggleButton {
	private static final long serialVersionUID = 1L;

	public NonUglyActionJToggleButton(Action action) {
		super(action);
		setHideActionText(action != null && action.getValue(Action.SMALL_ICON) != null);
		setFocusPainted(false);
	}
}
