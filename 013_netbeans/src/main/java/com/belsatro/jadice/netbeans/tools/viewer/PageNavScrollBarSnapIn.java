/*
 * Builds a vertical box with previous-page and next-page buttons. Each button is bound to an
 * action looked up by its registry path, and its icon is taken from the jadice-viewer16 icon set.
 */
package com.belsatro.jadice.netbeans.tools.viewer;

import com.belsatro.jadice.netbeans.actions.JadiceActions;
import com.belsatro.jadice.netbeans.actions.JadiceActions.JadiceActionsException;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.IconManager;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Simple SnapIn Widget with buttons to navigate to the previous and next page of a document.
 */
public class PageNavScrollBarSnapIn extends Box {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(PageNavScrollBarSnapIn.class);

	public PageNavScrollBarSnapIn() {
		super(BoxLayout.Y_AXIS);

		// If an action lookup fails, the error is logged. Any button not yet added is left out,
		// e.g. if "Previous" fails, "Next" is never added.
		try {
			
			IconManager im = IconManager.getInstance(getClass(), "/com/belsatro/jadice/netbeans/icons/jadice-viewer16"); //$NON-NLS-1$

			
			add(makeButton("Previous", im, "Actions/Navigation/previousPage.instance")); //$NON-NLS-1$
			add(makeButton("Next", im, "Actions/Navigation/nextPage.instance")); //$NON-NLS-1$

			
		} catch (JadiceActionsException ex) {
			logger.error("Could not create Navigationbutton for PageNavScrollBarSnapIn", ex);
		}
	}

	/**
	 * Throws when no action exists for the path; the constructor handles that.
	 */
	private JButton makeButton(String name, IconManager im, String path) throws JadiceActionsException {
		Action action = JadiceActions.getAction(path);

		
		JButton b = new JButton(action);
		b.setFocusable(false);
		// Clearing the action's text leaves an icon-only button.
		b.setText(null);
		b.setRolloverEnabled(false);
		b.setBorderPainted(true);
		b.setBorder(UIManager.getBorder("Button.border")); //$NON-NLS-1$
		b.setHorizontalAlignment(SwingConstants.CENTER);
		// The icon key is "ScrollBarPageSnapIn." plus the name, e.g. "ScrollBarPageSnapIn.Next".
		b.setIcon(im.getIcon("ScrollBarPageSnapIn." + name, 1)); //$NON-NLS-1$
		return b;
	}
}
