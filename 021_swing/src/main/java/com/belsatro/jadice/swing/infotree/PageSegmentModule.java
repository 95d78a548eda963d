/*
 * Lists a page's segments as tree children and labels each one with a layer word plus its source
 * format description, falling back to the segment's class name. Segment lists are cached per page
 * in a static weak map that all instances share, and each is filled from page.getPageSegments on
 * first use. A synchronizer registered for a Page path rebuilds the cached list whenever a segment
 * is added or removed. Disposing it stops listening and drops that page's cache entry.
 */
package com.belsatro.jadice.swing.infotree;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageListener;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.PageSegmentEvent;
import com.belsatro.jadice.document.PageSegmentSource;
import com.belsatro.jadice.document.util.ExtResourceBundle;
import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.swing.ViewComponent;
import com.belsatro.util.base.Disposable;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.GlazedLists;
import com.belsatro.util.swing.IconManager;
import com.belsatro.util.swing.flextree.DynamicTreeModule;
import com.belsatro.util.swing.flextree.TreeContentProvider;
import com.belsatro.util.swing.flextree.TreeIconProvider;
import com.belsatro.util.swing.flextree.TreeLabelProvider;

import java.beans.PropertyChangeEvent;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreePath;

/**
 * This {@link com.belsatro.util.swing.flextree.FlexibleTree tree module} provides
 * access to all {@link com.belsatro.jadice.document.PageSegment segments} of a
 * {@link com.belsatro.jadice.document.Page page}, giving a readable layer's
 * name using the segment's format.
 * <p>
 * The segments are {@link ca.odell.glazedlists.EventList content} of
 * their page so they will be synchronized with new or removed segments.
 */
public class PageSegmentModule implements TreeContentProvider, TreeIconProvider, TreeLabelProvider, DynamicTreeModule
{

  private static final Icon ICON = IconManager.getInstance(PageSegmentModule.class,
    "/com/belsatro/jadice/swing/resources/jadice-viewer16").getIcon("INFO_PAGESEGMENT");
  /**
   * The bundle for ViewComponent supplies the "layer" word used in every segment label.
   */
  private final static ExtResourceBundle BUNDLE = I18N.getBundle(ViewComponent.class);
  /**
   * Because the map is static and weakly keyed, every instance sees the same list for a page, and
   * an entry can go away once its page is no longer reachable.
   */
  private static final Map<Page, EventList<PageSegment>> pageSegmentListByPage = new WeakHashMap<>();

  @Override
  public Icon getIcon(TreePath path)
  {
    if (path.getLastPathComponent() instanceof PageSegment)
    {
      return ICON;
    }
    return null;
  }

  @Override
  public void updateLabel(TreePath path, StyledDocument document) throws BadLocationException
  {
    if (path.getLastPathComponent() instanceof PageSegment)
    {
      PageSegment ps = (PageSegment) path.getLastPathComponent();
      // Unlike the other modules, there is no containsKey fallback, so the "layer" key must exist
      // in the bundle.
      String layerName = BUNDLE.getString("layer");

      String label;

      PageSegmentSource source = ps.getSource();

      // With a source and a format, the label is "<layer>: <format description>". Without one, it
      // uses the class name, for example "<layer>: " followed by the segment's simple class name.
      if (source != null && source.getFormat() != null)
      {
        label = layerName + ": " + source.getFormat().getDescription();
      }
      else
      {
        label = layerName + ": " + ps.getClass().getSimpleName();
      }

      document.insertString(document.getLength(), label, null);
    }
  }

  @Override
  public boolean hasChildren(TreePath path)
  {
    // A page without segments reports no children, so no expansion handle is shown for it.
    return path.getLastPathComponent() instanceof Page
        && ((Page) path.getLastPathComponent()).getPageSegments().size() > 0;
  }

  @Override
  public EventList<? extends Object> getChildren(TreePath path)
  {
    return getPageSegmentList((Page) path.getLastPathComponent());
  }

  private EventList<PageSegment> getPageSegmentList(Page page)
  {
    EventList<PageSegment> pageSegmentList = pageSegmentListByPage.get(page);
    if (null == pageSegmentList)
    {
      // GlazedLists.eventList copies the current segments into a new list, so later page changes
      // reach it only through syncPageSegmentList.
      pageSegmentList = GlazedLists.eventList(page.getPageSegments());
      pageSegmentListByPage.put(page, pageSegmentList);
    }

    return pageSegmentList;
  }

  @Override
  public Disposable registerTreeCallback(TreePath path, TreeCallback callback)
  {
    if (path.getLastPathComponent() instanceof Page)
    {
      // A new synchronizer is created and starts listening on each call; the caller must dispose
      // it.
      return new PageSegmentSynchronizer((Page) path.getLastPathComponent(), callback);
    }
    return null;
  }

  private final class PageSegmentSynchronizer implements Disposable, PageListener
  {
    private final Page page;

    /**
     * The callback is not stored; the tree sees changes only through events on the cached
     * EventList.
     */
    public PageSegmentSynchronizer(Page page, TreeCallback callback)
    {
      this.page = page;
      page.addPageListener(this);
    }

    @Override
    public void dispose()
    {
      page.removePageListener(this);
      // Removing the entry makes the next getPageSegmentList rebuild the list from the page.
      pageSegmentListByPage.remove(page);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
    }

    /**
     * Modifications inside a segment do not change which segments exist, so nothing is updated
     * here.
     */
    @Override
    public void pageSegmentModified(PageSegmentEvent event)
    {
    }

    @Override
    public void pageSegmentRemoved(PageSegmentEvent event)
    {
      syncPageSegmentList(event);
    }

    @Override
    public void pageSegmentAdded(PageSegmentEvent event)
    {
      syncPageSegmentList(event);
    }

    private void syncPageSegmentList(PageSegmentEvent event)
    {
      // The list is looked up through the event's page, which creates the cache entry again if it
      // was dropped.
      EventList<PageSegment> pageSegmentList = getPageSegmentList(event.getPage());

      pageSegmentList.getReadWriteLock().writeLock().lock();
      try
      {
        // Clearing and re-adding all segments under one write lock replaces the contents in one
        // locked step, so additions and removals are handled the same way.
        pageSegmentList.clear();
        pageSegmentList.addAll(event.getPage().getPageSegments());
      }
      finally
      {
        pageSegmentList.getReadWriteLock().writeLock().unlock();
      }
    }
  }
}
