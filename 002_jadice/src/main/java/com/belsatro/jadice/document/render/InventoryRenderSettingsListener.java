package com.belsatro.jadice.document.render;

/**
 * The component implementing this interface becomes informed through a
 * {@link InventoryRenderSettingsEvent}. Given the information contained in
 * this event, it is possible to identify which data in the
 * {@link AbstractRenderControlInventory} became invalid.
 */
public interface InventoryRenderSettingsListener {

	/**
	 * Informs the receiver of this event, that the inventory became dirty and information about the
	 * data that is now out-of-date.
	 * @param evt
	 */
	public void inventoryChanged(final InventoryRenderSettingsEvent evt);
	
}
