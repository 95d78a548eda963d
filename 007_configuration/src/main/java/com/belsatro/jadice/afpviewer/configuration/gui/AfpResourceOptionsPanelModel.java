package com.belsatro.jadice.afpviewer.configuration.gui;

import com.belsatro.jadice.format.modca.internal.resource.config.ResourceConfigException;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourcesConfiguration;
import com.belsatro.jadice.netbeans.utilities.AbstractObjectTableModel;

import java.util.Collection;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * This class is used to connect the GUI with the data model for a
 * lookup/resource configuration with GUI support.
 * 
 * @param <T> The type of data objects managed by the master table model of the
 * GUI.
 */
public abstract class AfpResourceOptionsPanelModel<T> {
	
	private T modelDetail;
	private AbstractObjectTableModel<T> masterTableModel;
	private final AfpResourceConfigProvider configProvider;
	private String validationMessages;
	
	protected AfpResourceOptionsPanelModel(AfpResourceConfigProvider configProvider) {
		this.configProvider = configProvider;
	}
	
	protected void store() throws ResourceConfigException {
		configProvider.storeConfiguration();
	}
	
	/**
	 * Discards unsaved changes of the configuration and resets the master table
	 * model and the model detail.
	 */
	protected void neglect() {
		// The cached table model and detail are dropped so they are rebuilt from the configuration
		// after the changes are discarded.
		configProvider.neglectConfiguration();
		this.masterTableModel = null;
		this.modelDetail= null;
	}
	
	public T getModelDetail() {
		return modelDetail;
	}
	
	protected void setModelDetail(T modelDetail) {
		this.modelDetail = modelDetail;
		updateDetail();
	}
	
	/**
	 * No selection (-1) or an empty master table clears the detail to null. Otherwise the object
	 * in that row becomes the detail, and updateDetail() runs in both cases.
	 */
	protected void setModelDetail(int rowIndex) throws ResourceConfigException {
		setModelDetail(
				rowIndex!=-1 && getMasterTableModel().getRowCount()>=1 ?
						getMasterTableModel().getRowObject(rowIndex) : null);
	}
	
	/**
	 * A model detail has been modified/set. Adapt detail gui correspondingly.
	 */
	protected abstract void updateDetail();
	
	/**
	 * Remove the given master objects from the used ResourceConfiguration.
	 * Will call {@link #updateMaster()} afterwards.
	 * @param rowIndexes
	 * @throws ResourceConfigException 
	 */
	protected void removeMasterObjects(int [] rowIndexes) throws ResourceConfigException {
		// The table model is refreshed only after the loop, so every index still refers to the
		// rows as they were shown before any removal.
		for (int rowIndex : rowIndexes) {
			removeMasterObject(getMasterTableModel().getRowObject(rowIndex));
		}
		updateMaster();
	}
	
	protected abstract void removeMasterObject(T masterObject) throws ResourceConfigException;
	
	/**
	 * Update the data model of the master table.
	 * @throws ResourceConfigException 
	 */
	protected void updateMaster() throws ResourceConfigException {
		getMasterTableModel().updateObjects(getMasterObjects());
	}
	
	protected abstract Collection<T> getMasterObjects() throws ResourceConfigException;
	
	protected abstract boolean validateDetail() throws ResourceConfigException;
	
	public String getValidationMessages() {
		return validationMessages;
	}
	
	protected void setValidationMessages(String validationMessages) {
		this.validationMessages = validationMessages;
	}
	
	/**
	 * Add a master object to the configuration data model. The semantics of this
	 * parameters depend on the kind of operation that is to be performed. E.g.
	 * this could work on a name for the to be added object only. Before adding
	 * {@link #validateNewMasterParameters(String...)} will be called with the
	 * same parameters.
	 * 
	 * @param parameters
	 * @return the index of the newly added master object or -1
	 * @throws ResourceConfigException 
	 */
	protected abstract int addMaster(String... parameters) throws ResourceConfigException;
	
	/**
	 * Set of parameters to be used for adding a new master object. Content
	 * semantics depend on the to be added master object.
	 * 
	 * @param parameters may be null
	 * @return null if parameters ok. Else message for user about why the
	 * parameters are not ok
	 */
	protected abstract String validateNewMasterParameters(String... parameters);
	
	/**
	 * Created lazily on first use. neglect() resets it to null, so the next call builds it again
	 * from the configuration.
	 */
	protected AbstractObjectTableModel<T> getMasterTableModel() throws ResourceConfigException  {
		if(masterTableModel ==null) {
			this.masterTableModel = createMasterTableModel();
		}
		return this.masterTableModel;
	}
	
	protected abstract AbstractObjectTableModel<T> createMasterTableModel() throws ResourceConfigException ;
	
	public AfpResourceConfigProvider getConfigProvider() {
		return configProvider;
	}
	
	public ResourcesConfiguration getResourceConfiguration() throws ResourceConfigException {
		return getConfigProvider().getConfiguration();
	}
	
	/**
	 * Sets the new model, then repairs the selection. A selection one past the end moves to the
	 * new last row: with 4 rows left and row 4 selected, it becomes row 3. With no selection and
	 * at least one row, row 0 is selected.
	 */
	public void updateTable(JTable table, AbstractTableModel tableModel) {
		table.setModel(tableModel);
		if (table.getSelectedRow() == table.getModel().getRowCount() && table.getModel().getRowCount() > 0) {
			int lastIndex = table.getModel().getRowCount() - 1;
			table.getSelectionModel().setSelectionInterval(lastIndex, lastIndex);
		}
		if (table.getSelectedRow() == -1 && table.getModel().getRowCount() > 0) {
			table.getSelectionModel().setSelectionInterval(0, 0);
		}
	}
	
}
