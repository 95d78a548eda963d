/*
 * Supplies handles, drag gestures and a context-menu action for arrow annotations, building on the
 * line wrangler. getHandles exposes the two line points as indices 0 and 1 and, while
 * arrowHeadHandleEnabled is set, the first head-edge point as index 2. createDragHandleGesture
 * returns a gesture that turns drags of index 2 into a new head length and head angle and passes
 * every other index to the line gesture. contribute adds an action that swaps the endpoints of
 * each selected arrow the user may change.
 */
package com.belsatro.jadice.swing.internal.annotation.wranglers;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.ArrowAnnotation;
import com.belsatro.jadice.annotation.auth.Permission;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.util.GraphicsEnvironment;
import com.belsatro.jadice.swing.annotation.AnnotationTool;
import com.belsatro.jadice.swing.internal.annotation.editors.SwingAnnotationEditor;
import com.belsatro.jadice.swing.internal.tool.Gesture;
import com.belsatro.jadice.swing.internal.tool.Handle;
import com.belsatro.jadice.swing.tool.EditEvent;
import com.belsatro.jadice.swing.tool.MouseEditEvent;
import com.belsatro.util.swing.menu.ContributionContext;
import com.belsatro.util.swing.menu.MenuBuilder;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * Wrangler for the
 * {@link com.belsatro.jadice.annotation.ArrowAnnotation}.
 * <p />
 * 
 * This wrangler is a specialization of the {@link LineAnnotationWrangler} and
 * enables defining the arrow's head.
 */
public class ArrowAnnotationWrangler extends LineAnnotationWrangler {

	/**
	 * When {@code true} the pointer offers a handle for changing the arrow
	 * head. When {@code false} no handle is shown (but there is always a
	 * change arrow head context menu).
	 */
	private boolean arrowHeadHandleEnabled = true;


  public class DragHandleAnnotationGesture
      extends DragHandleLineGesture {
    private final ArrowAnnotation annotation;

    public DragHandleAnnotationGesture(ArrowAnnotation annotation, Handle handle) {
      super (annotation, handle);
      this.annotation = annotation;
    }
    
    @Override
    public void handle (MouseEditEvent e) {
      if(!e.hasPageContext())
        return;
      
      // Index 2 is the head-edge handle from getHandles. Drags of it only take effect while the
      // flag is set, so clearing the flag during a drag makes further moves do nothing.
      switch (handle.getIndex ()) {
        case 2:
          if (arrowHeadHandleEnabled) {
            Point2D newHead = e.getConstrainedDocumentPoint ();
            Point2D p2 = annotation.getP2 ();
            Point2D p1 = annotation.getP1 ();
            double x = p2.getX () - p1.getX ();
            double y = p2.getY () - p1.getY ();
            // A zero-length shaft has no direction and would divide by zero below, so the drag is
            // ignored.
            if ((x != 0) || (y != 0)) {
              
              // asin only covers -90..90 degrees, so for negative x the angle is mirrored with PI
              // minus it to get the full shaft direction; p1 (0,0) and p2 (100,0) give 0.
              double asinOld = Math.asin (y / Math.sqrt ((x * x) + (y * y)));
              if (x < 0) {
                asinOld = Math.PI - asinOld;
              }
              
              // The head length is the distance from the dragged point to the tip p2. It is stored
              // either as a percentage of the shaft length or scaled by screen resolution over
              // Document.BASE_RESOLUTION. Example: shaft length 100, p2 (100,0) and pointer
              // (90,10) give d of about 14.14, so 14 percent.
              double d = newHead.distance (p2);
              
              if (annotation.isHeadLengthInPercent ())
                annotation.setHeadLength((int) Math.round ((d / Math.sqrt ((x * x) + (y * y))) * 100));
              else {
                annotation.setHeadLength ((int) Math.round ((d / Document.BASE_RESOLUTION) * GraphicsEnvironment.getScreenResolution ()));
              }
              
              // The new head direction runs from the dragged point to the tip. If the point lies
              // on the tip, no angle can be derived and only the length changes.
              x = p2.getX () - newHead.getX ();
              y = p2.getY () - newHead.getY ();
              if ((x != 0) || (y != 0)) {
                
                double asinNew = Math.asin (y / Math.sqrt ((x * x) + (y * y)));
                if (x < 0) {
                  asinNew = Math.PI - asinNew;
                }
                
                // The angle is the absolute difference of the two directions in whole degrees. In
                // the example above asinNew is -45 degrees, so the head angle becomes 45.
                annotation.setHeadAngle ((int) Math.round ((Math.abs (asinOld - asinNew) * 180) / Math.PI));
              }
            }
          }
          break;
        default:
          super.handle (e);
      }
    }
  }

