/*
 * Detail panel for editing one profile of a ProfilesModel: its label in a text field and the
 * resource maps it contains in a table. update() copies model state into the widgets and enables
 * them only when a profile is selected. Edits flow the other way through event handlers: losing
 * focus on the name field writes the label back, the add button opens a dialog of selectable maps
 * that is validated on every selection change, and the remove button removes the selected rows.
 * Each change is reported to the controller through changed().
 */
package com.belsatro.jadice.afpviewer.configuration.gui.profiles;

import com.belsatro.jadice.afpviewer.configuration.gui.AfpResourceDetailsPanel;
import com.belsatro.jadice.afpviewer.configuration.gui.AfpResourceOptionsPanelController;
import com.belsatro.jadice.afpviewer.configuration.gui.ResourceMapsTableModel;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceConfigException;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceMap;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotificationLineSupport;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;

public class ProfileDetailsPanel extends AfpResourceDetailsPanel<ProfilesModel> {
	
	private JButton addResourceMap;
	private JTextField name;
	
	private JLabel nameLabel;
	private JTable resourceMaps;
	private JButton removeResourceMap;
	private JLabel resourceMapsLabel;
	private JScrollPane jScrollPane1;
	
	public ProfileDetailsPanel(AfpResourceOptionsPanelController controller) {
		super(controller);
		initComponents();
	}

	/**
	 * Refreshes every widget from the model; with no detail the name is blanked and all controls
	 * are disabled. The remove button is checked after updateTable has set the model and moved the
	 * selection, so it reflects the reselected row, for example the first row of a table that
	 * previously had none selected.
	 */
	@Override
	protected void update() throws ResourceConfigException {
		boolean profileOnPanelExists = this.getModel().getModelDetail() != null;
		
		name.setText(profileOnPanelExists?getModel().getModelDetail().getLabel():"");
		name.setEnabled(profileOnPanelExists);
		
		getModel().updateTable(resourceMaps, getModel().getResourceMapsTableModel());
		resourceMaps.setEnabled(profileOnPanelExists);
		
		removeResourceMap.setEnabled(profileOnPanelExists && resourceMaps.getSelectedRow() != -1);
		addResourceMap.setEnabled(profileOnPanelExists);
	}

	/**
	 * Copies the name text into the profile's label only when a profile exists and the text
	 * differs, then tells the controller; an unchanged name leaves both the model and the
	 * controller untouched.
	 */
	@Override
	protected void updateDetailsPanelModel() {
		if ((this.getModel().getModelDetail() != null) && !this.getModel().getModelDetail().getLabel().equals(name.getText())) {
			this.getModel().getModelDetail().setLabel(name.getText());
			this.getController().changed();
		}
	}

