/*
 * Filters a back-to-front walk of the document tree so that, depending on the policy, either every
 * leaf element or just one chosen element reaches the processor. Containers are always handed to
 * the superclass traversal, so the walk still descends to the chosen element. Leaf elements are
 * checked against the policy first.
 */
package com.belsatro.jadice.document.internal.render;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.DocTreeProcessor;
import com.belsatro.jadice.document.internal.model.ModelElement;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

public class ConditionedTraversal extends BackToFrontTraversal {
  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(ConditionedTraversal.class);

  public enum RenderElementTraversalPolicy {
    PROCESS_ALL, PROCESS_SPECIFIED_ONLY
  }

  private RenderElementTraversalPolicy renderElementTraversalPolicy = RenderElementTraversalPolicy.PROCESS_ALL;

  private ModelElement elementToRender = null;

  public ConditionedTraversal(RenderElementTraversalPolicy renderElementTraversalPolicy,
      ModelElement elementToRender) {
    this.renderElementTraversalPolicy = renderElementTraversalPolicy;
    this.elementToRender = elementToRender;
  }

  /**
   * @see com.belsatro.jadice.document.internal.render.DocTreeTraversal#traverse(com.belsatro.jadice.document.internal.model.ModelElement,
   *      com.belsatro.jadice.document.internal.model.DocTreeProcessor)
   */
  public void traverse(ModelElement el, DocTreeProcessor processor) throws JadiceException {

    // A null root ends the traversal at once, without calling the processor.
    if (el == null) {
      if (log.isDebugEnabled()) {
        log.debug("got null element");
      }
      return;
    }

    if (el instanceof Container) {
      super.traverse(el, processor);
    } else {
      switch (renderElementTraversalPolicy) {
        case PROCESS_SPECIFIED_ONLY:
          // The comparison is by identity, not equals, so only the very instance given to the
          // constructor passes; an equal but distinct element is skipped.
          if (elementToRender != el) {
            return;
          }
          break;
        case PROCESS_ALL:
          break;
        default:
          return;
      }
      super.traverse(el, processor);
    }
  }
}
