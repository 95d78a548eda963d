package com.belsatro.jadice.swing.internal.executor;

import com.belsatro.jadice.document.internal.instruction.InstructionExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Convenience class that provides the executors for the default instruction
 * types. These {@link InstructionExecutor executors} can be used directly when
 * instantiating an
 * {@link com.belsatro.jadice.swing.internal.executor.InstructionExecutorCommand}.
 * 
 */
public class Executors {

  /**
   * Shared by every command that falls back to the defaults; each executor here pertains to one
   * instruction class only.
   */
  private final static List<InstructionExecutor> defaultExecutors = new ArrayList<InstructionExecutor>();

  static {
    defaultExecutors.add(new DocumentByWeakRefExecutor());
    defaultExecutors.add(new PageByWeakRefExecutor());
    defaultExecutors.add(new PageByStreamIDExecutor());
    defaultExecutors.add(new PageByIndexExecutor());
    defaultExecutors.add(new RotateExecutor());
    defaultExecutors.add(new PanAndZoomExecutor());
    defaultExecutors.add(new FitExecutor());
  }

  /** Prevent instantiation */
  private Executors() {
  }

  /**
   * @return the default executors
   */
  public static List<InstructionExecutor> getDefaultExecutors() {
    // Read-only view, so callers can't add to or remove from the shared default list.
    return Collections.unmodifiableList(defaultExecutors);
  }
}