	@Override
	public Gesture createDragHandleGesture (Annotation annotation, EditEvent e,
			Handle handle) {
    return new DragHandleAnnotationGesture (verifyAndCast (annotation, ArrowAnnotation.class), handle);
	}


	@Override
	public Handle[] getHandles (Annotation annotation,
			RenderControls renderControls) {
	  
	  // Annotations the user may not change get no handles at all, so none of their points can be
	  // dragged.
	  if (! Permission.isChangeAllowed (annotation)) {
	    return EMPTY_HANDLE;
	  }

		ArrowAnnotation l = verifyAndCast (annotation, ArrowAnnotation.class);
		Point2D[] pa = l.getPoints ();
		Point2D[] pe = l.getHeadEdges ();
		// These indices must match the switch in DragHandleAnnotationGesture: 0 and 1 are the line
		// points and 2 is the first head edge.
		if (arrowHeadHandleEnabled) {
			return new Handle[] {
					new Handle (pa[0].getX (), pa[0].getY (), 0,
							Handle.Type.PRIMARY, Cursor.HAND_CURSOR),
					new Handle (pa[1].getX (), pa[1].getY (), 1,
							Handle.Type.PRIMARY, Cursor.HAND_CURSOR),
					new Handle (pe[0].getX (), pe[0].getY (), 2,
							Handle.Type.SECONDARY, Cursor.HAND_CURSOR) };
		}

		return new Handle[] {
				new Handle (pa[0].getX (), pa[0].getY (), 0, Handle.Type.PRIMARY,
						Cursor.HAND_CURSOR),
				new Handle (pa[1].getX (), pa[1].getY (), 1, Handle.Type.PRIMARY,
						Cursor.HAND_CURSOR) };
	}

	/**
	 * Adds a "switch arrow head" action to the context menu.
	 */
	@Override
	public void contribute (ContributionContext context, MenuBuilder builder,
			final SwingAnnotationEditor c, final List<Annotation> selection) {
		// A single unchangeable arrow in the selection disables the whole action; non-arrow
		// annotations do not affect it.
		boolean alloweToChangeArrowHead = true;
		
		for(Annotation annotation : selection) {
			if(annotation instanceof ArrowAnnotation) {
				if(! Permission.isChangeAllowed (annotation)) {
					alloweToChangeArrowHead = false;
					break;
				}
			}
		}
		
		AbstractAction action = new AbstractAction( AnnotationTool.BUNDLE.getString ("ArrowAnnotationWrangler.switch-arrow-head")) { //$NON-NLS-1$

			private static final long serialVersionUID = 1l;

			public void actionPerformed (ActionEvent e) {
				// Permission is checked again when the action runs. Swapping P1 and P2 reverses
				// each arrow's direction.
				for (Annotation a : selection) {
					if (a instanceof ArrowAnnotation) {
					  if (Permission.isChangeAllowed (a)) {
  						ArrowAnnotation l = (ArrowAnnotation) a;
  						Point2D p = l.getP1 ();
  						l.setP1 (l.getP2 ());
  						l.setP2 (p);
					  }
					}
				}
			}
		};
		action.setEnabled (alloweToChangeArrowHead);
		
		builder.installAction ("annotation", action); //$NON-NLS-1$
	}

	/**
	 * Returns the field {@link #arrowHeadHandleEnabled}.
	 */
	public boolean isArrowHeadHandleEnabled () {
		return arrowHeadHandleEnabled;
	}

	/**
	 * Sets the field {@link #arrowHeadHandleEnabled}.
	 */
	public void setArrowHeadHandleEnabled (boolean arrowHeadHandleEnabled) {
		this.arrowHeadHandleEnabled = arrowHeadHandleEnabled;
	}
}
