package com.belsatro.util.swing.action;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A button configured from, and running, its action.
 */
public class ActionJButton extends JButton {
	private static final long serialVersionUID = 1L;

	public ActionJButton(Action action) {
		super(action);
	}
}
