package com.belsatro.util.swing.flextree;

import com.belsatro.util.swing.menu.ContributionContext;

import javax.swing.tree.TreePath;

/**
 * The context a {@link TreeContextMenuContributor} contributes to: the path the menu was opened
 * on and the tree's selection.
 */
public interface TreeContributionContext extends ContributionContext {
	/**
	 * The path the context menu was opened on.
	 */
	TreePath getTargetPath();

	/**
	 * The selected paths; never <code>null</code>.
	 */
	TreePath[] getSelectedPaths();

	FlexibleTree getTree();
}
