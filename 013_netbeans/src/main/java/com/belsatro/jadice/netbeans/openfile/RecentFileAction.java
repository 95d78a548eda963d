/*
 * Gives the File menu a submenu of recently opened files. getMenuPresenter builds the JMenu and
 * rebuilds its items on every selection from RecentFiles.getRecentFiles, so entries reflect files
 * opened since the menu last showed. Each item opens its path through
 * DefaultOpenFileImpl.openFile.
 */
package com.belsatro.jadice.netbeans.openfile;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;
import org.openide.util.actions.Presenter;

/**
 * File menu entry: a submenu listing the {@link RecentFiles}, filled each time it opens.
 */
@SuppressWarnings("serial")
public final class RecentFileAction extends AbstractAction implements Presenter.Menu {

	public RecentFileAction() {
		super(NbBundle.getMessage(RecentFileAction.class, "LBL_RecentFileAction")); //$NON-NLS-1$
	}

	public void actionPerformed(ActionEvent e) {
		// the submenu's items do the work
	}

	public JMenuItem getMenuPresenter() {
		final JMenu menu = new JMenu();
		// Mnemonics takes the ampersand in the bundle text as the mnemonic marker and sets the
		// label without it.
		Mnemonics.setLocalizedText(menu, (String) getValue(NAME));
		menu.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				// Clearing first keeps items from piling up across openings.
				menu.removeAll();
				for (final String path : RecentFiles.getRecentFiles()) {
					// The item shows only the file name; the full path goes in the tooltip.
					JMenuItem item = new JMenuItem(new File(path).getName());
					item.setToolTipText(path);
					item.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							DefaultOpenFileImpl.openFile(new File(path));
						}
					});
					menu.add(item);
				}
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		return menu;
	}
}
