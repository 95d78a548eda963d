package com.belsatro.jadice.swing.internal.annotation.wranglers;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.AnnotationWrangler;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.swing.annotation.AnnotationTool;
import com.belsatro.jadice.swing.internal.annotation.editors.SwingAnnotationEditor;
import com.belsatro.jadice.swing.internal.tool.Gesture;
import com.belsatro.jadice.swing.internal.tool.Handle;
import com.belsatro.jadice.swing.internal.tool.Handles;
import com.belsatro.jadice.swing.tool.EditEvent;
import com.belsatro.jadice.swing.tool.KeyEditEvent;
import com.belsatro.jadice.swing.tool.MouseEditEvent;
import com.belsatro.jadice.swing.tool.MouseWheelEditEvent;
import com.belsatro.jadice.swing.tool.RenderParameters;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.menu.ContributionContext;
import com.belsatro.util.swing.menu.MenuBuilder;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

/**
 * An {@link AnnotationWrangler} deals with the living of an annotation, e.g. how it is created,
 * interacted and which controls allow to modify the annotation.
 * 
 */
public abstract class SwingAnnotationWrangler extends AnnotationWrangler {

  private static final Logger LOGGER = LoggerFactory.getLogger(SwingAnnotationWrangler.class);

  /**
   * To avoid memory allocation, we use this constant array when there are no handles.
   */
  public static final Handle[] EMPTY_HANDLE = new Handle[0];

  /**
   * Returns an {@link SwingAnnotationWrangler} instance for the given type of annotation.
   * <p>
   * If an error occured during the creation of the wrangler, <code>null</code> is returned.
   * For example, such errors can be cause by a class instance which is not an
   * {@link SwingAnnotationWrangler}.
   * </p>
   * 
   * @param annotation
   *          The annotation to retrieve the wrangler for.
   * @return The wrangler or <code>null</code> if something went wrong.
   */
  public static <T extends Annotation> SwingAnnotationWrangler get(Annotation annotation) {

    // A null annotation or type yields null without logging.
    if (null == annotation || null == annotation.getType()) {
      return null;
    }

    if (annotation.getType().getWranglerFactory() == null) {
      LOGGER.error("No wrangler defined for the annotation type " + annotation.getType().getName() + " in annotation profile "
          + annotation.getType().getAnnotationProfile().getName());
      return null;
    }

    // Every call asks the factory to create a wrangler; nothing here caches the result.
    AnnotationWrangler wrangler = annotation.getType().getWranglerFactory().create();

    // Subclasses of SwingAnnotationWrangler are accepted. Any other wrangler is logged and turned
    // into null, so callers must handle a null result.
    if (!SwingAnnotationWrangler.class.isAssignableFrom(wrangler.getClass())) {
      LOGGER.error("The class " + wrangler.getClass() + " defined as the annotation wrangler for the annotation type "
          + annotation.getType().getName() + " in annotation profile " + annotation.getType().getAnnotationProfile().getName()
          + " is not a SwingAnnotationWrangler ");
      return null;
    }

    return (SwingAnnotationWrangler) wrangler;
  }

  /**
   * Returns an array of all handles the given annotation has in page space. This collection is used
   * to paint the handles, to search for one near a testpoint and to detect a modification of one of
   * the handles.
   * 
   * <p>
   * The default implementation returns an empty array.
   * </p>
   * 
   * @param annotation
   *          The annotation the request concerns
   * @param rc
   *          The annotations' render controls.
   * @return An array of handles in page space and current zoom level containing. If the annotation
   *         has no handles, always return an empty array (<code>Handle[0]</code>) - never return
   *         <code>null</code>. Also if the array or the single handle return contain null, a
   *         {@link NullPointerException} will be thrown.
   */
  protected Handle[] getHandles(Annotation annotation, RenderControls rc) {
    // Wranglers without handles return this shared zero-length array. Having no elements, it gives
    // callers nothing to alter.
    return EMPTY_HANDLE;
  }

