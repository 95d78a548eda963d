package com.belsatro.jadice.swing.internal.annotation.wranglers;

import com.belsatro.jadice.swing.internal.tool.Gesture;
import com.belsatro.jadice.swing.internal.tool.Handle;

/**
 * Gesture to control the dragging of an annotations handles.
 * 
 */
public abstract class DragHandleGesture extends Gesture {

  /**
   * This is the handle being dragged. Subclasses dispatch on its index.
   */
  protected final Handle handle;

  protected DragHandleGesture(Handle handle) {
    this.handle = handle;
  }

}
