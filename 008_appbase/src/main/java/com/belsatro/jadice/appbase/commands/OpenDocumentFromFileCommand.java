/*
 * Opens a document from a file by handing the command's page view to a new FileOpener.
 */
package com.belsatro.jadice.appbase.commands;

import com.belsatro.jadice.appbase.FileOpener;
import com.belsatro.jadice.swing.commands.AbstractPageViewCommand;

public class OpenDocumentFromFileCommand extends AbstractPageViewCommand {
  protected void execute() {
    new FileOpener(getPageView()).openDocumentFromFile();
  }
}
