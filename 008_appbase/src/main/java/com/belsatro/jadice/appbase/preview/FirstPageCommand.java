/*
 * Command that jumps the renderer to page index 0, enabled only while the current index is past
 * the first page.
 */
package com.belsatro.jadice.appbase.preview;

/**
 * Sets the {@link NavigablePreviewThumbnailRenderer} to the first page
 */
public class FirstPageCommand extends AbstractNavigablePreviewCommand
{
  @Override
  protected void execute()
  {
    getNavigablePreviewThumbnailRenderer().setCurrentPageIndex(0);
  }

  @Override
  protected boolean canExecute()
  {
    return super.canExecute() && getNavigablePreviewThumbnailRenderer().getCurrentPageIndex() > 0;
  }
}