  /**
   * Creates the gesture used to drag/modify a specific handle.
   * 
   * @param annotation
   *          The annotation to edit.
   * @param editEvent
   *          The event which initiated the gesture. This event is still being processed, i.e.
   *          neither be consumed nor ignored!
   * @param activeHandle
   *          The handle initiating the transformation. The handle's
   *          {@link Handle#getData(String) user data} may contain additional information.
   * @return A newly created gesture.
   */
  protected abstract Gesture createDragHandleGesture(Annotation annotation, EditEvent editEvent, Handle activeHandle);

  /**
   * Creates the gesture used to create a new annotation. Every tool that deals with creating new
   * annotations must create these classes.
   * 
   * @param tool
   *          The tool whose menu got activated.
   * @param page
   *          The page the new annotation is created for.
   * @param annotation
   *          The annotation to edit.
   * @param startEvent
   *          The event on which to start the interaction. This event is already consumed, so no
   *          other tool will receive it.
   * @return A newly created gesture.
   */
  public abstract Gesture createCreateAnnotationGesture(AnnotationTool tool, Page page, Annotation annotation, MouseEditEvent startEvent);

  /**
   * Returns the handle which is under the given <code>testPoint</code>.
   * 
   * <p>
   * The code is a call to {@link Handles#findHandleAt Handles.findHandleAt(
   * testPoint, rc, getHandles( a, rc ))}.
   * </p>
   * 
   * @param a
   *          The annotation to check for.
   * @param testPoint
   *          The point to test for in local page coordinates and current zoom level.
   * @param rc
   *          The annotation's render controls.
   * @return The handle found near the test point or <code>null</code> if no handle was found.
   */
  public Handle getHandleAt(Annotation a, Point2D testPoint, RenderControls rc) {
    // A null annotation yields no handle, and getHandles is not called.
    if (a == null) {
      return null;
    }
    return Handles.findHandleAt(testPoint, rc, getHandles(a, rc));
  }

  /**
   * Verfies the <code>Class</code> of the specified <code>annotation</code> is assignable from
   * the specified <code>toBeVerified</code> <code>Class</code> and returns the annotation
   * casted to the given class.
   * 
   * @param <T>
   *          The verified class.
   * @param annotation
   *          The instance which is verified.
   * @param toBeVerified
   *          The class to be verfied of the annotation.
   * @return The <code>annotation</code> casted to <code>T</code>.
   */
  @SuppressWarnings("unchecked")
  protected static <T extends Annotation> T verifyAndCast(Annotation annotation, Class<T> toBeVerified) {
    // A null annotation fails at getClass with NullPointerException. Instances of subclasses of
    // toBeVerified pass the check.
    if (!toBeVerified.isAssignableFrom(annotation.getClass())) {
      throw new IllegalArgumentException("Wrong type of annotation for this wrangler");
    }
    // The check above makes this unchecked cast hold at run time.
    return (T) annotation;
  }

  /**
   * Finds out if the given point is selection spot of the given annotation. If the given point does
   * not lie directly on the contour of the annotation, but within a specified distance from it, the
   * point is also regarded as a selection point.
   * 
   * @param a
   *          The annotation to test the point for.
   * @param testPoint
   *          The point to test in page space.
   * @param tolerance
   *          The extra distance, the point should be permitted to lie away from the annotations
   *          contour .
   * @param filled
   *          Indicates whether the annotation's shape is filled or not. If this is
   *          <code>true</code>, the points on the inside of the shape are treated as selection
   *          spots.
   * @param zoomLevel
   *          The zoom factor currently active for the corresponding tool, in percent.
   * @return <code>true</code> if the annotation is a selection point, <code>false</code>
   *         otherwise.
   */
  @Override
  public abstract boolean isSelectionPoint(Annotation a, Point2D testPoint, int tolerance, boolean filled, int zoomLevel);

