package com.belsatro.util.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * A mouse listener that shows a context menu on the platform's popup trigger. The menu is built
 * afresh each time by {@link #populateContextMenu(JPopupMenu)}; an empty one is not shown.
 */
public abstract class PopupMenuLauncher extends MouseAdapter {
	@Override
	public void mousePressed(MouseEvent e) {
		maybeShow(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		maybeShow(e);
	}

	private void maybeShow(MouseEvent e) {
		if (!e.isPopupTrigger()) {
			return;
		}
		final JPopupMenu menu = new JPopupMenu();
		populateContextMenu(menu);
		if (menu.getComponentCount() > 0) {
			menu.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	/**
	 * Fills the menu about to be shown.
	 */
	protected abstract void populateContextMenu(JPopupMenu menu);
}
