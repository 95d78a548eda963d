package com.belsatro.jadice.annotation;

import com.belsatro.jadice.annotation.profiles.AnnotationProfile;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.util.base.Objects;
import ca.odell.glazedlists.EventList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * <code>Annotations</code> offers access to the annotations stored in a page.
 * 
 */
public class Annotations
{
  /**
   * Returns all currently active annotations on the given page. If there are no annotations assoaciated with the page, an empty collection is returned. This
   * method never return {@code null}.
   * 
   * @param page
   *          the page to check for annotations (may not be {@code null})
   * @return a collection containing all annotations of this page; empty {@link Collection} if none
   */
  public static Collection<Annotation> get (Page page)
  {
    if (page == null)
      throw new IllegalArgumentException ("page must not be null.");

    AnnotationPageSegment ps = getAnnotationPageSegment (page);

    // A found segment yields a mutable copy, so callers cannot change the page through it. The
    // empty result is an immutable list that rejects additions.
    if (ps == null)
    {
      return Collections.emptyList ();
    }
    else
    {
      // return a copy
      return new ArrayList<Annotation> (ps.getAnnotations ());
    }
  }

  /**
   * Returns the annotation profile to use for the given page.
   * <p>
   * An annotation profile can be attached to a page, defining the annotation types permitted for this page. If no annotation profile is attached directly to the
   * page, the profile of the document is used. If this is missing as well, the default profile is used.
   * </p>
   * 
   * @param document
   *          Document to usse
   * @param page
   *          Page to ask for
   * @return the annotation profile of the page
   */
  public static AnnotationProfile getAnnotationProfile (Document document, Page page)
  {
    if (page == null)
      throw new IllegalArgumentException ("page must not be null.");

    if (document == null)
      throw new IllegalArgumentException ("document must not be null.");


    // Lookup order is page, then document, then the default profile. The first non-null result
    // wins.
    AnnotationProfile profile = AnnotationProfile.get (page);

    if (null == profile)
    {
      profile = AnnotationProfile.get (document);
    }
    if (null == profile)
    {
      profile = AnnotationProfile.getDefaultProfile ();
    }

    return profile;
  }

  /**
   * Returns the {@link AnnotationPageSegment} from the given page. If there is no such {@link AnnotationPageSegment} in this page, <code>null</code> is returned.
   * 
   * @param page
   *          Page to get {@link AnnotationPageSegment} from.
   * @return {@link AnnotationPageSegment} from given page, may be <code>null</code> if there isn't any.
   */
  public static AnnotationPageSegment getAnnotationPageSegment (Page page)
  {
    return getAnnotationPageSegment (page, false);
  }

  /**
   * Returns the {@link AnnotationPageSegment} from the given page. If there is no such {@link AnnotationPageSegment} in this page, a new one is created if {@code create} is {@code true}.
   * 
   * @param page
   *          Page to get {@link AnnotationPageSegment} from.
   * @param create
   *          Whether to create a new {@link AnnotationPageSegment} if there is no such {@link AnnotationPageSegment} in this page.
   * @return {@link AnnotationPageSegment} from given page, may be <code>null</code> if there isn't any.
   */
  public static AnnotationPageSegment getAnnotationPageSegment (Page page, boolean create)
  {
    if (page == null)
      throw new IllegalArgumentException ("page must not be null.");


    AnnotationPageSegment ps = null;
    // Only the first AnnotationPageSegment on the page is used. Any later ones are ignored.
    for ( PageSegment pageSegment : page.getPageSegments () )
    {
      if (pageSegment instanceof AnnotationPageSegment)
      {
        ps = (AnnotationPageSegment) pageSegment;
        break;
      }
    }
    // A segment is created only on request. It is added to the ANNOTATIONS layer, so later lookups
    // find it instead of returning null.
    if (null == ps && create)
    {
      ps = new AnnotationPageSegment ();
      page.add (DocumentLayer.ANNOTATIONS, ps);
    }
    return ps;
  }

  /**
   * Returns whether the given document contains annotations on any of its pages.
   * 
   * @param document
   *          the {@link Document} to search in for annotations.
   * @return whether the given document contains annotations on any of its pages.
   */
  public static boolean isAnnotated (Document document)
  {
    if (document == null)
      throw new IllegalArgumentException ("document must not be null.");


    boolean isAnnotated = false;
    EventList pages = document.getPages ();

    // The read lock is held for the whole loop so the page list cannot change during iteration.
    // The finally block releases it even if a page check throws.
    pages.getReadWriteLock ().readLock ().lock ();
    try
    {
      // Break if any page has annotations
      for ( Iterator<Page> i = pages.iterator (); !isAnnotated && i.hasNext (); )
      {
        // The loop condition stops at the first annotated page.
        isAnnotated = isAnnotated (i.next ());
      }
    }
    finally
    {
      pages.getReadWriteLock ().readLock ().unlock ();
    }

    return isAnnotated;
  }

  /**
   * Returns whether the given page contains annotations or not.
   * 
   * @param page
   *          the {@link Page} on which to search for annotations.
   * @return whether the given page contains annotations or not.
   */
  public static boolean isAnnotated (Page page)
  {
    // A null page is rejected with IllegalArgumentException by getAnnotationPageSegment.
    boolean isAnnotated = false;
    AnnotationPageSegment ps = getAnnotationPageSegment (page);
    if (ps != null)
    {
      // A segment that exists but holds no annotations counts as not annotated.
      isAnnotated = ps.getAnnotations ().size () > 0;
    }
    return isAnnotated;
  }

