package com.belsatro.jadice.document.config;

import com.belsatro.util.base.Objects;
import com.belsatro.util.base.Resolver;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The {@link Jadice} class is used for basic configuration of the host
 * environment for the jadice document API.
 */
public class Jadice {

	private static final Logger LOG = LoggerFactory.getLogger(Jadice.class);

	/**
	 * The default resolver tries the class loader of the jadice classes first and falls back to
	 * the current thread's context class loader.
	 */
	private static Resolver<Class<?>, ClassNotFoundException> classResolver = new Resolver<Class<?>, ClassNotFoundException>() {

		public Class<?> resolve(String p) throws ClassNotFoundException {
			Exception cause = null;

			try {
				// Passing false loads the class without running its static initializers, so lookup
				// alone has no side effects.
				return Class.forName(p, false, Jadice.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				// ignore
			} catch (Exception e) {
				// Failures other than ClassNotFoundException are logged and kept as the cause, but
				// the lookup still goes on to the next loader.
				LOG.error("The class " + p
						+ " was found, but the class instance could not be created", e);

				cause = e;
			}

			try {
				return Class.forName(p, false, Thread.currentThread()
						.getContextClassLoader());
			} catch (ClassNotFoundException e) {
				// ignore
			} catch (Exception e) {
				LOG.error("The class " + p
						+ " was found, but the class instance could not be created", e);

				// A failure here replaces any cause recorded by the first loader.
				cause = e;
			}

			// Reached only when both loaders fail. The cause is null when both simply did not know
			// the class.
			throw new ClassNotFoundException("The class " + p
					+ " could neither be loaded by the ClassLoader for "
					+ Jadice.class.getName()
					+ " nor by the current thread's context class loader", cause);
		}
	};

	/**
	 * All registered component configurers mapped by the classes they have been
	 * registered for.
	 */
	private static final Map<Class<?>, List<ComponentConfigurer<? extends Object>>> configurersByClass = new HashMap<Class<?>, List<ComponentConfigurer<? extends Object>>>();

	private Jadice() {
		// Only static methods...
	}

	/**
	 * Removes all previously registered component configurers.
	 */
	public static void purgeComponentConfigurers() {
		configurersByClass.clear();
	}

	/**
	 * Registers the given component configurer for all given component types.
	 * 
	 * @param configurer the component configurer
	 * @param componentTypes the component types to associate with the given
	 *            component configurer
	 */
	public static void registerComponentConfigurer(ComponentConfigurer<? extends Object> configurer,
	                                               Class<?>... componentTypes) {
		// An empty type list registers nothing. Registering the same configurer twice for a type
		// makes it run twice.
		for (Class<?> c : componentTypes) {
			List<ComponentConfigurer<? extends Object>> list = configurersByClass
					.get(c);

			if (null == list) {
				// The lists keep registration order, and configure() runs the configurers in that
				// order.
				list = new LinkedList<ComponentConfigurer<?>>();
				configurersByClass.put(c, list);
			}

			list.add(configurer);
		}
	}

	/**
	 * Creates the instance of a component and configures it.
	 * 
	 * @param componentType the component type
	 * @return the newly created instance with the given component type
	 */
	public static <C> C create(Class<C> componentType) {
		try {
			// This needs an accessible no-arg constructor. Exceptions thrown by the constructor
			// itself are not wrapped here.
			C instance = componentType.newInstance();

			// The instance is configured before it is returned, so callers never receive an
			// unconfigured component.
			configure(instance);

			return instance;
		} catch (InstantiationException e) {
			throw new IllegalArgumentException("Can't instantiate a component of type "
					+ componentType, e);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException("Can't instantiate a component of type "
					+ componentType, e);
		}
	}

	/**
	 * Configures the given instance with all registered component configurers.
	 * 
	 * @param instance the API component to configure
	 */
	public static void configure(Object instance) {
		// The lookup uses the exact runtime class, so configurers registered for a superclass or
		// interface are not applied. A null instance fails here.
		final List<ComponentConfigurer<? extends Object>> configurers = configurersByClass
				.get(instance.getClass());

		if (null != configurers) {
			// The raw type lets the instance through despite the wildcard. A configurer must
			// accept the runtime class it was registered for, or a ClassCastException follows.
			for (ComponentConfigurer configurer : configurers)
				configurer.configure(instance);
		}
	}

	/**
	 * Gets the class resolver.
	 * 
	 * @return the current class resolver
	 */
	public static Resolver<Class<?>, ClassNotFoundException> getClassResolver() {
		return classResolver;
	}

	/**
	 * Sets the class resolver for the jadice API. By default the class resolver
	 * tries to find classes by name in the class loader of the jadice library
	 * classes and as a fall back mechanism it requests classes from the current
	 * thread's context class loader.
	 * 
	 * @param resolver the resolver used to resolve classes by their name.
	 */
	public static void setClassResolver(Resolver<Class<?>, ClassNotFoundException> resolver) {
		Objects.assertNotNull("resolver", resolver);

		classResolver = resolver;
	}
}
