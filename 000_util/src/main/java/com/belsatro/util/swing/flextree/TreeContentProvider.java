package com.belsatro.util.swing.flextree;

import ca.odell.glazedlists.EventList;

import javax.swing.tree.TreePath;

/**
 * Gives the children of tree nodes. The children of a node are those of all providers, in module
 * order; the tree follows the changes of the returned lists.
 */
public interface TreeContentProvider extends TreeModule {
	/**
	 * Whether this provider has children for the node at the end of the path. Asked before
	 * {@link #getChildren(TreePath)}, and to decide whether a node shows as a leaf.
	 */
	boolean hasChildren(TreePath treePath);

	/**
	 * The children of the node at the end of the path, or <code>null</code> for none.
	 */
	EventList<? extends Object> getChildren(TreePath treePath);
}
