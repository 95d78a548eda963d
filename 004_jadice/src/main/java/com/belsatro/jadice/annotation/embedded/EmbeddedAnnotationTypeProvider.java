package com.belsatro.jadice.annotation.embedded;

import java.util.Collection;

/**
 * A document can give a hint which annotation types are to be auto detected as
 * <em>embedded</em> annotations.
 */
public interface EmbeddedAnnotationTypeProvider {
	/**
	 * The collection of types to be auto detected as <em>embedded</em>
	 * annotations
	 */
	public Collection<EmbeddedAnnotationTypeImpl> getEmbeddedAnnotationTypes();
}
