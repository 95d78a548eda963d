/*
 * Table model listing ResourceMap objects in three columns: label, localized resource type and
 * prefix. Column headers and type names both come from the NetBeans resource bundle;
 * getResourceTypeLabel is public and static so other code can show the same type text without a
 * table.
 */
package com.belsatro.jadice.afpviewer.configuration.gui;

import com.belsatro.jadice.format.modca.internal.resource.config.ResourceMap;
import com.belsatro.jadice.format.modca.resource.ResourceLoader;
import com.belsatro.jadice.netbeans.utilities.AbstractObjectTableModel;

import java.util.Collection;

import org.openide.util.NbBundle;

public class ResourceMapsTableModel extends AbstractObjectTableModel<ResourceMap>{
	
	/**
	 * keys for i18n
	 */
	private static final String TYPE_LABEL_PREFIX = "ResourceMapsModel.resourceType.";
	private static final String TYPE_LABEL_POSTFIX = ".label";
	
	public ResourceMapsTableModel(Collection<ResourceMap> data) {
		super(data);
	}
	
	@Override
	public int getColumnCount() {
		return 3;
	}
	
	@Override
	public String getColumnName(int column) {
		switch (column) {
		case 0:
			return NbBundle.getMessage(ResourceMapsTableModel.class,"ResourceMapsModel.Name");
		case 1:
			return NbBundle.getMessage(ResourceMapsTableModel.class,"ResourceMapsModel.ResourceType");
		case 2:
			return NbBundle.getMessage(ResourceMapsTableModel.class,"ResourceMapsModel.ResourcePrefix");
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
			return getResourceTypeLabel(map.getResourceType());
		case 2:
			return map.getPrefix();
		default:
			throw new IllegalArgumentException("Unexpected column index used: " + columnIndex);
		}
	}

	/**
	 * Builds the bundle key by concatenating prefix, type name and postfix; a null type yields an
	 * empty string instead of a lookup, so rows without a type show a blank cell.
	 */
	public static String getResourceTypeLabel(ResourceLoader.Type type) {
		return type!=null?NbBundle.getMessage(ResourceMapsTableModel.class, 
				TYPE_LABEL_PREFIX+type.toString()+TYPE_LABEL_POSTFIX):"";
	}
}
