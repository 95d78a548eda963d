package com.belsatro.jadice.netbeans.tools.viewer;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Support for simple mouse gesture recognition. While the configured combination of mouse buttons and modifiers is held, mouse drags are recorded as a sequence of compass directions
 * ('N', 'E', 'S', 'W'). A direction is recorded once the mouse has travelled at least the minimum segment length; repeated directions are recorded only once.<br>
 * <br>
 * Listeners are notified while a gesture is in progress, when it is aborted and when it is recognized on release of the mouse button.
 * 
 * @see MouseGestureTool
 */
public class MouseGestureSupport {

  /**
   * Holds the state of one gesture. Each receiver tracks its own gesture, but all share the
   * listeners, mask and segment length, which are read at event time.
   */
  private class Recognizer extends MouseAdapter implements MouseEventReceiver {
    private final GeneralPath path = new GeneralPath();
    private final StringBuffer gestureBuffer = new StringBuffer();

    private Point segmentStart;
    private Point lastPoint;

    @Override
    public void mouseDragged(MouseEvent e) {
      // Exact match: with the default mask only the right button alone counts, and adding Shift or
      // another button aborts the gesture.
      if (e.getModifiersEx() != buttonAndModifierMask) {
        // user pressed some other combination of keys or used another button,
        // so the current drawing is canceled
        abort();
        return;
      }

      Point p = e.getPoint();
      // The first drag point, not the press point, starts the first segment.
      if (null == segmentStart) {
        segmentStart = p;
      }
      // Repeated events at the same point neither extend the path nor notify listeners.
      if (lastPoint == null || !lastPoint.equals(p)) {
        if (null == lastPoint)
          path.moveTo(p.getX(), p.getY());
        else
          path.lineTo(p.getX(), p.getY());
        lastPoint = p;
        // a direction is only recorded once the current segment is long enough
        if (segmentStart.distance(p) > minimumSegmentLength) {
          // determine segment direction based on dx and dy
          int dx = p.x - segmentStart.x;
          int dy = p.y - segmentStart.y;
          // Example with length 50: (0,0) to (40,30) is exactly 50 and records nothing; at (45,30)
          // dx wins and 'E' is recorded. Equal |dx| and |dy| fall to the vertical branch.
          if (Math.abs(dx) > Math.abs(dy)) {
            if (dx > 0)
              appendSegment('E', p);
            else if (dx < 0)
              appendSegment('W', p);
          } else {
            if (dy > 0)
              appendSegment('S', p);
            else if (dy < 0)
              appendSegment('N', p);
          }
        }

        // Listeners hear every moving drag, even before a direction is recorded, so the gesture
        // string may be empty.
        for (MouseGestureListener l : listeners) {
          l.mouseGestureInProgress((Component) e.getSource(), gestureBuffer.toString(), path);
        }
      }
    }

    /**
     * Repeats collapse ("EEE" stays "E"), but the segment start always moves, so a long straight
     * drag is measured in successive segments.
     */
    private void appendSegment(char c, Point p) {
      if (gestureBuffer.length() == 0 || gestureBuffer.charAt(gestureBuffer.length() - 1) != c)
        gestureBuffer.append(c);
      segmentStart = p;
    }

    private void abort() {
      // Only a started drag reports an abort; a plain click, or further drags after an abort,
      // notify nothing.
      if (null != segmentStart) {
        for (MouseGestureListener l : listeners) {
          l.mouseGestureAborted();
        }
      }

      cleanup();
    }

    private void cleanup() {
      segmentStart = null;
      lastPoint = null;
      // Listeners get this same GeneralPath instance, so one that keeps it sees it emptied here
      // unless it copies it.
      path.reset();
      gestureBuffer.setLength(0);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      // Any release ends the gesture, whatever the mask. Listeners are notified before cleanup, so
      // the path is still intact.
      if (gestureBuffer.length() > 0) {
        for (MouseGestureListener l : listeners) {
          l.mouseGestureRecognized((Component) e.getSource(), gestureBuffer.toString(), path);
        }

        cleanup();
      } else {
        // just a simple click, abort the gesture
        abort();
      }
    }

    public void processMouseEvent(MouseEvent e) {
      // Presses, clicks and plain moves are ignored; a gesture starts with its first drag.
      switch (e.getID()) {
      case MouseEvent.MOUSE_DRAGGED:
        mouseDragged(e);
        break;
      case MouseEvent.MOUSE_RELEASED:
        mouseReleased(e);
        break;
      default:
        break;
      }
    }
  }

  /**
   * Copy-on-write lets listeners be added or removed during notification; each loop walks a
   * snapshot.
   */
  private final List<MouseGestureListener> listeners = new CopyOnWriteArrayList<MouseGestureListener>();

  private int buttonAndModifierMask = MouseEvent.BUTTON3_DOWN_MASK;
  private int minimumSegmentLength = 50;

  /**
   * Default ctor
   */
  public MouseGestureSupport() {
    super();
  }

  /**
   * Create a MouseEventReceiver that reacts to relevant mouse events and tracks the gesture currently in progress. Mouse drags and releases have to be passed to it via
   * {@link MouseEventReceiver#processMouseEvent(MouseEvent)}.
   * 
   * @return a MouseEventReceiver that reacts to relevant mouse events and also tracks the currently gesture in progress
   */
  public MouseEventReceiver createEventReceiver() {
    return new Recognizer();
  }

  /**
   * Adds a MouseGestureListener to this mouse gesture detection support
   * 
   * @param l
   *          A MouseGestureListener
   * @return true (as specified by List.add(Object), Collection.add(Object))
   */
  public boolean addMouseGestureListener(MouseGestureListener l) {
    return listeners.add(l);
  }

  /**
   * Removes a MouseGestureListener from this mouse gesture detection support
   * 
   * @param l
   *          A MouseGestureListener
   * @return true if the listener was registered (as specified by List.remove(Object), Collection.remove(Object))
   */
  public boolean removeMouseGestureListener(MouseGestureListener l) {
    return listeners.remove(l);
  }

  /**
   * Set the combination of mouse buttons and modifiers (as reported by MouseEvent.getModifiersEx()) that has to be held exactly while dragging for the movement to be recorded.<br>
   * <br>
   * In case a MOUSE_DRAGGED event has different modifiers from the configured buttonAndModifierMask the current gesture is reset and {@link MouseGestureListener#mouseGestureAborted()}
   * is called for all registered MouseGestureListeners.
   * 
   * @param buttonAndModifierMask
   *          a bitfield representing the mask of button and modifier keys that need to be pressed to note relevant movements for MouseGestureRecognition.
   */
  public void setButtonAndModifierMask(int buttonAndModifierMask) {
    this.buttonAndModifierMask = buttonAndModifierMask;
  }

  /**
   * @return the currently set mask of modifiers and mouse buttons.
   * 
   */
  public int getButtonAndModifierMask() {
    return buttonAndModifierMask;
  }

  /**
   * Sets the minimum distance in pixels the mouse has to travel from the start of the current segment before a direction is recorded.
   * 
   * @param minimumSegmentLength
   *          the minimum segment length in pixels
   */
  public void setMinimumSegmentLength(int minimumSegmentLength) {
    this.minimumSegmentLength = minimumSegmentLength;
  }

  /**
   * @return the currently used minimum length per direction-segment.
   * 
   */
  public int getMinimumSegmentLength() {
    return minimumSegmentLength;
  }
}
