package com.belsatro.util.swing.effect;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * A box around a content panel that fades in when enabled and out when disabled: it is painted with
 * an alpha, animated towards the enabled or the disabled alpha in a number of steps. A box at alpha
 * 0 is invisible. Each animation reports the property "animationState" ("running", "done") and ends
 * with {@link #fadeCompleted()}.
 */
public class FadeBox extends JComponent {
	private static final long serialVersionUID = 1L;

	private final JComponent contentPanel;
	private final float enabledAlpha;
	private final float disabledAlpha;
	private String animationState = "done";

	private final Animation alpha;

	/**
	 * A box fading between alpha 1 (enabled) and 0 (disabled).
	 */
	public FadeBox(JComponent contentPanel) {
		this(contentPanel, 1f, 0f);
	}

	public FadeBox(JComponent contentPanel, float enabledAlpha, float disabledAlpha) {
		this.contentPanel = contentPanel;
		this.enabledAlpha = enabledAlpha;
		this.disabledAlpha = disabledAlpha;
		alpha = new Animation(this, enabledAlpha) {
			@Override
			void changed(boolean running) {
				setVisible(running || getValue() > 0f);
				setAnimationState(running ? "running" : "done");
				repaint();
			}

			@Override
			void finished() {
				fadeCompleted();
			}
		};
		setVisible(enabledAlpha > 0f);
		setLayout(new BorderLayout());
		// not add(): subclasses may redirect their children into the content panel
		super.addImpl(contentPanel, BorderLayout.CENTER, -1);
	}

	public JComponent getContentPanel() {
		return contentPanel;
	}

	/**
	 * The number of timer steps of an animation; 0 or less changes the alpha at once.
	 */
	public void setAnimationSteps(int steps) {
		alpha.setSteps(steps);
	}

	public float getAlpha() {
		// null while the super constructor runs
		return alpha != null ? alpha.getValue() : enabledAlpha;
	}

	/**
	 * Animates the alpha towards a.
	 */
	public void setAlpha(float a) {
		alpha.animateTo(a);
	}

	/**
	 * Sets the alpha at once, without {@link #fadeCompleted()}.
	 */
	public void setAlphaImmediate(float a) {
		alpha.jumpTo(a);
	}

	/**
	 * Fades to the enabled or the disabled alpha.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setAlpha(enabled ? enabledAlpha : disabledAlpha);
	}

	/**
	 * Called when an animation has reached its alpha.
	 */
	protected void fadeCompleted() {
	}

	private void setAnimationState(String state) {
		final String old = animationState;
		animationState = state;
		firePropertyChange("animationState", old, state);
	}

	/**
	 * Only a fully opaque box is opaque.
	 */
	@Override
	public boolean isOpaque() {
		return super.isOpaque() && getAlpha() >= 1f;
	}

	/**
	 * While translucent, the children's repaints go through this box, so they get its alpha.
	 */
	@Override
	protected boolean isPaintingOrigin() {
		return getAlpha() < 1f;
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (super.isOpaque()) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}

	@Override
	public void paint(Graphics g) {
		final float a = getAlpha();
		if (a <= 0f) {
			return;
		}
		if (a >= 1f) {
			super.paint(g);
			return;
		}
		final Graphics2D g2 = (Graphics2D) g.create();
		final Composite c = g2.getComposite();
		final float outer = c instanceof AlphaComposite && ((AlphaComposite) c).getRule() == AlphaComposite.SRC_OVER
				? ((AlphaComposite) c).getAlpha()
				: 1f;
		g2.setComposite(AlphaComposite.SrcOver.derive(a * outer));
		super.paint(g2);
		g2.dispose();
	}
}
