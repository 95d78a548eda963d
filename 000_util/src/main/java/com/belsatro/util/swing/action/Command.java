package com.belsatro.util.swing.action;

import java.util.Collection;

/**
 * Something to run on a context: a collection of objects, usually a {@link Context}.
 */
public interface Command {
	void execute(Collection<?> context);

	boolean canExecute(Collection<?> context);

	boolean isSelected(Collection<?> context);
}
