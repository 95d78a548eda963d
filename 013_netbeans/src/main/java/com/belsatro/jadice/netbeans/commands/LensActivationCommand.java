/*
 * Activates the hover lens tool on the current page view. Size and shape come from parameters
 * injected through the @Parameter setters before execute runs. execute registers the
 * HoverLensTool, configures it and then activates it.
 */
package com.belsatro.jadice.netbeans.commands;

import com.belsatro.jadice.appbase.commands.AbstractToolActivationCommand;
import com.belsatro.jadice.swing.lens.HoverLensTool;
import com.belsatro.jadice.swing.tool.Tool;
import com.belsatro.jadice.swing.tool.ToolManager;
import com.belsatro.util.swing.action.injection.Parameter;

import java.awt.Dimension;

public class LensActivationCommand extends AbstractToolActivationCommand {

  private int          width;
  private int          height;
  private String       shape;

  @Override
  protected void execute() {

    ToolManager tm = getPageView().getToolManager();
    final Class<? extends Tool> currentToolClass = getToolClass();
    // register returns the tool instance; the cast holds because getToolClass returns
    // HoverLensTool.
    HoverLensTool tool = (HoverLensTool) tm.register(currentToolClass, true);
    tool.setIncrementalScaleModifier(0);
    tool.setDecrementalScaleModifier(0);

    tool.setHoverSize(new Dimension(getWidth(), getHeight()));
    // The shape string must exactly match a HoverShape constant name, otherwise valueOf throws
    // IllegalArgumentException.
    tool.setHoverShape(HoverLensTool.HoverShape.valueOf(HoverLensTool.HoverShape.class, getShape()));

    tm.activate(currentToolClass);
  }

  @Override
  protected Class<? extends Tool> getToolClass() {
    return HoverLensTool.class;
  }

  public int getWidth() {
    return width;
  }

  @Parameter
  public void setWidth(int width) {
    this.width = width;
  }

  public int getHeight() {
    return height;
  }

  @Parameter
  public void setHeight(int height) {
    this.height = height;
  }

  public String getShape() {
    return shape;
  }

  @Parameter
  public void setShape(String shape) {
    this.shape = shape;
  }
}
