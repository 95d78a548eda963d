package com.belsatro.jadice.afptrees;

import com.belsatro.jadice.document.UIDocument;
import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.swing.infotree.DocumentNameModule;
import com.belsatro.jadice.swing.infotree.DocumentStateModule;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.swing.flextree.FlexibleTree;

/**
 * Info tree panel showing the structure of the document of a {@link PageView}.
 */
public class PageTreePanel extends InfoTreePanel {

	/**
	 * the serialVersionUID
	 */
	private static final long serialVersionUID = -7649152689993207655L;

	/**
	 * Creates a new info tree panel.
	 * 
	 * @param view
	 *          The page view whose document is shown.
	 */
	public PageTreePanel(PageView view) {
		super( view );
	}

	/**
	 * Registration order: PageMetaDataModule creates the category and element nodes, which the
	 * NOP, TLE and resource modules then label and show.
	 */
	@Override
	protected void populateTreeModules(FlexibleTree tree) {
		tree.addModule(new DocumentNameModule());
		tree.addModule(new DocumentStateModule());
		tree.addModule(new SparsePagesModule());
		tree.addModule(new SparsePageModule());
		tree.addModule(new PageMetaDataModule());
		tree.addModule(new NopFieldModule());
		tree.addModule(new TagLogicalElementModule());
		tree.addModule(new ResourceFieldModule());
	}

	@Override
	protected void setInput(UIDocument<?> document) {
		// Nothing is set while there is no view. Without a document the tree shows a localised
		// placeholder string.
		if (view != null)
			infoTree.setInput(document != null ? document : I18N.getBundle(getClass()).getString(
					"afpTrees.noDocument")); //$NON-NLS-1$
	}
}
