package com.belsatro.util.swing.infobar;

import java.awt.Container;

import javax.swing.BoxLayout;

/**
 * Stacks components along an axis ({@link BoxLayout#X_AXIS}, {@link BoxLayout#Y_AXIS},
 * {@link BoxLayout#LINE_AXIS}, {@link BoxLayout#PAGE_AXIS}) like a rack: each keeps its preferred
 * length, space left over goes to those whose maximum length exceeds their preferred one, and
 * across the axis each spans the rack up to its maximum size, placed by its alignment.
 */
public class RackLayout extends BoxLayout {
	private static final long serialVersionUID = 1L;

	public RackLayout(Container target, int axis) {
		super(target, axis);
	}
}
