package com.belsatro.jadice.document.internal.plugins.lookup;

import com.belsatro.jadice.document.internal.plugins.AbstractRegistryBase;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

/**
 * The <code>ServiceProviderLookup</code> class implements an enhanced version
 * of the standard service provider discovery protocol based on
 * <code>META-INF/services/</code> resource files. It supports:
 * <ul>
 * <li>Lookup within multiple class loaders.</li>
 * <li>Hooks for post processing and exception handling.</li>
 * </ul>
 */
public class ServiceProviderLookup {
	/**
	 * The static logger object for this class.
	 */
	private final static Logger log = LoggerFactory
			.getLogger (ServiceProviderLookup.class);
	/**
	 * The resource name is PREFIX plus Class.getName(). For a nested type that is the binary name,
	 * e.g. "META-INF/services/a.B$C".
	 */
	private static final String PREFIX = "META-INF/services/";

	/**
	 * Prints to stderr every descriptor resource for AbstractRegistryBase visible to this class's
	 * loader, between marker lines.
	 */
	public static void main (String[] args) throws Throwable
	{
		Enumeration<URL> resources = ServiceProviderLookup.class
				.getClassLoader ().getResources (PREFIX
						+ AbstractRegistryBase.class.getName ());
		System.err.println ("++++++");

		while (resources.hasMoreElements ())
		{
			System.err.println (resources.nextElement ());
		}
		System.err.println ("++++++");
	}

	/*
	 * The attributes
	 */
	private IServiceDescriptorLookupPostProcessor descriptorPostProcessor;
	private IServiceFileLookupPostProcessor filePostProcessor;
	private ILookupExceptionHandler handler;

	/**
	 * Access to the descriptor list post processor.
	 * 
	 * @return the descriptor list post processor or <code>null</code> if not
	 *         defined
	 */
	protected IServiceDescriptorLookupPostProcessor getDescriptorPostProcessor () {
		return this.descriptorPostProcessor;
	}

	/**
	 * Access to the file post processor.
	 * 
	 * @return the file post processor or <code>null</code> if not defined
	 */
	protected IServiceFileLookupPostProcessor getFilePostProcessor () {
		return this.filePostProcessor;
	}

	/**
	 * Access to the lookup exception handler with the supply of a default handler
	 * instance in the case of undefined handler.
	 * 
	 * @return the lookup exception handler
	 */
	protected ILookupExceptionHandler getLookupExceptionHandler () {
		// Lazily installs the logging default. As shown this never returns null, and setting a
		// null handler restores the default on the next access.
		if (this.handler == null) {
			this.handler = new LoggingLookupExceptionHandler ();
		}
		return this.handler;
	}

	/**
	 * Reroutes the occurred exception to the exception handler.
	 * 
	 * @param <T> the service provider class to be created
	 * 
	 * @param serviceType
	 *          service class for that the lookup takes place
	 * @param classLoader
	 *          class loader that loads the referenced resource descriptor files
	 * @param serviceURL
	 *          resource descriptor file URL or <code>null</code> in the case of
	 *          a global failure
	 * @param exception
	 *          occurred exception
	 */
	private <T> void invokeExceptionHandler (Class<T> serviceType,
			ClassLoader classLoader,
			URL serviceURL,
			Throwable exception)
	{
		ILookupExceptionHandler handler = getLookupExceptionHandler ();
		// Can only be null if a subclass overrides the getter.
		if (handler != null)
		{
			handler.handleException (serviceType, classLoader, serviceURL,
					exception);
		}
	}

