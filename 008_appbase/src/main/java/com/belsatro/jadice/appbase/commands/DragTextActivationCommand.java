/*
 * Activates the text selection tool, offered only when the system clipboard can be accessed;
 * otherwise a warning is logged.
 */
package com.belsatro.jadice.appbase.commands;

import com.belsatro.jadice.document.util.GraphicsEnvironment;
import com.belsatro.jadice.search.TextSelectionTool;
import com.belsatro.jadice.swing.tool.Tool;

public class DragTextActivationCommand extends AbstractToolActivationCommand {

  protected Class<? extends Tool> getToolClass() {
    return TextSelectionTool.class;
  }

  public boolean isAvailable() {
    boolean allowed = GraphicsEnvironment.isSystemClipboardAccessible();

    // Uses the inherited logger, and the message is only built when warn logging is enabled.
    if (!allowed && logger.isWarnEnabled()) {
      logger.warn("Could not instantiate Command. "
          + this.getClass().getCanonicalName()
          + "Security Manager denies access to system clipboard !");
    }

    return allowed;
  }
}
