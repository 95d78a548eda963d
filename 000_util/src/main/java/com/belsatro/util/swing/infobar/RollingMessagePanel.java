package com.belsatro.util.swing.infobar;

import javax.swing.JPanel;

/**
 * A panel of the info bar family; it anchors the icon set "fancy-messages" lying beside it (the
 * arrows "up" and "down"), which the search panels use.
 */
public class RollingMessagePanel extends JPanel {
	private static final long serialVersionUID = 1L;
}
