/*
 * Decides whether a resource map to be added conflicts with a selected one: they conflict when
 * both are present and share the same prefix and the same resource type.
 */
package com.belsatro.jadice.afpviewer.configuration.gui.profiles;

import com.belsatro.jadice.format.modca.internal.resource.config.ResourceMap;
import com.belsatro.jadice.netbeans.utilities.AddValidator;

public class AddMapToProfileValidator extends AddValidator<ResourceMap> {

	public AddMapToProfileValidator() {}

	@Override
	protected boolean isConflicting(ResourceMap selectedElement, ResourceMap elementToBeAdded) {

		// A null on either side never counts as a conflict.
		return selectedElement != null && elementToBeAdded != null && prefixEquals(selectedElement, elementToBeAdded) && typeEquals(selectedElement, elementToBeAdded);
	}

	/**
	 * Null-tolerant comparison: a null prefix matches only another null prefix, so two maps
	 * without a prefix count as equal; typeEquals applies the same rule to resource types.
	 */
	private boolean prefixEquals(ResourceMap selectedElement, ResourceMap elementToBeAdded) {
		if (selectedElement.getPrefix() != null) {
			return selectedElement.getPrefix().equals(elementToBeAdded.getPrefix());
		} else {
			return elementToBeAdded.getPrefix() == null;
		}
	}

	private boolean typeEquals(ResourceMap selectedElement, ResourceMap elementToBeAdded) {
		if (selectedElement.getResourceType() != null) {
			return selectedElement.getResourceType().equals(elementToBeAdded.getResourceType());
		} else {
			return elementToBeAdded.getResourceType() == null;
		}
	}

}
