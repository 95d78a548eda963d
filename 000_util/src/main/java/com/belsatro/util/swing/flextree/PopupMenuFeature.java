/*
 * Builds and shows a node context menu from scratch on each popup trigger, using a mouse listener
 * that install registers on the tree. launchPopup ignores events that are not popup triggers or
 * that fall outside any node. It adjusts the selection, wraps the target path, the selection and a
 * shared Context in a TreeContributionContext, then lets the modules and the fixed contributors
 * fill one root menu.
 */
package com.belsatro.util.swing.flextree;

import com.belsatro.util.swing.action.Context;
import com.belsatro.util.swing.menu.BasicMenuBuilder;
import com.belsatro.util.swing.menu.ContributionContext;
import com.belsatro.util.swing.menu.MenuBuilder;
import com.belsatro.util.swing.menu.MenuContributor;
import com.belsatro.util.swing.menu.SwingMenus;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

/**
 * Shows a context menu on a popup trigger over a tree node: the node is selected if it was not,
 * then the tree's {@link TreeContextMenuContributor}s and the fixed contributors fill the menu.
 */
public class PopupMenuFeature {
	private final FlexibleTree flextree;

	private final List<MenuContributor> fixedContributors = new ArrayList<MenuContributor>();

	/**
	 * Both press and release are routed because the platform decides which of the two reports
	 * isPopupTrigger; launchPopup drops the other one.
	 */
	private final MouseAdapter mouseListener = new MouseAdapter() {
		@Override
		public void mousePressed(MouseEvent e) {
			launchPopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			launchPopup(e);
		}
	};

	/**
	 * Asks the tree's modules; handed the tree's contribution context only.
	 */
	private final MenuContributor moduleContributor = new MenuContributor() {
		public void contribute(ContributionContext context, MenuBuilder builder) {
			// The cast succeeds because launchPopup always passes a TreeContributionContext; any
			// other context would throw ClassCastException.
			for (TreeContextMenuContributor module : flextree.getTreeModules(TreeContextMenuContributor.class))
				module.contribute((TreeContributionContext) context, builder);
		}
	};

	public static PopupMenuFeature install(FlexibleTree flextree) {
		return new PopupMenuFeature(flextree);
	}

	private PopupMenuFeature(FlexibleTree flextree) {
		this.flextree = flextree;
		flextree.addMouseListener(mouseListener);
	}

	/**
	 * Contributors asked for every menu, after the tree's modules; the live list.
	 */
	public List<MenuContributor> getFixedContributors() {
		return fixedContributors;
	}

	private void launchPopup(final MouseEvent e) {
		final TreePath target = flextree.getPathForLocation(e.getX(), e.getY());
		// Returning before consume leaves non-trigger clicks and clicks on empty space to the
		// tree's other listeners.
		if (!e.isPopupTrigger() || target == null)
			return;
		e.consume();
		// A trigger on an unselected node replaces the selection with that node. On a node already
		// selected, a multi-selection is kept, so contributors see every selected path.
		if (!flextree.isPathSelected(target))
			flextree.setSelectionPath(target);

		Context c = Context.get(flextree);
		// The Context is installed on the first popup and found again by Context.get on later
		// ones.
		if (c == null)
			c = Context.install(flextree, Context.Children.NONE, Context.Ancestors.ALL);
		final Context context = c;
		final TreeContributionContext ctx = new TreeContributionContext() {
			public TreePath getTargetPath() {
				return target;
			}

			public TreePath[] getSelectedPaths() {
				TreePath[] paths = flextree.getSelectionPaths();
				// A null selection becomes an empty array, keeping the non-null promise of
				// getSelectedPaths.
				return paths != null ? paths : new TreePath[0];
			}

			public FlexibleTree getTree() {
				return flextree;
			}

			public String getMenuType() {
				return "ContextMenu";
			}

			public EventObject getEvent() {
				return e;
			}

			public Context getContext() {
				return context;
			}
		};

		// Every builder writes into this one root menu, so module entries come before fixed ones.
		final BasicMenuBuilder.Menu menu = new BasicMenuBuilder.Menu("root", moduleContributor, null);
		moduleContributor.contribute(ctx, new BasicMenuBuilder(moduleContributor, menu));
		for (MenuContributor contributor : fixedContributors)
			contributor.contribute(ctx, new BasicMenuBuilder(contributor, menu));

		JPopupMenu popup = SwingMenus.createPopupMenu(menu);
		// A menu that no contributor filled is never shown.
		if (popup.getComponentCount() > 0)
			popup.show(flextree, e.getX(), e.getY());
	}
}
