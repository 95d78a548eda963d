package com.belsatro.jadice.document.internal.plugins.lookup;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

/**
 * The <code>ServiceParserException</code> class is derived from
 * <code>Exception</code> to provide a context specific enhanced information
 * set for parser related errors.
 */
public class ServiceParserException extends Exception {
	/**
	 * A fixed value keeps the serialized form compatible across recompilation.
	 */
	private static final long serialVersionUID = 7563562834080792099L;

	/*
	 * The attributes
	 */
	private URL definitionURL;
	private int lineNumber;
	private int failureIndex;
	private String sourceLine;
	private String failureReason;
	private Class<?> service;
	private ClassLoader serviceClassLoader;

	/**
	 * Built lazily by getMessage and then reused. The fields it is built from have no setters.
	 */
	private String detailedMessage;

	/*
	 * Prints a sample exception to show the message format.
	 */
	public static void main (String[] args) throws MalformedURLException {
		// Stack trace printing uses getMessage, so this shows the full multi-line format.
		ServiceParserException p = new ServiceParserException (Integer.class,
				Integer.class.getClassLoader (), new URL ("file:/tmp/file"), 2,
				"the.error.is.here!", 17, "illegal character specified");
		p.printStackTrace ();
	}

	/**
	 * Creates a new <code>ServiceParserException</code> instance.
	 * 
	 * @param service
	 *            service class for that the creation of the instance was chosen
	 * @param serviceClassLoader
	 *            class loader for the service
	 * @param definitionURL
	 *            URL of the provider resource file to be processed
	 * @param lineNumber
	 *            line number (starting with 1)
	 * @param sourceLine
	 *            source line exactly as found
	 * @param failureIndex
	 *            index of the character blamed for triggering the exception
	 * @param failureReason
	 *            message describing the reason of failure
	 */
	public ServiceParserException (Class<?> service,
			ClassLoader serviceClassLoader,
			URL definitionURL,
			int lineNumber,
			String sourceLine,
			int failureIndex,
			String failureReason)
	{
		// set attributes
		this.service = service;
		this.serviceClassLoader = serviceClassLoader;
		this.definitionURL = definitionURL;
		this.lineNumber = lineNumber;
		this.sourceLine = sourceLine;
		this.failureIndex = failureIndex;
		this.failureReason = failureReason;
	}

	/**
	 * Returns the URL of the service descriptor file.
	 * 
	 * @return descriptor file URL
	 */
	public URL getDefinitionURL () {
		return this.definitionURL;
	}

	/**
	 * Returns the index position of the character blamed for triggering the
	 * exception.
	 * 
	 * @return character position index
	 */
	public int getFailureIndex () {
		return this.failureIndex;
	}

	/**
	 * Returns the error message describing the reason of failure.
	 * 
	 * @return error message
	 */
	public String getFailureReason () {
		return this.failureReason;
	}

	/**
	 * Returns the line number of the service descriptor file line that contains
	 * "the" service descriptor.
	 * 
	 * @return line number (starting with 1)
	 */
	public int getLineNumber () {
		return this.lineNumber;
	}

	/**
	 * @inheritDoc
	 */
	public String getMessage () {
		// Overrides the message entirely; nothing is passed to the superclass constructor.
		if (this.detailedMessage == null) {
			// create the context specific error/context information
			StringBuilder msg = new StringBuilder ();
			msg.append ("Service definition error:");
			msg.append ("\n\t==> ");
			msg.append (this.sourceLine);
			// A negative failureIndex suppresses the caret line. It also keeps the array length
			// below non-negative.
			if (this.failureIndex >= 0) {
				// The four spaces match the width of the "==> " marker, so the caret sits under
				// the character at failureIndex. Example: index 5 in "  a.b-c" puts the caret
				// under the '-'.
				msg.append ("\n\t    ");
				char[] c = new char[this.failureIndex];
				Arrays.fill (c, ' ');
				msg.append (c);
				msg.append ("^");
			}
			msg.append ("\n\t");
			msg.append ("Reason: " + this.failureReason);
			// The location line needs both a non-negative line number and a URL.
			if (this.lineNumber >= 0 && this.definitionURL != null) {
				msg.append ("\n\t");
				msg.append (this.definitionURL.toString () + " (line number: "
						+ this.lineNumber + ")");
			}
			msg.append ("\n");
			this.detailedMessage = msg.toString ();
		}
		// return detailed message
		return this.detailedMessage;
	}

	/**
	 * Returns the service class for that the instance was created.
	 * 
	 * @return service class
	 */
	public Class<?> getService () {
		return this.service;
	}

	/**
	 * Returns the class loader used for service class loading.
	 * 
	 * @return class loader
	 */
	public ClassLoader getServiceClassLoader () {
		return this.serviceClassLoader;
	}

	/**
	 * Returns the source line describing the service provider for that the
	 * parser error took place.
	 * 
	 * @return failing source line
	 */
	public String getSourceLine () {
		return this.sourceLine;
	}
}
