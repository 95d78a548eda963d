package com.belsatro.util.swing.action.injection;

import com.belsatro.util.swing.action.Command;

import java.util.Collection;

/**
 * A {@link Command} whose inputs are injected: its {@link Parameter}s once when it is configured,
 * its {@link Argument}s and {@link AllArguments} from the context before every call. Subclasses
 * implement {@link #execute()} and may refine {@link #canExecute()} and {@link #isSelected()},
 * which are only called once every required argument was found.
 */
public abstract class InjectedCommand implements Command {
	private String key;

	public void execute(Collection<?> context) {
		if (inject(context) && canExecute()) {
			execute();
		}
	}

	public boolean canExecute(Collection<?> context) {
		return inject(context) && canExecute();
	}

	public boolean isSelected(Collection<?> context) {
		return inject(context) && isSelected();
	}

	/**
	 * Injects the arguments from the context.
	 * 
	 * @return <code>false</code> if a required argument is missing
	 */
	protected boolean inject(Collection<?> context) {
		return ParameterInjector.create(getClass()).injectArguments(this, context);
	}

	protected abstract void execute();

	protected boolean canExecute() {
		return true;
	}

	protected boolean isSelected() {
		return false;
	}

	/**
	 * Whether the command can work in this environment at all; factories leave out commands that
	 * are not available.
	 */
	public boolean isAvailable() {
		return true;
	}

	/**
	 * The name the command was configured under, e.g. its action's name.
	 */
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
