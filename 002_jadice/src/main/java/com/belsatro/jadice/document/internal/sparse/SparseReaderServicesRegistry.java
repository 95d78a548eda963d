/*
 * Lazily built registry of SparseReaderFactory providers. initialize creates a ServiceRegistry for
 * that single category, registers the providers, and looks up isFormatSupported reflectively so
 * that ClassCompareFilter can select factories by a format's class. Lookups return an iterator
 * that creates one reader per matching factory on demand, and getSparseReaderForFormat keeps the
 * first non-null one.
 */
package com.belsatro.jadice.document.internal.sparse;

import com.belsatro.jadice.document.Format;
import com.belsatro.jadice.document.internal.plugins.AbstractRegistryBase;
import com.belsatro.jadice.document.internal.plugins.RegistryInitializationPolicy;
import com.belsatro.jadice.document.internal.plugins.filter.ClassCompareFilter;
import com.belsatro.jadice.document.internal.sparse.reader.SparseReader;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import com.belsatro.jadice.document.internal.plugins.ServiceRegistry;

public class SparseReaderServicesRegistry extends AbstractRegistryBase {
	
	private static final Logger log = LoggerFactory.getLogger(SparseReaderServicesRegistry.class);
	/**
	 * Method handle passed to ClassCompareFilter; set by initialize and left null if the lookup
	 * failed.
	 */
	private Method isFormatSupported; // METHOD TO COMPARE
	
	/**
	 * Turns factories into readers lazily. hasNext fetches at most one factory ahead and keeps it
	 * until next consumes it, so repeated hasNext calls skip nothing; each next creates a new
	 * reader.
	 */
	private static class SparseReaderIterator implements Iterator<SparseReader<?, ?>> {
		private Iterator<SparseReaderFactory> factoryIterator = null;
		private SparseReaderFactory nextFactory;
		
		/**
		 * Wrap {@link SparseReaderFactory}
		 */
		SparseReaderIterator(Iterator<SparseReaderFactory> factories) {
			this.factoryIterator = factories;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean hasNext() {
			if(nextFactory != null)
				return true;
			if(factoryIterator != null && factoryIterator.hasNext())
				nextFactory = factoryIterator.next();
			return null != nextFactory;
		}

		@Override
		public SparseReader<?, ?> next() {
			// Running past the end throws IllegalStateException, not NoSuchElementException.
			if(!hasNext())
				throw new IllegalStateException("Tried to iterate over the end.");
			
			SparseReader<?, ?> result = nextFactory.createSparseReader();
			nextFactory = null;
			return result;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Thou shalt not re-moo-ve something here.");
		}
	}
	
	/**
	 * Returns the first non-null reader in the order the registry yields matching factories, or
	 * null if none produces one.
	 */
	public SparseReader<?, ?> getSparseReaderForFormat(Format format) {
		Iterator<SparseReader<?, ?>> iterator = getSparseReaderIteratorForFormat(format);
		while(iterator != null && iterator.hasNext()) {
			SparseReader<?, ?> result = iterator.next();
			if(result != null)
				return result;
		}
		return null;
	}
	
	public Iterator<SparseReader<?, ?>> getSparseReaderIteratorForFormat(Format format) {
		if(reg == null && log.isErrorEnabled())
			log.error("access to the registry before it has been initalized");
		// A null format disables filtering, so every registered factory is offered.
		if(format != null) { 
			return new SparseReaderIterator(reg.getServiceProviders(SparseReaderFactory.class, new ClassCompareFilter(isFormatSupported, format.getClass()), false));
		} else {
			return new SparseReaderIterator(reg.getServiceProviders(SparseReaderFactory.class, false));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected RegistryInitializationPolicy getInitalizationPolicy() {
		return RegistryInitializationPolicy.FIRST_DIRECT_ACCESS;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initialize() {

		List<Class<?>> categories = new Vector<Class<?>>();
		categories.add(SparseReaderFactory.class);

		// Providers are registered before the filter method is looked up.
		reg = new ServiceRegistry(categories.iterator());
		
		registerProviders(categories);
		
		try {
			// Looked up by name with a single Class parameter; a failure is logged as fatal and
			// initialization carries on.
			isFormatSupported = SparseReaderFactory.class.getMethod("isFormatSupported", new Class<?>[] { Class.class });
			System.err.println("Stop here");
		} catch (Throwable e) {
			log.fatal("unable to fetch checking Method handles", e);
		}
	}
}
