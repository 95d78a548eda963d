package com.belsatro.util.swing.action;

import java.awt.Component;
import java.util.Collection;

/**
 * Lookups and edits of {@link Context}s.
 */
public final class ContextUtils {
	private ContextUtils() {
	}

	/**
	 * Returns the first object of the given type in the collection, or <code>null</code>.
	 */
	public static <T> T findFirst(Collection<?> context, Class<T> type) {
		for (Object o : context) {
			if (type.isInstance(o)) {
				return type.cast(o);
			}
		}
		return null;
	}

	/**
	 * Returns the first object of the given type in the context of the component (see
	 * {@link Context#get(Component)}), or <code>null</code>.
	 */
	public static <T> T findFirst(Component component, Class<T> type) {
		Context context = Context.get(component);
		return context != null ? findFirst(context, type) : null;
	}

	/**
	 * Replaces the context's own objects by the given ones, notifying once.
	 */
	public static void replace(Context context, Collection<?> objects) {
		context.items.clear();
		context.items.addAll(objects);
		context.contextChanged();
	}

	/**
	 * Replaces the own objects of the given type in the component's context by the given object (none
	 * if it is <code>null</code>), notifying once.
	 */
	public static void replace(Component component, Object object, Class<?> type) {
		Context context = Context.get(component);
		if (context != null) {
			context.items.removeIf(type::isInstance);
			if (object != null) {
				context.items.add(object);
			}
			context.contextChanged();
		}
	}

	/**
	 * Removes the own objects of the given type from the component's context.
	 */
	public static void removeByClass(Component component, Class<?> type) {
		replace(component, null, type);
	}

	/**
	 * Adds the object to the component's context.
	 */
	public static void add(Component component, Object object) {
		Context context = Context.get(component);
		if (context != null) {
			context.add(object);
		}
	}
}
