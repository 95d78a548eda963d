/*
 * Activates the pan tool through the inherited register-then-activate logic.
 */
package com.belsatro.jadice.appbase.commands;

import com.belsatro.jadice.swing.pageview.PanTool;
import com.belsatro.jadice.swing.tool.Tool;

public class PanActivationCommand extends AbstractToolActivationCommand {

  protected Class<? extends Tool> getToolClass() {
    return PanTool.class;
  }

}
