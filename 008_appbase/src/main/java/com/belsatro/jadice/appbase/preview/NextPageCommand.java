/*
 * Command that moves the renderer one page forward.
 */
package com.belsatro.jadice.appbase.preview;

/**
 * Sets the {@link NavigablePreviewThumbnailRenderer} to the page after the current page
 */
public class NextPageCommand extends AbstractNavigablePreviewCommand
{
  @Override
  protected void execute()
  {
    NavigablePreviewThumbnailRenderer navigablePreviewThumbnailRenderer = getNavigablePreviewThumbnailRenderer();
    navigablePreviewThumbnailRenderer.setCurrentPageIndex(navigablePreviewThumbnailRenderer.getCurrentPageIndex() + 1);
  }

  @Override
  protected boolean canExecute()
  {
    NavigablePreviewThumbnailRenderer navigablePreviewThumbnailRenderer = getNavigablePreviewThumbnailRenderer();
    // With 10 pages, index 8 passes since 9 < 10 and moves to 9; at index 9 the check fails, so
    // execute never asks for an index past the end.
    return super.canExecute()
        && navigablePreviewThumbnailRenderer.getCurrentPageIndex() + 1 < navigablePreviewThumbnailRenderer.getPageCount();
  }
}