  /**
   * Paints the decorations of the given annotation when it is selected. The default is to paint its
   * handles.
   * 
   * @param a
   *          The selected annotation to be painted.
   * @param params
   *          The render controls, used to transform the handles to page coordinates.
   */
  public void paintSelectedDecoration(Annotation a, RenderParameters params) {
    Handle[] handles = getHandles(a, params.getRenderControls());
    // Also tolerates a null array, although getHandles is documented never to return one. Nothing
    // is painted when there are no handles.
    if (handles == null || handles.length == 0) {
      return;
    }
    AnnotationTool.paintHandles(handles, params);
  }

  /**
   * Extends the context tool bar with snap-ins specific to an annotation type.
   * <p>
   * Implementations are free to ignore the passed in <code>annotationEditor</code> but are
   * expected to honour the <code>previousEdit</code> rectangle. If it is unchanged from the
   * previous call the tool bar should be left as is. Moving the tool bar would be an irritating
   * deviation from the last update.
   * </p>
   * 
   * @param annotationEditor
   *          The editor for the specific annotation. This is guaranteed to be the same as from the
   *          last {@link #handleEditEvent(EditEvent, Annotation, SwingAnnotationEditor)} event
   *          targeted at the given annotation.
   * @param rc
   *          The {@link RenderControls} to calculate the transformation into device space from.
   * @param previousEdit
   *          The rectangle in physical coordinates of the documents last edit (or
   *          <code>null</code> if not known).
   * @return A list of components providing context menu snap-ins.
   */
  public List<? extends JComponent> createContextToolbarSnapIns(SwingAnnotationEditor annotationEditor, RenderControls rc,
      Rectangle previousEdit) {
    // The default adds no snap-ins. Collections.emptyList is immutable, so callers must not add to
    // the returned list.
    return Collections.emptyList();
  }

  /**
   * Extends the context menu with items specific to an annotation type.
   * 
   * @param context
   *          The menu context information.
   * @param builder
   *          The menu builder to do the actual construction work.
   * @param editor
   *          The editor this context menu is built for. If this is <code>null</code>, no
   *          operation should be performed if the editor is required.
   * @param selection
   *          The annotations currently selected.
   */
  public void contribute(ContributionContext context, MenuBuilder builder, SwingAnnotationEditor editor, List<Annotation> selection) {

  }

  /**
   * Handles the given edit event which is addressed to the annotation.
   * 
   * @param e
   *          The event to handle.
   * @param a
   *          The annotation to handle this event for.
   * @param editor
   *          The sending annotation editor.These editor is guaranteed to be the common editor of
   *          the annotation
   */
  public void handleEditEvent(EditEvent e, Annotation a, SwingAnnotationEditor editor) {
    // MouseEditEvent is tested first, so any event of that class ends in this switch whatever its
    // ID. Mouse IDs not listed here are dropped.
    if (e instanceof MouseEditEvent) {
      switch (e.getID()) {
      case MouseEvent.MOUSE_CLICKED:
        mouseClicked((MouseEditEvent) e, a, editor);
        return;
      case MouseEvent.MOUSE_PRESSED:
        mousePressed((MouseEditEvent) e, a, editor);
        return;
      case MouseEvent.MOUSE_RELEASED:
        mouseReleased((MouseEditEvent) e, a, editor);
        return;
      case MouseEvent.MOUSE_MOVED:
        mouseMoved((MouseEditEvent) e, a, editor);
        return;
      case MouseEvent.MOUSE_ENTERED:
        mouseEntered((MouseEditEvent) e, a, editor);
        return;
      case MouseEvent.MOUSE_EXITED:
        mouseExited((MouseEditEvent) e, a, editor);
        return;
      case MouseEvent.MOUSE_DRAGGED:
        mouseDragged((MouseEditEvent) e, a, editor);
        return;
      default:
        // unknown: ignore
        return;
      }

    } else if (e instanceof MouseWheelEditEvent) {
      // Wheel events are passed on without checking their ID.
      mouseWheelMoved((MouseWheelEditEvent) e, a, editor);
      return;
    } else if (e instanceof KeyEditEvent) {
      // Key events with other IDs are dropped, as are events of any other class.
      switch (e.getID()) {
      case KeyEvent.KEY_PRESSED:
        keyPressed((KeyEditEvent) e, a, editor);
        return;
      case KeyEvent.KEY_RELEASED:
        keyReleased((KeyEditEvent) e, a, editor);
        return;
      case KeyEvent.KEY_TYPED:
        keyTyped((KeyEditEvent) e, a, editor);
        return;
      default:
        // unknown: ignore
        return;
      }
    }
  }

