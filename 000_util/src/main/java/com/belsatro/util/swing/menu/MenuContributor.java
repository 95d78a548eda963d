package com.belsatro.util.swing.menu;

/**
 * Adds entries to a menu while it is built.
 */
public interface MenuContributor {
	void contribute(ContributionContext context, MenuBuilder builder);
}
