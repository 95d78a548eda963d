package com.belsatro.jadice.annotation.embedded;

/**
 * Annotation type for annotations embedded into documents.
 */
public interface EmbeddedAnnotationType {
	/**
	 * getName and getLabel return separate strings. The implementation takes both from one
	 * AnnotationType.
	 */
	public String getName();

	public String getLabel();
}
