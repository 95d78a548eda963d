/*
 * Moves the context's page view to the page index carried by a PageByIndexInstruction.
 * InstructionExecutorCommand calls canExecute before execute, and canExecute checks only the
 * instruction type and the presence of a PageView in the context. The index itself is not
 * validated here, so its range is left to PageView.setCurrentPageIndex.
 */
package com.belsatro.jadice.swing.internal.executor;

import com.belsatro.jadice.document.internal.instruction.Instruction;
import com.belsatro.jadice.document.internal.instruction.InstructionExecutor;
import com.belsatro.jadice.document.internal.instruction.PageByIndexInstruction;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.swing.action.ContextUtils;

import java.util.Collection;

public class PageByIndexExecutor implements InstructionExecutor {

  public PageByIndexExecutor() {
    super();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.belsatro.jadice.document.internal.instruction.InstructionExecutor#pertainsTo
   * (java.lang.Class)
   */
  @Override
  public boolean pertainsTo(Class<? extends Instruction> instructionClass) {
    // Only the exact PageByIndexInstruction class is claimed, so subclasses are not handled.
    return PageByIndexInstruction.class == instructionClass;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.belsatro.jadice.document.internal.instruction.InstructionExecutor#canExecute
   * (com.belsatro.jadice.document.internal.instruction.Instruction,
   * java.util.Collection)
   */
  @Override
  public boolean canExecute(Instruction instruction, Collection<Object> context) {
    if (!(instruction instanceof PageByIndexInstruction)) {
      return false;
    }

    PageView pageView = ContextUtils.findFirst(context, PageView.class);

    // Unlike the other executors, no field of the instruction is checked; a PageView in the
    // context is enough.
    return (pageView != null);

  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.belsatro.jadice.document.internal.instruction.InstructionExecutor#execute
   * (com.belsatro.jadice.document.internal.instruction.Instruction,
   * java.util.Collection)
   */
  @Override
  public void execute(Instruction instruction, Collection<Object> context) {
    PageByIndexInstruction instr = (PageByIndexInstruction) instruction;

    PageView pageView = ContextUtils.findFirst(context, PageView.class);

    // This relies on canExecute having found a PageView; if none is present, this line throws a
    // NullPointerException.
    pageView.setCurrentPageIndex(instr.getPageIndex());
  }
}
