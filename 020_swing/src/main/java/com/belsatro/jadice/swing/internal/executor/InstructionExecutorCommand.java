package com.belsatro.jadice.swing.internal.executor;

import com.belsatro.jadice.document.internal.instruction.Instruction;
import com.belsatro.jadice.document.internal.instruction.InstructionExecutor;
import com.belsatro.util.swing.action.AbstractContextCommand;
import com.belsatro.util.swing.action.injection.Argument;

import java.util.Collection;

/**
 * A context command that gets executed given a collection of
 * {@link InstructionExecutor executors} and a series of
 * {@link Instruction instructions}s.
 * <p>
 * 
 * The command can execute when at least one executor pertains to one of the
 * instructions and every pertaining executor may execute its instruction.
 */
public class InstructionExecutorCommand extends AbstractContextCommand {

  /** The executors to be run against the given instructions. */
  protected Collection<InstructionExecutor> executors;

  /** The instructions to be executed through the executors. */
  protected Instruction[] instructions;

  public InstructionExecutorCommand() {
    super();
  }

  /**
   * @return The {@link Instruction}s to be executed
   */
  public Instruction[] getInstructions() {
    return instructions;
  }

  /**
   * @param instructions
   *          The {@link Instruction}s to be executed
   */
  @Deprecated
  @Argument
  public void setInstructions(Instruction[] instructions) {
    this.instructions = instructions;
  }

  /**
   * @return the list of {@link InstructionExecutor}s to be used for executing
   *         the {@link #getInstructions() instructions}
   */
  public Collection<InstructionExecutor> getExecutors() {
    return executors;
  }

  /**
   * @param executors
   *          a list of {@link InstructionExecutor}s to be used for executing the
   *          {@link #getInstructions() instructions}
   */
  @Deprecated
  @Argument(optional = true)
  public void setExecutors(Collection<InstructionExecutor> executors) {
    this.executors = executors;
  }

  @Override
  protected boolean canExecute() {

    Collection<InstructionExecutor> executors = getExecutors();

    // A null or empty collection falls back to the shared defaults; execute repeats this so both
    // methods use the same set.
    if (executors == null || executors.isEmpty()) {
      executors = Executors.getDefaultExecutors();
    }

    Instruction[] instructions = getInstructions();
    int instructionsCount = 0;

    // instructions must be set before this runs; null entries are skipped.
    for (int i = 0; i < instructions.length; i++) {

      for (InstructionExecutor executor : executors) {
        if (executor != null && instructions[i] != null) {
          if (executor.pertainsTo(instructions[i].getClass())) {
            // Counts pertaining executor/instruction pairs. Instructions no executor pertains to
            // are ignored, but one refusing executor vetoes the whole command.
            instructionsCount++;
            if (!executor.canExecute(instructions[i], getContext())) {
              return false;
            }
          }
        }
      }

    }

    return instructionsCount > 0;
  }

  protected void execute() {
    Collection<InstructionExecutor> executors = getExecutors();

    if (executors == null || executors.isEmpty()) {
      executors = Executors.getDefaultExecutors();
    }

    // Every pertaining executor runs, in instruction order and then executor order.
    for (Instruction instruction : getInstructions()) {
      for (InstructionExecutor executor : executors) {
        if (executor != null && instruction != null) {
          if (executor.pertainsTo(instruction.getClass())) {
            executor.execute(instruction, getContext());
          }
        }
      }
    }
  }
}