  /**
   * Returns, whether there have been annotations added, removed or modified, compared to a previous state.
   * 
   * @see Annotation#isModified()
   * @see #clearModified(Document)
   * @see #clearModified(Page)
   * @param document
   *          document
   * @return whether there have been annotations added, removed or modified on any of the pages of <code>document</code>.
   */
  public static boolean isModified (Document document)
  {
    Objects.assertNotNull ("document", document);

    EventList pages = document.getPages ();

    pages.getReadWriteLock ().readLock ().lock ();
    try
    {
      for ( Iterator<Page> i = pages.iterator (); i.hasNext (); )
      {
        final Page page = i.next ();

        // Returning inside try still runs the finally block, so the lock is always released.
        if (isModified (page)) { return true; }
      }

      return false;
    }
    finally
    {
      pages.getReadWriteLock ().readLock ().unlock ();
    }
  }

  /**
   * Returns, whether there have been annotations added, removed or modified on the given page, compared to a previous state.
   * 
   * @see Annotation#isModified()
   * @see #clearModified(Page)
   * @see #clearModified(Document)
   * @param page
   *          page
   * @return whether there have been annotations added, removed or modified on the given page, compared to a previous state.
   */
  public static boolean isModified (Page page)
  {
    Objects.assertNotNull ("page", page);

    AnnotationPageSegment ps = getAnnotationPageSegment (page);
    if (ps == null)
    {
      return false;
    }
    else
    {
      // Check deleted first
      Collection<Annotation> deletedAnnotations = ps.getDeletedAnnotations ();
      // Deletions alone count as a modification, even when no active annotation changed. A null
      // collection counts as no deletions.
      if (deletedAnnotations != null && deletedAnnotations.size () > 0)
        return true;

      // Now check active annotations
      for ( Iterator<Annotation> i = ps.getAnnotations ().iterator (); i.hasNext (); )
      {
        Annotation a = i.next ();
        if (a.isModified ()) { return true; }
      }

      return false;
    }
  }

  /**
   * Resets the "isModified" state of all annotations.<br>
   * This is often necessary after having stored all annotations, so that the document is opened next time without false positive "modified" states.
   * 
   * @see Annotation#clearModified()
   * @see #isModified(Document)
   * @see #clearModified(Page)
   * @param document
   *          document
   */
  public static void clearModified (Document document)
  {
    Objects.assertNotNull ("document", document);

    EventList pages = document.getPages ();

    // The read lock guards only the page list. Clearing changes annotations and segments, not the
    // list.
    pages.getReadWriteLock ().readLock ().lock ();
    try
    {
      for ( Iterator<Page> i = pages.iterator (); i.hasNext (); )
      {
        final Page page = i.next ();

        clearModified (page);
      }
    }
    finally
    {
      pages.getReadWriteLock ().readLock ().unlock ();
    }
  }

  /**
   * Resets the "isModified" state of all annotations on the given page.<br>
   * This is often necessary after having stored all annotations, so that the document is opened next time without false positive "modified" states.
   * 
   * @see Annotation#clearModified()
   * @see #isModified(Page)
   * @see #clearModified(Document)
   * @param page
   *          page
   */
  public static void clearModified (Page page)
  {
    Objects.assertNotNull ("page", page);

    AnnotationPageSegment ps = getAnnotationPageSegment (page);
    if (ps != null)
    {
      Collection<Annotation> deletedAnnotations = ps.getDeletedAnnotations ();
      if (deletedAnnotations != null)
      {
        // The deleted collection must be emptied, because isModified(Page) reports true while it
        // has entries.
        deletedAnnotations.clear ();
      }
      for ( Iterator<Annotation> i = ps.getAnnotations ().iterator (); i.hasNext (); )
      {
        Annotation a = i.next ();
        a.clearModified ();
      }
    }
  }

  /**
   * This list is shared by all documents in the class. The getter returns it directly, so
   * customizers are registered by adding to it.
   */
  private static List<AnnotationCustomizer> annotationCustomizers;
  static
  {
    annotationCustomizers = new ArrayList<> ();
  }

  /**
   * Returns the {@link List} of currently registered {@link AnnotationCustomizer}s.
   * 
   * @see AnnotationCustomizer
   * @return the {@link List} of currently registered {@link AnnotationCustomizer}s
   */
  public static List<AnnotationCustomizer> getAnnotationCustomizers ()
  {
    return annotationCustomizers;
  }

  /**
   * Runs all the given {@link AnnotationCustomizer}s given as a {@link Collection} and customizes the given {@link Annotation}, using the specified {@link AnnotationPageSegment} for context
   * information.
   * 
   * @param annotation
   *          to customize
   * @param pageSegment
   *          to use
   * @param annotationCustomizers
   *          to run
   */
  public static void runCustomizers (Annotation annotation, AnnotationPageSegment pageSegment, Collection<AnnotationCustomizer> annotationCustomizers)
  {
    // Customizers run in the collection's iteration order, so each sees the changes made by the
    // ones before it.
    for ( AnnotationCustomizer annotationCustomizer : annotationCustomizers )
    {
      // The segment is set before customize is called, as the interface requires. The instance
      // keeps the last segment it was given.
      if (annotationCustomizer instanceof ContextAwareAnnotationCustomizer)
        ((ContextAwareAnnotationCustomizer) annotationCustomizer).setPageSegment (pageSegment);

      annotationCustomizer.customize (annotation);
    }
  }
}
