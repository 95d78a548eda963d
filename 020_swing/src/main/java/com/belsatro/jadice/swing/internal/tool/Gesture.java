package com.belsatro.jadice.swing.internal.tool;

import com.belsatro.jadice.swing.tool.EditEvent;
import com.belsatro.jadice.swing.tool.MouseEditEvent;
import com.belsatro.jadice.swing.tool.RenderParameters;

import java.awt.event.MouseEvent;

/**
 * An {@link Gesture} implements a very special behavior of a tool. Instances of this class handle a coherent
 * set of individual event steps.
 */
@SuppressWarnings("javadoc")
public abstract class Gesture
{

  /**
   * Receives only mouse events, and only those for which shallFinish returned false.
   */
  public abstract void handle( MouseEditEvent mouseEditEvent );

  /**
   * Renders the gesture's visual feedback. Default implementation does nothing.
   * @param parameters
   */
  public void render( RenderParameters parameters )
  {
  // default implementation does nothing
  }
  
  /**
   * Returns whether the gesture shall be finished upon the given event.
   * @param editEvent
   * @return <code>true</code> for mouse released and mouse moved events
   */
  public boolean shallFinish( EditEvent editEvent )
  {
    // By default a release ends the gesture, and so does a plain move, so a gesture spans a press
    // and the drags that follow it.
    return editEvent.getID() == MouseEvent.MOUSE_RELEASED || editEvent.getID() == MouseEvent.MOUSE_MOVED;
  }

  /**
   * forceClose is true when ended by shallFinish or by a new startGesture, and false when the
   * render geometry changed.
   */
  public void finish( boolean forceClose )
  {
  // default implementation does nothing
  }
  
  /**
   * Specifies whether the hover toolbar shall be deactivated while this gesture is active or not
   * @return <code>true</code> iff the hover toolbar shall be deactivated while this gesture is active,
   * <code>false</code> otherwise
   */
  public boolean shallDeactivateHover(){
    // True hides the context toolbar for as long as the gesture is active.
    return true;
  }

  /**
   * Specifies whether the gesture supports management of multiple pages. If the gesture returns false here then single
   * page handling is fully automated by the tools's default implementation, otherwise it is the gestures
   * responsibility to track page changes, update render geometry, clean up on various situations of page enter and page
   * exit and so on.
   * 
   * @return <code>true</code> if the gesture handles multiple pages itself
   */
  public boolean supportsMultiplePages()
  {
    // With false, the tool drops events from pages other than its current page before they reach
    // the gesture.
    return false;
  }
}
