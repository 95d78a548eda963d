package com.belsatro.util.swing;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A button for an action that shows the action's icon alone when it has one (its name otherwise)
 * and paints no focus mark.
 */
public class NonUglyActionButton extends JButton {
	private static final long serialVersionUID = 1L;

	public NonUglyActionButton(Action action) {
		super(action);
		setHideActionText(action != null && action.getValue(Action.SMALL_ICON) != null);
		setFocusPainted(false);
	}
}
