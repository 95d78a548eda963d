package com.belsatro.util.swing.flextree;

import javax.swing.tree.TreePath;

/**
 * A tree module capable of providing a <q>detail view</q> for a given
 * {@link TreePath}.
 * 
 * @param <C>
 *            detail view component (or wrapper around it)
 */
public interface DetailViewProvider<C> extends TreeModule
{
	/**
	 * Creates a detail view for the given tree path.
	 * May return <code>null</code> in any case.
	 *
	 * @param treePath
	 * @return new detail view that may be empty or the view matching the selection
	 */
	C createDetailView(TreePath treePath);

    /**
     * Try to update the detail view. If the detail view can be updated return true. Further interaction with
     * <code>detailViewComponent</code> will stop here, otherwise <code>createDetailView(TreePath)</code> will be called.
     * 
     * @param  detailViewComponent
     *          the detail view to be updated
     * @param  treePath
     *          the current selection
     * @return true if the detail view can and could be updated to the selection or false in any other case
     */
    boolean tryUpdateDetailView(C detailViewComponent, TreePath treePath);
}
