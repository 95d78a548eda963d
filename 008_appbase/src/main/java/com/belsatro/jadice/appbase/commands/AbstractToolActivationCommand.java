/*
 * Activates one tool in the page view's tool manager. Subclasses choose the tool by returning its
 * class, and the command shows as selected while that tool is active.
 */
package com.belsatro.jadice.appbase.commands;

import com.belsatro.jadice.swing.commands.AbstractDocumentCommand;
import com.belsatro.jadice.swing.tool.Tool;
import com.belsatro.jadice.swing.tool.ToolManager;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

public abstract class AbstractToolActivationCommand extends AbstractDocumentCommand {
  protected static final Logger logger = LoggerFactory
      .getLogger(DragTextActivationCommand.class);

  protected void execute() {
    ToolManager toolManager = getPageView().getToolManager();

    Class clazz = getToolClass();
    // A tool that is already active is left alone, so running the command again changes nothing.
    if (!toolManager.isActive(clazz)) {
      // A tool class the manager does not know yet is registered before activation, so the first
      // use works without setup elsewhere.
      if (!toolManager.hasTool(clazz)) {
        toolManager.register(clazz, true);
      }
      toolManager.activate(clazz);
    }
  }

  protected abstract Class<? extends Tool> getToolClass();

  protected boolean canExecute() {
    return super.canExecute() && getPageView().getToolManager() != null;
  }

  public boolean isSelected() {
    return canExecute()
        && getPageView().getToolManager().isActive(getToolClass());
  }
}
