package com.belsatro.jadice.annotation;

import com.belsatro.jadice.document.PageSegment;

/**
 * A {@link ContextAwareAnnotationCustomizer} is, in addition to {@link AnnotationCustomizer}, can also access the current context of the creation, namely the {@link PageSegment}
 * annotations will belong to.
 * 
 */
public interface ContextAwareAnnotationCustomizer extends AnnotationCustomizer
{
	/**
	 * Called first, before
	 * {@link AnnotationCustomizer#customize(Annotation)} is invoked.
	 * 
	 * @param pageSegment
	 *          the page segment the annotation belongs to
	 */
	public void setPageSegment (PageSegment pageSegment);
}
