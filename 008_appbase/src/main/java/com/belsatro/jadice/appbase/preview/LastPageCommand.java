/*
 * Command that jumps the renderer to the last page, index page count minus one.
 */
package com.belsatro.jadice.appbase.preview;

/**
 * Sets the {@link NavigablePreviewThumbnailRenderer} to the last page
 */
public class LastPageCommand extends AbstractNavigablePreviewCommand
{
  @Override
  protected void execute()
  {
    NavigablePreviewThumbnailRenderer navigablePreviewThumbnailRenderer = getNavigablePreviewThumbnailRenderer();
    navigablePreviewThumbnailRenderer.setCurrentPageIndex(navigablePreviewThumbnailRenderer.getPageCount() - 1);
  }

  @Override
  protected boolean canExecute()
  {
    NavigablePreviewThumbnailRenderer navigablePreviewThumbnailRenderer = getNavigablePreviewThumbnailRenderer();
    // With 10 pages the last index is 9, so the command is disabled at index 9; an empty document
    // gives 0 < -1, which is false.
    return super.canExecute()
        && navigablePreviewThumbnailRenderer.getCurrentPageIndex() < navigablePreviewThumbnailRenderer.getPageCount() - 1;
  }
}
