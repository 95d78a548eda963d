package com.belsatro.util.base;

/**
 * An object whose state can be saved in a {@link Memento}.
 */
public interface MementoOriginator {
	Memento createMemento();
}
