package com.belsatro.jadice.annotation.auth;

/**
 * An {@link AddAnnotationIntent} called if the addition of an annotation may be
 * controlled.
 */
public class AddAnnotationIntent extends AbstractAnnotationIntent {
	// Nothing to do here
}
