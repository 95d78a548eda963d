package com.belsatro.util.swing.flextree;

import javax.swing.tree.TreePath;

/**
 * Told of paths selected and deselected in a tree that has the {@link SelectionHandlerFeature}.
 */
public interface TreeSelectionHandler extends TreeModule {
	/**
	 * @param isLeadSelection whether the path is the tree's lead selection path
	 */
	void pathSelected(TreePath path, FlexibleTree flexTree, boolean isLeadSelection);

	/**
	 * @param wasLeadSelectionPath whether the path was the lead selection path before
	 */
	void pathDeselected(TreePath path, FlexibleTree flexTree, boolean wasLeadSelectionPath);
}