	/**
	 * Find service providers matching a given interface type using the specified
	 * loaders. The loader of the current thread is used as the default in the
	 * case of none defined class loader. Providers that cannot be created or are
	 * not compatible with the service are reported to the exception handler.
	 * 
	 * @param <T> the service provider class to be created
	 * 
	 * @param serviceType
	 *          the interface or abstract base class representing the service
	 * @param serviceClassLoaders
	 *          user defined class loaders for the services to be detected
	 * @return <code>List</code> of service providers, or <code>null</code> if
	 *         no descriptor list is available
	 */
	@SuppressWarnings ("unchecked")
	public <T> List<ServiceLookupResult<T>> lookupProviders (final Class<T> serviceType,
		Collection<ClassLoader> serviceClassLoaders) {
		// handle default class loader
		if (serviceClassLoaders == null || serviceClassLoaders.size () == 0) {
			// Both null and an empty collection fall back to the single context class loader of
			// the calling thread.
			serviceClassLoaders = Arrays.asList (Thread.currentThread ()
					.getContextClassLoader ());
		}
		// retrieve the list of provider descriptors
		List<ServiceProviderDescriptor> l = lookupServiceDescriptors (serviceType,
			serviceClassLoaders);
		// The shown lookupServiceDescriptors never returns null, so this only matters for
		// overriding subclasses.
		if (l == null) {
			// none found treat as "no providers available"
			return null;
		}
		// create a list for the providers
		List<ServiceLookupResult<T>> lst = new ArrayList<ServiceLookupResult<T>> (l
				.size ());
		// iterate all retrieved provider descriptors
		for (ServiceProviderDescriptor s : l) {
			// Results keep descriptor order. A failing provider is reported and skipped, and the
			// rest are still tried.
			String currentClassName = s.getClassName ();
			ClassLoader serviceClassLoader = s.getServiceClassLoader ();
			try {
				// create an instance and test if it is really a compatible service provider
				Object proxy = serviceClassLoader.loadClass (currentClassName).newInstance ();
				// Guards the unchecked cast below. A class with the right name but loaded against
				// another copy of the service type fails here.
				if (!serviceType.isInstance (proxy)) {
					throw new ClassCastException (
						"registered provider isn't compatible with service");
				}
				// add the provider instance to the result list
				lst.add (new ServiceLookupResult<T> ((T) proxy, serviceClassLoader));
			} catch (Throwable t) {
				// handle occurred problems
				invokeExceptionHandler (serviceType, serviceClassLoader,
					s.getDefiningResource (), t);
			}
		}
		// return retrieved providers
		return lst;
	}

	/**
	 * Returns the list of provider descriptors for the specified service using
	 * the specified class loader.
	 * 
	 * @param serviceClass
	 *          interface or abstract class for the service to be looked up
	 * @param loader
	 *          class loader to be used (if set to <code>null</code> the class
	 *          loader returned by @link{Thread#getContextClassLoader()} is used
	 *          instead)
	 */
	protected List<ServiceProviderDescriptor> lookupServiceDescriptors (Class<?> serviceClass,
		ClassLoader loader) {
		// Delegates with a null list, which resolves to the context class loader.
		if (loader == null) {
			// special handling in the case of NULL class loader use multiple value method variant
			return lookupServiceDescriptors (serviceClass, (List<ClassLoader>) null);
		}
		// call method for multiple loader lookup and set explicitly initialized class loader collection
		return lookupServiceDescriptors (serviceClass, Arrays.asList (loader));
	}

	/**
	 * Returns the list of provider descriptors for the specified service using
	 * the specified registered class loaders (list).
	 * 
	 * @param serviceClass
	 *          interface or abstract class for the service to be looked up
	 * @param loaderList
	 *          list of class loaders to be used (if set to <code>null</code> the
	 *          class loader returned by @link{Thread#getContextClassLoader()} is
	 *          used instead)
	 */
	protected List<ServiceProviderDescriptor> lookupServiceDescriptors (Class<?> serviceClass,
		Collection<ClassLoader> loaderList) {
		// Only null is replaced. An empty collection iterates no loaders and yields an empty list,
		// which still goes through the post processor.
		if (loaderList == null) {
			// use default loader if the loader list is not registered properly
			loaderList = Arrays.asList (Thread.currentThread ()
					.getContextClassLoader ());
		}
		// create an initial list in the case of many classes to be found
		List<ServiceProviderDescriptor> serviceClasses = new ArrayList<ServiceProviderDescriptor> (10);
		// implicit loop capabilities
		for (ClassLoader loader : loaderList) {
			// retrieve the service file URLs
			List<URL> serviceFiles = lookupServiceFiles (serviceClass, loader);
			// only if a list is available
			if (serviceFiles != null) {
				// iterate the file list and scan all listed files content
				for (URL serviceURL : serviceFiles) {
					// Descriptors are collected per loader in collection order, then per file,
					// then per line. Duplicate filtering therefore keeps the earliest loader's
					// entry.
					BufferedReader b = null;
					// An open failure is reported and only this file is skipped.
					try {
						// open reader on provider descriptor stream with explicit UTF-8 encoding
						b = new BufferedReader (new InputStreamReader (serviceURL.openStream (), "utf-8"));
					} catch (IOException e) {
						// handle message processing error
						invokeExceptionHandler (serviceClass, loader, serviceURL, e);
					}
					String line = null;
					if (b != null) {
						try {
						// parse all text lines contained within the provider descriptor and create descriptors for all valid provider specifications
						int i = 0;
						// null ends the file both at end of input and after a read error, which
						// readlineSecured has already reported. A read error drops the rest of the
						// file.
						while ((line = readlineSecured (serviceClass, loader, serviceURL, b)) != null) {
							// Incremented before parsing, so line numbers start at 1 as
							// ServiceParserException expects.
							i++;
							// A malformed line is reported and skipped; later lines are still
							// parsed.
							try {
								// try to parse the service provider entry
								ServiceProviderDescriptor rv = parseDescriptor (serviceClass, loader, serviceURL, line, i);
								if (rv != null) {
									// add new service provider descriptor to the list
									serviceClasses.add (rv);
								}
							} catch (ServiceParserException s) {
								// handle occurred descriptor parsing error
								ILookupExceptionHandler h = getLookupExceptionHandler ();
								// Can only be null if a subclass overrides the getter.
								if (h != null) {
									h.handleException (serviceClass, loader, serviceURL, s);
								}
							}
						}
						} finally {
							try {
								b.close ();
							} catch (IOException e) {
								// nothing more to read from this file
							}
						}
					}
				}
			}
		}
		// use the post processor to be used
		IServiceDescriptorLookupPostProcessor pp = getDescriptorPostProcessor ();
		// The post processor works in place on the same list that is returned.
		if (pp != null) {
			pp.process (serviceClass, serviceClasses);
		}
		// return processed provider descriptor list
		return serviceClasses;
	}

