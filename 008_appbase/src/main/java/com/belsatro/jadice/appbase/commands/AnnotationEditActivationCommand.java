/*
 * Activates the annotation tool in edit mode, and shows as selected only while that tool is active
 * and has no create mode set.
 */
package com.belsatro.jadice.appbase.commands;

import com.belsatro.jadice.swing.annotation.AnnotationTool;
import com.belsatro.jadice.swing.tool.Tool;

public class AnnotationEditActivationCommand extends
    AbstractToolActivationCommand {

  protected Class<? extends Tool> getToolClass() {
    return AnnotationTool.class;
  }

  protected void execute() {
    // The base activation runs first, so the tool is registered by the time getTool fetches it
    // below.
    super.execute();

    AnnotationTool annotationTool = getPageView()
        .getToolManager()
        .getTool(AnnotationTool.class);
    annotationTool.setEditMode();
  }

  public boolean isSelected() {
    return super.isSelected()
        && getPageView().getToolManager().getTool(
            AnnotationTool.class).getCreateMode() == null;
  }
}
