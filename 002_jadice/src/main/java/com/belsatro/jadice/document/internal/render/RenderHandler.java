package com.belsatro.jadice.document.internal.render;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.model.ModelElement;

/**
 * Basic interface that must be implemented by all model element handlers.
 * 
 * @param <T> Subclass of {@link ModelElement} that can be handled.
 */
public interface RenderHandler<T extends ModelElement> {

  /**
   * Handles the rendering of a {@link ModelElement}
   * @param handledElement The {@link ModelElement} to be handled.
   * @param rpc Context to which the rendering should be carried out.
   * @param renderer A {@link GraphicsContextRenderer.RenderProcessor} that can be used for hierarchical rendering.
   * @throws JadiceException In case of errors during rendering.
   */
  void handle(T handledElement, GraphicsContextRenderer.RenderProcessingContext rpc,
      GraphicsContextRenderer.RenderProcessor renderer)
      throws JadiceException;
}
