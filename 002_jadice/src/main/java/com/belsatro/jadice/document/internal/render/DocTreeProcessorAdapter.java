/*
 * Gives every DocTreeProcessor callback a do-nothing default, so subclasses override only the
 * callbacks they need. Every enter method returns true by default. Transparency group containers
 * are routed to the plain Container callbacks, so overriding those also covers transparency
 * groups.
 */
package com.belsatro.jadice.document.internal.render;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.DocTreeProcessor;
import com.belsatro.jadice.document.internal.model.ModelElement;
import com.belsatro.jadice.document.internal.model.RenderRoot;
import com.belsatro.jadice.document.internal.model.TransparencyGroupContainer;

public abstract class DocTreeProcessorAdapter implements DocTreeProcessor {

  public void process(ModelElement el) throws JadiceException {
    // empty
  }

  public boolean enter(Container cont) throws JadiceException {
    return true;
  }

  public void leave(Container cont) throws JadiceException {
    // empty
  }

  /**
   * The cast selects the Container overload explicitly; without it the call would resolve to this
   * same method and recurse forever.
   */
  public boolean enter(TransparencyGroupContainer container) throws JadiceException {
    return this.enter((Container) container);
  }

  public void leave(TransparencyGroupContainer container) throws JadiceException {
    this.leave((Container) container);
  }

  /**
   * @see com.belsatro.jadice.document.internal.model.DocTreeProcessor#enter(com.belsatro.jadice.document.internal.model.RenderRoot)
   */
  public boolean enter(RenderRoot renderRoot) throws JadiceException {
    return true;
  }

  /**
   * @see com.belsatro.jadice.document.internal.model.DocTreeProcessor#leave(com.belsatro.jadice.document.internal.model.RenderRoot)
   */
  public void leave(RenderRoot renderRoot) throws JadiceException {
  }
}
