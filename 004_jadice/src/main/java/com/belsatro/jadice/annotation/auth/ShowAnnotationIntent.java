package com.belsatro.jadice.annotation.auth;

/**
 * An {@link ShowAnnotationIntent} is called if showing an annotation may be
 * controlled.
 */
public class ShowAnnotationIntent extends AbstractAnnotationIntent {
	// Nothing to do here	
}
