package com.belsatro.util.swing.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * An action that runs another one and shows its values where it has none of its own; values put on
 * it (e.g. another name or icon) and its enabled state, taken from the other action at first,
 * change only this action.
 */
public class DelegateAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	private final Action delegate;

	public DelegateAction(Action delegate) {
		this.delegate = delegate;
		setEnabled(delegate.isEnabled());
	}

	@Override
	public Object getValue(String key) {
		Object value = super.getValue(key);
		return value != null ? value : delegate.getValue(key);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		delegate.actionPerformed(e);
	}
}
