package com.belsatro.jadice.netbeans.tools.viewer;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Interface for objects that MouseEvents are passed on to.<br>
 * <br>
 * <b>Note:</b> This may be useful if you want to process MouseEvents that your {@link com.belsatro.jadice.swing.tool.Tool} receives through its own event handling.
 */
public interface MouseEventReceiver extends MouseListener, MouseMotionListener {

  /**
   * Process any kind of MouseEvent. Mostly used in an adaptive way, e.g. by a class that receives MouseEvents itself and redirects them to an instance of this interface.<br>
   * <br>
   * It is up to the implementing class to <i>decode</i> the event and redirect it to one of the other methods.
   * 
   * @param e
   *          the MouseEvent to process.
   */
  public void processMouseEvent(MouseEvent e);
}
