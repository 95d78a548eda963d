package com.belsatro.jadice.annotation.auth;

/**
 * An {@link ChangeAnnotationIntent} is called if a changing an annotation may
 * be controlled.
 */
public class ChangeAnnotationIntent extends AbstractAnnotationIntent {
	// Nothing to do here
}
