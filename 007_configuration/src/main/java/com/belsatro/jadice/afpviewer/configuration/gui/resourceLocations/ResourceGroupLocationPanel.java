/*
 * Swing form that edits a resource group location through a label field, a read-only type field, a
 * resource name field and a combo box of containing locations. update copies the specific model
 * into the widgets and disables them when no detail is selected. Focus loss on the text fields and
 * actions on the combo box call handleChange only when the widget differs from the model.
 * handleChange then runs updateDetailsPanelModel to write the widgets back, validates, and
 * notifies the controller. initComponents must run in the constructor, before any update, because
 * every field is created there.
 */
package com.belsatro.jadice.afpviewer.configuration.gui.resourceLocations;

import com.belsatro.jadice.afpviewer.configuration.gui.AfpResourceOptionsPanelController;
import com.belsatro.jadice.afpviewer.configuration.gui.ComboboxItem;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceConfigException;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceLocation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

/**
 * A panel to configure {@link ResourceGroupLocationModel Resource Group
 * Locations}
 * 
 */
public class ResourceGroupLocationPanel extends
    ResourceLocationDetailsPanel<ResourceGroupLocationModel> {

	/**
	 * Shows the model's cached locations model, so the combo box and the details model share one
	 * selection that updateDetailsPanelModel reads back.
	 */
	private JComboBox location;
	private JLabel locationLabel;
	private JTextField name;
	private JLabel nameLabel;
	private JTextField resourceGroupName;
	private JLabel resourceGroupNameLabel;
	/**
	 * Read-only field that shows the panel's type label, taken from the first service whose
	 * canCreateConfigPanel accepts the detail.
	 */
	private JTextField resourceLocationType;
	private JLabel resourceLocationTypeLabel;

	/**
	 * Creates new form ResourceGroupLocationPanel
	 */
	public ResourceGroupLocationPanel(
	    final AfpResourceOptionsPanelController controller) {
		super(controller);
		initComponents();
	}

	/**
	 * With no detail, the text fields are cleared and disabled and the combo box gets an empty
	 * model, so getLocationsModel is only called when a detail exists. The type text is set in
	 * both cases.
	 */
	@Override
	protected void update() throws ResourceConfigException {

		final boolean resourceLocationOnPanelExists = getSpecificModel()
		    .getResourceLocation() != null;

		name.setText(resourceLocationOnPanelExists ? getSpecificModel().getResourceLocation()
		    .getLabel() : "");
		name.setEnabled(resourceLocationOnPanelExists);

		resourceLocationType.setText(getTypeLabel());

		resourceGroupName.setText(resourceLocationOnPanelExists ? getSpecificModel().getResourceLocation()
		    .getResourceName() : "");
		resourceGroupName.setEnabled(resourceLocationOnPanelExists);

		// Installing the cached model, rather than a copy, keeps the selection shared with the
		// details model.
		location
		    .setModel(resourceLocationOnPanelExists ? getSpecificModel().getLocationsModel()
		        : new DefaultComboBoxModel<ComboboxItem<ResourceLocation>>());

		location.setEnabled(resourceLocationOnPanelExists);
	}

	/**
	 * Does nothing when no detail is selected. Label and resource name changes also call
	 * controller.changed directly.
	 */
	@SuppressWarnings({
	    "rawtypes", "unchecked"
	})
	@Override
	protected void updateDetailsPanelModel() throws ResourceConfigException {

		if (getSpecificModel().getResourceLocation() != null) {

			if (!getSpecificModel().getResourceLocation().getLabel().equals(name.getText())) {
				// The label is written through the master model's detail, which is the same object
				// getResourceLocation returns.
				getModel().getModelDetail().setLabel(name.getText());
				getController().changed();
			}

			// Any difference writes the field text. For example, a stored name of null and an
			// empty field count as different, so the empty string is stored.
			if (resourceGroupName.getText() == null
			    || !resourceGroupName.getText().equals(getSpecificModel()
			        .getResourceLocation().getResourceName())) {
				getSpecificModel().getResourceLocation()
				    .setResourceName(resourceGroupName.getText());
				getController().changed();
			}

			// The raw casts are needed because the selection comes back as Object. The value check
			// skips the placeholder entry, so choosing it keeps the previous group location.
			if (getSpecificModel().getLocationsModel().getSelectedItem() != null
			    && ((ComboboxItem) getSpecificModel().getLocationsModel().getSelectedItem()).getValue() != null) {

				getSpecificModel()
				    .getResourceLocation()
				    .setGroupLocation(
				        (ResourceLocation) ((ComboboxItem) getSpecificModel().getLocationsModel().getSelectedItem())
				            .getValue());
			}
		}
	}

	/**
	 * ResourceLocationsPanel registers this model with setDetailsModel after creating the panel.
	 * The panel's model must already be set because getModel is read here.
	 */
	@Override
	ResourceGroupLocationModel createSpecificModel() {
		return new ResourceGroupLocationModel(getModel());
	}

	/**
	 * Creates the widgets, takes label texts, mnemonics and initial texts from the resource
	 * bundle, and wires the listeners. It then lays everything out in two columns, with labels on
	 * the left and fields on the right, in the row order name, type, resource name, location.
	 */
	private void initComponents() {

		nameLabel = new JLabel();
		name = new JTextField();
		resourceLocationTypeLabel = new JLabel();
		resourceLocationType = new JTextField();
		resourceGroupNameLabel = new JLabel();
		resourceGroupName = new JTextField();
		locationLabel = new JLabel();
		location = new JComboBox();

		Mnemonics
		    .setLocalizedText(
		        nameLabel,
		        NbBundle
		            .getMessage(
		                ResourceGroupLocationPanel.class,
		                "ResourceGroupLocationPanel.nameLabel.text")); // NOI18N

		name.setText(NbBundle
		    .getMessage(ResourceGroupLocationPanel.class,
		        "ResourceGroupLocationPanel.name.text")); // NOI18N
		// Focus loss is the only trigger for this field, so typed text reaches the model only once
		// focus leaves.
		name.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(final FocusEvent evt) {
				nameFocusLost(evt);
			}
		});

		Mnemonics
		    .setLocalizedText(
		        resourceLocationTypeLabel,
		        NbBundle
		            .getMessage(
		                ResourceGroupLocationPanel.class,
		                "ResourceGroupLocationPanel.resourceLocationTypeLabel.text")); // NOI18N

		resourceLocationType.setEditable(false);
		resourceLocationType.setText(NbBundle.getMessage(ResourceGroupLocationPanel.class,
		    "ResourceGroupLocationPanel.resourceLocationType.text")); // NOI18N

		Mnemonics
		    .setLocalizedText(
		        resourceGroupNameLabel,
		        NbBundle
		            .getMessage(
		                ResourceGroupLocationPanel.class,
		                "ResourceGroupLocationPanel.resourceGroupNameLabel.text")); // NOI18N

		resourceGroupName.setText(NbBundle
		    .getMessage(ResourceGroupLocationPanel.class,
		        "ResourceGroupLocationPanel.resourceGroupName.text")); // NOI18N
		resourceGroupName.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(final FocusEvent evt) {
				resourceGroupNameFocusLost(evt);
			}
		});

		Mnemonics
		    .setLocalizedText(
		        locationLabel,
		        NbBundle
		            .getMessage(
		                ResourceGroupLocationPanel.class,
		                "ResourceGroupLocationPanel.locationLabel.text")); // NOI18N

		// Each combo box action goes through locationActionPerformed. A null selection, as with
		// the empty model, changes nothing.
		location.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent evt) {
				locationActionPerformed(evt);
			}
		});

		// Horizontally, labels and fields are separated by an unrelated gap. The name field
		// prefers 154 pixels and may stretch, and a fixed 100-pixel margin follows on the right.
		final GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
		    GroupLayout.Alignment.LEADING).addGroup(
		    layout
		        .createSequentialGroup()
		        .addGroup(
		            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
		                .addComponent(resourceLocationTypeLabel).addComponent(
		                	resourceGroupNameLabel).addComponent(nameLabel).addComponent(
		                	locationLabel)).addPreferredGap(
		            LayoutStyle.ComponentPlacement.UNRELATED).addGroup(
		            layout.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(
		                name, GroupLayout.DEFAULT_SIZE, 154,
		                Short.MAX_VALUE).addComponent(resourceLocationType,
		                GroupLayout.Alignment.LEADING).addComponent(
		                resourceGroupName, GroupLayout.Alignment.LEADING).addComponent(
		                location, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addGap(
		            100, 100, 100)));
		// Vertically, rows are baseline-aligned and separated by related gaps, with a bottom gap
		// that prefers 11 pixels and may shrink to 0 or grow.
		layout.setVerticalGroup(layout.createParallelGroup(
		    GroupLayout.Alignment.LEADING).addGroup(
		    layout
		        .createSequentialGroup()
		        .addGroup(
		            layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
		                .addComponent(nameLabel).addComponent(name,
		                    GroupLayout.PREFERRED_SIZE,
		                    GroupLayout.DEFAULT_SIZE,
		                    GroupLayout.PREFERRED_SIZE)).addPreferredGap(
		            LayoutStyle.ComponentPlacement.RELATED).addGroup(
		            layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
		                .addComponent(resourceLocationTypeLabel).addComponent(
		                    resourceLocationType, GroupLayout.PREFERRED_SIZE,
		                    GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(
		            LayoutStyle.ComponentPlacement.RELATED).addGroup(
		            layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
		                .addComponent(resourceGroupNameLabel).addComponent(
		                    resourceGroupName, GroupLayout.PREFERRED_SIZE,
		                    GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(
		            LayoutStyle.ComponentPlacement.RELATED).addGroup(
		            layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
		                .addComponent(locationLabel).addComponent(
		                    location, GroupLayout.PREFERRED_SIZE,
		                    GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addGap(
		            0, 11, Short.MAX_VALUE)));
	}

	/**
	 * Compares against the master model's detail label, so leaving the field unchanged triggers no
	 * update, validation or change notice.
	 */
	private void nameFocusLost(final FocusEvent evt) {

		if (!name.getText().equals(getModel().getModelDetail().getLabel()))
			handleChange();
	}

	/**
	 * React on a possible change of the resourceGroupName field.
	 * 
	 * @param evt
	 */
	private void resourceGroupNameFocusLost(final FocusEvent evt) {

		// Same check for the resource name, which is compared through the specific model's detail.
		if (!resourceGroupName.getText().equals(
		    getSpecificModel().getResourceLocation().getResourceName()))
			handleChange();
	}

	/**
	 * handleChange runs only when an item is selected and equals reports it different from the
	 * stored group location.
	 */
	private void locationActionPerformed(final ActionEvent evt) {

		if (location.getSelectedItem() != null
		    && !location.getSelectedItem().equals(
		        getSpecificModel().getResourceLocation().getGroupLocation()))
			handleChange();
	}
}
