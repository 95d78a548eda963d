package com.belsatro.jadice.appbase.commands;

import com.belsatro.jadice.swing.commands.AbstractPageViewCommand;
import com.belsatro.jadice.swing.tool.DefaultToolActivationPolicy;
import com.belsatro.jadice.swing.tool.ToolActivationPolicy;
import com.belsatro.util.swing.action.injection.Parameter;

public class ToggleToolActivationPolicyCommand extends AbstractPageViewCommand {
  private boolean strictModeEnabled;

  protected void execute() {
    // Strict mode clears the activation policy to null. Otherwise a new policy from
    // getToolActivationPolicy is installed on every run.
    getPageView().getToolManager().setActivationPolicy(strictModeEnabled ? null : getToolActivationPolicy());
  }

  /**
   * @return The tool Activation Policy to apply.
   */
  protected ToolActivationPolicy getToolActivationPolicy() {
    // Override to supply a different policy. It is called on each non-strict execution.
    return new DefaultToolActivationPolicy();
  }

  /**
   * Selected when the manager's policy matches the configured mode: no policy in strict mode, any
   * policy otherwise.
   */
  protected boolean isSelected() {
    return canExecute()
        && (strictModeEnabled ? getPageView().getToolManager()
            .getActivationPolicy() == null
            : getPageView().getToolManager().getActivationPolicy() != null);
  }

  protected boolean canExecute() {
    return super.canExecute() && getPageView().getToolManager() != null;
  }

  /**
   * @param enabled
   *          true if strict mode (no tool activation policy) should be applied
   */
  @Parameter
  public void setStrictModeEnabled(boolean enabled) {
    strictModeEnabled = enabled;
  }

  /**
   * @return true if strict mode (no tool activation policy) is applied.
   */
  public boolean isStrictModeEnabled() {
    return strictModeEnabled;
  }
}
