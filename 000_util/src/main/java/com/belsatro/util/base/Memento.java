package com.belsatro.util.base;

/**
 * A saved state of its originator that can be restored.
 */
public interface Memento {
	void restore();
}
