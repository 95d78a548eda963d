/*
 * Opens the product information window. If the optional injected component sits inside a frame,
 * that frame becomes the window's owner.
 */
package com.belsatro.jadice.swing.commands;

import com.belsatro.jadice.swing.JadiceProductInformationWindow;
import com.belsatro.util.swing.action.injection.Argument;
import com.belsatro.util.swing.action.injection.InjectedCommand;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Opens a popup that shows product information
 */
public class ShowProductInfoWindowCommand extends InjectedCommand {
	private JComponent component;
	
	public ShowProductInfoWindowCommand() {
		super();
	}
	
	@Override
	protected void execute() {
		// The frame stays null, so the window has no owner, when no component was injected, when
		// the component is not in a window, or when its root is a window that is not a Frame, such
		// as a dialog.
		Component rootComponent = SwingUtilities.getRoot(component);
		Frame frame = null;
		if (rootComponent != null && rootComponent instanceof Frame) {
			frame = (Frame) rootComponent;
		}
		
		new JadiceProductInformationWindow(frame);
	}
	
	@Argument(optional=true)
	public void setComponent(JComponent component) {
		this.component = component;
	}
	
	protected JComponent getComponent() {
		return component;
	}

}
