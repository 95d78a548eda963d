package com.belsatro.jadice.annotation.embedded;

import com.belsatro.jadice.annotation.profiles.AnnotationType;
import com.belsatro.util.base.Objects;

/**
 * This adapter exposes an AnnotationType's name and label as an EmbeddedAnnotationType.
 */
public class EmbeddedAnnotationTypeImpl implements EmbeddedAnnotationType {
	private final AnnotationType delegate;

	/**
	 * @param delegate
	 *            the annotation type that provides name and label (must not be
	 *            <code>null</code>)
	 */
	public EmbeddedAnnotationTypeImpl( AnnotationType delegate ) {
		// The delegate is checked here, at construction, rather than on the first getName or
		// getLabel call.
		Objects.assertNotNull( "delegate", delegate );

		this.delegate = delegate;
	}

	/**
	 * @see com.belsatro.jadice.annotation.embedded.EmbeddedAnnotationType#getName()
	 */
	public String getName() {
		return delegate.getName();
	}

	/**
	 * @see com.belsatro.jadice.annotation.embedded.EmbeddedAnnotationType#getLabel()
	 */
	public String getLabel() {
		return delegate.getLabel();
	}
}
