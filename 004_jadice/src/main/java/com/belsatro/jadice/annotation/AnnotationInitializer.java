package com.belsatro.jadice.annotation;

import com.belsatro.jadice.document.Page;

/**
 * <p>
 * The {@link AnnotationInitializer} is called by an {@link Annotation} at
 * rendering time. It is intended for all managing tasks that can only be
 * processed when the Page is set (e.g. bounds changing).
 * </p>
 * <p>
 * The Initializer might return <code>false</code> if it has not all necessary
 * information at hand. In that case initialization is tried again at a later
 * rendering cycle.
 * </p>
 * AnnotationPageSegments will initialize an Annotation at each rendering cycle
 * while the annotation has an initializer set (until the initializer returns
 * true).
 */
public interface AnnotationInitializer {

  /**
   * The annotation in question will call this method when it is rendered
   * on a provided {@link Page} and not yet initialized.
   * 
   * @param annotation
   *          the annotation to be initialized
   * @param renderPage
   *          can be used to access page attributes needed for initialisation
   * @return <code>true</code> if initialization has been executed successfully.
   *         If <code>false</code> is returned, initialization will be re-tried
   *         at the next rendering cycle.
   */
  public boolean tryInitialize(Annotation annotation, Page renderPage);
}
