/*
 * Connects LicenseFilesPanel to the NetBeans Options dialog: one panel, created on first use,
 * serves every callback, with update loading it, applyChanges storing it and isValid asking it.
 * Cancel, listener registration and help do nothing.
 */
package com.belsatro.jadice.netbeans.license.installer.licensefileinstaller;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import org.netbeans.spi.options.OptionsPanelController;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;

/**
 * Options page listing the installed licence files. The panel changes the files at once, so there
 * is never anything to apply.
 */
public final class LicenseFilesOptionsPanelController extends OptionsPanelController {

	private LicenseFilesPanel panel;

	/**
	 * Lazy so the panel is only built once the dialog asks for it; the panel receives this
	 * controller.
	 */
	private LicenseFilesPanel getPanel() {
		if (panel == null) {
			panel = new LicenseFilesPanel(this);
		}
		return panel;
	}

	@Override
	public void update() {
		getPanel().load();
	}

	@Override
	public void applyChanges() {
		getPanel().store();
	}

	@Override
	public void cancel() {
	}

	@Override
	public boolean isValid() {
		return getPanel().valid();
	}

	@Override
	public boolean isChanged() {
		return false;
	}

	@Override
	public JComponent getComponent(Lookup masterLookup) {
		return getPanel();
	}

	@Override
	public HelpCtx getHelpCtx() {
		return null;
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener l) {
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener l) {
	}
}
