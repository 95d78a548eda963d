package com.belsatro.util.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * A toggle button with a drop-down menu of actions. Choosing an action from the menu performs it
 * and makes it the button's action, so a click on the button repeats it. The menu opens on a press
 * on the arrow at the button's right, or anywhere while no action is chosen yet; until then the
 * button shows its fallback icon.
 */
public class DropDownToggleButton extends JToggleButton {
	private static final long serialVersionUID = 1L;

	private static final int ARROW_SIZE = 3;
	private static final int ARROW_ZONE = 2 * ARROW_SIZE + 3;

	private final JPopupMenu menu = new JPopupMenu();
	private Icon fallbackIcon;
	/** the press went to the menu, so its release and click must not reach the button */
	private boolean menuPress;

	public DropDownToggleButton() {
		setHideActionText(true);
	}

	/**
	 * Adds an action to the menu.
	 */
	public void addMenuItemAction(final Action action) {
		final JMenuItem item = new JMenuItem(action);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final String tip = getToolTipText();
				setAction(action);
				setToolTipText(tip);
				if (getIcon() == null) {
					setIcon(fallbackIcon);
				}
			}
		});
		menu.add(item);
	}

	/**
	 * @return the drop-down menu, one item per action
	 */
	public JPopupMenu getMenu() {
		return menu;
	}

	/**
	 * The icon shown while the chosen action has none or none is chosen yet.
	 */
	public void setFallbackIcon(Icon icon) {
		if (getIcon() == fallbackIcon) {
			setIcon(icon);
		}
		fallbackIcon = icon;
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			menuPress = isEnabled() && (getAction() == null || e.getX() >= getWidth() - ARROW_ZONE);
			if (menuPress) {
				menu.show(this, 0, getHeight());
				return;
			}
		} else if (menuPress && (e.getID() == MouseEvent.MOUSE_RELEASED || e.getID() == MouseEvent.MOUSE_CLICKED)) {
			return;
		}
		super.processMouseEvent(e);
	}

	@Override
	public Dimension getPreferredSize() {
		final Dimension d = super.getPreferredSize();
		if (!isPreferredSizeSet()) {
			d.width += ARROW_ZONE;
		}
		return d;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		final ArrowIcon arrow = new ArrowIcon(ARROW_SIZE, SwingConstants.SOUTH, getForeground(), UIManager.getColor("Button.disabledText"));
		arrow.paintIcon(this, g, getWidth() - ARROW_ZONE + 1, getHeight() - ARROW_SIZE - 4);
	}
}
