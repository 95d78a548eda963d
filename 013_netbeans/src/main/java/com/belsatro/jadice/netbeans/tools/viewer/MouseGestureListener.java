package com.belsatro.jadice.netbeans.tools.viewer;

import java.awt.Component;
import java.awt.geom.GeneralPath;

/**
 * Interface to receive notifications about MouseGestures
 * 
 * @see MouseGestureSupport
 */
public interface MouseGestureListener {

  /**
   * A mouse gesture is currently in progress.
   * 
   * @param source
   *          the component the mouse events came from.
   * @param gesture
   *          the (partial) gesture seen so far.
   * @param path
   *          the GeneralPath representing the movement of the mouse.
   */
  public void mouseGestureInProgress(Component source, String gesture, GeneralPath path);

  /**
   * The current gesture was aborted, e.g. because the mouse was dragged with a different combination of modifiers and mouse buttons or released without a recognized gesture.
   */
  public void mouseGestureAborted();

  /**
   * The user completed the gesture by releasing the mouse button.
   * 
   * @param source
   *          the component the mouse events came from.
   * @param gesture
   *          the completed gesture.
   * @param path
   *          the GeneralPath representing the movement of the mouse.
   */
  public void mouseGestureRecognized(Component source, String gesture, GeneralPath path);
}
