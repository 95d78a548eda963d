package com.belsatro.jadice.appbase;

import com.belsatro.jadice.swing.ViewComponent;

import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;

/**
 * An interface through which chunks of user interface - namely {@link JComponent}s - can be plugged into a user interface.
 * The purpose of this is to provide a central entity that manages a number of additional swing components that have to be
 * integrated in some UI based create with this foundation.
 */
public interface AddOnPresenter {
	
	/**
	 * Returns true if an add-on with the specified type is registered in this presenter.
	 * 
	 * @param addOnClass
	 *            the add-ops type.
	 * @param viewComponent
	 *            the {@link ViewComponent}associated with the add-on. Must not be null.
	 * 
	 * @return true if an add-on with the specified type is registered in this presenter, false otherwise.
	 */
	public boolean isAddOnRegistered(Class<? extends JComponent> addOnClass, ViewComponent viewComponent);
	
	/**
	 * Returns true if an add-on with the specified type is active/visible.
	 * 
	 * @param addOnClass
	 *            the add-ops type.
	 * @param viewComponent
	 *            the {@link ViewComponent}associated with the add-on. Must not be null.
	 * 
	 * @return true if an add-on with the specified type is active/visible, false otherwise.
	 */
	public boolean isAddOnActive(Class<? extends JComponent> addOnClass, ViewComponent viewComponent);
	
	/**
	 * Returns an add-on managed by this presenter or null if the add-on is unknown. If the add-on has never been activated, it
	 * must not be expected to be created lazily by this method. If this is the case, the
	 * {@link #activateAddOn(Class, ViewComponent)} method should be called forehand.
	 * 
	 * @param addOnClass
	 *            the add-ops type.
	 * @param viewComponent
	 *            the {@link ViewComponent}associated with the add-on. Must not be null.
	 * 
	 * @return an add-on managed by this presenter or null if the add-on is unknown
	 */
	public <T extends JComponent> T getAddOn(Class<T> addOnClass, ViewComponent viewComponent);
	
	/**
	 * Activates the add-on within the context of the given {@link ViewComponent}. This might mean different things for various
	 * implementations and it is strongly depending on the specific nature of the add-on like it is managed. For example, the
	 * add-on might get shown/returned to focus if it is some kind of window or the container panel might get activated in some
	 * cases.
	 * 
	 * @param addOnClass
	 *            the add-ops type.
	 * @param viewComponent
	 *            the {@link ViewComponent}associated with the add-on. Must not be null.
	 */
	public void activateAddOn(Class<? extends JComponent> addOnClass, ViewComponent viewComponent);
	
	/**
	 * Deactivates the add-on within the context of the given {@link ViewComponent}. This might mean different things for various
	 * implementations and it is strongly depending on the specific nature of the add-on like it is managed. For example, the
	 * add-on might get hidden if it is some kind of window.
	 * 
	 * @param addOnClass
	 *            the add-ops type.
	 * @param viewComponent
	 *            the {@link ViewComponent}associated with the add-on. Must not be null.
	 */
	public void deactivateAddOn(Class<? extends JComponent> addOnClass, ViewComponent viewComponent);
	
	/**
	 * Signs an add-on to this presenter within the context of the given view component.
	 * 
	 * @param addOn
	 *            the add-on to be managed by the presenter
	 * @param viewComponent
	 *            the view connector to which the Add-On is being signed to.
	 */
	public void manageAddOn(JComponent addOn, ViewComponent viewComponent);
	
	/**
	 * Disposes the add-on within the context of the given {@link ViewComponent}. This might mean different things for various
	 * implementations and it is also strongly dependent on the specific nature of the add-on. For example, it might be possible
	 * for some special cases to dispose o window and simply use standard garbage collection to remove it if there are no further
	 * references. Some other cases might need a more-planned destruction.
	 * 
	 * @param addOnClass
	 *            the add-ops type.
	 * @param viewComponent
	 *            the {@link ViewComponent}associated with the add-on. Must not be null.
	 */
	public void disposeAddOn(Class<? extends JComponent> addOnClass, ViewComponent viewComponent);
	
	/**
	 * @return currently managed addons
	 */
	public HashMap<ViewComponent, List<JComponent>> getAddOns();
	
}
