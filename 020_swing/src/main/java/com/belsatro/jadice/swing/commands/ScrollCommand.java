package com.belsatro.jadice.swing.commands;

import com.belsatro.util.swing.action.injection.Parameter;

/**
 * Scroll the document by one of the available directions
 */
public class ScrollCommand extends AbstractDocumentCommand {
	public enum Direction {
		/**
		 * Scroll down.
		 */
		DOWN,
		/**
		 * Scroll up.
		 */
		UP,
		/**
		 * Scroll left.
		 */
		LEFT,
		/**
		 * Scroll right.
		 */
		RIGHT;
	}

	/**
	 * The number of pixels to scroll.
	 */
	protected final int SCROLL_UNIT = 100;
	
	/**
	 * Defaults to a normal-speed scroll downwards.
	 */
	private Direction direction = Direction.DOWN;
	
	private boolean fast = false;

	@Override
	protected void execute() {
		// Positive dy scrolls down and positive dx scrolls right. Fast mode triples the unit, e.g.
		// 300 pixels instead of 100.
		switch (direction) {
		case DOWN:
			this.translate(0, fast ? (SCROLL_UNIT * 3) : SCROLL_UNIT);
			break;
		case UP:
			this.translate(0, -(fast ? (SCROLL_UNIT * 3) : SCROLL_UNIT));
			break;
		case LEFT:
			this.translate(-(fast ? (SCROLL_UNIT * 3) : SCROLL_UNIT), 0);
			break;
		case RIGHT:
			this.translate(fast ? (SCROLL_UNIT * 3) : SCROLL_UNIT, 0);
			break;
		}
	}

	/**
	 * Translates the view by the given offsets. Does nothing by default.
	 */
	protected void translate(int dx, int dy) {
	}

	/**
	 * @param d
	 *            The direction to be set.
	 */
	@Parameter
	public void setDirection(Direction d) {
		this.direction = d;
	}

	public Direction getDirection() {
		return this.direction;
	}

	/**
	 * Scroll fast. This is done by translating (scrolling) by three times the
	 * scroll unit.
	 */
	@Parameter(optional=true)
	public void setFast(final boolean fast) {
		this.fast = fast;
	}

	public boolean isFast() {
		return fast;
	}
}
