package com.belsatro.util.swing;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;

/**
 * A button group that leaves the selection to the buttons' models, so models that keep their state
 * elsewhere (and do not consult the group) stay right: adding a button never changes its selection,
 * and {@link #getSelection()} is the first model that reports itself selected. Selecting a model
 * through the group deselects the others.
 */
public class JButtonGroup extends ButtonGroup {
	private static final long serialVersionUID = 1L;

	/**
	 * The model last selected through the group, the answer to {@link #isSelected(ButtonModel)} for
	 * models that ask the group while they change.
	 */
	private ButtonModel selecting;

	@Override
	public void add(AbstractButton b) {
		if (b != null) {
			buttons.add(b);
			b.getModel().setGroup(this);
		}
	}

	@Override
	public ButtonModel getSelection() {
		for (final AbstractButton b : buttons) {
			if (b.getModel().isSelected()) {
				return b.getModel();
			}
		}
		return null;
	}

	@Override
	public void setSelected(ButtonModel m, boolean selected) {
		if (selected && m != null) {
			selecting = m;
			for (final AbstractButton b : buttons) {
				if (b.getModel() != m && b.getModel().isSelected()) {
					b.getModel().setSelected(false);
				}
			}
		}
	}

	@Override
	public boolean isSelected(ButtonModel m) {
		return m != null && m == selecting;
	}

	@Override
	public void clearSelection() {
		selecting = null;
		for (final AbstractButton b : buttons) {
			b.getModel().setSelected(false);
		}
	}
}
