package com.belsatro.util.swing.effect;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;

/**
 * A box whose content pane rolls out from an edge when the box is enabled and rolls back in when it
 * is disabled, in a number of animation steps. A rolled in box is invisible. The box is as big as
 * its content pane; it shows the part rolled out so far.
 */
public class RolloutBox extends JComponent {
	private static final long serialVersionUID = 1L;

	private final EffectLayout.Edge edge;
	private JComponent contentPane;

	private final Animation rollout = new Animation(this, 1f) {
		@Override
		void changed(boolean running) {
			setVisible(running || getValue() > 0f);
			doLayout();
			repaint();
		}

		@Override
		void finished() {
		}
	};

	/**
	 * @param edge the edge the content rolls out from
	 */
	public RolloutBox(EffectLayout.Edge edge) {
		this.edge = edge;
	}

	public void setContentPane(JComponent contentPane) {
		if (this.contentPane != null) {
			remove(this.contentPane);
		}
		this.contentPane = contentPane;
		if (contentPane != null) {
			add(contentPane);
		}
		revalidate();
		repaint();
	}

	/**
	 * Rolls out when enabled, in when disabled.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		rollout.animateTo(enabled ? 1f : 0f);
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet() || contentPane == null) {
			return super.getPreferredSize();
		}
		final Dimension d = contentPane.getPreferredSize();
		final Insets i = getInsets();
		return new Dimension(d.width + i.left + i.right, d.height + i.top + i.bottom);
	}

	/**
	 * Places the content pane, shifted towards the edge by the part not rolled out.
	 */
	@Override
	public void doLayout() {
		if (contentPane == null) {
			return;
		}
		final Insets i = getInsets();
		final int w = getWidth() - i.left - i.right;
		final int h = getHeight() - i.top - i.bottom;
		final float hidden = 1f - rollout.getValue();
		int x = i.left;
		int y = i.top;
		switch (edge) {
		case TOP:
			y -= Math.round(h * hidden);
			break;
		case BOTTOM:
			y += Math.round(h * hidden);
			break;
		case LEFT:
			x -= Math.round(w * hidden);
			break;
		default:
			x += Math.round(w * hidden);
		}
		contentPane.setBounds(x, y, w, h);
	}
}
