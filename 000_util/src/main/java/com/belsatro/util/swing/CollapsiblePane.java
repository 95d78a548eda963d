package com.belsatro.util.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;

/**
 * A pane around a content panel that can be collapsed: collapsed, it is squeezed to nothing in the
 * direction of its {@link Style} (its size in the other direction stays). The content keeps its
 * visibility. Changes are reported as the property "collapsed".
 */
public class CollapsiblePane extends JComponent {
	private static final long serialVersionUID = 1L;

	/**
	 * The direction a collapsed pane is squeezed in.
	 */
	public enum Style {
		SQUEEZE_HORIZONZAL, SQUEEZE_VERTICAL
	}

	private JComponent contentPanel;
	private Style style = Style.SQUEEZE_VERTICAL;
	private boolean collapsed;

	public CollapsiblePane(JComponent contentPanel) {
		setLayout(new BorderLayout());
		setContentPane(contentPanel);
	}

	public JComponent getContentPanel() {
		return contentPanel;
	}

	/**
	 * Replaces the content panel.
	 */
	public void setContentPane(JComponent contentPanel) {
		if (this.contentPanel != null) {
			remove(this.contentPanel);
		}
		this.contentPanel = contentPanel;
		add(contentPanel, BorderLayout.CENTER);
		revalidate();
		repaint();
	}

	public void setStyle(Style style) {
		this.style = style;
		revalidate();
	}

	public boolean isCollapsed() {
		return collapsed;
	}

	public void setCollapsed(boolean collapsed) {
		final boolean old = this.collapsed;
		this.collapsed = collapsed;
		if (old != collapsed) {
			revalidate();
			repaint();
			firePropertyChange("collapsed", old, collapsed);
		}
	}

	private Dimension squeeze(Dimension d) {
		if (collapsed) {
			if (style == Style.SQUEEZE_HORIZONZAL) {
				d.width = 0;
			} else {
				d.height = 0;
			}
		}
		return d;
	}

	@Override
	public Dimension getPreferredSize() {
		return squeeze(super.getPreferredSize());
	}

	@Override
	public Dimension getMinimumSize() {
		return squeeze(super.getMinimumSize());
	}

	@Override
	public Dimension getMaximumSize() {
		return squeeze(super.getMaximumSize());
	}
}
