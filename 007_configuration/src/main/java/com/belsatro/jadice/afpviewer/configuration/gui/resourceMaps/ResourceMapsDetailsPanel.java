/*
 * Swing form for editing one resource map: its label, prefix, loader type and ordered list of
 * resource locations. update() copies values from the ResourceMapsModel detail into the widgets.
 * updateDetailsPanelModel() copies them back, and it runs through handleChange after a focus loss
 * or a combo selection that differs from the stored value. Location edits (add through a selection
 * dialog, remove, move up or down) go to the model as selected row indices. Remove and the moves
 * then run handleChange, so the details are rewritten, validated and announced to listeners and to
 * the options controller. Button enablement is recomputed on every table selection change and at
 * the end of each update.
 */
package com.belsatro.jadice.afpviewer.configuration.gui.resourceMaps;

import com.belsatro.jadice.afpviewer.configuration.gui.AfpResourceDetailsPanel;
import com.belsatro.jadice.afpviewer.configuration.gui.AfpResourceOptionsPanelController;
import com.belsatro.jadice.afpviewer.configuration.gui.ComboboxItem;
import com.belsatro.jadice.afpviewer.configuration.gui.ResourceLocationsTableModel;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceConfigException;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceLocation;
import com.belsatro.jadice.format.modca.resource.ResourceLoader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotificationLineSupport;
import org.openide.NotifyDescriptor;
import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

public class ResourceMapsDetailsPanel extends AfpResourceDetailsPanel<ResourceMapsModel> {

