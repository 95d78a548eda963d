package com.belsatro.jadice.annotation.auth;

/**
 * An {@link WriteAnnotationIntent} called if writing an image that includes the
 * annotation may be controlled.
 */
public class WriteAnnotationIntent extends AbstractAnnotationIntent {

}