	/**
	 * The model returns null for an acceptable selection, otherwise a message that is shown in an
	 * error dialog before false is returned.
	 */
	private boolean validateResourceMapSelection(List<ResourceMap> selectedResourceMaps) {
		String message = this.getModel().validateResourceMaps(selectedResourceMaps);
		if (message != null) {
			DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(message, NotifyDescriptor.ERROR_MESSAGE));
			return false;
		}
		return true;
	}

	/**
	 * Turns the selected row indices into ResourceMap objects; the cast requires the table to hold
	 * a ResourceMapsTableModel, and because the tables built here set no row sorter, view indices
	 * equal model indices.
	 */
	private List<ResourceMap> getSelectedResourceMaps(JTable selectableResourceMaps) {
		List<ResourceMap> selectedResourceMaps = new ArrayList<>();
		for (int selectedRow : selectableResourceMaps.getSelectedRows()) {
			selectedResourceMaps.add(((ResourceMapsTableModel)selectableResourceMaps.getModel()).getRowObject(selectedRow));
		}
		return selectedResourceMaps;
	}

	private void initComponents() {

		nameLabel = new JLabel();
		name = new JTextField();
		resourceMapsLabel = new JLabel();
		jScrollPane1 = new JScrollPane();
		resourceMaps = new JTable();
		addResourceMap = new JButton();
		removeResourceMap = new JButton();

		org.openide.awt.Mnemonics.setLocalizedText(nameLabel, NbBundle.getMessage(ProfileDetailsPanel.class,
				"ProfileDetailsPanel.nameLabel.text")); // NOI18N

		name.setText(NbBundle.getMessage(ProfileDetailsPanel.class,
				"ProfileDetailsPanel.name.text")); // NOI18N
		// The label is committed when the field loses focus, not on each keystroke.
		name.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusLost(java.awt.event.FocusEvent evt) {
				nameFocusLost(evt);
			}
		});

		org.openide.awt.Mnemonics.setLocalizedText(resourceMapsLabel, NbBundle.getMessage(ProfileDetailsPanel.class,
				"ProfileDetailsPanel.resourceMapsLabel.text")); // NOI18N

		resourceMaps.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
		resourceMaps.setFillsViewportHeight(true);
		// Several rows may be selected at once, and all selected rows are passed to
		// removeResourceMaps.
		resourceMaps.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		jScrollPane1.setViewportView(resourceMaps);

		org.openide.awt.Mnemonics.setLocalizedText(addResourceMap, NbBundle.getMessage(ProfileDetailsPanel.class,
				"ProfileDetailsPanel.addResourceMap.text")); // NOI18N
		addResourceMap.setMaximumSize(new java.awt.Dimension(79, 25));
		addResourceMap.setMinimumSize(new java.awt.Dimension(79, 25));
		addResourceMap.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				addResourceMapActionPerformed(evt);
			}
		});

		org.openide.awt.Mnemonics.setLocalizedText(removeResourceMap, NbBundle.getMessage(ProfileDetailsPanel.class,
				"ProfileDetailsPanel.removeResourceMap.text")); // NOI18N
		removeResourceMap.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				removeResourceMapActionPerformed(evt);
			}
		});

		// The name field is fixed at 200 pixels, the table's scroll pane grows horizontally from
		// 394 pixels and is 120 pixels high, and the add and remove buttons stand in a column to
		// its right.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addComponent(nameLabel)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(name, javax.swing.GroupLayout.PREFERRED_SIZE, 200, javax.swing.GroupLayout.PREFERRED_SIZE))
			.addComponent(resourceMapsLabel)
			.addGroup(layout.createSequentialGroup()
				.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 394, Short.MAX_VALUE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(addResourceMap, javax.swing.GroupLayout.PREFERRED_SIZE, 79, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(removeResourceMap))));
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(nameLabel)
					.addComponent(name, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(resourceMapsLabel)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addComponent(addResourceMap, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(removeResourceMap))
					.addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 120, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

	}

	/**
	 * The controller is told of the change before the model removes the selected rows; the indices
	 * are those of the table, passed unchanged.
	 */
	private void removeResourceMapActionPerformed(java.awt.event.ActionEvent evt) {

		// fire
		getController().changed();

		// update model
		getModel().removeResourceMaps(resourceMaps.getSelectedRows());

	}

	/**
	 * Shows a dialog listing the maps that can be added; on OK with at least one row selected, the
	 * selection is validated once more and, if valid, added to the profile before the controller
	 * is notified.
	 */
	private void addResourceMapActionPerformed(java.awt.event.ActionEvent evt) {

		try {

			ResourceMapsTableModel addModel = getModel().getSelectableMapsTableModel();
			final JTable selectableResourceMaps = new JTable(addModel);
			
			final DialogDescriptor dialogDescriptor = new DialogDescriptor(new JScrollPane(
					selectableResourceMaps), NbBundle.getMessage(ProfileDetailsPanel.class,
							"ProfileDetailsPanel.AddResourceMaps")); // NOI18N
			// Every selection change revalidates, so an invalid choice marks the descriptor
			// invalid and also shows the error message at once.
			selectableResourceMaps.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					dialogDescriptor.setValid(validateResourceMapSelection(getSelectedResourceMaps(selectableResourceMaps)));
				}				
			});
			NotificationLineSupport supp = dialogDescriptor.createNotificationLineSupport();
			supp.setInformationMessage(NbBundle.getMessage(ProfileDetailsPanel.class,
					"ProfileDetailsPanel.SelectResourceMaps")); // NOI18N

			// A confirmed dialog with an empty selection adds nothing.
			if (DialogDisplayer.getDefault().notify(dialogDescriptor) == NotifyDescriptor.InputLine.OK_OPTION && selectableResourceMaps.getSelectedRows().length > 0) {

				List<ResourceMap> selectedResourceMaps = getSelectedResourceMaps(selectableResourceMaps);
				
				if(validateResourceMapSelection(selectedResourceMaps)){
					getModel().addResourceMaps(selectedResourceMaps);
					getController().changed();					
				}
			}
		} catch (ResourceConfigException accessException) {		
			accessError(accessException);
		}

	} 

	/**
	 * Acts only when the text differs from the current label: the model is updated, the detail
	 * validated, a property change with null name and values fired so listeners for all properties
	 * hear it, and the controller told.
	 */
	private void nameFocusLost(java.awt.event.FocusEvent evt) { 

		if (!name.getText().equals(getModel().getModelDetail().getLabel())) {
			updateDetailsPanelModel();
			validateDetailsPanelModel();
			
			// fire
			firePropertyChange(null, null, null);
			getController().changed();
		}
	} 

}
