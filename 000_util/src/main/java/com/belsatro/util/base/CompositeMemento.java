package com.belsatro.util.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Saves the states of several originators at once and restores them all.
 */
public class CompositeMemento implements Memento {
	private final List<Memento> mementos = new ArrayList<Memento>();

	public CompositeMemento(Collection<? extends MementoOriginator> originators) {
		for (MementoOriginator o : originators)
			mementos.add(o.createMemento());
	}

	public void restore() {
		for (Memento m : mementos)
			m.restore();
	}
}
