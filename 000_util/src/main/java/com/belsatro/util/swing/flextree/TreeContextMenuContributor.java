package com.belsatro.util.swing.flextree;

import com.belsatro.util.swing.menu.MenuBuilder;

/**
 * Contributes entries to a tree's context menu (see {@link PopupMenuFeature}).
 */
public interface TreeContextMenuContributor extends TreeModule {
	void contribute(TreeContributionContext context, MenuBuilder builder);
}
