/*
 * Lays components out as usual, then, if the last visible one ends past the inner end edge,
 * shrinks every visible component that reaches into the 12-pixel strip before that end to zero
 * bounds and records it in hidden. paintChildren draws an arrow in that strip while anything is
 * hidden, and a mouse press inside the strip builds a new popup from the hidden list at that
 * moment.
 */
package com.belsatro.util.swing.toolbar;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.MenuElement;
import javax.swing.SwingConstants;

import com.belsatro.util.swing.ArrowIcon;
import com.belsatro.util.swing.DropDownToggleButton;

/**
 * A tool bar that, when it is too short for its components, hides the ones that do not fit and
 * shows an arrow at its end instead. A press on the arrow opens a menu with the actions of the
 * hidden buttons (a drop-down button's menu as a submenu).
 */
public class EllipseJToolBar extends JToolBar {
	private static final long serialVersionUID = 1L;

	/**
	 * Length in pixels along the tool bar of the strip kept for the arrow at its end.
	 */
	private static final int ELLIPSIS = 12;

	/**
	 * Rebuilt by each doLayout and read by painting and the mouse handler.
	 */
	private final List<Component> hidden = new ArrayList<Component>();

	public EllipseJToolBar() {
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (!hidden.isEmpty() && getEllipsisBounds().contains(e.getPoint())) {
					createOverflowMenu().show(EllipseJToolBar.this, e.getX(), e.getY());
				}
			}
		});
	}

	private boolean isVertical() {
		return getOrientation() == VERTICAL;
	}

	private Rectangle getEllipsisBounds() {
		// The strip spans the full cross size and ends at the inner edge, e.g. width 200 and right
		// inset 2 put it at x 186 to 198.
		return isVertical()
				? new Rectangle(0, getHeight() - getInsets().bottom - ELLIPSIS, getWidth(), ELLIPSIS)
				: new Rectangle(getWidth() - getInsets().right - ELLIPSIS, 0, ELLIPSIS, getHeight());
	}

	@Override
	public void doLayout() {
		super.doLayout();
		// Cleared first so that components which fit again after a resize are no longer listed.
		hidden.clear();
		final int end = isVertical() ? getHeight() - getInsets().bottom : getWidth() - getInsets().right;
		int last = 0;
		for (final Component c : getComponents()) {
			if (c.isVisible()) {
				last = Math.max(last, isVertical() ? c.getY() + c.getHeight() : c.getX() + c.getWidth());
			}
		}
		// When everything fits, nothing is hidden and no arrow is drawn.
		if (last <= end) {
			return;
		}
		for (final Component c : getComponents()) {
			// The test is against end - ELLIPSIS, not end, so that buttons overlapping the arrow
			// strip go too, e.g. with end 198 any component ending after 186.
			if (c.isVisible() && (isVertical() ? c.getY() + c.getHeight() : c.getX() + c.getWidth()) > end - ELLIPSIS) {
				// Zero bounds rather than setVisible(false) keep the component visible, so the
				// next layout places it again and the isVisible checks still count it.
				c.setBounds(0, 0, 0, 0);
				hidden.add(c);
			}
		}
	}

	@Override
	protected void paintChildren(Graphics g) {
		super.paintChildren(g);
		if (!hidden.isEmpty()) {
			final Rectangle r = getEllipsisBounds();
			final ArrowIcon arrow = new ArrowIcon(4, isVertical() ? SwingConstants.SOUTH : SwingConstants.EAST, getForeground(), getForeground());
			arrow.paintIcon(this, g, r.x + (r.width - arrow.getIconWidth()) / 2, r.y + (r.height - arrow.getIconHeight()) / 2);
		}
	}

	private JPopupMenu createOverflowMenu() {
		final JPopupMenu menu = new JPopupMenu();
		for (final Component c : hidden) {
			if (c instanceof DropDownToggleButton) {
				// A drop-down button becomes a submenu labelled with its tool tip and carrying its
				// icon.
				final JMenu sub = new JMenu(((AbstractButton) c).getToolTipText());
				sub.setIcon(((AbstractButton) c).getIcon());
				for (final MenuElement e : ((DropDownToggleButton) c).getMenu().getSubElements()) {
					// through the drop-down's own item, so the choice sticks there
					final AbstractButton item = (AbstractButton) e.getComponent();
					// New items are made because a Swing component has only one parent, so adding
					// the drop-down's own items would take them out of its menu.
					sub.add(new JMenuItem(item.getText(), item.getIcon())).addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ev) {
							item.doClick(0);
						}
					});
				}
				menu.add(sub);
			} else if (c instanceof AbstractButton && ((AbstractButton) c).getAction() != null) {
				menu.add(((AbstractButton) c).getAction());
			}
		}
		return menu;
	}
}
