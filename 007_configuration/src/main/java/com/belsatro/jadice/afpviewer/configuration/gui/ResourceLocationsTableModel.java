/*
 * Table model listing ResourceLocation objects in two columns, label and location string, with
 * both column headers read from the NetBeans resource bundle of this package.
 */
package com.belsatro.jadice.afpviewer.configuration.gui;

import com.belsatro.jadice.format.modca.internal.resource.config.ResourceLocation;
import com.belsatro.jadice.netbeans.utilities.AbstractObjectTableModel;

import java.util.Collection;

import org.openide.util.NbBundle;

public class ResourceLocationsTableModel extends AbstractObjectTableModel<ResourceLocation>{
		
	public ResourceLocationsTableModel(Collection<ResourceLocation> data) {
		super(data);
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
		case 0:
			return NbBundle.getMessage(ResourceLocationsTableModel.class,"ResourceLocationModel.Name");
		case 1:
			return NbBundle.getMessage(ResourceLocationsTableModel.class,"ResourceLocationModel.Location");
		// Any index other than 0 or 1 is rejected, matching the two columns reported by
		// getColumnCount.
		default:
			throw new IllegalArgumentException("Unexpected column index used: " + column);
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		ResourceLocation location = getRowObject(rowIndex);

		switch (columnIndex) {
		case 0:
			return location.getLabel();
		case 1:
            // A NullPointerException raised while reading the location string is caught and shown
            // as an empty cell, so one location without a string still renders as a row.
            try {
                return location.getLocationString();
            } catch (NullPointerException ex) {
                // no location string available
                return "";
            }
		default:
			throw new IllegalArgumentException("Unexpected column index used: " + columnIndex);
		}
	}

}
