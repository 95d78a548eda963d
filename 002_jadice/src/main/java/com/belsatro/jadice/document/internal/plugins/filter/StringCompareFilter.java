package com.belsatro.jadice.document.internal.plugins.filter;

import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.lang.reflect.Method;

import com.belsatro.jadice.document.internal.plugins.ServiceRegistry;

/**
 * This class is a filter (see javax.imageio.spi.ServiceRegistry.Filter) for
 * plugin services managed by a ServiceRegistry. It takes the result of the
 * provided method of a plugin and compares it with a string passed to the
 * filter.
 */
public final class StringCompareFilter implements ServiceRegistry.Filter
{
	private final static Logger log = LoggerFactory
			.getLogger (StringCompareFilter.class);

	private final String expected;
	private final Method checkMethod;
	private final boolean ignoreCase;

	/**
	 * Creates a new filter (see javax.imageio.spi.ServiceRegistry.Filter) for
	 * plugin services managed by a ServiceRegistry.
	 * 
	 * @param expected
	 *            expected string value
	 * @param checkMethod
	 *            method of the plugin that should be checked
	 * @param ignoreCase
	 *            if <code>true</code> the comparison ignores case
	 */
	public StringCompareFilter (final String expected,
			final Method checkMethod,
			final boolean ignoreCase)
	{
		this.expected = expected;
		this.checkMethod = checkMethod;
		this.ignoreCase = ignoreCase;
	}

	public boolean filter (final Object provider)
	{
		String result[] = null;
		try
		{
			// The check method is called with no arguments. Only a String or String[] result is
			// accepted; null or any other type goes to the catch below.
			final Object methodResult = this.checkMethod.invoke (provider);
			if (methodResult instanceof String)
			{
				result = new String[] { (String) methodResult };
			}
			else if (methodResult instanceof String[])
			{
				result = (String[]) methodResult;
			}
			else
			{
				// Thrown only so that the unexpected result is logged and rejected in the same
				// place as invocation failures.
				throw new Exception ("returned value of the method "
						+ checkMethod.getName () + "is unexpected");
			}
		}
		catch (Exception e)
		{
			if (log.isWarnEnabled ())
			{
				log.warn ("unable to invoke filter", e);
			}
			return false;
		}

		// result is non-null here because every other path has already returned. An empty array
		// matches nothing and rejects the provider.
		for (final String element : result)
		{
			// A single matching element is enough to accept the provider. Null elements never
			// match.
			if (this.ignoreCase)
			{
				if (this.expected.equalsIgnoreCase (element))
				{
					return true;
				}
			}
			else if (this.expected.equals (element))
			{
				return true;
			}
		}
		return false;
	}
}
