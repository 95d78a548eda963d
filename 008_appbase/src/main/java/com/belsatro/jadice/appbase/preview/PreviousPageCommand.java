package com.belsatro.jadice.appbase.preview;

/**
 * Set the {@link NavigablePreviewThumbnailRenderer} to the page before the current page
 */
public class PreviousPageCommand extends AbstractNavigablePreviewCommand
{
  @Override
  protected void execute()
  {
    NavigablePreviewThumbnailRenderer navigablePreviewThumbnailRenderer = getNavigablePreviewThumbnailRenderer();
    navigablePreviewThumbnailRenderer.setCurrentPageIndex(navigablePreviewThumbnailRenderer.getCurrentPageIndex() - 1);
  }

  @Override
  protected boolean canExecute()
  {
    NavigablePreviewThumbnailRenderer navigablePreviewThumbnailRenderer = getNavigablePreviewThumbnailRenderer();
    // Enabled only past the first page, so execute never passes -1.
    return super.canExecute() && navigablePreviewThumbnailRenderer.getCurrentPageIndex() > 0;
  }
}