  /**
   * Handles a {@link EditEvent#MOUSE_BUTTON_PRESSED mouse-press} classified as targeted at the
   * annotation. Outside of
   * {@link #handleEditEvent(EditEvent, Annotation, SwingAnnotationEditor)}'s scope If this really
   * was consumed or not is subject to more or less educated guesses - especially if no handle is
   * under the pressed location.
   * <p>
   * The default implementation tries to start a gesture for dragging a handle.
   * </p>
   * 
   * @param e
   *          The event to react to.
   * @param a
   *          The annotation currently under the pointer.
   * @param editor
   *          The sending annotation editor.These editor is guaranteed to be the common editor of
   *          the annotation
   */
  protected void mousePressed(MouseEditEvent e, Annotation a, SwingAnnotationEditor editor) {
    // Handle lookup uses the unconstrained document point, while the gestures themselves read the
    // constrained one.
    Handle h = getHandleAt(a, e.getDocumentPoint(), e.getPageRenderControls());
    // When no handle is hit, the event is left unconsumed so other handlers can still react to the
    // press.
    if (h == null) {
      return;
    }
    // The drag gesture starts before the event is consumed.
    editor.startGesture(createDragHandleGesture(a, e, h));
    e.consume();
  }

  /**
   * Handles a {@link EditEvent#MOUSE_BUTTON_RELEASED mouse-release} classified as targeted at the
   * annotation. Outside of
   * {@link #handleEditEvent(EditEvent, Annotation, SwingAnnotationEditor)}'s scope If this really
   * was consumed or not is subject to more or less educated guesses.
   * <p>
   * The default implementation does nothing.
   * </p>
   * 
   * @param e
   *          The event to react to.
   * @param a
   *          The annotation currently under the pointer.
   * @param editor
   *          The sending annotation editor.These editor is guaranteed to be the common editor of
   *          the annotation
   */
  protected void mouseReleased(MouseEditEvent e, Annotation a, SwingAnnotationEditor editor) {
  }

  /**
   * Handles a {@link EditEvent#MOUSE_CLICK_PERFORMED mouse-click} classified as targeted at the
   * annotation. Outside of
   * {@link #handleEditEvent(EditEvent, Annotation, SwingAnnotationEditor)}'s scope If this really
   * was consumed or not is subject to more or less educated guesses.
   * <p>
   * The default implementation does nothing.
   * </p>
   * 
   * @param e
   *          The event to react to.
   * @param a
   *          The annotation currently under the pointer.
   * @param editor
   *          The sending annotation editor.These editor is guaranteed to be the common editor of
   *          the annotation
   */
  protected void mouseClicked(MouseEditEvent e, Annotation a, SwingAnnotationEditor editor) {
  }

  /**
   * Handles a {@link EditEvent#MOUSE_DRAGGED mouse-dragged} classified as targeted at the
   * annotation. Outside of
   * {@link #handleEditEvent(EditEvent, Annotation, SwingAnnotationEditor)}'s scope If this really
   * was consumed or not is subject to more or less educated guesses.
   * <p>
   * The default implementation does nothing.
   * </p>
   * 
   * @param e
   *          The event to react to.
   * @param a
   *          The annotation currently under the pointer.
   * @param editor
   *          The sending annotation editor.These editor is guaranteed to be the common editor of
   *          the annotation
   */
  protected void mouseDragged(MouseEditEvent e, Annotation a, SwingAnnotationEditor editor) {
  }

