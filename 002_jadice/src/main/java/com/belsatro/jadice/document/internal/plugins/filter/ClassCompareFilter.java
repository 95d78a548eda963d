package com.belsatro.jadice.document.internal.plugins.filter;

import java.lang.reflect.Method;

import com.belsatro.jadice.document.internal.plugins.ServiceRegistry;

/**
 * This class is a filter (see javax.imageio.spi.ServiceRegistry.Filter) for
 * plugin services managed by a ServiceRegistry. It invokes the check method of
 * a plugin with the class passed to the filter and accepts the plugin if the
 * method returns <code>true</code>.
 */
public final class ClassCompareFilter implements ServiceRegistry.Filter
{
	/**
	 * Passed as the single argument of the check method on every call to filter.
	 */
	private Class<?> clazz;
	private Method checkMethod;

	public ClassCompareFilter (Method checkMethod, Class<?> clazz)
	{
		this.clazz = clazz;
		this.checkMethod = checkMethod;
	}

	public boolean filter (Object provider)
	{
		try
		{
			// Any failure rejects the provider instead of propagating, including a non-Boolean
			// result failing the cast.
			final Boolean result = (Boolean) this.checkMethod.invoke (provider,
					new Object[] { this.clazz });

			// A null result also counts as rejection.
			return (result == null) ? false : result.booleanValue ();
		}
		catch (Throwable t)
		{
			return false;
		}
	}

}
