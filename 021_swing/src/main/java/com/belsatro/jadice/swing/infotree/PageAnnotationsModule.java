/*
 * Supplies the annotations of a page as tree children, taken from the page's segment on the
 * annotation layer. getChildren uses the presentation mode to list the annotations inline, always
 * show a single grouping token, or leave it to the inherited grouping helper to decide whether a
 * grouping node appears. Each page has one cached EventList, filled from its segment on first use,
 * and every children list is a FilterList over that cached list. registerTreeCallback attaches a
 * synchronizer that listens to the page and mirrors annotation and segment changes into the cached
 * list under its write lock. Disposing the synchronizer detaches it and drops the cached list, so
 * the next access rebuilds it from the segment.
 */
package com.belsatro.jadice.swing.infotree;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.AnnotationPageSegment;
import com.belsatro.jadice.annotation.AnnotationPageSegmentEvent;
import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageListener;
import com.belsatro.jadice.document.PageSegmentEvent;
import com.belsatro.util.base.Disposable;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import com.belsatro.util.swing.IconManager;
import com.belsatro.util.swing.flextree.DynamicTreeModule;
import com.belsatro.util.swing.flextree.FlexTreeUtils;

import java.beans.PropertyChangeEvent;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.tree.TreePath;

/**
 * This {@link com.belsatro.util.swing.flextree.FlexibleTree tree module} provides access to
 * all annotations registered to a {@link com.belsatro.jadice.document.Page page}.
 * <p>
 * The annotations can be grouped by a grouping node which can be always present or
 * created when there are annotations present.
 */
public class PageAnnotationsModule extends AnnotationsModule<Page>
{

  /**
   * Owned by this instance and keyed weakly by page. Each page's list is built once and then kept
   * in step by its synchronizer, so the tree stays bound to the same list.
   */
  private Map<Page, EventList<Annotation>> annotationsByPage = new WeakHashMap<>();

  /**
   * Creates a new {@link com.belsatro.jadice.swing.infotree.PageAnnotationsModule} with
   * default values.
   */
  public PageAnnotationsModule()
  {
    // The superclass receives Page.class as the node type it handles, a label, and the
    // INFO_ANNOTATION icon from the shared jadice-viewer16 icon set.
    super(Page.class, "Annotationen", IconManager.getInstance(PageSegmentModule.class,
        "/com/belsatro/jadice/swing/resources/jadice-viewer16").getIcon("INFO_ANNOTATION"));
  }

  @Override
  public EventList<? extends Object> getChildren(TreePath path)
  {
    Object lastPathComponent = path.getLastPathComponent();

    // For a grouping-token node the page is an ancestor, so the last Page on the path is used
    // rather than the last component.
    Page page = FlexTreeUtils.locateLast(path, Page.class);

    // The grouping token is matched by identity, so only that exact token object is recognised.
    if (lastPathComponent == groupNodeToken)
    {
      @SuppressWarnings({ "unchecked", "rawtypes" })
      EventList<Object> annotationListForPage = (EventList) getAnnotationListForPage(page);

      // Each call makes a new FilterList over the same cached list, so additions and removals made
      // by the synchronizer show up through the filter.
      return new FilterList(annotationListForPage, annotationMatcherEditor);
    }
    else if (lastPathComponent instanceof Page)
    {
      switch (getPresentationMode())
      {
        case Inline:
        {
          @SuppressWarnings({ "unchecked", "rawtypes" })
          EventList<Object> annotationListForPage = (EventList) getAnnotationListForPage(page);
          return new FilterList(annotationListForPage, annotationMatcherEditor);
        }
        case NodeAlwaysPresent:
          // The list holds only the token, so the grouping node is shown even when the page has no
          // annotations.
          return GlazedLists.eventListOf(new Object[] { groupNodeToken });
        case NodeWhenNeeded:
          return getGroupingNodeList(page, groupNodeToken, getAnnotationListForPage(page));
      }
    }
    // Paths that end in neither a page nor the grouping token get no children from this module.
    return null;
  }

  private EventList<Annotation> getAnnotationListForPage(Page page)
  {
    EventList<Annotation> annotationList = annotationsByPage.get(page);
    // The list is put into the map before it is filled. If the page has no segment on the
    // annotation layer, it stays empty until a segment-added event refills it.
    if (null == annotationList)
    {
      annotationList = GlazedLists.eventListOf();
      annotationsByPage.put(page, annotationList);
      AnnotationPageSegment ps = (AnnotationPageSegment) page.getPageSegment(getAnnotationLayer());
      if (null != ps)
      {
        annotationList.addAll(ps.getAnnotations());
      }
    }

    return annotationList;
  }

