/*
 * Handlers that name the instruction types they handle, test whether an instruction can run, and
 * run it.
 */
package com.belsatro.jadice.document.internal.instruction;

import java.util.Collection;

public interface InstructionExecutor {
  boolean pertainsTo(Class<? extends Instruction> instructionType);

  boolean canExecute(Instruction instruction, Collection<Object> properties);

  void execute(Instruction instruction, Collection<Object> properties);
}
