/*
 * BasicAddOnPresenter keeps one frame per add-on class in a map keyed by the component's runtime
 * class. Every lookup ignores the view component, which is only stored as the frame's context on
 * manage and activate, and getAddOns later groups add-ons by that context. An add-on must be
 * passed to manageAddOn before activate, deactivate or dispose have any effect; for an unknown
 * class those calls return quietly.
 */
package com.belsatro.jadice.appbase;

import com.belsatro.jadice.swing.ViewComponent;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * A basic {@link AddOnPresenter} implementation that does nothing but creating a {@link JFrame} for managed Add-Ons and
 * showing them on the screen in case they are showed.
 */
public class BasicAddOnPresenter implements AddOnPresenter {
	/**
	 * The add-on becomes the frame's content pane, which is how getAddOn and getAddOns read it
	 * back.
	 */
	private static class AddOnFrame extends JFrame {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Holds the view component from manageAddOn, replaced by each activateAddOn call.
		 */
		private ViewComponent context;
		
		public ViewComponent getContext() {
			return context;
		}
		
		public AddOnFrame(JComponent c, ViewComponent context) {
			this.context = context;
			setContentPane(c);
		}
		
		public void setContext(ViewComponent context) {
			this.context = context;
		}
	}
	
	/**
	 * Keyed by runtime class, so at most one add-on per class exists across all view components.
	 */
	private final Map<Class<? extends JComponent>, AddOnFrame> addOns = new HashMap<Class<? extends JComponent>, AddOnFrame>();
	
	@Override
	public boolean isAddOnRegistered(Class<? extends JComponent> addOnClass, ViewComponent viewComponent) {
		return addOns.containsKey(addOnClass);
	}
	
	@Override
	public boolean isAddOnActive(Class<? extends JComponent> addOnClass, ViewComponent viewComponent) {
		AddOnFrame addOnFrame = this.addOns.get(addOnClass);
		if (null == addOnFrame)
			return false;
		
		// A frame that is shown but behind another window counts as inactive, so
		// AddOns.setPresenter would not reactivate it.
		return addOnFrame.isVisible() && addOnFrame.isActive();
	}
	
	@Override
	public <T extends JComponent> T getAddOn(Class<T> addOnClass, ViewComponent viewComponent) {
		AddOnFrame addOnFrame = this.addOns.get(addOnClass);
		if (null == addOnFrame)
			return null;
		
		// The key equals the content pane's own class, so the cast holds for the requested type.
		return (T) addOnFrame.getContentPane();
	}
	
	@Override
	public void activateAddOn(Class<? extends JComponent> addOnClass, ViewComponent viewComponent) {
		AddOnFrame addOnFrame = this.addOns.get(addOnClass);
		if (null == addOnFrame)
			return;
		
		addOnFrame.setContext(viewComponent);
		
		boolean wasVisible = addOnFrame.isVisible();
		
		addOnFrame.setVisible(true);
		
		// only position the frame relative to the view if it has just been shown
		if (!wasVisible) {
			// The view component must be a Component here, or this cast throws ClassCastException.
			addOnFrame.setLocationRelativeTo((Component) viewComponent);
		}
		
		addOnFrame.toFront();
	}
	
	@Override
	public void deactivateAddOn(Class<? extends JComponent> addOnClass, ViewComponent viewComponent) {
		AddOnFrame addOnFrame = this.addOns.get(addOnClass);
		if (null == addOnFrame)
			return;
		
		addOnFrame.setVisible(false);
	}
	
	@Override
	public void manageAddOn(JComponent addOn, ViewComponent viewComponent) {
		// A second add-on of the same class throws IllegalArgumentException, which
		// AddOns.setPresenter catches and logs.
		if (this.addOns.containsKey(addOn.getClass()))
			throw new IllegalArgumentException("I'm already managing an instance of " + addOn.getClass());
		
		AddOnFrame addOnFrame = new AddOnFrame(addOn, viewComponent);
		
		this.addOns.put(addOn.getClass(), addOnFrame);
		
	}
	
	@Override
	public void disposeAddOn(Class<? extends JComponent> addOnClass, ViewComponent viewComponent) {
		AddOnFrame addOnFrame = this.addOns.remove(addOnClass);
		if (null == addOnFrame)
			return;
		
		// The entry leaves the map, so the add-on no longer counts as registered and a new
		// instance of its class can be managed.
		addOnFrame.dispose();
	}
	
	@Override
	public HashMap<ViewComponent, List<JComponent>> getAddOns() {
		HashMap<ViewComponent, List<JComponent>> map = new HashMap<ViewComponent, List<JComponent>>();
		for (Map.Entry<Class<? extends JComponent>, AddOnFrame> e : this.addOns.entrySet()) {
			// Frames sharing one context end up in one list.
			if (!map.containsKey(e.getValue().getContext())) {
				map.put(e.getValue().getContext(), new ArrayList<JComponent>());
			}
			map.get(e.getValue().getContext()).add((JComponent) e.getValue().getContentPane());
		}
		return map;
	}
	
}
