/*
 * Applies a rotate instruction by setting the rotation on the render settings of the first
 * PageView's current page. canExecute requires such a view with a current page, which execute
 * relies on without checking again.
 */
package com.belsatro.jadice.swing.internal.executor;

import com.belsatro.jadice.document.internal.instruction.Instruction;
import com.belsatro.jadice.document.internal.instruction.InstructionExecutor;
import com.belsatro.jadice.document.internal.instruction.RotateInstruction;
import com.belsatro.jadice.document.render.BaseRenderSettings;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.swing.action.ContextUtils;

import java.util.Collection;

public class RotateExecutor implements InstructionExecutor {

  @Override
  public boolean pertainsTo(Class<? extends Instruction> type) {
    // Only the exact instruction class matches, not subclasses.
    return RotateInstruction.class == type;
  }

  @Override
  public boolean canExecute(Instruction instruction, Collection<Object> contextObjects) {
    if (!(instruction instanceof RotateInstruction)) {
      return false;
    }

    final PageView view = ContextUtils.findFirst(contextObjects, PageView.class);

    return view != null && view.getCurrentPage() != null;
  }

  @Override
  public void execute(Instruction instruction, Collection<Object> contextObjects) {
    final RotateInstruction rotateInstruction = (RotateInstruction) instruction;
    final PageView view = ContextUtils.findFirst(contextObjects, PageView.class);

    final BaseRenderSettings baseRenderSettings = view.getCurrentPageControls().getBaseRenderSettings();
    // A null rotation leaves the current rotation unchanged.
    if (rotateInstruction.getRotation() != null) {
      baseRenderSettings.setRotation(rotateInstruction.getRotation());
    }
  }
}
