/*
 * Builds a context menu from two contributors that write into one shared BasicMenuBuilder.Menu
 * root. One installs a plain AbstractAction. The other takes Toggle and Count from the test action
 * file in a group named counting. SwingMenus turns the root into a popup: the plain item first,
 * then a separator, then the two factory actions, with Toggle as a check box item.
 */
package com.belsatro.util.swing.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belsatro.util.swing.action.Context;
import com.belsatro.util.swing.action.DefaultActionFactory;

import java.awt.event.ActionEvent;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.Test;

public class SwingMenusTest {
	@Test
	public void contextMenuFromTwoContributors() {
		final Context context = Context.create(Context.Children.NONE, Context.Ancestors.NONE);
		ContributionContext contribution = new ContributionContext() {
			public EventObject getEvent() {
				return null;
			}

			public Context getContext() {
				return context;
			}

			public String getMenuType() {
				return "ContextMenu";
			}
		};
		MenuContributor plain = new MenuContributor() {
			public void contribute(ContributionContext c, MenuBuilder builder) {
				builder.installAction(new AbstractAction("Plain") {
					public void actionPerformed(ActionEvent e) {
					}
				});
			}
		};
		ActionFactoryMenuContributor fromFactory = new ActionFactoryMenuContributor(
				DefaultActionFactory.getInstance("/com/belsatro/util/swing/action/test-actions.properties"), "Toggle", "Count");
		fromFactory.setGroup("counting");

		// Each contributor gets its own builder, but both write into this root, in the order
		// contribute is called.
		BasicMenuBuilder.Menu root = new BasicMenuBuilder.Menu("root", null, null);
		plain.contribute(contribution, new BasicMenuBuilder(plain, root));
		fromFactory.contribute(contribution, new BasicMenuBuilder(fromFactory, root));
		JPopupMenu popup = SwingMenus.createPopupMenu(root);

		// Plain, a separator, Toggle and Count: the separator is the only component beyond the
		// three actions.
		assertEquals(4, popup.getComponentCount());
		assertEquals("Plain", ((JMenuItem) popup.getComponent(0)).getText());
		assertTrue(popup.getComponent(1) instanceof JPopupMenu.Separator);
		assertTrue("CHECKBOX item type", popup.getComponent(2) instanceof JCheckBoxMenuItem);
		assertEquals("Count", ((JMenuItem) popup.getComponent(3)).getText());
	}
}
