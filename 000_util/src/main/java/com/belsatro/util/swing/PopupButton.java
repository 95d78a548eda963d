package com.belsatro.util.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * A button that shows a popup menu below itself when pressed. The menu is created by
 * {@link #createPopup()} on each press.
 */
public abstract class PopupButton extends JButton {
	private static final long serialVersionUID = 1L;

	public PopupButton(Icon icon) {
		super(icon);
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final JPopupMenu popup = createPopup();
				if (popup != null) {
					popup.show(PopupButton.this, 0, getHeight());
				}
			}
		});
	}

	/**
	 * @return the menu to show, or <code>null</code> for none
	 */
	protected abstract JPopupMenu createPopup();
}
