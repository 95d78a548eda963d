package com.belsatro.util.swing.action;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * The objects commands work on. A context installed on a component holds its own objects and, as
 * configured, those of the contexts installed on the component's ancestors and descendants; its
 * contents are read at the time of each access, so they follow the component hierarchy. Own
 * objects come first, then the ancestors' (nearest first), then the descendants'. Adding or
 * removing own objects and {@link #contextChanged()} notify the listeners of this context and of
 * every context that reads from it.
 */
public class Context extends AbstractCollection<Object> {
	/**
	 * Which descendants' contexts a context reads from.
	 */
	public enum Children {
		NONE,
		/** Only those on the path to the component holding the focus. */
		ACTIVE,
		ALL
	}

	/**
	 * Which ancestors' contexts a context reads from.
	 */
	public enum Ancestors {
		NONE, ALL
	}

	/**
	 * The client property under which an installed context is kept.
	 */
	public static final String PROPERTY_KEY = Context.class.getName();

	private final JComponent component;
	private final Children children;
	private final Ancestors ancestors;
	final List<Object> items = new CopyOnWriteArrayList<Object>();
	private final List<ContextListener> listeners = new CopyOnWriteArrayList<ContextListener>();

	private Context(JComponent component, Children children, Ancestors ancestors) {
		this.component = component;
		this.children = children;
		this.ancestors = ancestors;
	}

	/**
	 * Installs a new context on the component, replacing one installed before.
	 */
	public static Context install(JComponent component, Children children, Ancestors ancestors) {
		Context context = new Context(component, children, ancestors);
		component.putClientProperty(PROPERTY_KEY, context);
		return context;
	}

	/**
	 * Creates a context bound to no component, holding only its own objects.
	 */
	public static Context create(Children children, Ancestors ancestors) {
		return new Context(null, children, ancestors);
	}

	/**
	 * Returns the context installed on the component or its nearest ancestor that has one, or
	 * <code>null</code>.
	 */
	public static Context get(Component component) {
		for (Component c = component; c != null; c = c.getParent()) {
			Context context = installed(c);
			if (context != null) {
				return context;
			}
		}
		return null;
	}

	/**
	 * Calls {@link #contextChanged()} on the context {@link #get(Component)} finds, if any.
	 */
	public static void changed(Component component) {
		Context context = get(component);
		if (context != null) {
			context.contextChanged();
		}
	}

	private static Context installed(Component c) {
		Object context = c instanceof JComponent ? ((JComponent) c).getClientProperty(PROPERTY_KEY) : null;
		return context instanceof Context ? (Context) context : null;
	}

	@Override
	public Iterator<Object> iterator() {
		return Collections.unmodifiableList(collect()).iterator();
	}

	@Override
	public int size() {
		return collect().size();
	}

	private List<Object> collect() {
		List<Object> all = new ArrayList<Object>(items);
		if (component != null && ancestors == Ancestors.ALL) {
			for (Container p = component.getParent(); p != null; p = p.getParent()) {
				Context context = installed(p);
				if (context != null) {
					all.addAll(context.items);
				}
			}
		}
		if (component != null && children != Children.NONE) {
			collectChildren(component, children == Children.ACTIVE
					? KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner()
					: null, all);
		}
		return all;
	}

	private void collectChildren(Container parent, Component focus, List<Object> all) {
		for (Component child : parent.getComponents()) {
			if (children == Children.ACTIVE && (focus == null || !SwingUtilities.isDescendingFrom(focus, child))) {
				continue;
			}
			Context context = installed(child);
			if (context != null) {
				all.addAll(context.items);
			}
			if (child instanceof Container) {
				collectChildren((Container) child, focus, all);
			}
		}
	}

	@Override
	public boolean add(Object o) {
		items.add(o);
		contextChanged();
		return true;
	}

	@Override
	public boolean addAll(Collection<?> c) {
		items.addAll(c);
		contextChanged();
		return !c.isEmpty();
	}

	/**
	 * Removes one of this context's own objects.
	 */
	@Override
	public boolean remove(Object o) {
		boolean removed = items.remove(o);
		if (removed) {
			contextChanged();
		}
		return removed;
	}

	/**
	 * Removes this context's own objects.
	 */
	@Override
	public void clear() {
		items.clear();
		contextChanged();
	}

	public void addContextChangeListener(ContextListener listener) {
		listeners.add(listener);
	}

	public void removeContextChangeListener(ContextListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Notifies the listeners of this context and of the installed contexts that read from it.
	 */
	public void contextChanged() {
		fire();
		if (component == null) {
			return;
		}
		for (Container p = component.getParent(); p != null; p = p.getParent()) {
			Context context = installed(p);
			if (context != null && context.children != Children.NONE) {
				context.fire();
			}
		}
		fireDescendants(component);
	}

	private void fireDescendants(Container parent) {
		for (Component child : parent.getComponents()) {
			Context context = installed(child);
			if (context != null && context.ancestors == Ancestors.ALL) {
				context.fire();
			}
			if (child instanceof Container) {
				fireDescendants((Container) child);
			}
		}
	}

	private void fire() {
		for (ContextListener listener : listeners) {
			listener.contextChanged(this);
		}
	}
}
