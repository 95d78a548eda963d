/*
 * Shows a detail view for the selected path of a flexible tree inside a given container. On each
 * selection change, every DetailViewProvider module is first asked to update the view already
 * shown, and otherwise to create a new one. A later provider's result replaces an earlier one, and
 * an empty panel is used when none yields a view. install, on the event dispatch thread, registers
 * the listener; uninstall removes it and clears the container.
 */
package com.belsatro.util.swing.flextree;

import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * Asks the tree's {@link DetailViewProvider}s for a detail view, based on its tree selection.
 * The returned detail view is then embedded in the given container component.
 *
 */
public class DetailViewFeature
{
	private static final JComponent EMPTY_CONTENT = new JPanel();

	private final FlexibleTree flextree;
    private final JComponent detailViewContainer;
	private final class MyTreeSelectionListener implements TreeSelectionListener
	{
		/**
		 * View placed in the container by the previous selection change; null until the first
		 * change, so the first selection can only create views.
		 */
		Component currentDetailView;
		
		@SuppressWarnings("rawtypes")
		@Override
		public void valueChanged(TreeSelectionEvent e)
		{
			TreePath path = e.getPath();
			Component foundDetailView = null;
			if (null != path)
			{
				List<DetailViewProvider> detailViewProviders = flextree.getTreeModules(DetailViewProvider.class);
				for (DetailViewProvider p : detailViewProviders)
				{
					if (null != currentDetailView && p.tryUpdateDetailView(currentDetailView, path)) {
						foundDetailView = currentDetailView;
					}
					else
					{
						Object detailView = p.createDetailView(path);
						// A null or non-Component result is ignored, so a view found by an earlier
						// provider is kept.
						if (detailView != null && detailView instanceof Component)
							foundDetailView = (Component) detailView;
					}
				}
			}

			detailViewContainer.removeAll();

			detailViewContainer.invalidate();
			detailViewContainer.revalidate();
			
			// The layout is reset on every change so the single view fills the container's center.
			detailViewContainer.setLayout(new BorderLayout());
			
			currentDetailView = (foundDetailView != null) ? foundDetailView : new JPanel();
			detailViewContainer.add(currentDetailView, BorderLayout.CENTER);
			detailViewContainer.repaint();
		}
	};
	private final MyTreeSelectionListener treeSelectionListener = new MyTreeSelectionListener();

	/**
	 * @param detailViewContainer
	 *            the container component where to put the created detail view
	 */
	@CallOnEDT
	public static DetailViewFeature install(FlexibleTree flextree, JComponent detailViewContainer)
	{
		TGASwingUtil.ensureEventDispatchThread();
		return new DetailViewFeature(flextree, detailViewContainer);
	}

	private DetailViewFeature(FlexibleTree flextree, JComponent detailViewContainer)
	{
		this.flextree = flextree;
		this.detailViewContainer = detailViewContainer;
		// Registration happens here, so the feature reacts to selections as soon as install
		// returns.
		flextree.addTreeSelectionListener(treeSelectionListener);
	}

	@CallOnEDT
	public void uninstall()
	{
		TGASwingUtil.ensureEventDispatchThread();
		flextree.removeTreeSelectionListener(treeSelectionListener);
		// Only the container's children are removed; the BorderLayout set by the listener stays.
		this.detailViewContainer.removeAll();
	}

	public FlexibleTree getFlextree()
	{
		return flextree;
	}
}