	/**
	 * Return the list of all service meta data files for the service with
	 * interface or base class <code>serviceClass</code> to be found within the
	 * class and resource loading realm determined by the specified class loader.
	 * 
	 * @param serviceClass
	 *          interface or abstract class for the service to be looked up
	 * @param loader
	 *          class loader to be used (if set to <code>null</code> the class
	 *          loader returned by @link{java.lang.Thread#getContextClassLoader()}
	 *          is used instead)
	 * @return <code>List</code>of <code>URL</code>instances locating all
	 *         available service files
	 */
	protected List<URL> lookupServiceFiles (Class<?> serviceClass, ClassLoader loader) {
		// create an empty list to find all files
		List<URL> foundServiceFiles = new ArrayList<URL> ();
		// Computed before the null-loader fallback, so it is unaffected by which loader is used.
		String fullname = PREFIX + serviceClass.getName ();
		if (loader == null) {
			// fall back to the context class loader
			loader = Thread.currentThread ().getContextClassLoader ();
		}
		// log on debug level
		if (log.isDebugEnabled ()) {
			log.debug ("searching for services: " + fullname);
		}
		// On an I/O error the failure is reported with a null URL, and the list returned is empty
		// rather than null.
		try {
			// find all files (resources) defining providers for the specified service
			Enumeration<URL> e = loader.getResources (fullname);
			if (e != null) {
				while (e.hasMoreElements ()) {
					// add provider resource URL to the result list
					URL serviceURL = e.nextElement ();
					if (log.isDebugEnabled ()) {
						log.debug ("found service file: " + serviceURL.toString ()
								+ " (ClassLoader:"
								+ loader.toString () + ")");
					}
					foundServiceFiles.add (serviceURL);
				}
			}
		} catch (IOException e) {
			// trigger exception handling
			invokeExceptionHandler (serviceClass, loader, null, e);
		}
		// process found file list
		IServiceFileLookupPostProcessor pp = getFilePostProcessor ();
		// The post processor may remove or reorder URLs; the caller reads only what remains.
		if (pp != null) {
			pp.process (serviceClass, loader, foundServiceFiles);
		}
		// return the list
		return foundServiceFiles;
	}