  @Override
  public Disposable registerTreeCallback(TreePath path, DynamicTreeModule.TreeCallback callback)
  {
    if (path.getLastPathComponent() instanceof Page)
    {
      // Each call creates a new synchronizer, which starts listening straight away; the returned
      // Disposable must be disposed to detach it.
      return new PageAnnotationListSynchronizer((Page) path.getLastPathComponent(), callback);
    }
    return null;
  }

  private final class PageAnnotationListSynchronizer implements Disposable, PageListener
  {

    private final Page page;
    private final DynamicTreeModule.TreeCallback callback;

    private PageAnnotationListSynchronizer(Page page, DynamicTreeModule.TreeCallback callback)
    {
      this.page = page;
      this.callback = callback;
      page.addPageListener(this);
    }

    @Override
    public void dispose()
    {
      page.removePageListener(this);
      // Removing the cache entry means a later getAnnotationListForPage builds a fresh list from
      // the page's current segment.
      annotationsByPage.remove(page);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
    }

    @Override
    public void pageSegmentModified(PageSegmentEvent event)
    {
      // Only events on this module's annotation layer that carry annotation details are handled;
      // other layers and plain segment events are ignored.
      if (event.getLayer() == getAnnotationLayer() && event instanceof AnnotationPageSegmentEvent)
      {
        AnnotationPageSegmentEvent annotationEvent = (AnnotationPageSegmentEvent) event;
        AnnotationPageSegment annotationSegment = (AnnotationPageSegment) annotationEvent.getPageSegment();

        @SuppressWarnings({ "unchecked", "rawtypes" })
        EventList<Annotation> annotationListForPage = (EventList) getAnnotationListForPage(page);

        // The write lock covers both the membership check and the change, so readers of the list
        // never see it half updated.
        annotationListForPage.getReadWriteLock().writeLock().lock();
        try
        {
          switch (annotationEvent.getEventType())
          {
            case STATE_ADDED:
            {
              // The position in the segment's list keeps the tree order matching the segment. For
              // example, with segment [a, b, c], new b and cached [a, c], the index is 1, giving
              // [a, b, c].
              int index = annotationSegment.getAnnotations().indexOf(annotationEvent.getAnnotation());
              // The first time it is being accessed the list is filled with all annotations of the page
              if (!annotationListForPage.contains(annotationEvent.getAnnotation()))
              {
                // The annotation is inserted only when it is absent, because a list created during
                // this event already contains it.
                annotationListForPage.add(index, annotationEvent.getAnnotation());
              }
              break;
            }
            case STATE_DELETED:
            {
              // Removal goes by equality and does nothing if the annotation is not in the list.
              annotationListForPage.remove(annotationEvent.getAnnotation());
              break;
            }
            default:
            {
              // Other event types leave membership unchanged, so only that annotation's subtree is
              // asked to refresh.
              callback.subtreeRefreshRequired(Collections.singletonList((Object) annotationEvent.getAnnotation()));
            }
          }
        }
        finally
        {
          annotationListForPage.getReadWriteLock().writeLock().unlock();
        }
      }
    }

    @Override
    public void pageSegmentRemoved(PageSegmentEvent event)
    {
      if (event.getLayer() == getAnnotationLayer())
      {
        // When the segment itself is removed or replaced, its annotations change wholesale, so the
        // list is rebuilt from scratch.
        fullySynchronizeAnnotations();
      }
    }

    @Override
    public void pageSegmentAdded(PageSegmentEvent event)
    {
      if (event.getLayer() == getAnnotationLayer())
      {
        fullySynchronizeAnnotations();
      }
    }

    private void fullySynchronizeAnnotations()
    {
      @SuppressWarnings({ "unchecked", "rawtypes" })
      EventList<Annotation> annotationListForPage = (EventList) getAnnotationListForPage(page);

      annotationListForPage.getReadWriteLock().writeLock().lock();
      try
      {
        // The list is cleared and refilled under one lock. If the page no longer has an annotation
        // segment, the list stays empty.
        annotationListForPage.clear();
        AnnotationPageSegment newAnnotationSegment = (AnnotationPageSegment) page
            .getPageSegment(getAnnotationLayer());
        if (null != newAnnotationSegment)
        {
          annotationListForPage.addAll(newAnnotationSegment.getAnnotations());
        }
      }
      finally
      {
        annotationListForPage.getReadWriteLock().writeLock().unlock();
      }
    }
  }
}
