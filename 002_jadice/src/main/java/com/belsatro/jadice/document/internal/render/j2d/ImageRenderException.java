package com.belsatro.jadice.document.internal.render.j2d;

import com.belsatro.jadice.document.JadiceRuntimeException;
import com.belsatro.util.log.qualified.MessageID;

/**
 * Thrown when the pixels of an image cannot be produced, e.g. because its data cannot be read.
 */
public class ImageRenderException extends JadiceRuntimeException {
  private static final long serialVersionUID = 1L;

  public ImageRenderException(MessageID id, Object... args) {
    super(id, args);
  }

  public ImageRenderException(MessageID id, Throwable cause, Object... args) {
    super(id, cause, args);
  }
}
