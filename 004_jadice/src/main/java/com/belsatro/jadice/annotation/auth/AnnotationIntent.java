package com.belsatro.jadice.annotation.auth;

import com.belsatro.jadice.document.Intent;

/**
 * This interface serves as marker interface for intentions and permissions that
 * relate to annotations.
 */
public interface AnnotationIntent extends Intent {
	// Nothing to do here
}
