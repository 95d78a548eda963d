/*
 * Activates the hover lens tool through the inherited register-then-activate logic.
 */
package com.belsatro.jadice.appbase.commands;

import com.belsatro.jadice.swing.lens.HoverLensTool;
import com.belsatro.jadice.swing.tool.Tool;

public class LensActivationCommand extends AbstractToolActivationCommand {

  protected Class<? extends Tool> getToolClass() {
    return HoverLensTool.class;
  }

}
