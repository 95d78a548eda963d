/*
 * Paints a translucent blue highlight over marked content on the rendered page. The shape comes
 * from one of two paths. setMarkedContentReferences stores references and sets calledFromInside;
 * each later render then rebuilds the shape in getHighlight from all page elements accepted
 * through those references. setHighlight, used by the finder tool, sets a shape directly and
 * repaints only when it changed. A mouse click clears the references and the shape.
 */
package com.belsatro.jadice.swing.internal.tool.ls;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.internal.model.RenderElement;
import com.belsatro.jadice.document.internal.model.ls.marked.StartMarker;
import com.belsatro.jadice.document.internal.model.ls.tree.MarkedContentReference;
import com.belsatro.jadice.document.internal.model.ls.utils.MarkedContentProcessor;
import com.belsatro.jadice.swing.tool.MouseEditEvent;
import com.belsatro.jadice.swing.tool.RenderParameters;
import com.belsatro.jadice.swing.tool.Tool;
import com.belsatro.util.base.Colors;
import com.belsatro.util.base.Objects;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.List;

/**
 * This tool gets a list of {@link MarkedContentReference}s. All marked contents targeted by these references are
 * collected on the rendered page and highlighted.
 * <p>
 * @deprecated
 */
@Deprecated
public class MarkedContentHighlighterTool extends Tool implements MarkedContentHighlighter {

  /**
   * the marked content references highlighted by this tool
   */
  private List<MarkedContentReference> markedContentReferences = null;

  /**
   * Shape in base coordinates that render fills and outlines; null means nothing is drawn.
   */
  private Shape currentHighlight;

  /**
   * Once set by setMarkedContentReferences it is not reset in this class, so every later render
   * recomputes the shape from the stored references.
   */
  private boolean calledFromInside;

  @Override
  @Deprecated
  public void setMarkedContentReferences(
      final List<MarkedContentReference> markedContentReferences ) {
    this.markedContentReferences = markedContentReferences;
    this.currentHighlight = null;
    this.calledFromInside = true;
    this.getManager().getViewComponent().repaint();
  }
    
  @Override
  protected void render( final RenderParameters parameters, boolean background ) {
    // Works on a copy of the graphics so the transform, color and stroke changes do not leak to
    // other painters; the copy is disposed at the end.
    final Graphics2D g = (Graphics2D)parameters.getGraphics().create();
    
    if ( this.calledFromInside ) {
      getHighlight( parameters );
    }
    
    
    if ( this.currentHighlight != null ) {
      // Moves the copy into base coordinates, the space the highlight shape is stored in.
      g.transform( parameters.getRenderControls().getBaseRenderSettings()
          .getAffineTransform() );
      g.setColor( Colors.alpha( Color.BLUE, 0.02f ) );
      g.fill( this.currentHighlight );

      g.setColor( Colors.alpha( Color.BLUE, 0.25f ) );
      // The 1.5-unit device width is converted to base units so the outline keeps the same
      // on-screen thickness at any zoom.
      g.setStroke( new BasicStroke(
          (float)parameters.getRenderControls().getBaseRenderSettings()
              .deviceToBase( 1.5 ) ) );
      g.draw( this.currentHighlight );
    }
    g.dispose();
  }

  /**
   * Retrieve bound boxes of the given {@link MarkedContentReference}s target. Use those bound boxes for highlighting
   * all over the page.
   * 
   * @param parameters
   */
  private void getHighlight( final RenderParameters parameters ) {
		final Page page = parameters.getPage();

		// With no references, for example after a click, the previous highlight is kept untouched.
		if (null == this.markedContentReferences) {
			return;
		}

		final GeneralPath gp = new GeneralPath(GeneralPath.WIND_NON_ZERO);

		new MarkedContentProcessor() {
			@Override
			protected void startMarkedContent(
					final List<StartMarker> markedContentStack, final AffineTransform userSpaceTransform) {
			}

			@Override
			protected void process( final PageSegment segment,
					final RenderElement last,
					final List<StartMarker> markedContentStack,
					final AffineTransform userSpaceTransform ) {
				// Appends the transformed bounding box of each element the processor hands over,
				// so the highlight is the union of those boxes.
				gp.append(
						userSpaceTransform.createTransformedShape(last
								.getBoundingBox() ), false );
			}

			@Override
			protected void endMarkedContent(
					final List<StartMarker> markedContentStack, final AffineTransform userSpaceTransform) {
			}

			@Override
			protected boolean matchMarkedContent( final StartMarker marker ) {
				// Accepts a marker when any stored reference targets its id, through a linear scan
				// of all references for each marker.
				for ( final MarkedContentReference mcr : MarkedContentHighlighterTool.this.markedContentReferences ) {
					if ( mcr.getTarget().equals( marker.getMarkedContentID() ) ) {
						return true;
					}
				}
				return false;
			}
		}.process(page);

		this.currentHighlight = gp;
	}

  @Override
  protected void handleMouseClicked( final MouseEditEvent event,
      final boolean consumed ) {
    this.markedContentReferences = null;
    this.currentHighlight = null;
    this.getManager().getViewComponent().repaint();
  }

  /**
   * Used by the {@link MarkedContentFinderTool} for setting the shape to highlight.
   * 
   * @param segments the shape to highlight
   * @param page the page to repaint
   */
  protected void setHighlight( final Shape segments, final Page page ) {
    // Skips the repaint when the same shape is set again, for example on repeated mouse moves over
    // one element.
    if ( !Objects.equals( this.currentHighlight, segments ) ) {
      this.currentHighlight = segments;
      this.getManager().repaint( page );
    }
  }
}
