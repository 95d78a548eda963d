package com.belsatro.jadice.appbase;

import com.belsatro.jadice.swing.ViewComponent;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

/**
 * This class serves as central access point for the {@link AddOnPresenter} within this application base.
 */
public class AddOns {
	private static final Logger LOGGER = LoggerFactory.getLogger(AddOns.class);
	private static AddOnPresenter presenter;
	
	/**
	 * Hidden constructor. This class should be used solely like a static provider like:
	 * 
	 * {@code AddOns.getPresenter().manageAddOn()}; or {@code AddOns.setPresenter(otherInstance)}
	 */
	private AddOns() {
		// NOP
	}
	
	/**
	 * @return the current (presumably singleton) instance of the add-on presenter, or null if no presenter has been set.
	 */
	public static AddOnPresenter getPresenter() {
		return presenter;
	}
	
	/**
	 * Sets the new singleton instance of the {@link AddOnPresenter}. This will transfer all already managed add-ons over to the
	 * new presenter.
	 * 
	 * @param presenter
	 *            the new presenter.
	 */
	public static void setPresenter(AddOnPresenter presenter) {
		if (null == presenter)
			throw new NullPointerException("The AddOnPresenter must not be null");
		
		AddOnPresenter oldPresenter = AddOns.presenter;
		// The new presenter is installed before the transfer, so it stays set even if single
		// add-ons fail to move.
		AddOns.presenter = presenter;
		
		// nothing to transfer if no presenter was set before
		if (null == oldPresenter)
			return;
		
		// Loops over a copy because disposeAddOn is called on the old presenter inside the loop.
		for (Map.Entry<ViewComponent, List<JComponent>> e : new HashMap<ViewComponent, List<JComponent>>(oldPresenter
				.getAddOns())
				.entrySet()) {
			for (JComponent component : e.getValue()) {
				// Read before disposing, since disposing changes what the old presenter reports as
				// active.
				boolean addOnActive = oldPresenter.isAddOnActive(component.getClass(), e.getKey());
				
				// in order for the transferring of the management responsibility to work, we'll need to
				// release the add-on from the old presenter first,
				oldPresenter.disposeAddOn(component.getClass(), e.getKey());
				
				try {
					// then register the add-on at the new presenter
					presenter.manageAddOn(component, e.getKey());
					
					if (addOnActive) {
						presenter.activateAddOn(component.getClass(), e.getKey());
					}
				} catch (IllegalArgumentException ex) {
					// A clash, such as the new presenter already managing that class, is only
					// logged; that add-on is then disposed in the old presenter and not managed by
					// the new one.
					LOGGER.error("AddOn clash while transferring add-on management respobsibility of " + component, ex);
				}
			}
		}
	}
}
