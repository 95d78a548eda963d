package com.belsatro.jadice.appbase;

import java.awt.Component;
import java.awt.Container;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Some container utility methods
 */
public class ContainerUtilities {
	
	/**
	 * recursively destroy components
	 * 
	 * @param container
	 *            the container whose children are destroyed and removed
	 */
	public static void destroyComponents(Container container) {
		if (container == null) {
			return;
		}
		
		// getComponents returns an array copy, so removing children below does not disturb this
		// loop.
		Component[] components = container.getComponents();
		for (Component c : components) {
			if (c instanceof Container) {
				// Depth first: a child's descendants are destroyed before the child's own
				// destroy() and the removal of its children.
				destroyComponents((Container) c);
			}
			if (c instanceof Reloadable) {
				((Reloadable) c).destroy();
			}
			if (c instanceof Container) {
				((Container) c).removeAll();
			}
		}
		
		// Finally detaches the container's own children.
		container.removeAll();
	}
	
	/**
	 * This method recursively obtains all maps and removes the requested keystrokes
	 * that are associated with an certain component.
	 * 
	 * @param container
	 *            A swing component
	 * @param keyStroke
	 *            The keystroke, that we want to remove
	 * @param removeActionMap
	 *            The action maps to remove
	 */
	public static void removeKeybinding(Container container, KeyStroke keyStroke, String[] removeActionMap) {
		if (container == null) {
			return;
		}
		
		// recursive search actionmaps if we have children
		Component children[] = container.getComponents();
		if (children.length > 0) {
			for (Component component : children) {
				if (component instanceof Container) {
					removeKeybinding((Container) component, keyStroke, removeActionMap);
				}
			}
		}
		
		// skip none component
		if (!(container instanceof JComponent)) return;
		
		JComponent jc = (JComponent) container;
		
		// prefer the UI input map, fall back to the component's own input map
		InputMap inputMap = SwingUtilities.getUIInputMap(jc, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		
		if (inputMap == null) {
			inputMap = jc.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		}
		
		if ((inputMap != null) && (inputMap.get(keyStroke) != null)) {
			inputMap.remove(keyStroke);
		}
		
		inputMap = SwingUtilities.getUIInputMap(jc, JComponent.WHEN_FOCUSED);
		
		if (inputMap == null) {
			inputMap = jc.getInputMap(JComponent.WHEN_FOCUSED);
		}
		
		if ((inputMap != null) && (inputMap.get(keyStroke) != null)) {
			inputMap.remove(keyStroke);
		}
		
		inputMap = SwingUtilities.getUIInputMap(jc, JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		if (inputMap == null) {
			inputMap = jc.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		}
		
		if ((inputMap != null) && (inputMap.get(keyStroke) != null)) {
			inputMap.remove(keyStroke);
		}
		
		// Null skips action removal; only text components have actions removed, and from the
		// parent of their UI action map.
		if (removeActionMap != null) {
			if (container instanceof JTextComponent) {
				ActionMap actionMap = SwingUtilities.getUIActionMap((JTextComponent) container);
				
				if (actionMap != null) {
					actionMap = actionMap.getParent();
				}
				
				if (actionMap != null) {
					for (String key : removeActionMap) {
						actionMap.remove(key);
					}
				}
				
			}
		}
	}
	
}
