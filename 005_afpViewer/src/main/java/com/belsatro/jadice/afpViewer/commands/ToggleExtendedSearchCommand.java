/*
 * Allows the inherited extended-search toggle only when its parent allows it and the page view's
 * document has at most 1000 pages.
 */
package com.belsatro.jadice.afpViewer.commands;

public class ToggleExtendedSearchCommand extends com.belsatro.jadice.appbase.search.ToggleExtendedSearchCommand {

  @Override
  protected boolean canExecute() {
    return super.canExecute() && getPageView().getDocument().getPageCount() <= 1000;
  }
}
