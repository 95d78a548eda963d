package com.belsatro.jadice.swing.thumbnailview;

import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.jadice.swing.tool.MouseEditEvent;
import com.belsatro.jadice.swing.tool.Tool;

import javax.swing.SwingUtilities;

/**
 * Implements the Tool part of the ThumbnailNavigation management. An intelligent
 * interpretation and delegation of mouse events occurs here.
 * <p>
 * Warning: this class must not be instantiated manually since the interaction
 * with the ThumbnailViews triggered by this tool has to be managed by the Tool
 * itself.
 * </p>
 */
public class ThumbnailNavigationTool extends Tool
{


  /** @see #setNavigationClickCount(int) */
  private int navigationClickCount = 2;

  @Override
  protected void handleMousePressed(MouseEditEvent e, boolean fullyConsumed)
  {
    // Events from components other than a ThumbnailView are ignored.
    if(!(e.getSource() instanceof ThumbnailView))
    {
      return;
    }

    ThumbnailView tv = (ThumbnailView) e.getSource();
    final PageView pv = tv.getPageView();
    if(null == pv)
    {
      return;
    }

    // Counts above 1 navigate on press. The count uses >=, so a triple click also navigates when
    // the setting is 2. A count of 1 is handled on release instead, and values below 1 never
    // navigate.
    if(navigationClickCount > 1
        && e.getClickCount() >= navigationClickCount
        && SwingUtilities.isLeftMouseButton(e.getInputEvent()))
    {
      pv.setCurrentPageIndex(tv.getSelectionModel().getLeadSelectionIndex());
    }
  }

  @Override
  protected void handleMouseReleased(MouseEditEvent e, boolean fullyConsumed)
  {
    if(!(e.getSource() instanceof ThumbnailView))
    {
      return;
    }

    ThumbnailView tv = (ThumbnailView) e.getSource();
    final PageView pv = tv.getPageView();
    if(null == pv)
    {
      return;
    }

    // Only a click count of exactly 1 qualifies, so the second press of a double click does not
    // navigate here.
    if(navigationClickCount == 1
        && e.getClickCount() == 1
        && SwingUtilities.isLeftMouseButton(e.getInputEvent()))
    {
      pv.setCurrentPageIndex(tv.getSelectionModel().getLeadSelectionIndex());
    }
  }

  /**
   * The click count that triggers a page selection event
   * @return The click count that triggers a page selection event
   */
  public int getNavigationClickCount()
  {
    return navigationClickCount;
  }

  /**
   * Set the click count that will trigger a page selection event
   * @param navigationClickCount
   */
  public void setNavigationClickCount(int navigationClickCount)
  {
    this.navigationClickCount = navigationClickCount;
  }
}
