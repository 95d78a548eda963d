/*
 * Shows profiles, each held as a ResourceMap, as a two-column table: the profile's label and the
 * labels of the resource maps it contains. Rows come from the collection given to the superclass
 * and are fetched per row with getRowObject.
 */
package com.belsatro.jadice.afpviewer.configuration.gui;

import com.belsatro.jadice.format.modca.internal.resource.config.ResourceMap;
import com.belsatro.jadice.netbeans.utilities.AbstractObjectTableModel;

import java.util.Collection;

public class ProfilesTableModel extends AbstractObjectTableModel<ResourceMap> {
	
	public ProfilesTableModel(Collection<ResourceMap> data) {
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
			return "Name";
		case 1:
			return "Resource Maps";
		default:
			throw new IllegalArgumentException("Unexpected column index used: " + column);
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		ResourceMap map = getRowObject(rowIndex);

		switch (columnIndex) {
		case 0:
			return map.getLabel();
		case 1:
			// Joins the child labels, putting ", " before every label except the first; children
			// labeled A and B give "A, B", and a profile without children gives an empty string.
			StringBuilder builder = new StringBuilder();
			boolean first = true;
			for (ResourceMap resourceMap : map.getResourceMaps()) {
				if(!first){
					builder.append(", ");	
				}
				builder.append(resourceMap.getLabel());
				first=false;
			}

			return builder.toString();
		default:
			throw new IllegalArgumentException("Unexpected column index used: " + columnIndex);
		}
	}
}
