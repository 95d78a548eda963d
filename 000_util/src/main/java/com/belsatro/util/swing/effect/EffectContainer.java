package com.belsatro.util.swing.effect;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Holds a main component and effects shown over it, laid out by an {@link EffectLayout}: add an
 * effect with {@link EffectLayout.Constraints}; effects lie above the main component, the last
 * added on top. The container scrolls as its main component does (when it is {@link Scrollable}),
 * and effects placed against the visible area follow the scrolling. The container's mouse listeners
 * also hear presses, releases, clicks, moves and drags over its children, in the container's
 * coordinates.
 */
public class EffectContainer extends JComponent implements Scrollable {
	private static final long serialVersionUID = 1L;

	private final JComponent main;

	private final AWTEventListener mouseForwarder = new AWTEventListener() {
		public void eventDispatched(AWTEvent event) {
			final MouseEvent e = (MouseEvent) event;
			final Component source = e.getComponent();
			if (source == null || source == EffectContainer.this || !SwingUtilities.isDescendingFrom(source, EffectContainer.this)) {
				return;
			}
			switch (e.getID()) {
			case MouseEvent.MOUSE_PRESSED:
			case MouseEvent.MOUSE_RELEASED:
			case MouseEvent.MOUSE_CLICKED:
				processMouseEvent(SwingUtilities.convertMouseEvent(source, e, EffectContainer.this));
				break;
			case MouseEvent.MOUSE_MOVED:
			case MouseEvent.MOUSE_DRAGGED:
				processMouseMotionEvent(SwingUtilities.convertMouseEvent(source, e, EffectContainer.this));
				break;
			default:
			}
		}
	};

	private final ChangeListener viewportListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			doLayout();
		}
	};

	public EffectContainer(JComponent main) {
		this.main = main;
		setLayout(new EffectLayout());
		add(main);
	}

	/**
	 * @return the effect container holding c (c itself if it is one), or <code>null</code>
	 */
	public static EffectContainer get(Component c) {
		for (Component p = c; p != null; p = p.getParent()) {
			if (p instanceof EffectContainer) {
				return (EffectContainer) p;
			}
		}
		return null;
	}

	/**
	 * @return the index of the child c, or -1
	 */
	public int getIndexOf(Component c) {
		for (int i = 0; i < getComponentCount(); i++) {
			if (getComponent(i) == c) {
				return i;
			}
		}
		return -1;
	}

	@Override
	protected void addImpl(Component comp, Object constraints, int index) {
		// Lower indices are painted on top: effects go in front of the main component.
		super.addImpl(comp, constraints, comp != main && index < 0 ? 0 : index);
		revalidate();
	}

	@Override
	public boolean isOptimizedDrawingEnabled() {
		return false;
	}

	@Override
	public void addNotify() {
		super.addNotify();
		Toolkit.getDefaultToolkit().addAWTEventListener(mouseForwarder, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		if (getParent() instanceof JViewport) {
			((JViewport) getParent()).addChangeListener(viewportListener);
		}
	}

	@Override
	public void removeNotify() {
		Toolkit.getDefaultToolkit().removeAWTEventListener(mouseForwarder);
		if (getParent() instanceof JViewport) {
			((JViewport) getParent()).removeChangeListener(viewportListener);
		}
		super.removeNotify();
	}

	public Dimension getPreferredScrollableViewportSize() {
		return main instanceof Scrollable ? ((Scrollable) main).getPreferredScrollableViewportSize() : getPreferredSize();
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return main instanceof Scrollable ? ((Scrollable) main).getScrollableUnitIncrement(visibleRect, orientation, direction) : 10;
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		if (main instanceof Scrollable) {
			return ((Scrollable) main).getScrollableBlockIncrement(visibleRect, orientation, direction);
		}
		return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
	}

	public boolean getScrollableTracksViewportWidth() {
		return main instanceof Scrollable && ((Scrollable) main).getScrollableTracksViewportWidth();
	}

	public boolean getScrollableTracksViewportHeight() {
		return main instanceof Scrollable && ((Scrollable) main).getScrollableTracksViewportHeight();
	}
}
