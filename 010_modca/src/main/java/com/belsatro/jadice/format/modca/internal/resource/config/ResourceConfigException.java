/*
 * Checked exception for failures while loading or storing the resources configuration; the loader
 * wraps JAXB, XML stream and I/O errors in it.
 */
package com.belsatro.jadice.format.modca.internal.resource.config;

public class ResourceConfigException extends Exception {

	public ResourceConfigException() {
		super();
	}

	public ResourceConfigException( String message ) {
		super( message );
	}

	public ResourceConfigException( Throwable throwable ) {
		super( throwable );
	}

	public ResourceConfigException( String message, Throwable throwable ) {
		super( message, throwable );
	}

}
