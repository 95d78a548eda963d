package com.belsatro.util.swing.action.injection;

import com.belsatro.util.swing.action.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Fills the annotated setters of one class: {@link Parameter}s from strings, {@link Argument}s and
 * {@link AllArguments} from a context.
 */
public final class ParameterInjector {
	/**
	 * Supplies parameter values by name; <code>null</code> means not given.
	 */
	public interface ParameterProvider {
		String get(String name);
	}

	private static final ClassValue<ParameterInjector> INJECTORS = new ClassValue<ParameterInjector>() {
		@Override
		protected ParameterInjector computeValue(Class<?> type) {
			return new ParameterInjector(type);
		}
	};

	private final Map<String, Method> parameters = new TreeMap<String, Method>();
	private final List<Method> arguments = new ArrayList<Method>();
	private final List<Method> allArguments = new ArrayList<Method>();

	private ParameterInjector(Class<?> type) {
		// getMethods holds only the most specific override, so an override's annotation wins.
		for (Method m : type.getMethods()) {
			if (m.getParameterTypes().length != 1) {
				continue;
			}
			Parameter p = m.getAnnotation(Parameter.class);
			if (p != null) {
				String name = p.name();
				if (name.length() == 0) {
					name = Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4);
				}
				parameters.put(name, m);
			}
			if (m.isAnnotationPresent(Argument.class)) {
				arguments.add(m);
			}
			if (m.isAnnotationPresent(AllArguments.class)) {
				allArguments.add(m);
			}
		}
	}

	/**
	 * Returns the injector for the given class.
	 */
	public static ParameterInjector create(Class<?> type) {
		return INJECTORS.get(type);
	}

	/**
	 * Sets every {@link Parameter} of the target the provider has a value for.
	 * 
	 * @throws IllegalArgumentException if a required parameter is missing or a value does not
	 *           convert
	 */
	public void inject(Object target, ParameterProvider provider) throws IllegalAccessException,
			InvocationTargetException {
		for (Map.Entry<String, Method> e : parameters.entrySet()) {
			String value = provider.get(e.getKey());
			Method m = e.getValue();
			if (value == null) {
				if (!m.getAnnotation(Parameter.class).optional()) {
					throw new IllegalArgumentException("Missing parameter \"" + e.getKey() + "\" of "
							+ target.getClass().getName());
				}
				continue;
			}
			m.invoke(target, convert(value, m.getParameterTypes()[0]));
		}
	}

	/**
	 * Sets the {@link Argument}s and {@link AllArguments} of the target from the context.
	 * 
	 * @return <code>false</code> if a required argument is not in the context
	 */
	public boolean injectArguments(Object target, Collection<?> context) {
		for (Method m : arguments) {
			Object value = find(context, m.getGenericParameterTypes()[0]);
			if (value == null && !m.getAnnotation(Argument.class).optional()) {
				return false;
			}
			invoke(target, m, value);
		}
		for (Method m : allArguments) {
			Object value = context;
			if (!m.getParameterTypes()[0].isInstance(context)) {
				Context wrapper = Context.create(Context.Children.NONE, Context.Ancestors.NONE);
				wrapper.addAll(context);
				value = wrapper;
			}
			invoke(target, m, value);
		}
		return true;
	}

	private static Object find(Collection<?> context, Type type) {
		Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
		Type element = Collection.class.isAssignableFrom(raw) && type instanceof ParameterizedType
				? ((ParameterizedType) type).getActualTypeArguments()[0]
				: null;
		for (Object o : context) {
			if (raw.isInstance(o) && (!(element instanceof Class) || allInstances((Collection<?>) o, (Class<?>) element))) {
				return o;
			}
		}
		return null;
	}

	private static boolean allInstances(Collection<?> c, Class<?> type) {
		for (Object o : c) {
			if (!type.isInstance(o)) {
				return false;
			}
		}
		return true;
	}

	private static void invoke(Object target, Method m, Object value) {
		try {
			m.invoke(target, value);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw new IllegalStateException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object convert(String value, Class<?> type) {
		if (type == String.class) {
			return value;
		}
		value = value.trim();
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(value);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(value);
		} else if (type == float.class || type == Float.class) {
			return Float.valueOf(value);
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(value);
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(value);
		} else if (type.isEnum()) {
			return Enum.valueOf((Class) type, value);
		}
		throw new IllegalArgumentException("Unsupported parameter type " + type.getName());
	}
}
