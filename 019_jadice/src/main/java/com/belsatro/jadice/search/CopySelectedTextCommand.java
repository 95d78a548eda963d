package com.belsatro.jadice.search;

import com.belsatro.jadice.document.Selection;
import com.belsatro.jadice.document.util.GraphicsEnvironment;
import com.belsatro.jadice.document.util.SystemEnvironment;
import com.belsatro.jadice.swing.commands.AbstractSelectionCommand;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.util.List;

/**
 * <p>
 * This command puts all selected text to the sytem clipboard.<br>
 * The String based copy to clipboard process will ignore all extendet capabilities of
 * {@link com.belsatro.jadice.swing.JadiceViewer} like {@link java.awt.font.TextAttribute#BACKGROUND}
 * or similar properties.
 */
@Deprecated
public class CopySelectedTextCommand extends AbstractSelectionCommand {
  /** Default {@link com.belsatro.util.log.Logger} instance. */
  private static final Logger log = LoggerFactory.getLogger(CopySelectedTextCommand.class);

  @Override
  protected boolean canExecute() {
    // The command is only enabled when some text is selected.
    if (!super.canExecute())
      return false;
    // Because a line separator follows every selection, this text is non-empty whenever at least
    // one selection exists.
    String text = getSelectedText();
    return null != text && text.length() > 0;
  }

  protected void execute() {
    String selectedText = getSelectedText();

    if (null != selectedText) {
      Clipboard clipboard = GraphicsEnvironment.getSystemClipboard();
      // With a null owner, no notice is given when the clipboard contents are later replaced.
      clipboard.setContents(new StringSelection(selectedText), null);
    }
  }

  /**
   * Generates a String containing all selected text.<br>
   * 
   * @return A String containing all text of the current selection.
   */
  @SuppressWarnings("unchecked")
  private String getSelectedText() {
    StringBuffer buffer = new StringBuffer();

    // A separator follows every selection, including the last: selections "a" and "b" give
    // "a\nb\n" on a system using \n.
    for (Selection selection : (List<Selection>) (List) getSelections()) {
      buffer.append(selection.getSelectedText()).append(
          SystemEnvironment.getLineSeparator());
    }
    return buffer.toString();
  }

  public boolean isAvailable() {
    // Checked on every call, so the warning is logged each time access is denied.
    boolean clipboardAccessible = GraphicsEnvironment.isSystemClipboardAccessible();
    if (!clipboardAccessible && log.isWarnEnabled()) {
      log.warn("Could not instantiate Command. " + getClass().getCanonicalName()
          + "Security Manager denies access to system clipboard !");
    }
    return clipboardAccessible;
  }
}
