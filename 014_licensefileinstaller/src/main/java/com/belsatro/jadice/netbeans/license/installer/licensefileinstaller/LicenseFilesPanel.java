/*
 * Lists the license files in the plugin license directory and lets the user add or remove them,
 * with each change written to disk at once. The controller drives the panel through load(),
 * store() and valid(). load() calls update(), and the add and remove handlers call it after
 * acting. update() rebuilds the list model from the directory and selects the first entry.
 * Selection changes go to updateDetails(), which reads the selected file as Java properties and
 * fills the details panel, or hides it when nothing is selected. I/O errors are printed through
 * Exceptions.printStackTrace rather than thrown.
 */
package com.belsatro.jadice.netbeans.license.installer.licensefileinstaller;

import com.belsatro.jadice.netbeans.license.PluginLicenseProvider;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.Mnemonics;
import org.openide.filesystems.FileChooserBuilder;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;

/**
 * Keeps no license state of its own beyond the Swing list model, and that model is rebuilt from
 * disk on every update().
 */
final class LicenseFilesPanel extends JPanel {
	
	/* Layout fields*/
	private JButton add;
	private JLabel demoLabel;
	/**
	 * Holds the label and value pairs and the evaluation notice; it is hidden whenever no license
	 * is selected.
	 */
	private JPanel detailsPanel;
	private JLabel expirationDate;
	private JLabel expirationDateLabel;
	private JLabel installedLicenses;
	private JScrollPane jScrollPane1;
	private JLabel licenseName;
	private JLabel licenseNameLabel;
	private JLabel licensee;
	private JLabel licenseeName;
	/**
	 * Each element is a File in the license directory; remove deletes the selected File objects
	 * directly from disk.
	 */
	private JList<File> licenses;
	private JLabel noLicensesLabel;
	private JLabel noOfLicenses;
	private JButton remove;
	/* End of LayoutFields*/

	private final LicenseFilesOptionsPanelController controller;

	/**
	 * Resource bundle keys; the FILE_EXISTS message receives the chosen file name as its first
	 * argument.
	 */
	private static final String FILE_EXISTS = "LicenseFilesPanel.question.licenseAlreadyExists";
	private static final String FILE_EXISTS_TITLE = "LicenseFilesPanel.question.licenseAlreadyExists.title";
	private static final String APPLY = "LicenseFilesPanel.apply";
	private static final String TYPE_LABEL = "LicenseFilesPanel.typeLabel";

	LicenseFilesPanel(LicenseFilesOptionsPanelController controller) {
		this.controller = controller;
		initComponents();
	}

