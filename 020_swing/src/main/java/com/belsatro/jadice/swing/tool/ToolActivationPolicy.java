package com.belsatro.jadice.swing.tool;

import java.util.List;

/**
 * Strategy consulted only when set on the ToolManager. Without one, no tool is auto-activated and
 * only the active tool gives hover feedback.
 */
public interface ToolActivationPolicy {

  /**
   * Selects a tool that can potentially be activated in response to the given {@code event} from the given list of
   * {@link ActivationCandidate}.
   *
   * @param activationCandidates list of candidates that requested activation
   * @param event                the event in response to which the tool is to be activated
   * @param toolManager          the ToolManager making the request
   * @return the ActivationCandidate, should be an element from {@code activationCandidates} or {@code null}
   */
  public ActivationCandidate electActiveTool(
          List<ActivationCandidate> activationCandidates,
          EditEvent event,
          ToolManager toolManager);


  /**
   * Selects a tool that can potentially provide feedback in response to the given {@code event} from the given list of
   * {@link ActivationCandidate}.
   *
   * @param activationCandidates list of candidates that requested feedback
   * @param event                the event in response to which the tool is to be activated
   * @param toolManager          the ToolManager making the request
   * @return the ActivationCandidate, should be an element from {@code activationCandidates} or {@code null}
   */
  public ActivationCandidate electFeedback(
          List<ActivationCandidate> activationCandidates,
          EditEvent event,
          ToolManager toolManager);

  /**
   * Names a tool by class, not instance, so the manager activates it by class. Candidates arrive
   * in descending dispatch priority and only for tools whose request was non-null.
   */
  final class ActivationCandidate {

    public final Class<? extends Tool> tool;

    public final Tool.ActivationRequest request;

    public ActivationCandidate(Class<? extends Tool> tool, Tool.ActivationRequest request) {
      this.tool = tool;
      this.request = request;
    }

    @Override
    public String toString() {
      return tool.getSimpleName() + ": " + request;
    }
  }
}
