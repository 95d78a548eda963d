package com.belsatro.util.swing.action;

import com.belsatro.util.swing.action.injection.InjectedCommand;

import java.util.Collection;
import java.util.Collections;

/**
 * An {@link InjectedCommand} that keeps the context of its current call.
 */
public abstract class AbstractContextCommand extends InjectedCommand {
	private Collection<Object> context = Collections.emptyList();

	@Override
	@SuppressWarnings("unchecked")
	protected boolean inject(Collection<?> context) {
		this.context = (Collection<Object>) context;
		return super.inject(context);
	}

	/**
	 * The context of the current (or last) call.
	 */
	protected Collection<Object> getContext() {
		return context;
	}

	/**
	 * Tells the context that its state changed, if it is a {@link Context}.
	 */
	protected void propagateContextChange() {
		if (context instanceof Context) {
			((Context) context).contextChanged();
		}
	}
}
