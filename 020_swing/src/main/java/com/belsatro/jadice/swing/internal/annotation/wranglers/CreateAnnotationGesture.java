/*
 * Gesture that completes the placement of a newly created annotation. It ignores mouse movement
 * and ends as soon as the pointer moves, the left button is released or Escape is pressed. On
 * finish it may switch the tool back to edit mode, reports the annotation as created to its change
 * handler and selects it on its page.
 */
package com.belsatro.jadice.swing.internal.annotation.wranglers;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.AnnotationPageSegmentEvent;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.swing.annotation.AnnotationTool;
import com.belsatro.jadice.swing.internal.tool.Gesture;
import com.belsatro.jadice.swing.tool.EditEvent;
import com.belsatro.jadice.swing.tool.KeyEditEvent;
import com.belsatro.jadice.swing.tool.MouseEditEvent;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.SwingUtilities;

public class CreateAnnotationGesture extends Gesture {

  private final Annotation toBeCreated;

  private final AnnotationTool annotationTool;

  private final Page page;

  protected Point2D startingPoint;

  protected CreateAnnotationGesture(AnnotationTool annotationTool, Page page, Annotation toBeCreated, Point2D startingPoint) {
    this.annotationTool = annotationTool;
    this.toBeCreated = toBeCreated;
    this.page = page;
    this.startingPoint = startingPoint;
  }

  public void handle(MouseEditEvent e) {
  }

  public boolean shallFinish(EditEvent e) {
    if (e.getID() == MouseEvent.MOUSE_MOVED) {
      return true;
    }

    if (e.getID() == MouseEvent.MOUSE_RELEASED) {
      // These casts rely on each event ID arriving with its matching class: mouse IDs come as
      // MouseEditEvent and key IDs as KeyEditEvent.
      if (SwingUtilities.isLeftMouseButton(((MouseEditEvent) e).getInputEvent())) {
        return true;
      }
    }

    if (e.getID() == KeyEvent.KEY_PRESSED) {
      if (((KeyEditEvent) e).getKeyCode() == KeyEvent.VK_ESCAPE) {
        return true;
      }
    }

    return false;
  }

  /**
   * The annotation to be created.
   * 
   * @return toBeCreated
   */
  public Annotation getAnnotation() {
    return this.toBeCreated;
  }

  /**
   * The same steps run whether accepted is true or false. The mode is reset before the creation
   * event fires, and the annotation is selected last.
   */
  public void finish(boolean accepted) {
    AnnotationTool at = this.annotationTool;

    if (at.isResetAnnotationModeAfterCreation()) {
      at.setEditMode();
    }

    if (this.toBeCreated.getChangeHandler() != null) {
      this.toBeCreated.getChangeHandler().handleAnnotationChange(this.toBeCreated, null,
          AnnotationPageSegmentEvent.EventType.STATE_CREATED, null, null);
    }

    this.annotationTool.select(this.toBeCreated, this.page);
  }
}
