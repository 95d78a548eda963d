package com.belsatro.jadice.annotation.embedded;

import java.util.List;

/**
 * Interface to access annotations embedded into files.
 */
public interface EmbeddedAnnotationProvider {

	/**
	 * Each entry describes one embedded annotation by its bounds.
	 */
	public List<EmbeddedAnnotation> getEmbeddedAnnotations();
}
