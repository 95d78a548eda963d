package com.belsatro.util.base;

/**
 * The corners of a rectangle.
 */
public enum Corner {
	NORTHWEST, NORTHEAST, SOUTHEAST, SOUTHWEST
}
