package com.belsatro.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneLayout;

/**
 * A scroll pane with slots for snap-ins next to its scroll bars: "verticalTop" and "verticalBottom"
 * take room from the ends of the vertical bar, "horizontalLeft" and "horizontalRight" from the ends
 * of the horizontal bar. A snap-in is as wide (or high) as its bar and as long as its preferred size
 * and is shown only while its bar is.
 */
public class BarSnapInScrollPane extends JScrollPane {
	private static final long serialVersionUID = 1L;

	private static final String VERTICAL_TOP = "verticalTop";
	private static final String VERTICAL_BOTTOM = "verticalBottom";
	private static final String HORIZONTAL_LEFT = "horizontalLeft";
	private static final String HORIZONTAL_RIGHT = "horizontalRight";

	private final Map<String, Component> snapIns = new HashMap<String, Component>();

	public BarSnapInScrollPane(Component view) {
		super(view);
		setLayout(new SnapInLayout());
	}

	/**
	 * Puts a snap-in into a slot, replacing the one there.
	 * 
	 * @param slot "verticalTop", "verticalBottom", "horizontalLeft" or "horizontalRight"
	 * @param snapIn the snap-in, <code>null</code> to empty the slot
	 */
	public void setSnapIn(String slot, Component snapIn) {
		if (!VERTICAL_TOP.equals(slot) && !VERTICAL_BOTTOM.equals(slot) && !HORIZONTAL_LEFT.equals(slot)
				&& !HORIZONTAL_RIGHT.equals(slot)) {
			throw new IllegalArgumentException("No snap-in slot " + slot);
		}
		final Component old = snapIns.remove(slot);
		if (old != null) {
			remove(old);
		}
		if (snapIn != null) {
			snapIns.put(slot, snapIn);
			add(snapIn);
		}
		revalidate();
		repaint();
	}

	private class SnapInLayout extends ScrollPaneLayout {
		private static final long serialVersionUID = 1L;

		@Override
		public void layoutContainer(Container parent) {
			super.layoutContainer(parent);
			shorten(getVerticalScrollBar(), snapIns.get(VERTICAL_TOP), snapIns.get(VERTICAL_BOTTOM), true);
			shorten(getHorizontalScrollBar(), snapIns.get(HORIZONTAL_LEFT), snapIns.get(HORIZONTAL_RIGHT), false);
		}

		/**
		 * Places the snap-ins at the bar's ends and shortens the bar by them.
		 */
		private void shorten(JScrollBar bar, Component start, Component end, boolean vertical) {
			final boolean shown = bar != null && bar.isVisible();
			final Rectangle r = shown ? bar.getBounds() : new Rectangle();
			for (final Component c : new Component[] {start, end}) {
				if (c == null) {
					continue;
				}
				if (!shown) {
					c.setBounds(0, 0, 0, 0);
					continue;
				}
				final int length = Math.min(vertical ? c.getPreferredSize().height : c.getPreferredSize().width, vertical ? r.height : r.width);
				if (vertical) {
					c.setBounds(r.x, c == start ? r.y : r.y + r.height - length, r.width, length);
					r.height -= length;
					r.y += c == start ? length : 0;
				} else {
					c.setBounds(c == start ? r.x : r.x + r.width - length, r.y, length, r.height);
					r.width -= length;
					r.x += c == start ? length : 0;
				}
			}
			if (shown) {
				bar.setBounds(r);
			}
		}
	}
}
