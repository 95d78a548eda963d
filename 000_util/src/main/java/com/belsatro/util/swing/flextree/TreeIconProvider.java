package com.belsatro.util.swing.flextree;

import javax.swing.Icon;
import javax.swing.tree.TreePath;

/**
 * Gives a node's icon. The first provider, in module order, returning one wins.
 */
public interface TreeIconProvider extends TreeModule {
	/**
	 * @return the icon or <code>null</code> if this provider has none for the node
	 */
	Icon getIcon(TreePath treePath);
}