	/**
	 * Parses a service (provider) descriptor line within a service descriptor
	 * file.
	 * 
	 * @param serviceClass
	 *          service class
	 * @param loader
	 *          service class loader
	 * @param theSourceURL
	 *          URL of the provider resource file to be processed
	 * @param theString
	 *          text line read from the descriptor file
	 * @param i
	 *          line number starting with 1
	 * @return service provider descriptor or <code>null</code> if the line does
	 *         not define a provider
	 * @throws ServiceParserException
	 *           thrown if the line contains a character that is not valid in a
	 *           class name
	 */
	protected ServiceProviderDescriptor parseDescriptor (Class<?> serviceClass,
		ClassLoader loader,
		URL theSourceURL,
		String theString,
		int i) throws ServiceParserException {
		// The untrimmed line is kept so error reports show it exactly as found.
		String complete = theString;
		// remove comment
		int in = theString.indexOf ('#');
		// '#' starts a comment that runs to the end of the line.
		if (in > -1) {
			theString = theString.substring (0, in);
		}
		// remove white space
		theString = theString.trim ();
		// Blank and comment-only lines are not errors.
		if (theString.length () == 0) {
			// nothing to do here if the string is empty
			return null;
		}
		// the string is not empty here, so at least one character can be checked
		StringBuilder name = new StringBuilder ();
		// perform the character check within a string array
		char[] c = theString.toCharArray ();
		// get the whitespace offset for correct character offset handling to be reported in the case of a parsing error
		int ws = 0;
		// Leading whitespace of the original line is counted so reported indices point into it.
		// Example: "  a.b-c" gives ws 2, and the '-' at j 3 is reported at index 5.
		while (ws < complete.length () && Character.isWhitespace (complete.charAt (ws))) {
			ws++;
		}
		// check the first character first if it is a valid JAVA identifier start character
		if (!Character.isJavaIdentifierStart (c[0])) {
			// signal the detection of a parsing error
			throw new ServiceParserException (serviceClass, loader, theSourceURL, i, complete, ws, "illegal character");
		}
		// append the first character
		name.append (c[0]);
		// add the next characters with implicit test of valid JAVA identifier part characters
		for (int j = 1; j < c.length; j++) {
			// '.' is the only non-identifier character allowed, and only after the first
			// character. '$' passes as an identifier part.
			if (!Character.isJavaIdentifierPart (c[j]) && c[j] != '.') {
				// signal the detection of a parsing error
				throw new ServiceParserException (serviceClass,
					loader,
					theSourceURL,
					i,
					complete,
					ws + j,
					"illegal character");
			}
			name.append (c[j]);
		}
		// after passing all tests the result can be returned 
		if (name.length () > 0) {
			// return the created provider descriptor for the successful check
			return new ServiceProviderDescriptor (name.toString (), loader, theSourceURL);
		}
		// there is no need for an error condition - only a "do nothing" state
		return null;
	}

	/**
	 * Secured read of one line from the buffered reader.
	 * 
	 * @param serviceClass
	 *          service class
	 * @param loader
	 *          service class loader
	 * @param theSourceURL
	 *          source URL of the provider descriptor file
	 * @param b
	 *          reader to read from
	 * @return next line from the reader or <code>null</code> in the error case
	 */
	private String readlineSecured (final Class<?> serviceClass, final ClassLoader loader,
		final URL theSourceURL, final BufferedReader b) {
		// An IOException is reported here, and the caller cannot tell the resulting null from end
		// of file.
		try {
			// null will signal end of file on regular exit and I/O error on exception processing
			return b.readLine ();
		} catch (IOException e) {
			ILookupExceptionHandler h = getLookupExceptionHandler ();
			if (h != null) {
				h.handleException (serviceClass, loader, theSourceURL, e);
			}
		}
		return null;
	}

	/**
	 * Registers the post processor to be called with each lookup initiated by
	 * the service using this code.
	 * 
	 * @param descriptorPostProcessor
	 *          the descriptor post processor to set
	 */
	public void setDescriptorPostProcessor (final IServiceDescriptorLookupPostProcessor descriptorPostProcessor) {
		// null disables descriptor post-processing for later lookups.
		this.descriptorPostProcessor = descriptorPostProcessor;
	}

	/**
	 * Sets the file lookup post processor to be used.
	 * 
	 * @param filePostProcessor
	 *          the post processor instance to be used
	 */
	public void setFilePostProcessor (final IServiceFileLookupPostProcessor filePostProcessor) {
		// null disables file-list post-processing for later lookups.
		this.filePostProcessor = filePostProcessor;
	}

	/**
	 * Sets the service provider lookup exception handler.
	 * 
	 * @param handler
	 *          the handler to be set
	 */
	public void setLookupExceptionHandler (final ILookupExceptionHandler handler) {
		// null restores the logging default on the next handler access.
		this.handler = handler;
	}
}
