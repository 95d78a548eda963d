package com.belsatro.jadice.annotation.auth;

/**
 * This is the abstract base class for intents related to annotations.
 */
public abstract class AbstractAnnotationIntent implements AnnotationIntent {
	// Nothing to do here
}
