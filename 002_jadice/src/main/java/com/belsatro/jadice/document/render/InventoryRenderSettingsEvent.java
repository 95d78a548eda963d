package com.belsatro.jadice.document.render;

import com.belsatro.jadice.document.Page;

/** The InventoryRenderSettingsEvent carries information on which data has been changed. */
public class InventoryRenderSettingsEvent extends RenderSettingsEvent {
	
	private static final long serialVersionUID = 1l;

	/** {@link RenderControlInventory} which contains the changed data. */
	private final RenderControlInventory inventory;

	/**
	 * The {@link Page} for which the inventory becomes dirty. If the page is null, it means the inventory itself has become
	 * dirty.
	 */
	private final Page page;

	/**
	 * Creates a new instance of this class.
	 * @param inventory
	 * @param page
	 * @param source
	 * @param settings
	 * @param key
	 * @param oldValue
	 * @param newValue
	 */
	public InventoryRenderSettingsEvent(final RenderControlInventory inventory, final Page page, final RenderControls source, final RenderSettings settings, final String key,
			final Object oldValue, final Object newValue) {
		// Inventory and page are stored as given, without null checks.
		super(source, settings, key, oldValue, newValue);
		this.inventory = inventory;
		this.page = page;
	}

	/**
	 * Creates a new instance of this class.
	 * @param inventory
	 * @param page
	 * @param evt
	 */
	public InventoryRenderSettingsEvent(final RenderControlInventory inventory, final Page page, final RenderSettingsEvent evt) {
		// Wraps an existing event and adds the inventory and the page it concerns.
		super(evt);
		
		this.inventory = inventory;
		this.page = page;
	}

	/**
	 * Return the {@link RenderControlInventory} which this event describes.
	 * @return current {@link RenderControlInventory}.
	 */
	public RenderControlInventory getInventory() {
		return inventory;
	}

	/**
	 * Returns the {@link Page} for which the inventory becomes dirty. If the page is null, it means the inventory itself has
	 * become dirty.
	 * @return the {@link Page}, or null.
	 */
	public Page getPage() {
		return page;
	}

}
