package com.belsatro.util.swing.effect;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

/**
 * Lays out effects over a main component: a component added without constraints fills the container
 * (inside its insets), one added with {@link Constraints} is placed by them. The preferred size is
 * that of the components without constraints.
 */
public class EffectLayout implements LayoutManager2 {
	/**
	 * An edge of the area an effect is placed against.
	 */
	public enum Edge {
		TOP, BOTTOM, LEFT, RIGHT;

		/**
		 * @return whether the edge runs horizontally (TOP, BOTTOM)
		 */
		public boolean isHorizontal() {
			return this == TOP || this == BOTTOM;
		}
	}

	/**
	 * Where an effect goes. Immutable.
	 */
	public static final class Constraints {
		private enum Kind {
			ABSOLUTE, ABSOLUTE_POSITION, RELATIVE, FILL
		}

		private final Kind kind;
		private final Edge edge;
		private final float position;
		private final boolean keepInside;
		private final boolean visibleArea;

		private Constraints(Kind kind, Edge edge, float position, boolean keepInside, boolean visibleArea) {
			this.kind = kind;
			this.edge = edge;
			this.position = position;
			this.keepInside = keepInside;
			this.visibleArea = visibleArea;
		}

		/**
		 * The component keeps the bounds it is given.
		 */
		public static Constraints absolute() {
			return new Constraints(Kind.ABSOLUTE, null, 0, false, false);
		}

		/**
		 * The component keeps the location it is given and gets its preferred size.
		 */
		public static Constraints absolutePosition() {
			return new Constraints(Kind.ABSOLUTE_POSITION, null, 0, false, false);
		}

		/**
		 * The component gets its preferred size and lies against an edge.
		 * 
		 * @param edge the edge
		 * @param position the place along the edge, from -1 (left or top end) through 0 (middle) to 1
		 *          (right or bottom end)
		 * @param keepInside <code>true</code> to keep the component within the area even where it is
		 *          bigger than the area (its top or left end stays in view)
		 * @param visibleArea <code>true</code> to lie against the edge of the container's visible
		 *          rectangle (staying in view while it scrolls) instead of the whole container
		 */
		public static Constraints relative(Edge edge, float position, boolean keepInside, boolean visibleArea) {
			return new Constraints(Kind.RELATIVE, edge, position, keepInside, visibleArea);
		}

		/**
		 * Like {@link #relative(Edge, float, boolean, boolean)}, but the component spans the whole
		 * edge.
		 */
		public static Constraints fill(Edge edge, boolean keepInside, boolean visibleArea) {
			return new Constraints(Kind.FILL, edge, 0, keepInside, visibleArea);
		}

		/**
		 * Places c in the area.
		 */
		void place(Component c, Rectangle area) {
			final Dimension p = c.getPreferredSize();
			switch (kind) {
			case ABSOLUTE:
				return;
			case ABSOLUTE_POSITION:
				c.setSize(p);
				return;
			default:
			}
			final Rectangle r = new Rectangle();
			if (edge.isHorizontal()) {
				r.width = kind == Kind.FILL ? area.width : Math.min(p.width, area.width);
				r.height = p.height;
				r.x = area.x + Math.round((area.width - r.width) * (position + 1) / 2);
				r.y = edge == Edge.TOP ? area.y : area.y + area.height - r.height;
			} else {
				r.width = p.width;
				r.height = kind == Kind.FILL ? area.height : Math.min(p.height, area.height);
				r.y = area.y + Math.round((area.height - r.height) * (position + 1) / 2);
				r.x = edge == Edge.LEFT ? area.x : area.x + area.width - r.width;
			}
			if (keepInside) {
				r.x = Math.max(area.x, Math.min(r.x, area.x + area.width - r.width));
				r.y = Math.max(area.y, Math.min(r.y, area.y + area.height - r.height));
			}
			c.setBounds(r);
		}
	}

	private final Map<Component, Constraints> constraints = new HashMap<Component, Constraints>();

	public void addLayoutComponent(Component comp, Object constraint) {
		if (constraint != null && !(constraint instanceof Constraints)) {
			throw new IllegalArgumentException("Constraints must be EffectLayout.Constraints: " + constraint);
		}
		if (constraint == null) {
			constraints.remove(comp);
		} else {
			constraints.put(comp, (Constraints) constraint);
		}
	}

	public void addLayoutComponent(String name, Component comp) {
		constraints.remove(comp);
	}

	public void removeLayoutComponent(Component comp) {
		constraints.remove(comp);
	}

	public void layoutContainer(Container parent) {
		final Insets i = parent.getInsets();
		final Rectangle whole = new Rectangle(i.left, i.top, parent.getWidth() - i.left - i.right, parent.getHeight() - i.top - i.bottom);
		Rectangle visible = parent instanceof JComponent ? ((JComponent) parent).getVisibleRect().intersection(whole) : whole;
		if (visible.isEmpty()) {
			// not shown yet
			visible = whole;
		}
		for (final Component c : parent.getComponents()) {
			final Constraints k = constraints.get(c);
			if (k == null) {
				c.setBounds(whole);
			} else {
				k.place(c, k.visibleArea ? visible : whole);
			}
		}
	}

	public Dimension preferredLayoutSize(Container parent) {
		return size(parent, true);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return size(parent, false);
	}

	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	private Dimension size(Container parent, boolean preferred) {
		final Dimension d = new Dimension();
		for (final Component c : parent.getComponents()) {
			if (!constraints.containsKey(c)) {
				final Dimension s = preferred ? c.getPreferredSize() : c.getMinimumSize();
				d.width = Math.max(d.width, s.width);
				d.height = Math.max(d.height, s.height);
			}
		}
		final Insets i = parent.getInsets();
		d.width += i.left + i.right;
		d.height += i.top + i.bottom;
		return d;
	}

	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	public void invalidateLayout(Container target) {
	}
}
