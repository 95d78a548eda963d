/*
 * Builds a JPopupMenu from a BasicMenuBuilder.Menu model by walking its groups in map order and
 * turning each entry into an item, recursing through nested menus so that submenus are filled the
 * same way.
 */
package com.belsatro.util.swing.menu;

import java.awt.Container;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Turns {@link BasicMenuBuilder.Menu} models into Swing menus.
 */
public final class SwingMenus {
	private SwingMenus() {
	}

	/**
	 * Creates a popup menu with the menu's non-empty groups, separated by separators.
	 */
	public static JPopupMenu createPopupMenu(BasicMenuBuilder.Menu menu) {
		JPopupMenu popup = new JPopupMenu();
		fill(popup, menu);
		return popup;
	}

	private static void fill(Container target, BasicMenuBuilder.Menu menu) {
		// A separator goes before each non-empty group except the first, so groups A (2 entries),
		// B (empty), C (1) give item, item, separator, item, with no leading or doubled
		// separators.
		boolean first = true;
		for (BasicMenuBuilder.Group group : menu.groups.values()) {
			if (group.entries.isEmpty()) {
				continue;
			}
			if (!first) {
				target.add(new JPopupMenu.Separator());
			}
			first = false;
			for (BasicMenuBuilder.Entry entry : group.entries) {
				target.add(createItem(entry));
			}
		}
	}

	private static JMenuItem createItem(BasicMenuBuilder.Entry entry) {
		// A nested Menu entry becomes a JMenu whose own popup is filled recursively.
		if (entry instanceof BasicMenuBuilder.Menu) {
			JMenu menu = new JMenu(entry.action);
			fill(menu.getPopupMenu(), (BasicMenuBuilder.Menu) entry);
			return menu;
		}
		// ItemType is compared by identity; a missing value, DEFAULT or anything else falls
		// through to a plain JMenuItem.
		Object type = entry.action.getValue("ItemType");
		if (type == MenuBuilder.ItemType.CHECKBOX) {
			return new JCheckBoxMenuItem(entry.action);
		} else if (type == MenuBuilder.ItemType.RADIOBUTTON) {
			return new JRadioButtonMenuItem(entry.action);
		}
		return new JMenuItem(entry.action);
	}
}