	@SuppressWarnings ("unchecked")
	private void initComponents() {

		jScrollPane1 = new JScrollPane();
		licenses = new JList<>();
		installedLicenses = new JLabel();
		add = new JButton();
		remove = new JButton();
		detailsPanel = new JPanel();
		expirationDateLabel = new JLabel();
		noLicensesLabel = new JLabel();
		licenseeName = new JLabel();
		licenseName = new JLabel();
		licensee = new JLabel();
		noOfLicenses = new JLabel();
		expirationDate = new JLabel();
		demoLabel = new JLabel();
		licenseNameLabel = new JLabel();

		// Without this renderer the list would show each File's full path, because the default
		// renderer displays toString().
		licenses.setCellRenderer(getCellRenderer());
		licenses.setSelectedIndex(0);
		licenses.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent evt) {
				licensesValueChanged(evt);
			}
		});
		jScrollPane1.setViewportView(licenses);

		Mnemonics.setLocalizedText(installedLicenses, NbBundle.getMessage(LicenseFilesPanel.class, "LicenseFilesPanel.installedLicenses.text")); // NOI18N

		Mnemonics.setLocalizedText(add, NbBundle.getMessage(LicenseFilesPanel.class, "LicenseFilesPanel.add.text")); // NOI18N
		add.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				addActionPerformed(evt);
			}
		});

		Mnemonics.setLocalizedText(remove, NbBundle.getMessage(LicenseFilesPanel.class, "LicenseFilesPanel.remove.text")); // NOI18N
		remove.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				removeActionPerformed(evt);
			}
		});

		Mnemonics.setLocalizedText(expirationDateLabel, NbBundle.getMessage(LicenseFilesPanel.class, "LicenseFilesPanel.expirationDateLabel.text")); // NOI18N

		Mnemonics.setLocalizedText(noLicensesLabel, NbBundle.getMessage(LicenseFilesPanel.class, "LicenseFilesPanel.noLicensesLabel.text")); // NOI18N

		Mnemonics.setLocalizedText(licenseeName, NbBundle.getMessage(LicenseFilesPanel.class, "LicenseFilesPanel.licenseeName.text")); // NOI18N

		licenseName.setHorizontalAlignment(SwingConstants.RIGHT);
		Mnemonics.setLocalizedText(licenseName, NbBundle.getMessage(LicenseFilesPanel.class, "LicenseFilesPanel.licenseName.text")); // NOI18N

		licensee.setHorizontalAlignment(SwingConstants.RIGHT);
		Mnemonics.setLocalizedText(licensee, NbBundle.getMessage(LicenseFilesPanel.class, "LicenseFilesPanel.licensee.text")); // NOI18N

		noOfLicenses.setHorizontalAlignment(SwingConstants.RIGHT);
		Mnemonics.setLocalizedText(noOfLicenses, NbBundle.getMessage(LicenseFilesPanel.class, "LicenseFilesPanel.noOfLicenses.text")); // NOI18N

		expirationDate.setHorizontalAlignment(SwingConstants.RIGHT);
		Mnemonics.setLocalizedText(expirationDate, NbBundle.getMessage(LicenseFilesPanel.class, "LicenseFilesPanel.expirationDate.text")); // NOI18N

		// Red text marks an evaluation license; updateDetails switches its visibility per selected
		// file.
		demoLabel.setForeground(new Color(255, 51, 51));
		Mnemonics.setLocalizedText(demoLabel, NbBundle.getMessage(LicenseFilesPanel.class, "LicenseFilesPanel.demoLabel.text")); // NOI18N

		Mnemonics.setLocalizedText(licenseNameLabel, NbBundle.getMessage(LicenseFilesPanel.class, "LicenseFilesPanel.licenseNameLabel.text")); // NOI18N

		GroupLayout detailsPanelLayout = new GroupLayout(detailsPanel);
		detailsPanel.setLayout(detailsPanelLayout);
		detailsPanelLayout.setHorizontalGroup(detailsPanelLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(detailsPanelLayout.createSequentialGroup()
						.addGroup(detailsPanelLayout.createParallelGroup(Alignment.LEADING).addComponent(licenseeName)
								.addComponent(noLicensesLabel).addComponent(expirationDateLabel).addComponent(licenseNameLabel))
						.addPreferredGap(ComponentPlacement.RELATED, 44, Short.MAX_VALUE)
						.addGroup(detailsPanelLayout.createParallelGroup(Alignment.LEADING)
								.addGroup(Alignment.TRAILING, detailsPanelLayout.createParallelGroup(Alignment.LEADING).addComponent(licenseName, Alignment.TRAILING)
										.addGroup(Alignment.TRAILING, detailsPanelLayout.createParallelGroup(Alignment.LEADING).addComponent(noOfLicenses).addComponent(licensee)))
								.addComponent(expirationDate, Alignment.TRAILING))
						.addContainerGap())
				.addGroup(detailsPanelLayout.createSequentialGroup().addComponent(demoLabel).addGap(0, 0, Short.MAX_VALUE)));

		// Gives the four right-aligned value labels one common width, so their right edges line up
		// in a single column.
		detailsPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] { expirationDate, licenseName, licensee, noOfLicenses });

		detailsPanelLayout.setVerticalGroup(detailsPanelLayout.createParallelGroup(Alignment.LEADING).addGroup(detailsPanelLayout.createSequentialGroup()
				.addGroup(detailsPanelLayout.createParallelGroup(Alignment.BASELINE).addComponent(licenseName).addComponent(licenseNameLabel))
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(detailsPanelLayout.createParallelGroup(Alignment.BASELINE).addComponent(licenseeName).addComponent(licensee))
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(detailsPanelLayout.createParallelGroup(Alignment.BASELINE).addComponent(noLicensesLabel).addComponent(noOfLicenses))
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(detailsPanelLayout.createParallelGroup(Alignment.BASELINE).addComponent(expirationDateLabel).addComponent(expirationDate))
				.addPreferredGap(ComponentPlacement.RELATED).addComponent(demoLabel).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		// Gives the same four value labels a common height, so their rows stay evenly spaced.
		detailsPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] { expirationDate, licenseName, licensee, noOfLicenses });

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// The list is fixed at 162 pixels wide. The add and remove buttons sit in a non-resizable
		// group and may each grow, so both take the width of the wider one.
		layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(Alignment.LEADING).addComponent(installedLicenses)
						.addComponent(detailsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGroup(layout.createSequentialGroup().addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 162, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(Alignment.LEADING, false).addComponent(remove, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(add, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
						.addContainerGap(78, Short.MAX_VALUE)));

		layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addComponent(installedLicenses)
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(Alignment.LEADING).addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGroup(layout.createSequentialGroup().addComponent(add).addPreferredGap(ComponentPlacement.RELATED).addComponent(remove)))
				.addGap(18, 18, 18).addComponent(detailsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addContainerGap()));
	}

	/**
	 * Copies a chosen license file into the license directory under its own name, asking first
	 * when a file with that name is already there.
	 */
	private void addActionPerformed(ActionEvent evt) {
		FileChooserBuilder builder = new FileChooserBuilder(this.getClass());
		builder.setDirectoriesOnly(false);
		builder.setFileFilter(new FileNameExtensionFilter(NbBundle.getMessage(LicenseFilesPanel.class, TYPE_LABEL), "lic", "LIC"));
		builder.setApproveText(NbBundle.getMessage(LicenseFilesPanel.class, APPLY));
		File file = builder.showOpenDialog();
		// A null file means the chooser was cancelled; the list is still refreshed at the end.
		if (file != null) {
			File licenseDirectory = new File(PluginLicenseProvider.getLicenseFilePath());
			File targetFile = new File(licenseDirectory, file.getName());
			if (targetFile.exists()) {
				String message = NbBundle.getMessage(LicenseFilesPanel.class, FILE_EXISTS, file.getName());
				String title = NbBundle.getMessage(LicenseFilesPanel.class, FILE_EXISTS_TITLE);
				NotifyDescriptor descriptor = new NotifyDescriptor(message, title, NotifyDescriptor.YES_NO_OPTION, NotifyDescriptor.QUESTION_MESSAGE, null,
						NotifyDescriptor.YES_OPTION);
				// Only an explicit No aborts, and it returns without refreshing. Yes, or closing
				// the dialog any other way, falls through and overwrites the file.
				if (DialogDisplayer.getDefault().notify(descriptor) == NotifyDescriptor.NO_OPTION) {
					return;
				}
			}
			try {
				// Creates the license directory on first install; if it cannot be created,
				// Files.copy below throws and the error is only printed.
				licenseDirectory.mkdirs();
				// REPLACE_EXISTING is needed because the user may have agreed to overwrite;
				// without it the copy throws FileAlreadyExistsException.
				Files.copy(file.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException ex) {
				Exceptions.printStackTrace(ex);
			}
		}
		// Reloads from disk so the new file appears and the first entry is selected.
		update();
	}

	/**
	 * Deletes every selected license file; a failure on one file is printed and the loop continues
	 * with the rest.
	 */
	private void removeActionPerformed(ActionEvent evt) {
		for (File licenseFile : licenses.getSelectedValuesList()) {
			try {
				// deleteIfExists lets files that were already removed outside this panel pass
				// without an error.
				Files.deleteIfExists(licenseFile.toPath());
			} catch (IOException ex) {
				Exceptions.printStackTrace(ex);
			}
		}
		update();
	}

	/**
	 * Shows details for the first selected file, or hides them when the selection is empty.
	 */
	private void licensesValueChanged(ListSelectionEvent evt) {
		JList list = (JList) evt.getSource();
		updateDetails((File) list.getSelectedValue());
	}

	/**
	 * Reloads the list from the license directory, so the panel reflects the current directory
	 * contents.
	 */
	void load() {
		update();
	}

	/**
	 * Add and remove already act on disk immediately, so there is nothing left to commit here.
	 */
	void store() {
	}

	/**
	 * The panel has no input that could be invalid, so it always reports valid.
	 */
	boolean valid() {
		return true;
	}

	/**
	 * Builds a fresh model of the files in the license directory whose names end in ".lic". The
	 * check is case-sensitive, so a file named a.LIC is not listed.
	 */
	private ListModel getLicenses() {
		DefaultListModel model = new DefaultListModel<>();
		File file = new File(PluginLicenseProvider.getLicenseFilePath());
		File[] licenseFiles = file.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.getName().endsWith(".lic");
			}
		});
		// listFiles returns null when the directory does not exist yet or cannot be read, which
		// yields an empty list.
		if (licenseFiles != null) {
			for (File licenseFile : licenseFiles) {
				model.addElement(licenseFile);
			}
		}
		return model;
	}

	private DefaultListCellRenderer getCellRenderer() {
		return new DefaultListCellRenderer() {

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				label.setText(((File) value).getName());
				return label;
			}

		};
	}

	/**
	 * Replaces the whole model, so any earlier selection is lost and the first file, if there is
	 * one, becomes selected.
	 */
	private void update() {
		licenses.setModel(getLicenses());
		if (licenses.getModel().getSize() > 0) {
			licenses.setSelectedIndex(0);
		}
		// Called explicitly because an empty list fires no selection event, and this call hides
		// the details panel. With entries, the selection listener has already filled the details
		// and this repeats the same read.
		updateDetails(licenses.getSelectedValue());

	}

	/**
	 * Reads the license as a Java properties file and copies the LICENSE_ID, LICENSEE,
	 * LICENSE_COUNT and EXPIRES values into the value labels.
	 */
	private void updateDetails(File selectedValue) {
		if (selectedValue == null) {
			detailsPanel.setVisible(false);
		} else {
			try {
				InputStream is = new FileInputStream(selectedValue);
				Properties properties = new Properties();
				properties.load(is);
				is.close();
				// A missing key gives null, which leaves the label blank.
				licenseName.setText(properties.getProperty("LICENSE_ID"));
				licensee.setText(properties.getProperty("LICENSEE"));
				noOfLicenses.setText(properties.getProperty("LICENSE_COUNT"));
				expirationDate.setText(properties.getProperty("EXPIRES"));
				// The notice shows only when EVALUATION is exactly the lowercase string "true";
				// any other value, or no value at all, hides it.
				demoLabel.setVisible(Boolean.TRUE.toString().equals(properties.getProperty("EVALUATION")));
				detailsPanel.setVisible(true);
			} catch (IOException ex) {
				// On a read error the labels keep the previous file's values and the panel's
				// visibility is left unchanged.
				Exceptions.printStackTrace(ex);
			}
		}
	}

}