    /**
     * initComponents must run before the listener is attached, because it creates the table. Every
     * selection change then re-evaluates which location buttons are enabled.
     */
    public ResourceMapsDetailsPanel(AfpResourceOptionsPanelController controller) {
        super(controller);
        initComponents();
        resourceLocations.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e){
                updateResourceLocationButtons();
            }
        });
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    
    private void initComponents() {

        nameLabel = new JLabel();
        name = new JTextField();
        prefixLabel = new JLabel();
        prefix = new JTextField();
        labelResourceType = new JLabel();
        resourceType = new JComboBox<>();
        jScrollPane1 = new JScrollPane();
        resourceLocations = new JTable();
        labelResourceLocations = new JLabel();
        addResourceLocation = new JButton();
        removeResourceLocation = new JButton();
        up = new JButton();
        down = new JButton();

        Mnemonics.setLocalizedText(nameLabel, NbBundle.getMessage(ResourceMapsDetailsPanel.class, "ResourceMapsDetailsPanel.nameLabel.text")); // NOI18N

        name.setText(NbBundle.getMessage(ResourceMapsDetailsPanel.class, "ResourceMapsDetailsPanel.name.text")); // NOI18N
        // Name and prefix are committed when the field loses focus, not per keystroke, so typing
        // alone does not mark the options as changed.
        name.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent evt) {
                nameFocusLost(evt);
            }
        });

        Mnemonics.setLocalizedText(prefixLabel, NbBundle.getMessage(ResourceMapsDetailsPanel.class, "ResourceMapsDetailsPanel.prefixLabel.text")); // NOI18N

        prefix.setText(NbBundle.getMessage(ResourceMapsDetailsPanel.class, "ResourceMapsDetailsPanel.prefix.text")); // NOI18N
        prefix.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent evt) {
                prefixFocusLost(evt);
            }
        });

        Mnemonics.setLocalizedText(labelResourceType, NbBundle.getMessage(ResourceMapsDetailsPanel.class, "ResourceMapsDetailsPanel.labelResourceType.text")); // NOI18N

        // The handler only acts when the chosen item's value differs from the stored resource
        // type.
        resourceType.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                resourceTypeActionPerformed(evt);
            }
        });

        // Placeholder model with four column-less rows; update() later hands this table to the
        // model's updateTable together with the real ResourceLocationsTableModel.
        resourceLocations.setModel(new DefaultTableModel(
            new Object [][] {
                new Object [0],
                {},
                {},
                {}
            },
            new String [] {

            }
        ));
        // Multiple selection matters because remove, up and down pass all selected row indices to
        // the model in one call.
        resourceLocations.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        jScrollPane1.setViewportView(resourceLocations);

        Mnemonics.setLocalizedText(labelResourceLocations, NbBundle.getMessage(ResourceMapsDetailsPanel.class, "ResourceMapsDetailsPanel.labelResourceLocations.text")); // NOI18N

        Mnemonics.setLocalizedText(addResourceLocation, NbBundle.getMessage(ResourceMapsDetailsPanel.class, "ResourceMapsDetailsPanel.addResourceLocation.text")); // NOI18N
        addResourceLocation.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                addResourceLocationActionPerformed(evt);
            }
        });

        Mnemonics.setLocalizedText(removeResourceLocation, NbBundle.getMessage(ResourceMapsDetailsPanel.class, "ResourceMapsDetailsPanel.removeResourceLocation.text")); // NOI18N
        removeResourceLocation.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                removeResourceLocationActionPerformed(evt);
            }
        });

        Mnemonics.setLocalizedText(up, NbBundle.getMessage(ResourceMapsDetailsPanel.class, "ResourceMapsDetailsPanel.up.text")); // NOI18N
        up.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                upActionPerformed(evt);
            }
        });

        Mnemonics.setLocalizedText(down, NbBundle.getMessage(ResourceMapsDetailsPanel.class, "ResourceMapsDetailsPanel.down.text")); // NOI18N
        down.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                downActionPerformed(evt);
            }
        });

        // Horizontally, the growing table sits beside a button column whose add button is fixed at
        // 97 wide, with the three label/field rows above. Vertically, those rows stack first, then
        // the locations label, then the table and buttons side by side.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(down, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(up, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(removeResourceLocation, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(addResourceLocation, GroupLayout.PREFERRED_SIZE, 97, GroupLayout.PREFERRED_SIZE)))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(nameLabel)
                                    .addComponent(prefixLabel)
                                    .addComponent(labelResourceType))
                                .addGap(24, 24, 24)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                    .addComponent(name)
                                    .addComponent(prefix)
                                    .addComponent(resourceType, 0, 120, Short.MAX_VALUE)))
                            .addComponent(labelResourceLocations))
                        .addGap(0, 289, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(nameLabel)
                    .addComponent(name, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(prefixLabel)
                    .addComponent(prefix, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(labelResourceType)
                    .addComponent(resourceType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(labelResourceLocations)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(addResourceLocation)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(removeResourceLocation)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(up)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(down)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    private void resourceTypeActionPerformed(ActionEvent evt){//GEN-FIRST:event_resourceTypeActionPerformed
        // Compares with != on the wrapped value, so re-selecting the currently stored type object
        // triggers nothing.
        if (((ComboboxItem) resourceType.getSelectedItem()).getValue() != getModel().getModelDetail().getResourceType()) {
        	handleChange();
        }
    }//GEN-LAST:event_resourceTypeActionPerformed

    private void addResourceLocationActionPerformed(ActionEvent evt){//GEN-FIRST:event_addResourceLocationActionPerformed
    	// Any ResourceConfigException from building the selectable table or adding the locations
    	// goes to accessError. No partial notification is sent for the failed step.
    	try {
			ResourceLocationsTableModel addModel = getModel().getSelectableResourceLocationsTableModel();
			JTable selectableResourceLocations = new JTable(addModel);
			// The dialog wraps a fresh JTable over the model's selectable locations; the user
			// picks rows there, not in this panel's table.
			DialogDescriptor dialogDescriptor =
	                new DialogDescriptor(new JScrollPane(selectableResourceLocations), NbBundle.getMessage(ResourceMapsDetailsPanel.class, "ResourceMapsDetailsPanel.AddLocations")); //$NON-NLS-1$
	        NotificationLineSupport supp = dialogDescriptor.createNotificationLineSupport();
	        supp.setInformationMessage(NbBundle.getMessage(ResourceMapsDetailsPanel.class, "ResourceMapsDetailsPanel.SelectLocations")); //$NON-NLS-1$
	        // InputLine.OK_OPTION is the OK_OPTION constant inherited from NotifyDescriptor.
	        // Cancel, closing the dialog, or OK with no row selected leave the model untouched.
	        if (DialogDisplayer.getDefault().notify(dialogDescriptor) == NotifyDescriptor.InputLine.OK_OPTION
	        		&& selectableResourceLocations.getSelectedRows().length > 0) {
	        	List<ResourceLocation> selectedResourceMaps = getSelectedResourceLocations(selectableResourceLocations);
			    // This path notifies the controller directly and does not go through handleChange,
			    // so the name, prefix and type fields are not written back here.
			    getModel().addResourceLocations(selectedResourceMaps);
			    getController().changed();
	        }
    	} catch (ResourceConfigException exception) {
    		accessError(exception);
        }
    }//GEN-LAST:event_addResourceLocationActionPerformed

    /**
     * Maps each selected row of the dialog table to its ResourceLocation through that table's
     * model, in the ascending order getSelectedRows returns. View indices can go straight to the
     * model because the dialog table has no row sorter. Example: selecting rows 0 and 2 returns
     * the locations at model rows 0 and 2.
     */
    private List<ResourceLocation> getSelectedResourceLocations(JTable selectableResourceLocations) {
    	List<ResourceLocation> selectedResourceLocations = new ArrayList<>();
    	for (int selectedRow : selectableResourceLocations.getSelectedRows()) {
    		selectedResourceLocations.add(((ResourceLocationsTableModel) selectableResourceLocations.getModel()).getRowObject(selectedRow));
    	}
		return selectedResourceLocations;
	}

	/**
	 * Order matters: the field values are first copied into the detail, then validated, then
	 * announced. The property change with null name and values reaches listeners registered for
	 * all properties, and finally the options controller marks the settings changed.
	 */
	private void handleChange() {
    	updateDetailsPanelModel();
		validateDetailsPanelModel();
    	firePropertyChange(null, null, null);
        getController().changed();
    }

    /**
     * The field text is the receiver of equals, so a null stored label counts as a difference and
     * triggers handleChange.
     */
    private void nameFocusLost(FocusEvent evt){//GEN-FIRST:event_nameFocusLost
        if (!name.getText().equals(getModel().getModelDetail().getLabel())) {
        	handleChange();
        }
    }//GEN-LAST:event_nameFocusLost

    /**
     * Same check as for the name: only a real difference from the stored prefix triggers
     * handleChange.
     */
    private void prefixFocusLost(FocusEvent evt){//GEN-FIRST:event_prefixFocusLost
        if (!prefix.getText().equals(getModel().getModelDetail().getPrefix())) {
            handleChange();
        }
    }//GEN-LAST:event_prefixFocusLost

    /**
     * Acts on all selected rows at once. The button is only enabled when a map and at least one
     * row are selected, as set in updateResourceLocationButtons. The controller is notified here
     * and again inside handleChange.
     */
    private void removeResourceLocationActionPerformed(ActionEvent evt){//GEN-FIRST:event_removeResourceLocationActionPerformed
        getController().changed();
        getModel().removeResourceLocations(resourceLocations.getSelectedRows());
        handleChange();
    }//GEN-LAST:event_removeResourceLocationActionPerformed

    /**
     * Same flow as remove: the model reorders by the selected indices, then handleChange writes
     * back the fields and notifies.
     */
    private void upActionPerformed(ActionEvent evt){//GEN-FIRST:event_upActionPerformed
        getController().changed();
        getModel().moveResourceLocationsUp(resourceLocations.getSelectedRows());
        handleChange();
    }//GEN-LAST:event_upActionPerformed

    /**
     * Mirror of the up action, moving the selected rows the other way in the model's order.
     */
    private void downActionPerformed(ActionEvent evt){//GEN-FIRST:event_downActionPerformed
        getController().changed();
        getModel().moveResourceLocationsDown(resourceLocations.getSelectedRows());
        handleChange();
    }//GEN-LAST:event_downActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton addResourceLocation;
    private JButton down;
    private JScrollPane jScrollPane1;
    private JLabel labelResourceLocations;
    private JLabel labelResourceType;
    private JTextField name;
    private JLabel nameLabel;
    private JTextField prefix;
    private JLabel prefixLabel;
    private JButton removeResourceLocation;
    /**
     * Shows the current map's locations; its selection drives button enablement and supplies the
     * indices for remove, up and down.
     */
    private JTable resourceLocations;
    /**
     * Raw combo whose model update() swaps in. Its items are cast to ComboboxItem when the
     * selection is read.
     */
    private JComboBox resourceType;
    private JButton up;
    // End of variables declaration//GEN-END:variables

    @Override
    protected void update() throws ResourceConfigException {
        // A null detail means no resource map is selected. The text fields are then blanked and
        // disabled, and the combo gets an empty model.
        boolean resourceMapSelected = getModel().getModelDetail() != null;
        name.setText(resourceMapSelected ? getModel().getModelDetail().getLabel() : ""); //$NON-NLS-1$
        name.setEnabled(resourceMapSelected);
        prefix.setText(resourceMapSelected ? getModel().getModelDetail().getPrefix() : ""); //$NON-NLS-1$
        prefix.setEnabled(resourceMapSelected);
        resourceType.setModel(resourceMapSelected ? getModel().getTypesModel() : new DefaultComboBoxModel());
        resourceType.setEnabled(resourceMapSelected);
        // The table is refreshed from the model even when no map is selected; it is only disabled
        // afterwards.
        getModel().updateTable(resourceLocations, getModel().getResourceLocationsTableModel());
        resourceLocations.setEnabled(resourceMapSelected);
        // Runs last so the button state reflects the freshly loaded table and detail.
        updateResourceLocationButtons();
    }
    
    /**
     * Add needs only a selected map; remove, up and down also need a selected row (getSelectedRow
     * is -1 when none). Example: a map is selected but no row, so add is enabled and the other
     * three are disabled.
     */
    void updateResourceLocationButtons() {
        boolean resourceMapSelected = getModel().getModelDetail() != null;
        addResourceLocation.setEnabled(resourceMapSelected);
        boolean changeResourceLocationContent = resourceMapSelected && resourceLocations.getSelectedRow()!= -1;
        removeResourceLocation.setEnabled(changeResourceLocationContent);
        up.setEnabled(changeResourceLocationContent);
        down.setEnabled(changeResourceLocationContent);
        // With no map selected the name field is cleared; otherwise its text is left as typed.
        if (!resourceMapSelected) {
            name.setText(null);
        }
    }

    @Override
    protected void updateDetailsPanelModel() {
    	// Skips the write-back when no map is selected, so no setter is called on a null detail.
    	if (getModel().getModelDetail() != null) {
    		getModel().getModelDetail().setLabel(name.getText());
    		getModel().getModelDetail().setPrefix(prefix.getText());
    		// Reads the selection from the types model, which update() installs in the combo. A
    		// missing selection stores null and skips the cast.
    		getModel().getModelDetail().setResourceType(getModel().getTypesModel().getSelectedItem() != null ? (ResourceLoader.Type) ((ComboboxItem)getModel().getTypesModel().getSelectedItem()).getValue():null);
        }
    }
}
