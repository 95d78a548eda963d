package com.belsatro.util.swing.internal.image.compositing;

/**
 * Where the constant stroking and non-stroking alphas go.
 */
public enum TransparencyMode {
	/**
	 * Into the alpha of the colours drawn.
	 */
	ALPHA,
	/**
	 * Onto the transparency group's compositing state, as the opacity of what is drawn.
	 */
	OPACITY,
	/**
	 * Onto the transparency group's compositing state, as the shape of what is drawn.
	 */
	SHAPE
}
