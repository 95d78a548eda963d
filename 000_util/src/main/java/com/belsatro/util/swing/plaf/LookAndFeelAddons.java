package com.belsatro.util.swing.plaf;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

/**
 * Keeps the contributed {@link AbstractComponentAddon}s' defaults in the {@link UIManager}: an addon
 * adds them when contributed, and all add them again, in the order contributed, after the look and
 * feel changed.
 */
public final class LookAndFeelAddons {
	private static final LookAndFeelAddons INSTANCE = new LookAndFeelAddons();
	private static final List<AbstractComponentAddon> ADDONS = new ArrayList<AbstractComponentAddon>();

	static {
		UIManager.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if ("lookAndFeel".equals(evt.getPropertyName())) {
					final List<AbstractComponentAddon> addons;
					synchronized (ADDONS) {
						addons = new ArrayList<AbstractComponentAddon>(ADDONS);
					}
					for (final AbstractComponentAddon addon : addons) {
						addon.initBasicDefaults(INSTANCE);
					}
				}
			}
		});
	}

	private LookAndFeelAddons() {
	}

	/**
	 * Adds the addon's defaults, once per addon class.
	 */
	public static void contribute(AbstractComponentAddon addon) {
		synchronized (ADDONS) {
			for (final AbstractComponentAddon a : ADDONS) {
				if (a.getClass() == addon.getClass()) {
					return;
				}
			}
			ADDONS.add(addon);
		}
		// outside the lock: adding defaults may initialize classes that contribute addons
		addon.initBasicDefaults(INSTANCE);
	}

	/**
	 * Creates a UI delegate for the component from the UI class registered under the class ID
	 * (through the class's static <code>createUI(JComponent)</code>).
	 * 
	 * @return the delegate, or <code>null</code> if no UI class is registered under the ID
	 * @throws IllegalStateException if the UI class has no usable createUI method
	 */
	public static ComponentUI getUI(JComponent target, String uiClassID) {
		final Class<? extends ComponentUI> uiClass = UIManager.getDefaults().getUIClass(uiClassID, target.getClass().getClassLoader());
		if (uiClass == null) {
			return null;
		}
		try {
			return (ComponentUI) uiClass.getMethod("createUI", JComponent.class).invoke(null, target);
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException("No createUI(JComponent) in " + uiClass.getName(), e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot call createUI of " + uiClass.getName(), e);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("createUI of " + uiClass.getName() + " failed", e.getCause());
		}
	}
}
