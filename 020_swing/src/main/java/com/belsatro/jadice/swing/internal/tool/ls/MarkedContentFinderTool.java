/*
 * Hit-tests marked content under the mouse on each move, highlights the enclosing marked content
 * and selects the matching node in a structure tree. handleMouseMoved walks the page with a
 * MarkedContentProcessor and keeps one path per nesting level of marked content. When an element's
 * bounding box contains the mouse point, it records the innermost marker's id and segment. When
 * that level closes, its path goes to the highlighter tool via setHighlight. lookupTreePath then
 * searches the page's StructRoot depth-first for a reference to that id, and the resulting
 * TreePath is expanded, selected and scrolled into view.
 */
package com.belsatro.jadice.swing.internal.tool.ls;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.internal.model.RenderElement;
import com.belsatro.jadice.document.internal.model.ls.LogicalStructs;
import com.belsatro.jadice.document.internal.model.ls.attrib.Attribute;
import com.belsatro.jadice.document.internal.model.ls.marked.MarkedContentId;
import com.belsatro.jadice.document.internal.model.ls.marked.StartMarker;
import com.belsatro.jadice.document.internal.model.ls.tree.MarkedContentReference;
import com.belsatro.jadice.document.internal.model.ls.tree.StructElement;
import com.belsatro.jadice.document.internal.model.ls.tree.StructElementRole;
import com.belsatro.jadice.document.internal.model.ls.tree.StructNode;
import com.belsatro.jadice.document.internal.model.ls.tree.StructRoot;
import com.belsatro.jadice.document.internal.model.ls.utils.MarkedContentProcessor;
import com.belsatro.jadice.swing.tool.MouseEditEvent;
import com.belsatro.jadice.swing.tool.Tool;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.action.ContextUtils;
import com.belsatro.util.swing.flextree.FlexibleTree;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;

import javax.swing.tree.TreePath;

/**
 * Finds the marked content under the mouse, highlights it and selects the matching node in the structure tree.
 * 
 * @deprecated
 */
@Deprecated
public class MarkedContentFinderTool extends Tool {
  /**
   * Adapts a StructRoot to the StructElement interface so lookupTreePath can recurse from the root
   * like any other element: it has a fixed Root role, no attributes, and delegates children to the
   * wrapped root.
   */
  private static class DisguisedRoot implements StructElement {
    enum DisguisedRootRole implements StructElementRole {
      Root
    }

    private final StructRoot root;

    private DisguisedRoot(final StructRoot root) {
      this.root = root;
    }

    @Override
    public StructElementRole getRole() {
      return DisguisedRootRole.Root;
    }

    @Override
    public List<StructNode> getChildren() {
      return this.root.getChildren();
    }

    @Override
    public Collection<Attribute> getAttributes() {
      return Collections.emptyList();
    }
  }

  private final static Logger LOG = LoggerFactory.getLogger( MarkedContentFinderTool.class );

  /**
   * Result of the last hit test: the id of the last start marker active at the hit element. It is
   * cleared at the start of every mouse move, so null means nothing was hit.
   */
  private MarkedContentId mcID;

  /**
   * Segment that held the hit element; it is tested together with mcID before the tree lookup.
   */
  private PageSegment pageSegment;

  /**
   * Found lazily on the first mouse move by searching the view component's context, unless
   * setFlexTree supplied it; it stays null if none is found, and then selection is skipped.
   */
  private FlexibleTree flexTree = null;

  /**
   * Static, so it is shared by every instance. It is true only while handleMouseMoved is running,
   * because it is reset at the end of that method; getCalledFromMCFT exposes it to code called
   * during tree selection.
   */
  private static boolean calledFromMCFT = false;

