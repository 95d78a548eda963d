/*
 * Gives an annotation that lies wholly outside its page a small icon marker placed on the page.
 * The constructor builds the marker only when the annotation's bounding box does not intersect the
 * page rectangle; otherwise getRepresentation returns null. On each axis the marker is pinned to
 * the nearest page edge. Activating opens an OutOfBoundsAnnotationRenderer at the top-left of the
 * view's visible area.
 */
package com.belsatro.jadice.swing.internal.annotation;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.AnnotationPageSegment;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.util.GraphicsEnvironment;
import com.belsatro.jadice.swing.ViewComponent;
import com.belsatro.jadice.swing.internal.annotation.editors.AnnotationHoverEditor;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.swing.effect.EffectLayout;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Presents an annotation out of the bounds of the current page position.
 * 
 */
public class AnnotationPresenter implements Presenter {

  /**
   * Represents the out of page bounds annotation
   */
  private class AnnoRepresentation implements Representation {

    /**
     * Position in document units, with the size being the icon size converted from screen pixels.
     */
    private final Rectangle2D representationBounds;

    private AnnoRepresentation(Rectangle2D pageRect) {
      Rectangle2D mySize = AnnotationPageSegment.getAnnotationRenderer(annotation).getBoundingBox();
      float restX = 0f;
      float restY = 0f;
      // Converts screen pixels to document units: with a document base resolution B and a screen
      // of S dpi, a 16-pixel icon spans 16·B/S units.
      float scaleFact = Document.BASE_RESOLUTION / (float) GraphicsEnvironment.getScreenResolution();
      float width = getVisualization().getIconWidth() * scaleFact;
      float height = getVisualization().getIconHeight() * scaleFact;
      // A coordinate inside the page is kept, one past the far edge becomes the edge minus the
      // icon size, and a negative one becomes 0; for example, page width 600, box x 650 and icon
      // width 12 give restX 588.
      if (mySize.getX() >= 0 && mySize.getX() < pageRect.getWidth()) {
        restX = (float) mySize.getX();
      } else if (mySize.getX() > pageRect.getWidth()) {
        restX = (float) pageRect.getWidth() - width;
      } else if (mySize.getX() < 0) {
        restX = 0;
      }
      if (mySize.getY() >= 0 && mySize.getY() < pageRect.getHeight()) {
        restY = (float) mySize.getY();
      } else if (mySize.getY() > pageRect.getHeight()) {
        restY = (float) pageRect.getHeight() - height;
      } else if (mySize.getY() < 0) {
        restY = 0;
      }
      representationBounds = new Rectangle2D.Float(restX, restY, width, height);
    }

    @Override
    public Rectangle2D getBounds() {
      return representationBounds;
    }

    @Override
    public Icon getVisualization() {
      return AnnotationHoverEditor.EDITOR_ICONS.getIcon("renderAnnotationColored");
    }
  }

  private AnnoRepresentation representation = null;
  private final Annotation   annotation;

  public AnnotationPresenter(Annotation annotation, Rectangle2D pageRect) {
    this.annotation = annotation;
    // Only an annotation whose box misses the page entirely gets a representation; one that
    // overlaps even partly is drawn normally and gets none.
    if (!pageRect.intersects(AnnotationPageSegment.getAnnotationRenderer(annotation).getBoundingBox())) {
      representation = new AnnoRepresentation(pageRect);
    }
  }

  @Override
  public Representation getRepresentation() {
    return representation;
  }

  @Override
  public void activatePresentation(JComponent cmpt) {
    // The component is cast both to ViewComponent and to PageView, so it must be a page view or a
    // ClassCastException follows.
    ViewComponent vc = (ViewComponent) cmpt;
    OutOfBoundsAnnotationRenderer anno = new OutOfBoundsAnnotationRenderer(vc, annotation);
    Rectangle viewRect = ((PageView) vc).getVisibleRect();
    anno.setLocation(new Point(viewRect.x, viewRect.y));
    // The renderer always opens at a fixed 300 by 200 size, whatever the view's size.
    anno.setSize(300, 200);
    anno.setEnabled(true);
    anno.setCursor(Cursor.getDefaultCursor());
    anno.show(vc, EffectLayout.Constraints.absolute());
  }

  @Override
  public void closePresentation(JComponent cmpt) {
  }
}
