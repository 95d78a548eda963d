package com.belsatro.jadice.document.internal.plugins.lookup;

import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.net.URL;

/**
 * The <code>LoggingLookupExceptionHandler</code> class is a default lookup
 * exception handler implementation that reports all occurred exceptions to the
 * logging system (with log level <code>ERROR</code>).
 */
class LoggingLookupExceptionHandler implements ILookupExceptionHandler
{
	/**
	 * Logger for this class
	 */
	private static final Logger log = LoggerFactory
			.getLogger (LoggingLookupExceptionHandler.class);

	/**
	 * @inheritDoc
	 */
	public void handleException (Class<?> serviceClass,
			ClassLoader classLoader,
			URL serviceURL,
			Throwable exception)
	{
		// A null service class or URL is tolerated. Example result: "(Service:a.B) service lookup
		// failed. Service URL: file:/x".
		String prefix = "";
		if (serviceClass != null)
		{
			prefix = "(Service:" + serviceClass.getName () + ") ";
		}
		String msg = prefix + "service lookup failed.";
		if (serviceURL != null)
		{
			msg += " Service URL: " + serviceURL.toString ();
		}
		// The exception, which may be null, is passed to the logger so the stack trace is kept.
		log.error (msg, exception);
	}
}
