/*
 * Relays selection changes to the tree's TreeSelectionHandler modules through a listener that
 * install adds. For each changed path, every handler is called once, with pathSelected or
 * pathDeselected depending on isAddedPath.
 */
package com.belsatro.util.swing.flextree;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * Tells the tree's {@link TreeSelectionHandler}s of every path selected or deselected.
 */
public class SelectionHandlerFeature {
	private final FlexibleTree flextree;

	private final TreeSelectionListener listener = new TreeSelectionListener() {
		public void valueChanged(TreeSelectionEvent e) {
			for (TreePath path : e.getPaths())
				for (TreeSelectionHandler h : flextree.getTreeModules(TreeSelectionHandler.class)) {
					// Added paths are compared with the new lead and removed ones with the old
					// lead. When the selection moves from A to B, A gets wasLead true and B gets
					// isLead true.
					if (e.isAddedPath(path))
						h.pathSelected(path, flextree, path.equals(e.getNewLeadSelectionPath()));
					else
						h.pathDeselected(path, flextree, path.equals(e.getOldLeadSelectionPath()));
				}
		}
	};

	public static SelectionHandlerFeature install(FlexibleTree flextree) {
		return new SelectionHandlerFeature(flextree);
	}

	private SelectionHandlerFeature(FlexibleTree flextree) {
		this.flextree = flextree;
		flextree.addTreeSelectionListener(listener);
	}
}