  @Override
  protected void handleMouseMoved( final MouseEditEvent event, final boolean consumed ) {
    this.pageSegment = null;
    this.mcID = null;

    if ( this.flexTree == null ) {
      this.flexTree = ContextUtils.findFirst( this.getManager()
          .getViewComponent(), FlexibleTree.class );
    }
    final Document document = this.getManager().getViewComponent()
        .getDocument();
    if ( document == null ) {
      return;
    }

    final Page page = event.getPage();
    if ( page == null ) {
      return;
    }

    final StructRoot structRoot = LogicalStructs
        .getStructRoot( page.getPageSegment( DocumentLayer.DEFAULT ) );
    if ( structRoot == null ) {
      return;
    }

    final Point2D pointDU = event.getDocumentPoint();
    new MarkedContentProcessor() {
      // markerCounter is the current nesting depth of marked content; matchedAtCounter is the
      // depth at which the mouse hit an element, with -1 meaning no pending match.
      private int matchedAtCounter = -1, markerCounter;

      // One path per open marked-content level; a finished level's path is merged into its
      // parent's, so each path covers everything nested inside it.
      private Stack<GeneralPath> pathStack = new Stack<GeneralPath>();

      @Override
      protected void startMarkedContent( final List<StartMarker> markers,
          final AffineTransform userSpaceTransform ) {
        this.pathStack.push( new GeneralPath( GeneralPath.WIND_NON_ZERO ) );
        this.markerCounter++;
      }

      @Override
      protected void endMarkedContent( final List<StartMarker> markers,
          final AffineTransform userSpaceTransform ) {
        // only include RenderElement within MarkedContent tag
        // matching our markedContentID:
        // is current insideness the level of the matching tag
        if ( this.matchedAtCounter == this.markerCounter ) {
          // The peeked path still belongs to the level being closed, so the highlight covers just
          // this tag's elements plus nested tags already merged into it. Example: outer depth 1,
          // inner depth 2, hit inside inner sets matchedAtCounter 2; inner's end highlights
          // inner's path only.
          setHighlight( this.pathStack.peek(), page );
          this.matchedAtCounter = -1;
        }

        // The bottom path is never popped; it is dropped only when depth returns to zero and the
        // stack is replaced.
        if ( this.pathStack.size() > 1 ) {
          final GeneralPath path = this.pathStack.pop();
          this.pathStack.peek().append( path, false );
        }

        this.markerCounter--;

        if ( this.markerCounter == 0 ) {
          // reset
          this.matchedAtCounter = -1;
          this.pathStack = new Stack<GeneralPath>();
        }
      }

      @Override
      protected void process( final PageSegment pageSegment,
          final RenderElement last, final List<StartMarker> markers,
          final AffineTransform userSpaceTransform ) {
        try {
          // peek throws EmptyStackException for an element outside any marked content; the catch
          // below logs it and skips the hit test for that element.
          this.pathStack.peek().append(
              userSpaceTransform.createTransformedShape( last
                  .getBoundingBox() ), false );
          // The mouse point is in document units, so it is mapped back through the inverse of the
          // element's transform before comparing with the untransformed bounding box.
          if ( last.getBoundingBox().contains(
              userSpaceTransform.createInverse().transform( pointDU, null ) ) ) {
            this.matchedAtCounter = this.markerCounter;

            // The last marker in the list is taken as the innermost enclosing marked content; a
            // later hit overwrites an earlier one.
            MarkedContentFinderTool.this.mcID = markers.get(
                markers.size() - 1
                ).getMarkedContentID();
            MarkedContentFinderTool.this.pageSegment = pageSegment;
            calledFromMCFT = true;
          }

        } catch ( final NoninvertibleTransformException e ) {
          LOG.error( "Caught NoninvertibleTransformException. Message: " + e.getMessage() ); //$NON-NLS-1$
        } catch ( final EmptyStackException ex ) {
          LOG.error( "Caught EmptyStackException. Message: " + ex.getMessage() ); //$NON-NLS-1$
        }
      }
    }.process( page );

    // Starts the tree path with the document and root; lookupTreePath appends the struct elements
    // below them.
    if ( this.mcID != null && this.pageSegment != null ) {
      final Object[] path =
        { document, structRoot, };
      final Object[] components = this.lookupTreePath(
          new DisguisedRoot( structRoot ), path, this.mcID, this.pageSegment );
      if ( components != null ) {
        final TreePath treePath = new TreePath( components );
        if ( this.flexTree != null ) {
          // select the TreeNode by its MarkedContentID
          this.flexTree.expandPath( treePath );
          // Set again because selecting the path can notify tree listeners, which may query
          // getCalledFromMCFT during these calls.
          calledFromMCFT = true;
          this.flexTree.setSelectionPaths( new TreePath[]
            { treePath, } );
          this.flexTree.scrollPathToVisible( treePath );
        }
      }
    }
    calledFromMCFT = false; // already within this Tool
  }

  /**
   * Recursive method which searches a MarkedContentReference targeting the given mc id below a given
   * StructElement.
   * 
   * @return the corresponding tree path or <code>null</code>, if no matching mc id could be found
   */
  private Object[] lookupTreePath( final StructElement element, final Object[] pathSoFar, final MarkedContentId mcID,
      final PageSegment pageSegment ) {
    // Depth-first search. It returns the path ending at the element that directly holds the
    // matching MarkedContentReference, not at the reference itself. Example: root → P → Span
    // holding the reference gives {document, root, P, Span}. It returns null for a null element,
    // no children, or no match anywhere below.
    if ( element == null
        || element.getChildren() == null
        || element.getChildren().isEmpty() ) {
      return null;
    } else {
      Object[] result = null;
      for ( final StructNode node : element.getChildren() ) {

        if ( node instanceof MarkedContentReference ) {
          final MarkedContentReference reference = (MarkedContentReference)node;
          if ( reference.getTarget().equals( mcID ) ) {
            result = pathSoFar;
            break;
          }
        } else if ( node instanceof StructElement ) {
          // Each child gets its own extended copy so sibling branches never share or overwrite
          // path entries.
          final Object[] childPath = Arrays.copyOf(
              pathSoFar, pathSoFar.length + 1 );
          childPath[ childPath.length - 1] = node;
          result = this.lookupTreePath(
              (StructElement)node, childPath, mcID, pageSegment );
          if ( result != null ) {
            break;
          }
        }
      }
      return result;
    }
  }

  /**
   * Forwards the highlight to the MarkedContentHighlighterTool, if present.
   * 
   * @param shape
   * @param page
   */
  protected void setHighlight( final Shape shape, final Page page ) {
    // Does nothing if the manager has no highlighter tool registered.
    final MarkedContentHighlighterTool markedContentHighlighterTool = this
        .getManager().getTool( com.belsatro.jadice.swing.tool.ls.MarkedContentHighlighterTool.class );
    if ( null != markedContentHighlighterTool ) {
      markedContentHighlighterTool.setHighlight( shape, page );
    }
  }

  /**
   * @return true if called from within MCFT-Tool, false otherwise
   * @deprecated
   */
  @Deprecated
  public static boolean getCalledFromMCFT() {
    return calledFromMCFT;
  }

  /**
   * @param flexTree
   */
  public void setFlexTree( final FlexibleTree flexTree ) {
    this.flexTree = flexTree;
  }

}
