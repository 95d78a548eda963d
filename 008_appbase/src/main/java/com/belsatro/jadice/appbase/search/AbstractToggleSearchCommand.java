/*
 * Lets a document command run only when its base conditions hold and the page view shows a current
 * page.
 */
package com.belsatro.jadice.appbase.search;

import com.belsatro.jadice.swing.commands.AbstractDocumentCommand;

/**
 * Abstract base class for search implementations.
 */
public abstract class AbstractToggleSearchCommand extends AbstractDocumentCommand {
  @Override
  protected boolean canExecute() {
    if (!super.canExecute()) {
      return false;
    }

    if (getPageView().getCurrentPage() == null) {
      return false;
    }
    
    return true;
  }
}
