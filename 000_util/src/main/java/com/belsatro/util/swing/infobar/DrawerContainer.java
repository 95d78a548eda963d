package com.belsatro.util.swing.infobar;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The frame around a main component that drawers (info bars) are attached to; the main component
 * fills it.
 */
public class DrawerContainer extends JPanel {
	private static final long serialVersionUID = 1L;

	public DrawerContainer(JComponent mainComponent) {
		super(new BorderLayout());
		add(mainComponent, BorderLayout.CENTER);
	}
}
