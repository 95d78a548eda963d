/*
 * Shows a page-oriented info tree for the selected document in a NetBeans window that the window
 * system always persists, and is built the same way as LogicalTreeTopComponent. The constructor
 * takes the title and tooltip from Bundle. The overridden populateTreeModules adds eight modules
 * to the inherited info tree. Saved properties hold only a version marker, and getHelpCtx returns
 * this window's own help ID.
 */
package com.belsatro.jadice.netbeansmodules.afptrees;

import com.belsatro.jadice.afptrees.NopFieldModule;
import com.belsatro.jadice.afptrees.PageMetaDataModule;
import com.belsatro.jadice.afptrees.ResourceFieldModule;
import com.belsatro.jadice.afptrees.SparsePageModule;
import com.belsatro.jadice.afptrees.SparsePagesModule;
import com.belsatro.jadice.afptrees.TagLogicalElementModule;
import com.belsatro.jadice.netbeans.trees.InfoTreeTopComponent;
import com.belsatro.jadice.swing.infotree.DocumentNameModule;
import com.belsatro.jadice.swing.infotree.DocumentStateModule;

import java.beans.PropertyChangeListener;
import java.util.Properties;

import org.openide.util.HelpCtx;
import org.openide.windows.TopComponent;

/**
 * The info tree top component. Displays an information tree for the selected
 * image / document.
 */

@TopComponent.Description(preferredID = "PageTreeTopComponent", persistenceType = TopComponent.PERSISTENCE_ALWAYS)
public class PageTreeTopComponent extends InfoTreeTopComponent implements PropertyChangeListener {

	/**
	 * The title and tooltip use the page-tree bundle keys, which keeps this window distinguishable
	 * from the logical tree window.
	 */
	public PageTreeTopComponent() {
		setName(Bundle.CTL_PageTreeTopComponent());
		setToolTipText(Bundle.HINT_PageTreeTopComponent());
	}

	/**
	 * This matches the logical tree's module list, except that SparsePagesModule is added just
	 * before SparsePageModule and ModcaStreamStructureModule is absent.
	 */
	@Override
	protected void populateTreeModules() {
		getInfoTree().addModule(new DocumentNameModule());
		getInfoTree().addModule(new DocumentStateModule());
		getInfoTree().addModule(new SparsePagesModule());
		getInfoTree().addModule(new SparsePageModule());
		getInfoTree().addModule(new PageMetaDataModule());
		getInfoTree().addModule(new NopFieldModule());
		getInfoTree().addModule(new TagLogicalElementModule());
		getInfoTree().addModule(new ResourceFieldModule());
	}

	/**
	 * Writes only a "version" entry of "1.0", the same format the logical tree window uses.
	 */
	void writeProperties(final Properties p) {
		p.setProperty("version", "1.0");
	}

	void readProperties(final Properties p) {
		p.getProperty("version");
	}

	@Override
	public HelpCtx getHelpCtx() {
		return new HelpCtx("com.belsatro.jadice.netbeansmodules.afptrees.pageTree");
	}

}
