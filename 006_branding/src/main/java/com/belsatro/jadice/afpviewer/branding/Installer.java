/*
 * Runs at module startup to switch Swing to the JTattoo Aluminium look and feel, register a
 * blank-canvas icon under a UIManager key that WelcomeTopComponent reads, and publish this
 * module's version as the netbeans.buildnumber system property. The steps run in that order inside
 * one try block, so if installing the look and feel fails, the error is logged and the icon and
 * property are not set.
 */
package com.belsatro.jadice.afpviewer.branding;

import com.jtattoo.plaf.aluminium.AluminiumLookAndFeel;
import com.belsatro.jadice.netbeans.utilities.ModuleInfoUtils;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.openide.modules.ModuleInstall;

public class Installer extends ModuleInstall {
	private static final Icon BLIND_IMAGE = new ImageIcon(
			Installer.class.
					getResource(
							"/com/belsatro/jadice/afpviewer/branding/icons/bg_empty-canvas.png"));

	private static final Logger logger = LoggerFactory.getLogger(Installer.class);

	/**
	 * Module whose version is published as netbeans.buildnumber.
	 */
          private static final String MODULE_NAME = "com.belsatro.jadice.afpViewer.AFPviewer.branding";

	@Override
	public void restored() {
		try {
                        // The theme is selected before the look and feel class is installed on the
                        // next line.
                        AluminiumLookAndFeel.setTheme("Default", "LICENSE_KEY_PLACEHOLDER", "");
                        
			UIManager.setLookAndFeel(AluminiumLookAndFeel.class.getCanonicalName());

			// This key must match the one read in WelcomeTopComponent.getBlindImage.
			UIManager.put("Jadice.icons.blindimage", BLIND_IMAGE);

			// The version is looked up by the module name held in MODULE_NAME.
			System.setProperty("netbeans.buildnumber", ModuleInfoUtils.getModuleVersion(MODULE_NAME));
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
			logger.error("Could not install afp viewer branding.", ex);
		}
	}
}
