/*
 * Defines a persistent NetBeans window that shows a centred label holding the blank-canvas icon
 * that Installer registers in UIManager, with localized text and accessible name. The constructor
 * builds the label through initComponents, then takes the window name and tooltip from Bundle and
 * sets window-system client properties that turn off dragging, maximizing and undocking. Saved
 * state is only a version marker, and help requests resolve to the afpViewer help ID.
 */
package com.belsatro.jadice.afpviewer.branding;

import com.belsatro.jadice.netbeans.windows.TopComponentWithHelp;

import java.awt.BorderLayout;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.openide.awt.Mnemonics;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

/**
 * Welcome top component showing the blind image.
 */
@TopComponent.Description(
        preferredID = "WelcomeTopComponent",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS)
public final class WelcomeTopComponent extends TopComponentWithHelp {
	/*
		 * ================================================================================ Private
		 * fields
		 * ================================================================================
		 */

	private JLabel blindImage;

	/*
	 * ================================================================================ Constructor
	 * ================================================================================
	 */

	public WelcomeTopComponent() {
		initComponents();
		setName(Bundle.CTL_WelcomeTopComponent());
		setToolTipText(Bundle.HINT_WelcomeTopComponent());
		// Together these three client properties keep the welcome window fixed where the window
		// system places it.
		putClientProperty("netbeans.winsys.tc.dragging_disabled", Boolean.TRUE); //NOI18N
		putClientProperty("netbeans.winsys.tc.maximization_disabled", Boolean.TRUE); //NOI18N
		putClientProperty("netbeans.winsys.tc.undocking_disabled", Boolean.TRUE); //NOI18N

	}

	/*
		 * ================================================================================
		 * Initialization
		 * ================================================================================
		 */

	private JLabel getBlindImage() {
		// If Installer never stored an icon under this key, UIManager returns null and the label
		// is built with no image.
		return new JLabel((Icon) UIManager.get("Jadice.icons.blindimage"));
	}

	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		blindImage = getBlindImage();

		setLayout(new BorderLayout());

		blindImage.setHorizontalAlignment(SwingConstants.CENTER);
		// Mnemonics strips an ampersand from the bundle text and makes the character after it the
		// label's mnemonic, rather than showing it literally.
		Mnemonics.
				setLocalizedText(blindImage,
						NbBundle.getMessage(WelcomeTopComponent.class, "WelcomeTopComponent.blindImage.text"));
		add(blindImage, java.awt.BorderLayout.CENTER);
		// The accessible name comes from its own bundle key, so screen readers need not rely on
		// the visible text.
		blindImage.getAccessibleContext().
				setAccessibleName(NbBundle
						.getMessage(WelcomeTopComponent.class, "WelcomeTopComponent.blindImage.AccessibleContext.accessibleName"));

	}// </editor-fold>//GEN-END:initComponents

	/*
	 * ================================================================================
	 * TopComponent Callback's
	 * ================================================================================
	 */

	@Override
	public void componentOpened() {
	}

	@Override
	public void componentClosed() {
	}

	/**
	 * Only a fixed version marker is written; nothing about the label or layout is stored.
	 */
	void writeProperties(Properties p) {
		p.setProperty("version", "1.0");
	}

	void readProperties(Properties p) {
		p.getProperty("version");
	}

	@Override
	public HelpCtx getHelpCtx() {
		// Each call returns a new HelpCtx for the same afpViewer ID.
		return new HelpCtx("afpViewer");
	}
}