  /**
   * Handles a {@link EditEvent#MOUSE_MOVED mouse-move} classified as targeted at the annotation.
   * Outside of
   * {@link #handleEditEvent(EditEvent, Annotation, SwingAnnotationEditor)}'s scope If this really
   * was consumed or not is subject to more or less educated guesses.
   * <p>
   * The default implementation does nothing.
   * </p>
   * 
   * @param e
   *          The event to react to.
   * @param a
   *          The annotation currently under the pointer.
   * @param editor
   *          The sending annotation editor.These editor is guaranteed to be the common editor of
   *          the annotation
   */
  protected void mouseMoved(MouseEditEvent e, Annotation a, SwingAnnotationEditor editor) {
  }

  /**
   * Handles a {@link EditEvent#MOUSE_ENTERED mouse-enter} classified as targeted at the annotation.
   * Outside of
   * {@link #handleEditEvent(EditEvent, Annotation, SwingAnnotationEditor)}'s scope If this really
   * was consumed or not is subject to more or less educated guesses.
   * <p>
   * The default implementation does nothing.
   * </p>
   * 
   * @param e
   *          The event to react to.
   * @param a
   *          The annotation currently under the pointer.
   * @param editor
   *          The sending annotation editor.These editor is guaranteed to be the common editor of
   *          the annotation
   */
  protected void mouseEntered(MouseEditEvent e, Annotation a, SwingAnnotationEditor editor) {
  }

  /**
   * Handles a {@link EditEvent#MOUSE_EXITED mouse-leave} classified as targeted at the annotation.
   * Outside of
   * {@link #handleEditEvent(EditEvent, Annotation, SwingAnnotationEditor)}'s scope If this really
   * was consumed or not is subject to more or less educated guesses.
   * <p>
   * The default implementation does nothing.
   * </p>
   * 
   * @param e
   *          The event to react to.
   * @param a
   *          The annotation currently under the pointer.
   * @param editor
   *          The sending annotation editor.These editor is guaranteed to be the common editor of
   *          the annotation
   */
  protected void mouseExited(MouseEditEvent e, Annotation a, SwingAnnotationEditor editor) {
  }

  /**
   * Handles a {@link EditEvent#MOUSE_WHEEL_MOVED mouse wheel-move} classified as targeted at the
   * annotation. This is just for symmetry as it looks highly improbable for the wrangler to affect
   * this.
   * <p>
   * The default implementation does nothing.
   * </p>
   * 
   * @param e
   *          The event to react to.
   * @param a
   *          The annotation currently under the pointer.
   * @param editor
   *          The sending annotation editor. These editor is guaranteed to be the common editor of
   *          the annotation
   */
  protected void mouseWheelMoved(MouseWheelEditEvent e, Annotation a, SwingAnnotationEditor editor) {
  }

  /**
   * Handles a {@link EditEvent#KEY_PRESSED key-press} classified as targeted at the annotation.
   * <p>
   * The default implementation does nothing.
   * </p>
   * 
   * @param e
   *          The event to react to.
   * @param a
   *          The annotation currently under the pointer.
   * @param editor
   *          The sending annotation editor. These editor is guaranteed to be the common editor of
   *          the annotation
   */
  protected void keyPressed(KeyEditEvent e, Annotation a, SwingAnnotationEditor editor) {
  }

  /**
   * Handles a {@link EditEvent#KEY_RELEASED key-release} classified as targeted at the annotation.
   * <p>
   * The default implementation does nothing.
   * </p>
   * 
   * @param e
   *          The event to react to.
   * @param a
   *          The annotation currently under the pointer.
   * @param editor
   *          The sending annotation editor. These editor is guaranteed to be the common editor of
   *          the annotation
   */
  protected void keyReleased(KeyEditEvent e, Annotation a, SwingAnnotationEditor editor) {
  }

  /**
   * Handles a {@link EditEvent#KEY_TYPED key-typed} classified as targeted at the annotation.
   * <p>
   * The default implementation does nothing.
   * </p>
   * 
   * @param e
   *          The event to react to.
   * @param a
   *          The annotation currently under the pointer.
   * @param editor
   *          The sending annotation editor. These editor is guaranteed to be the common editor of
   *          the annotation
   */
  protected void keyTyped(KeyEditEvent e, Annotation a, SwingAnnotationEditor editor) {
  }
}
