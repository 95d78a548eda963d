package com.belsatro.util.swing.flextree;

import com.belsatro.util.base.Disposable;

import java.util.List;

import javax.swing.tree.TreePath;

/**
 * A module whose nodes change: for every node the tree shows, it may register a listener that
 * tells the tree through the given {@link TreeCallback} what to refresh.
 */
public interface DynamicTreeModule extends TreeModule {
	/**
	 * Handed to {@link DynamicTreeModule#registerTreeCallback(TreePath, TreeCallback)} for one node.
	 * May be called from any thread; the tree refreshes on the event dispatch thread.
	 */
	interface TreeCallback {
		/**
		 * The node's label or icon changed.
		 */
		void nodeRefreshRequired();

		/**
		 * The node's children changed: they are asked for anew.
		 */
		void childrenRefreshRequired();

		/**
		 * The labels or icons of the given nodes, shown below this node, changed.
		 */
		void childrenRefreshRequired(List<?> children);

		/**
		 * The given nodes, shown below this node, changed with all their descendants.
		 */
		void subtreeRefreshRequired(List<?> children);
	}

	/**
	 * Called for each node the tree shows.
	 * 
	 * @return what undoes the registration when the node goes, or <code>null</code> if nothing was
	 *         registered
	 */
	Disposable registerTreeCallback(TreePath treePath, TreeCallback callback);
}
