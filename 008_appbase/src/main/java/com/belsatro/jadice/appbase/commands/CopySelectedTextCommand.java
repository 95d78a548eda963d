/*
 * Copies the text of each selection whose page allows extraction to the system clipboard as plain
 * text. getSelectedText joins the allowed selections, and canExecute enables the command only when
 * the joined text is not empty. isAvailable hides the command when the clipboard cannot be
 * accessed.
 */
package com.belsatro.jadice.appbase.commands;

import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.Selection;
import com.belsatro.jadice.document.auth.ExportSelectionIntent;
import com.belsatro.jadice.document.util.GraphicsEnvironment;
import com.belsatro.jadice.document.util.SystemEnvironment;
import com.belsatro.jadice.swing.commands.AbstractSelectionCommand;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.datatransfer.StringSelection;
import java.util.Collection;
import java.util.List;

public class CopySelectedTextCommand extends AbstractSelectionCommand {

  private static final Logger log = LoggerFactory
      .getLogger(CopySelectedTextCommand.class);

  protected boolean canExecute() {
    if (!super.canExecute()) {
      return false;
    }

    String selectedText = getSelectedText();

    // With no selections, or with every selection refused, the buffer stays empty and the command
    // is disabled.
    return selectedText != null && selectedText.length() > 0;
  }

  protected void execute() {
    String text = getSelectedText();

    if (text != null) {
      GraphicsEnvironment.getSystemClipboard().setContents(
          new StringSelection(text), null);
    }
  }

  protected String getSelectedText() {
    StringBuffer text = new StringBuffer();

    // For example, two allowed selections "a" and "b" give "a", line separator, "b", line
    // separator; a refused selection is skipped and the others are still copied.
    for (Selection sel : getSelections()) {
      if (isAllowed(sel)) {
        text.append(sel.getSelectedText()).append(
            SystemEnvironment.getLineSeparator());
      }
    }

    return text.toString();
  }
  
  /**
   * @param sel The selection on which the intent is fired
   * @return true if the intent is allowed, false otherwise
   */
  protected boolean isAllowed(Selection sel) {
    ExportSelectionIntent extractionIntent = new ExportSelectionIntent(sel, null);
    // A single segment that denies the export intent refuses the whole page, and that segment's
    // class name is logged.
    for (PageSegment segment : sel.getPage().getPageSegments()) {
      if (!segment.getPermissions().isPermissionGranted(segment, extractionIntent)) {
        log.warn(segment.getClass().getSimpleName()
            + " does not allow content extraction.");
        return false;
      }
    }
    return true;
  }

  public boolean isAvailable() {
    boolean allowed = GraphicsEnvironment.isSystemClipboardAccessible();

    if (!allowed && log.isWarnEnabled()) {
      log.warn("Could not instantiate Command. "
          + this.getClass().getCanonicalName()
          + "Security Manager denies access to system clipboard !");
    }

    return allowed;
  }
}
