package com.belsatro.jadice.annotation.auth;

/**
 * A {@link RemoveAnnotationIntent} is called if a removing an annotation may be
 * controlled.
 */
public class RemoveAnnotationIntent extends AbstractAnnotationIntent {
	// Nothing to do here	
}
