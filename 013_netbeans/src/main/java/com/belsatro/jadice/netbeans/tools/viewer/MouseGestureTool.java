/*
 * Adds mouse-gesture page navigation to a page view. Mouse events from edit events go to a
 * MouseGestureSupport receiver. Its listener callbacks claim and release exclusive tool control,
 * track the drawn path for optional rendering, and pass a recognized gesture to handleGesture.
 * There, direction strings such as "E" or "ES" become page moves, rotations or document commands.
 */
package com.belsatro.jadice.netbeans.tools.viewer;

import com.belsatro.jadice.appbase.commands.OpenDocumentFromFileCommand;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.render.BaseRenderSettings;
import com.belsatro.jadice.document.render.BaseRenderSettings.Rotation;
import com.belsatro.jadice.swing.ViewComponent;
import com.belsatro.jadice.swing.commands.RemoveDocumentFromPageViewCommand;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.jadice.swing.tool.EditEvent;
import com.belsatro.jadice.swing.tool.RenderParameters;
import com.belsatro.jadice.swing.tool.Tool;
import com.belsatro.util.swing.action.Context;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;

public class MouseGestureTool extends Tool {

  /**
   * Owns the gesture state and notifies the listener registered in the constructor.
   */
  private final MouseGestureSupport mouseGestureSupport = new MouseGestureSupport();
  /**
   * Created after the listener is added, so every event it processes reaches that listener.
   */
  private final MouseEventReceiver eventReceiver;

  private boolean showGesturePath = false;
  /**
   * Holds the recognizer's own path object while a gesture is in progress, and is null otherwise;
   * render() draws it only when non-null.
   */
  private GeneralPath path;

  /**
   * Construct a MouseGestureTool
   */
  public MouseGestureTool() {
    super();
    mouseGestureSupport.addMouseGestureListener(new MouseGestureListener() {

      public void mouseGestureRecognized(Component source, String gesture, GeneralPath path) {
        // Releases exclusive control taken in mouseGestureInProgress so other tools get events
        // again.
        getManager().setNonExclusive(MouseGestureTool.class);
        // The recognizer resets its path after this callback returns, so the stored reference is
        // dropped first.
        MouseGestureTool.this.path = null;
        if (showGesturePath)
          getManager().getViewComponent().repaint();
        handleGesture(source, gesture, path);
      }

      public void mouseGestureInProgress(Component source, String gesture, GeneralPath path) {
        // Claimed on the first progress callback so other tools do not react to the same drag.
        if (!getManager().isExclusive())
          getManager().setExclusive(MouseGestureTool.class);
        MouseGestureTool.this.path = path;
        // Repainting only the path bounds limits the redraw area while dragging.
        if (showGesturePath)
          getManager().getViewComponent().repaint(path.getBounds());
      }

      public void mouseGestureAborted() {
        getManager().setNonExclusive(MouseGestureTool.class);
        path = null;
        if (showGesturePath)
          getManager().getViewComponent().repaint();
      }
    });
    eventReceiver = mouseGestureSupport.createEventReceiver();
  }

  @Override
  protected void handleEditEvent(boolean isActive, EditEvent e) {
    // Only mouse events matter; the receiver itself ignores all but drags and releases.
    if (e.getInputEvent() instanceof MouseEvent) {
      eventReceiver.processMouseEvent((MouseEvent) e.getInputEvent());
    }
  }

  /**
   * Handles a gesture
   * 
   * @param source
   *          the source component
   * @param gesture
   *          the gesture descriptor
   * @param path
   *          the path of the gesture
   */
  protected void handleGesture(Component source, String gesture, GeneralPath path) {
    ViewComponent vc = getManager().getViewComponent();
    Document doc = vc.getDocument();

    // Gestures do nothing without a document or when the view is not a PageView.
    if (doc != null && vc instanceof PageView) {
      PageView pv = (PageView) vc;

      if (gesture.equals("E")) { // east, next page //$NON-NLS-1$
        // The index is clamped to the last page, e.g. with 10 pages, index 9 plus one stays at 9.
        pv.setCurrentPageIndex(Math.min(pv.getCurrentPageIndex() + 1, doc.getPageCount() - 1));
      } else if (gesture.equals("W")) { // west, previous page //$NON-NLS-1$
        pv.setCurrentPageIndex(Math.max(pv.getCurrentPageIndex() - 1, 0));
      } else if (gesture.equals("EW")) { // east-west, last page //$NON-NLS-1$
        pv.setCurrentPageIndex(doc.getPageCount() - 1);
      } else if (gesture.equals("WE")) { // west-east, first page //$NON-NLS-1$
        pv.setCurrentPageIndex(0);
      } else if (gesture.equals("ES")) { // east-south, rotate right //$NON-NLS-1$
        BaseRenderSettings brs = pv.getCurrentPageControls().getBaseRenderSettings();
        // Steps to the next rotation constant by ordinal and wraps from ROT_270 to ROT_000. This
        // relies on the enum being declared in clockwise order.
        brs.setRotation(brs.getRotation() == Rotation.ROT_270 ? Rotation.ROT_000 : Rotation.values()[brs.getRotation().ordinal() + 1]);
      } else if (gesture.equals("WS")) { // west-south, rotate left //$NON-NLS-1$
        BaseRenderSettings brs = pv.getCurrentPageControls().getBaseRenderSettings();
        // Steps to the previous ordinal and wraps from ordinal 0 to ROT_270.
        brs.setRotation(brs.getRotation().ordinal() == 0 ? Rotation.ROT_270 : Rotation.values()[brs.getRotation().ordinal() - 1]);
      } else if (gesture.equals("SE")) { // south-east, remove document
        new RemoveDocumentFromPageViewCommand().execute(Context.get(pv));
      } else if (gesture.equals("SW")) { // south-west, open document
        new OpenDocumentFromFileCommand().execute(Context.get(pv));
      }
    }
  }

  @Override
  protected void render(RenderParameters parameters, boolean isActive) {
    if (showGesturePath && null != path) {
      Graphics2D g2 = parameters.getGraphics();
      Rectangle b = parameters.getRenderedPageBounds();
      // Shifts the graphics by the rendered page origin so the path lands in view coordinates. The
      // translation is undone afterwards so later rendering is not offset.
      g2.translate(-b.x, -b.y);
      g2.setColor(Color.GREEN);
      g2.draw(path);
      g2.translate(b.x, b.y);
    }
  }

  /**
   * When enabled, the path is repainted during a gesture and cleared when the gesture ends.
   */
  public void setShowGesturePath(boolean showGesturePath) {
    this.showGesturePath = showGesturePath;
  }

  public boolean isShowGesturePath() {
    return showGesturePath;
  }
}
