/*
 * Logical-structure tree panel for AFP documents. It fills the tree with document name and state
 * modules, then the AFP-specific modules, and shows either the page view's document or a localized
 * placeholder text.
 */
package com.belsatro.jadice.afptrees;

import com.belsatro.jadice.document.UIDocument;
import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.swing.infotree.DocumentNameModule;
import com.belsatro.jadice.swing.infotree.DocumentStateModule;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.swing.flextree.FlexibleTree;

/**
 * A {@link FlexibleTree}-based panel which visualizes the logical
 * structure of single pages and the whole document.
 * 
 *
 */
public class LogicalTreePanel extends InfoTreePanel {

    private static final long serialVersionUID = -7649152689993207655L;

    public LogicalTreePanel(final PageView view) {
        super(view);
    }

    @Override
    protected void populateTreeModules(final FlexibleTree tree) {
        tree.addModule(new DocumentNameModule());
        tree.addModule(new DocumentStateModule());

        // AFP tree modules
      tree.addModule(new SparsePageModule());
        tree.addModule(new PageMetaDataModule());
        tree.addModule(new ModcaStreamStructureModule());
        tree.addModule(new NopFieldModule());
        tree.addModule(new TagLogicalElementModule());
        tree.addModule(new ResourceFieldModule());
    }
    
    @Override
    protected void setInput(final UIDocument<?> document) {
        // Input is ignored while no view is attached. A null document is replaced by the text
        // under the bundle key "afpTrees.noDocument", so the tree shows a message instead of being
        // empty.
        if (view != null) {
            infoTree.setInput(document != null ? document : I18N.getBundle(this.getClass()).getString("afpTrees.noDocument"));
        }
    }
}
