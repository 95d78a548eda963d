package com.belsatro.util.swing.effect;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Moves a value towards a target in a number of equal steps, one per timer tick, and jumps when
 * there are no steps or the component is not in a showing container.
 */
abstract class Animation implements ActionListener {
	private static final int TICK_MILLIS = 30;

	private final Component component;
	private final Timer timer = new Timer(TICK_MILLIS, this);
	private float value;
	private float target;
	private float step;
	private int steps = 5;

	Animation(Component component, float value) {
		this.component = component;
		this.value = this.target = value;
	}

	float getValue() {
		return value;
	}

	void setSteps(int steps) {
		this.steps = steps;
	}

	/**
	 * Sets the value at once, without {@link #finished()}.
	 */
	void jumpTo(float v) {
		timer.stop();
		value = target = v;
		changed(false);
	}

	void animateTo(float v) {
		if (v == target && (timer.isRunning() || v == value)) {
			return;
		}
		target = v;
		if (steps <= 0 || component.getParent() == null || !component.getParent().isShowing()) {
			timer.stop();
			value = v;
			changed(false);
			finished();
		} else {
			step = (target - value) / steps;
			changed(true);
			timer.start();
		}
	}

	public void actionPerformed(ActionEvent e) {
		value += step;
		if (step >= 0 ? value >= target : value <= target) {
			value = target;
			timer.stop();
			changed(false);
			finished();
		} else {
			changed(true);
		}
	}

	/**
	 * Called after each change of the value.
	 * 
	 * @param running whether the animation goes on
	 */
	abstract void changed(boolean running);

	/**
	 * Called when the value has reached its target.
	 */
	abstract void finished();
}
