package com.belsatro.jadice.annotation.embedded;

import com.belsatro.jadice.annotation.embedded.internal.EmbeddedAnnotationImpl;
import com.belsatro.jadice.annotation.embedded.internal.EmbeddedAnnotationPageSegment;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegment;
import ca.odell.glazedlists.EventList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * This helper provides some convenience methods for dealing with embedded
 * annotations.
 */
public class EmbeddedAnnotations {
	/**
	 * Locates the {@link EmbeddedAnnotationPageSegment} on the given page.
	 * 
	 * @param page
	 *            The page to inspect.
	 * @return The page segment or null if none was found.
	 */
	private static EmbeddedAnnotationPageSegment getAnnotationPageSegment(
			Page page) {
		// Validate
		if (page == null) {
			// isAnnotated(Page) calls this method without checking, so this check is what rejects
			// a null page there.
			throw new IllegalArgumentException("page must not be null."); //$NON-NLS-1$
		}

		// Try to locate an existing one
		EmbeddedAnnotationPageSegment segment = null;
		// The double cast through the raw Collection is unchecked. An element that is not a
		// PageSegment fails with ClassCastException in this loop.
		for (PageSegment ps : (Collection<PageSegment>) (Collection) page.getPageSegments()) {
			if (ps instanceof EmbeddedAnnotationPageSegment) {
				segment = (EmbeddedAnnotationPageSegment) ps;
				// Only the first matching segment is used. Any later EmbeddedAnnotationPageSegment
				// on the page is ignored.
				break;
			}
		}

		return segment;
	}

	/**
	 * Get all embedded annotations from the given page.
	 * 
	 * @param page
	 *            The page in question (may not be <code>null</code>)
	 * @return A collection of the embedded annotations on the page, empty if
	 *         there are none
	 */
	public static Collection<EmbeddedAnnotation> get(Page page) {
		// Validate
		if (page == null) {
			throw new IllegalArgumentException("page must not be null."); //$NON-NLS-1$
		}

		// Extract
		EmbeddedAnnotationPageSegment segment = getAnnotationPageSegment(page);
		// This path returns an immutable empty list, while the other path returns a mutable
		// ArrayList. Callers must not rely on being able to modify the result.
		if (segment == null) return Collections.emptyList();
		
		// Copying keeps changes made by the caller out of the segment's own list.
		return new ArrayList<EmbeddedAnnotation>(segment.getEmbeddedAnnotations());
	}

	/**
	 * Performs a check whether a document contains embedded annotations or not.
	 * 
	 * @param document
	 *            The document to check.
	 * @return <code>true</code> iff there is at least one embedded annotation
	 *         on the pages. <code>false</code> if no annotation was found.
	 */
	public static boolean isAnnotated(Document document) {
		// Validate
		if (document == null) {
			throw new IllegalArgumentException("document must not be null."); //$NON-NLS-1$
		}

		EventList<Page> pages = document.getPages();

		// The read lock is held while iterating, so writers to the page list wait. The early
		// return inside try still releases it through finally.
		pages.getReadWriteLock().readLock().lock();
		try {
			for (Page page : pages) {
				if (isAnnotated(page)) {
					return true;
				}
			}
		} finally {
			pages.getReadWriteLock().readLock().unlock();
		}

		return false;
	}

	/**
	 * Performs a check whether a page contains embedded annotations or not.
	 * 
	 * @param page
	 *            The page to check (may not be <code>null</code>).
	 * @return <code>true</code> iff there is at least one embedded annotation
	 *         on the page. <code>false</code> if there is no annotation.
	 */
	public static boolean isAnnotated(Page page) {
		// A null page makes getAnnotationPageSegment throw IllegalArgumentException.
		EmbeddedAnnotationPageSegment segment = getAnnotationPageSegment(page);
		
		if (segment == null) return false;
		
		return segment.getEmbeddedAnnotations().size() > 0;
	}

	/**
	 * @param annotation
	 *            The embedded annotation to check.
	 * @return <code>true</code> if the annotation provides a text.
	 */
	public static boolean hasText(EmbeddedAnnotation annotation) {
		return getText( annotation ) != null;
	}

	/**
	 * @param annotation
	 *            The embedded annotation to read.
	 * @return The text of the annotation or <code>null</code> if it has none.
	 */
	public static String getText(EmbeddedAnnotation annotation) {
		// Only EmbeddedAnnotationImpl carries text. Any other implementation always yields null
		// here, so hasText reports false for it.
		if (annotation instanceof EmbeddedAnnotationImpl) {
			return ((EmbeddedAnnotationImpl)annotation).getText();
		}
		
		return null;
	}

}
