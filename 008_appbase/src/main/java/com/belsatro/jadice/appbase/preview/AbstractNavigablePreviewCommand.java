/*
 * Base for the page navigation commands: it holds the renderer passed to the @Argument setter and
 * enables a command only once that renderer is set and has a document, so subclasses use it in
 * execute without null checks.
 */
package com.belsatro.jadice.appbase.preview;

import com.belsatro.util.swing.action.injection.Argument;
import com.belsatro.util.swing.action.injection.InjectedCommand;

public abstract class AbstractNavigablePreviewCommand extends InjectedCommand
{
  private NavigablePreviewThumbnailRenderer navigablePreviewThumbnailRenderer;

  protected NavigablePreviewThumbnailRenderer getNavigablePreviewThumbnailRenderer()
  {
    return navigablePreviewThumbnailRenderer;
  }

  @Argument
  public void setNavigablePreviewThumbnailRenderer(NavigablePreviewThumbnailRenderer navigablePreviewThumbnailRenderer)
  {
    this.navigablePreviewThumbnailRenderer = navigablePreviewThumbnailRenderer;
  }

  @Override
  protected boolean canExecute()
  {
    return navigablePreviewThumbnailRenderer != null && navigablePreviewThumbnailRenderer.getDocument() != null;
  }
}
