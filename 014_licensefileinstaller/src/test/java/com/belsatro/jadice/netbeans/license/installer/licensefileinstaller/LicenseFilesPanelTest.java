/*
 * Tests LicenseFilesPanel outside the Options dialog. Each test points netbeans.user at a
 * temporary folder, writes licence files into its licenses subfolder, and drives the panel by
 * finding its components by type and text. The Answer DialogDisplayer returns a preset reply to
 * every question, so overwrite confirmations need no user; adding a file clicks Add while a timer
 * chooses the file in the chooser.
 */
package com.belsatro.jadice.netbeans.license.installer.licensefileinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.Timer;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;

public class LicenseFilesPanelTest {

	/** Answers every question of the panel with {@link #answer}; found in the default Lookup. */
	public static class Answer extends DialogDisplayer {
		/**
		 * Static, so it must be set before the click that raises the question, and it carries over
		 * between tests.
		 */
		static Object answer;

		@Override
		public Object notify(NotifyDescriptor descriptor) {
			return answer;
		}

		@Override
		public Dialog createDialog(DialogDescriptor descriptor) {
			// Throws so any use of a custom dialog fails the test instead of blocking.
			throw new UnsupportedOperationException();
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File licenses;

	@Before
	public void userDirectory() {
		// Set before each panel is built; licenses is the folder the tests expect the panel to
		// read and write.
		System.setProperty("netbeans.user", tmp.getRoot().getPath());
		licenses = new File(tmp.getRoot(), "licenses");
	}

	private static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		return file;
	}

	private static <T extends Component> T find(Container parent, Class<T> type, String text) {
		for (Component c : parent.getComponents()) {
			// Text is compared against a JLabel's text or else an AbstractButton's, so a text
			// search only suits labels and buttons; null text takes the first component of the
			// type.
			if (type.isInstance(c) && (text == null || text.equals(c instanceof JLabel ? ((JLabel) c).getText() : ((AbstractButton) c).getText()))) {
				return type.cast(c);
			}
			// Depth-first: a match inside an earlier container wins over later siblings.
			T found = c instanceof Container ? find((Container) c, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static AbstractButton button(LicenseFilesPanel panel, String key) {
		// The bundle text carries an ampersand mnemonic marker that the shown button text lacks,
		// so it is removed before comparing.
		return find(panel, AbstractButton.class, NbBundle.getMessage(LicenseFilesPanel.class, key).replace("&", ""));
	}

	@Test
	public void listsLicFilesWithTheirFieldsAndRemovesTheSelectedOne() throws IOException {
		File viewer = write(new File(licenses, "Viewer.lic"), "LICENSEE=ACME\nLICENSE_COUNT=3\n");
		File upperCase = write(new File(licenses, "Other.LIC"), "");
		LicenseFilesPanel panel = new LicenseFilesPanel(null);
		panel.load();

		// Only the lower-case .lic file is listed; Other.LIC stays out.
		assertEquals(1, find(panel, JList.class, null).getModel().getSize());
		assertTrue(find(panel, JLabel.class, "ACME").isVisible());

		button(panel, "LicenseFilesPanel.remove.text").doClick();
		assertFalse(viewer.exists());
		// The unlisted file is left on disk by Remove.
		assertTrue(upperCase.exists());
		assertEquals(0, find(panel, JList.class, null).getModel().getSize());
	}

	/** Needs a display for the file chooser, so a headless build skips it. */
	@Test
	public void addCopiesTheChosenFileAndReplacesAnInstalledOneOnlyOnYes() throws Exception {
		// assumeFalse marks the test as skipped rather than failed when no display exists.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File source = write(tmp.newFile("Viewer.lic"), "LICENSEE=first\n");
		File installed = new File(licenses, "Viewer.lic");
		LicenseFilesPanel panel = new LicenseFilesPanel(null);

		// No installed copy yet, so the copy happens without a question.
		add(panel, source);
		assertEquals("LICENSEE=first\n", new String(Files.readAllBytes(installed.toPath()), StandardCharsets.ISO_8859_1));

		write(source, "LICENSEE=second\n");
		// NO keeps the installed content although the source has changed.
		Answer.answer = NotifyDescriptor.NO_OPTION;
		add(panel, source);
		assertEquals("LICENSEE=first\n", new String(Files.readAllBytes(installed.toPath()), StandardCharsets.ISO_8859_1));

		Answer.answer = NotifyDescriptor.YES_OPTION;
		add(panel, source);
		assertEquals("LICENSEE=second\n", new String(Files.readAllBytes(installed.toPath()), StandardCharsets.ISO_8859_1));
		// Replacing an installed file does not add a second list entry.
		assertEquals(1, find(panel, JList.class, null).getModel().getSize());
	}

	/** Clicks Add and picks the file in the chooser once it shows. */
	private static void add(LicenseFilesPanel panel, File file) {
		// doClick blocks while the modal chooser shows, but the modal event loop still fires Swing
		// timers, so this timer polls every 100 ms and stops once it finds a showing chooser.
		Timer timer = new Timer(100, e -> {
			for (Window w : Window.getWindows()) {
				JFileChooser chooser = w.isShowing() ? find(w, JFileChooser.class, null) : null;
				if (chooser != null) {
					((Timer) e.getSource()).stop();
					chooser.setSelectedFile(file);
					chooser.approveSelection();
				}
			}
		});
		timer.start();
		button(panel, "LicenseFilesPanel.add.text").doClick();
	}
}
