package com.belsatro.jadice.swing.annotation;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.AnnotationPageSegment;
import com.belsatro.jadice.annotation.AnnotationPageSegmentEvent.EventType;
import com.belsatro.jadice.annotation.AnnotationRenderSettings;
import com.belsatro.jadice.annotation.AnnotationWrangler;
import com.belsatro.jadice.annotation.Annotations;
import com.belsatro.jadice.annotation.auth.AddAnnotationIntent;
import com.belsatro.jadice.annotation.auth.RemoveAnnotationIntent;
import com.belsatro.jadice.annotation.internal.AnnotationLogMessages;
import com.belsatro.jadice.annotation.profiles.AnnotationFactory;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.JadiceRuntimeException;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.util.GraphicsEnvironment;
import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.swing.internal.annotation.AnnotationPresenter;
import com.belsatro.jadice.swing.internal.annotation.DragGesture;
import com.belsatro.jadice.swing.internal.annotation.DragUnionHandleGesture;
import com.belsatro.jadice.swing.internal.annotation.Presenter;
import com.belsatro.jadice.swing.internal.annotation.Representation;
import com.belsatro.jadice.swing.internal.annotation.editors.AnnotationHoverEditor;
import com.belsatro.jadice.swing.internal.annotation.editors.SwingAnnotationEditor;
import com.belsatro.jadice.swing.internal.annotation.wranglers.SwingAnnotationWrangler;
import com.belsatro.jadice.swing.internal.tool.AbstractBaseTool;
import com.belsatro.jadice.swing.internal.tool.Gesture;
import com.belsatro.jadice.swing.internal.tool.Handle;
import com.belsatro.jadice.swing.internal.tool.Handles;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.jadice.swing.tool.EditEvent;
import com.belsatro.jadice.swing.tool.KeyEditEvent;
import com.belsatro.jadice.swing.tool.MouseEditEvent;
import com.belsatro.jadice.swing.tool.RenderParameters;
import com.belsatro.jadice.swing.tool.ToolManager;
import com.belsatro.util.base.AffineTransforms;
import com.belsatro.util.base.Objects;
import com.belsatro.util.base.collections.CollectionObserver;
import com.belsatro.util.base.collections.ObservableSet;
import com.belsatro.util.swing.Rectangles;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.action.Context;
import com.belsatro.util.swing.edt.CallOnEDT;
import com.belsatro.util.swing.effect.EffectContainer;
import com.belsatro.util.swing.menu.ContributionContext;
import com.belsatro.util.swing.menu.MenuBuilder;
import com.belsatro.util.swing.menu.MenuContributor;
import com.belsatro.util.swing.plaf.LookAndFeelAddons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Swing tool that selects, moves, deletes and creates annotations on the pages of the manager's
 * view. The selection always belongs to one page, currentPage, and a selection change on another
 * page starts from an empty selection.
 */
public class AnnotationTool extends AbstractBaseTool {

  /**
   * EDIT picks and drags existing annotations. CREATE places new ones with createModeType, which
   * is never null while the mode is CREATE, because setCreateMode rejects null and setEditMode
   * clears the factory.
   */
  public enum Mode {
    /**
     * Edit mode
     */
    EDIT, /**
     * Create new annotation mode
     */
    CREATE;
  }


  /**
   * Records whether the editable layer set was ever changed after construction.
   */
  private static class EditableLayerSetObserver
      implements
        CollectionObserver<DocumentLayer> {

    /**
     * Set by the first add or remove reported for editableAnnotationLayers and never reset. Once
     * true, getEditableAnnotationPageSegments never again falls back to the standard segment, even
     * if the set later holds DocumentLayer.ANNOTATIONS again.
     */
    boolean hasBeenEdited;

    @Override
    public void elementAdded(DocumentLayer element) {
      hasBeenEdited = true;
    }

    @Override
    public void elementRemoved(Object element) {
      hasBeenEdited = true;
    }
  }

  public static final ResourceBundle BUNDLE = I18N
      .getBundle( AnnotationTool.class );

  /**
   * Determines how close a PointList must be to the mouse cursor in order to
   * hit it.
   */
  private static final int SELECTION_TOLERANCE = 10;

  @SuppressWarnings( "unused" )
  private static final boolean SELECT_DURING_CREATION = false;

  static {
    // Runs once when the class is loaded, so the look-and-feel addon is registered before any
    // instance exists.
    LookAndFeelAddons.contribute( new AnnotationToolComponentAddon() );
  }

  private boolean resetAnnotationModeAfterCreation = true;

  private AnnotationHoverEditor editor;

  private boolean didChangeCursor;

  /**
   * The current selection, all on currentPage. select(Annotation, Page) skips an annotation
   * already in it.
   */
  final List<Annotation> selection = new ArrayList<Annotation>();

  private Mode mode = Mode.EDIT;

  private AnnotationFactory createModeType;

  private EditableLayerSetObserver editableLayerSetObserver = 
      new EditableLayerSetObserver();
  
  /**
   * Edits go through the observable wrapper, so changing this set, also through
   * getEditableAnnotationLayers(), sets hasBeenEdited.
   */
  private Set<DocumentLayer> editableAnnotationLayers = new ObservableSet<DocumentLayer>(
      new HashSet<DocumentLayer>( Arrays.asList( DocumentLayer.ANNOTATIONS ) ),
      editableLayerSetObserver );

  private DocumentLayer newAnnotationLayer = DocumentLayer.ANNOTATIONS; 
  
  /**
   * Keeps the selection consistent with the view. Leaving the page or document drops gesture, page
   * and selection. Disabling rendering of a type deselects its annotations.
   */
  private final PropertyChangeListener pageViewPropListener = 
      new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent event) {
          String propertyName = event.getPropertyName();
          if( propertyName.equals( "currentPageIndex" )
              || propertyName.equals( "document" )) {
              endGesture(true);
              currentPage = null;
              clearSelection();
          } else if (propertyName.equals(
              "currentPageControls.AnnotationRenderSettings.disabledType")) {
            // for all annotations that are rendered disabled right now
            // remove them from selection
            AnnotationRenderSettings settings = getPageView()
                .getPageControls(currentPage)
                .getSettings(AnnotationRenderSettings.class);

            // Iterates a copy because deselect removes from selection, which would break iteration
            // over the live list.
            List<Annotation> annotations = new ArrayList<Annotation>(selection);
            for (Annotation a : annotations) {
              if (!settings.isAnnotationRenderingEnabled(a.getType()))
                deselect(a);
            }
          }
        }
      };

  @Override
  protected void handleKeyPressed(KeyEditEvent event, boolean active) {
    // Events are ignored once consumed, and before any annotation has been selected or created.
    if( !event.isConsumed() && currentPage != null ) {
      if( !active )
        return;
      // Press Escape key during create mode to exit and go back to edit mode
      if( mode == Mode.CREATE && event.getKeyCode() == KeyEvent.VK_ESCAPE ) {
        setEditMode();
        event.consume();
        return;
      }
      
      if( !hasAnyEditableAnnotationPageSegment(currentPage,
          event.getPageRenderControls() ) )
        return;

      if( event.getKeyCode() == KeyEvent.VK_DELETE && selection.size() > 0 ) {
        deleteSelected();
        clearSelection();
        event.consume();
      }
    }
  }

  @Override
  protected void handleMousePressed(MouseEditEvent event, boolean active) {
    // The EDIT branch has no break and falls into default, which only breaks.
    switch( getMode() ) {
    case CREATE:
      if( SwingUtilities.isLeftMouseButton( event.getInputEvent() ) ) {
        handleNewAnnotation( event );
      }
      break;
    case EDIT:
      Page page = event.getPage();
      List<Annotation> annotations = getEditableAnnotationsEditOrdered( 
          page, event.getPageRenderControls() );

      if( !annotations.isEmpty() ) {
        Point2D p = event.getDocumentPoint();
        RenderControls controls = event.getPageRenderControls();
        
        // Pressing on another page first drops the selection made on the old page.
        if (page != currentPage) {
          clearSelection();
        }

        // A double click on a presenter's representation opens it and stops all further handling,
        // including selection.
        if( event.getClickCount() == 2 &&
            event.getButton() == MouseEvent.BUTTON1 ) {
          AnnotationPresenter a =
              findRepresenterHit(annotations, p, controls );
          if( a != null ) {
            a.activatePresentation(editor.getViewComponent());
            event.consume();
            return;
          }
        }

        // Shift or Ctrl toggles the hit annotation in or out of the selection. The branch always
        // returns, so a modifier click on background neither clears the selection nor starts a
        // drag.
        if( ( event.getModifiers() &
            ( MouseEvent.SHIFT_MASK | MouseEvent.CTRL_MASK ) ) != 0 ) {
          // If the analysis gives back an annotation, the user clicked
          // directly on it.
          Annotation annotation = findHit( annotations, p, controls );

          if( null != annotation ) {
            if( !selection.contains( annotation ) ) {
              select( annotation, page );
            } else {
              deselect( annotation );
            }
            checkForRenderGeometryChange( 
                controls, event.getRenderedPageBounds() );
            event.consume();
          }

          return;
        }

        // Check for selection handle (only for multi selection)
        if( selection.size() > 1 ) {
          
          Handle handle = Handles.findHandleAt( p, 
              controls, 
              Handles.getHandlesForRectangleSelection( 
                  Handles.getUnionBounds( selection ),
                  controls ) );
          
          if( null != handle ) {
            DragUnionHandleGesture dg = new DragUnionHandleGesture(
                selection, handle );
            dg.handle( event );
            startGesture(dg);
            event.consume();
            return;
          }
        }

        // Not selected means the user clicked on background
        if( null == findHit( selection, p, controls ) ) {
          // If there is a selection and we click on background
          // the selection should be dismissed (but the event
          // should not pass on)
          if( !selection.isEmpty() ) {
            clearSelection();
            event.consume();
          }

          // Compute the annotation at the mouse selection
          Annotation annotation = findHit( annotations, p, controls );

          // If the analysis gives back an annotation, the user clicked
          // directly on it.
          if( null != annotation ) {
            // The freshly selected annotation is in selection now, so the check below lets the
            // same press start dragging it at once.
            select( annotation, page );
            event.consume();
          }
          checkForRenderGeometryChange( controls, event.getRenderedPageBounds() );
        }

        // Screen position is within active rectangle. The user is
        // intending to move parts of a selection.
        if( SwingUtilities.isLeftMouseButton( event.getInputEvent() ) &&
            null != findHit( selection, p, controls ) ) {
          // The drag starts from the constrained document point and receives this press before it
          // becomes the active gesture.
          DragGesture dragGesture = new DragGesture( 
              selection, event.getConstrainedDocumentPoint() );
          dragGesture.handle( event );
          startGesture(dragGesture);
          setCursor(
              Cursor.getPredefinedCursor( Cursor.MOVE_CURSOR ) );
          event.consume();
        }
      }
    default:
      break;
    }
  }

  private boolean hasAnyEditableAnnotationPageSegment( 
      Page page, RenderControls rControls) {
    return !getEditableAnnotationPageSegments( page, rControls ).isEmpty();
  }

  /**
   * Topmost first, so findHit and findRepresenterHit return what the user sees on top where
   * annotations overlap.
   */
  private List<Annotation> getEditableAnnotationsEditOrdered(final Page page,
      final RenderControls rControls) {
    List<Annotation> annotations = getEditableAnnotationsRenderOrdered(
        page, rControls);
    
    // We need to reverse the ordering so that event handling is based on the
    // real rendering order (matching with the actual view).
    Collections.reverse(annotations);
    return annotations;
  }

  private List<Annotation> getEditableAnnotationsRenderOrdered(final Page page,
      final RenderControls rControls) {
    
    // Back to front: layers in the order given by getOrderedAndActiveLayers, and within a layer in
    // the segment's own order.
    ArrayList<Annotation> editableAnnotations = new ArrayList<Annotation>();
    
    for( AnnotationPageSegment pageSegment : getEditableAnnotationPageSegments( 
        page, rControls ) ) {
      
      editableAnnotations.addAll( pageSegment.getAnnotations() );
    }
    return editableAnnotations;
  }

  
  private List<AnnotationPageSegment> getEditableAnnotationPageSegments(
      final Page page, final RenderControls renderControls) {
    
    ArrayList<AnnotationPageSegment> annotationPageSegments = new ArrayList<AnnotationPageSegment>();
    
    // Only layers that are both editable here and active in the render settings count.
    List<DocumentLayer> layers = renderControls.getBaseRenderSettings()
        .getOrderedAndActiveLayers( editableAnnotationLayers );
    
    for( DocumentLayer layer : layers ) {
      PageSegment pageSegment = page.getPageSegment( layer );
      if( pageSegment != null && pageSegment instanceof AnnotationPageSegment ) {
        annotationPageSegments.add( (AnnotationPageSegment) pageSegment );
      }
    }
    
    // fall back to the standard annotation page segment if no editable segment
    // was found and the editable layers were never changed
    if( annotationPageSegments.isEmpty() && !editableLayerSetObserver.hasBeenEdited ) {
      AnnotationPageSegment aps = Annotations.getAnnotationPageSegment( page );
      if( null != aps ) {
        annotationPageSegments.add( aps );
      }
    }
    
    return annotationPageSegments;    
    
  }
  
  @Override
  @CallOnEDT
  public ActivationRequest getActivationFeedback(MouseEditEvent event) {
    switch( getMode() ) {
    // createModeType is non-null here because the mode is CREATE.
    case CREATE:
      // we hower over the page => activate the tool
      return new ActivationRequest(
          "create annotation; " + createModeType.getName(),
          getCreateModeCursor( createModeType ) );
    case EDIT:
      // This local shadows the field. Hover feedback never changes the tool's current page.
      Page currentPage = event.getPage();
      
      if( currentPage != null ) {
        List<Annotation> annotations = getEditableAnnotationsEditOrdered( 
            currentPage, event.getPageRenderControls() );
        
        if( !annotations.isEmpty() ) {
      
          // Make sure that only a single annotation is selected
          // Then analyze whether the user is trying to drag a handle
          if( selection.size() == 1 ) {
            Annotation annotation = selection.get( 0 );
            SwingAnnotationWrangler wrangler =
                SwingAnnotationWrangler.get( annotation );
            if( null != wrangler ) {
              Handle handle =
                  wrangler.getHandleAt( annotation, event.getDocumentPoint(),
                      event.getPageRenderControls() );
              if( handle != null ) {
                return new ActivationRequest( "drag handle "
                    + handle.getType().name(), handle.getCursor() );
              }
            }
            // We have a selection but the user is not trying to drag a handle
          } else if( selection.size() > 1 ) {
            // We have a multi selection, check event only for 
            // the multi selection handles
            Handle handle = Handles.findHandleAt( 
                event.getDocumentPoint(), 
                event.getPageRenderControls(),
                Handles.getHandlesForRectangleSelection( 
                    Handles.getUnionBounds( selection ),
                    event.getPageRenderControls() ) );
    
            if( null != handle ) {
              return new ActivationRequest( "drag handle "
                  + handle.getType().name(), handle.getCursor() );
            }
          }
    
          // Check if we are intending to drag a selection
          if( getManager().isActive( this.getClass() ) &&
              isOverSelectionPoint( event, selection ) ) {
            return new ActivationRequest( 
                "move annotation" + ( selection.size() == 1 ? "" : "s" ),
                Cursor.getPredefinedCursor( Cursor.MOVE_CURSOR ) );
          }
          
          // checck for render representantion hits
          AnnotationPresenter a = findRepresenterHit( 
              annotations, 
              event.getDocumentPoint(),
              event.getPageRenderControls() );
    
          if( null != a )
            return new ActivationRequest(
                "show annotation; " + a.getClass().getName(), Cursor
                    .getPredefinedCursor( Cursor.HAND_CURSOR ) );
          
          Annotation annotation = findHit( 
              annotations, 
              event.getDocumentPoint(),
              event.getPageRenderControls() );
          
          if( null != annotation ) {
            return new ActivationRequest( 
                "select annotation; " + annotation.getType().getName(), 
                Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
          }
        }
      }
    }
    // null means this tool asks for no activation.
    return null;
  }

  /**
   * Clears the current selection.
   */
  @CallOnEDT
  public void clearSelection() {
    TGASwingUtil.ensureEventDispatchThread();
    endGesture(false);

    // Copied before clearing so listeners can still be told which annotations lost the selection.
    // They are told only after the repaint and toolbar update.
    List<Annotation> deselectedAnnotations = new ArrayList<Annotation>(selection);
    selection.clear();
    selectionChanged(false);

    // notify annotation listeners
    for (Annotation a : deselectedAnnotations) {
      if (a.getChangeHandler() != null)
      a.getChangeHandler().handleAnnotationChange(a, null,
          EventType.STATE_DESELECTED, null, null);
    }
  }

  /**
   * Removes <code>a</code> from the selection if it is contained.
   * 
   * @param a
   *          Annotation to remove from selection.
   */
  @CallOnEDT
  public void deselect( Annotation a ) {
    TGASwingUtil.ensureEventDispatchThread();
    endGesture(false);

    selection.remove( a );
    selectionChanged(false);

    // notify annotation listeners
    if (a.getChangeHandler() != null) {
      a.getChangeHandler().handleAnnotationChange( a, null,
          EventType.STATE_DESELECTED, null, null );
    }
  }

  /**
   * Selects <code>a</code> on page <code>p</code>.
   * 
   * @param a
   *          Annotation to select
   * @param p
   *          Page.
   */
  @CallOnEDT
  public void select(Annotation a, Page p) {
    TGASwingUtil.ensureEventDispatchThread();
    // Compared before clearSelection. currentPage is only replaced afterwards, so the result still
    // reflects the old page.
    boolean pageChanged = p != currentPage;

    if( pageChanged )
      clearSelection(); // Clears the selection

    if( !selection.contains( a ) )
      selection.add( a );

    currentPage = p;

    selectionChanged( pageChanged );

    // notify annotation listeners
    if (a.getChangeHandler() != null) {
      a.getChangeHandler().handleAnnotationChange( a, null,
        EventType.STATE_SELECTED, null, null );
    }
  }

  /**
   * Selects the <code>annotations</code> on page <code>p</code>.
   * 
   * @param annotations
   *          Annotations to select
   * @param p
   *          Page.
   */
  @CallOnEDT
  public void select( Collection<Annotation> annotations, Page p ) {
    TGASwingUtil.ensureEventDispatchThread();
    boolean pageChanged = p != currentPage;

    if( pageChanged )
      clearSelection(); // Clears the selection

    // Like the single-annotation select, this skips annotations that are already selected.
    for( Annotation a : annotations )
      if( !selection.contains( a ) )
        selection.add( a );
    currentPage = p;
    selectionChanged( pageChanged );

    // notify annotation listeners
    for (Annotation a : annotations) {
      if (a.getChangeHandler() != null) {
        a.getChangeHandler().handleAnnotationChange( a, null,
          EventType.STATE_SELECTED, null, null );
      }
    }
  }
  
  private void selectionChanged( boolean pageChanged ) {
    getManager().getViewComponent().repaint();

    if( !pageChanged ) {
      updateToolbarVisibility();
      updateToolbarLocation( lastRenderedPageBounds );
    } else {
      // On a page change the toolbar update is queued on the EDT rather than run now. It reads
      // lastRenderedPageBounds when it runs, not at queue time.
      TGASwingUtil.invokeLater( new Runnable() {

        public void run() {
          updateToolbarVisibility();
          updateToolbarLocation( lastRenderedPageBounds );
        }
      } );
    }
  }

  @Override
  protected boolean shallHandleEditEvent( boolean active, EditEvent event ) {
    
    // Returning 'true' makes the common tool code call
    // beforeHandleEditEvent() and afterHandleEditEvent(), which compute
    // the dirty region from the union bounds of the current selection
    // (Handles.getUnionBounds()) before and after the event.

    return active;
  }
  
  @Override
  protected Object beforeHandleEditEvent( boolean active, EditEvent event ) {
    // These are the bounds before the event. afterHandleEditEvent casts them back and grows them
    // to the bounds after it.
    return Handles.getUnionBounds( selection ); 
  }
  
  @Override
  protected void afterHandleEditEvent( boolean active, EditEvent event,
      Object before ) {
    
    // Holds exactly the value from beforeHandleEditEvent, so this cast matches its return type.
    Rectangle2D selectionBounds = (Rectangle2D) before;
    
    // 'before' holds the selection bounds computed in beforeHandleEditEvent().
    // Enlarge them by the current selection bounds to get the dirty region.
    if(selectionBounds.isEmpty())
      selectionBounds.setFrame( Handles.getUnionBounds( selection) );
    else
      selectionBounds.add( Handles.getUnionBounds( selection) );

    // Create the device-space of our selection:
    if( event.hasPageContext() && !selectionBounds.isEmpty() && 
        ( event.getID() == MouseEvent.MOUSE_DRAGGED || 
            event.getID() == MouseEvent.MOUSE_ENTERED ||
            event.getID() == MouseEvent.MOUSE_PRESSED ||
            event.getID() == MouseEvent.MOUSE_RELEASED ) ) {
      // Only drag, enter, press and release events on a page repaint the selection area. Other
      // events only use the generic handling.
      RenderControls controls = event.getPageRenderControls();
      AffineTransform localTransform = controls.getBaseRenderSettings()
          .getAffineTransform();
      
      Rectangle2D deviceBounds = AffineTransforms.createTransformedBounds2D(
          localTransform, selectionBounds );

      Rectangle rpBounds = event.getRenderedPageBounds();

      // Adds 10 device pixels on every side and moves into view coordinates. Device bounds (100,
      // 50, 30, 40) on a page rendered at (5, 5) become (95, 45, 50, 60).
      deviceBounds.setFrame( deviceBounds.getX() - 10 + rpBounds.getX(),
          deviceBounds.getY() - 10 + rpBounds.getY(),
          deviceBounds.getWidth() + 20,
          deviceBounds.getHeight() + 20 );

      getManager().getViewComponent().repaint( Rectangles.dilate(deviceBounds.getBounds(), 1, 1));
    }
  }

  @Override
  protected void handleEditEventPreDispatch(EditEvent event) {
    // With exactly one annotation selected, its wrangler sees every event before normal dispatch.
    // With several selected, none does.
    if( selection.size() == 1 ) {
      Annotation a = selection.get( 0 );
      SwingAnnotationWrangler aw = SwingAnnotationWrangler.get( a );
      if( null != aw )
        aw.handleEditEvent( event, a, getContextToolbar() );
    }

  }

  @Override
  protected void activateToolbar() {
    // The toolbar gets the current selection and geometry before it is shown, so it never appears
    // with stale content.
    getContextToolbar().updateSelection( selection, lastRenderControls,
        lastRenderedPageBounds );
    super.activateToolbar();
  }

  @Override
  protected boolean toolbarShallBeActive() {
    // The toolbar shows only while the tool is active, the current page has an editable annotation
    // segment and something is selected.
    return isActive
        && selection.size() > 0
        && hasAnyEditableAnnotationPageSegment( currentPage, lastRenderControls );
  }

  /**
   * Returns the default editor for the currently active annotation tool.
   * 
   * @return The editor that is currently active.
   */
  @CallOnEDT
  public SwingAnnotationEditor getEditor() {
    return getContextToolbar();
  }

  @Override
  protected AnnotationHoverEditor getContextToolbar() {
    // Created lazily and only once an effect container exists for the view component. Until then
    // this returns null, and so does getEditor().
    if (null == editor) {
      EffectContainer effectContainer = EffectContainer.get(getManager()
          .getViewComponent());

      if (null != effectContainer) {
        editor = new AnnotationHoverEditor( effectContainer, 
            this, 
            getManager().getViewComponent() );
      }
    }

    return editor;
  }

  /**
   * For a list <code>annotations</code> this tries to find one that p hits.
   * If none hits the result is null.
   * 
   * @param annotations
   *          List of annotations
   * @param p
   *          Mouse cursor position in document coordinates.
   * @return The first annotation hit or <code>null</code> if none hits.
   */
  private Annotation findHit( 
      Collection<Annotation> annotations, 
      Point2D p, RenderControls controls ) {

    AnnotationRenderSettings settings = controls.getSettings( 
        AnnotationRenderSettings.class );
    // The 10-pixel screen tolerance and the 1-pixel epsilon are converted into base units, so the
    // hit margin looks the same at every zoom.
    int tolerance = 
        controls.getBaseRenderSettings().deviceToBase( SELECTION_TOLERANCE );
    int epsilon = 
        controls.getBaseRenderSettings().deviceToBase( 1 );

    for( Annotation a : annotations ) {
      AnnotationWrangler aw = SwingAnnotationWrangler.get( a );

      if( null != aw ) {
        if( aw.isSelectionPoint( a, p, tolerance, false, epsilon ) ) {

          // Find only enabled and configured types
          if( a.getType() != null && settings.isAnnotationRenderingEnabled(
              a.getType() ) )
            return a;
        }
      }
    }
    return null;
  }

  /**
   * Returns the first <code>AnnotationPresenter</code> whose representation
   * bounds contain <code>p</code>.
   * 
   * @param annotations
   * @param p
   * @param controls
   * @return the found presenter or <code>null</code>
   */
  private AnnotationPresenter findRepresenterHit( 
      Collection<Annotation> annotations, 
      Point2D p, RenderControls controls ) {

    for( Annotation annotation : annotations ) {
      // The presenter is kept in the annotation's properties under the Presenter class name.
      // renderAnnotationPresenter installs it on first render.
      AnnotationPresenter ap = (AnnotationPresenter) annotation.getProperties().get( Presenter.class.getName() );
      if( ap != null && ap.getRepresentation() != null ) {
        if( ap.getRepresentation().getBounds().contains( p ) ) {
          return ap;
        }
      }
    }
    return null;
  }

  /**
   * Returns the contained PageView.
   * 
   * @return The contained PageView.
   */
  private PageView getPageView() {
    if( getManager().getViewComponent() == null 
        || !( getManager().getViewComponent() instanceof PageView ) )
      return null;
    else
      return (PageView) getManager().getViewComponent();
  }

  /**
   * Returns the PageView's Document.
   * 
   * @return The PageView's Document.
   */
  private Document getDocument() {
    PageView pageView = getPageView();
    return pageView == null ? null : pageView.getDocument();
  }
  
  /**
   * Handles the creation of a new annotation.
   * 
   * @param event
   *          The event that triggered the creation of the annotation.
   *          
   * @return true if the annotation could be created and a gesture could be started
   */
  private boolean handleNewAnnotation( MouseEditEvent event ) {

    // Presses outside the page never create anything.
    if( !event.isWithinPageBounds() )
      return false;

    Page page = event.getPage();

    if( null != newAnnotationLayer ) {
      RenderControls controls = event.getPageRenderControls();
  
      // only allow creation if annotation layer is active
      if( !controls.getBaseRenderSettings().getOrderedAndActiveLayers( 
          Arrays.asList( newAnnotationLayer ) ).contains( newAnnotationLayer ) ) {
        return false;
      }

      PageSegment pageSegment = page.getPageSegment( newAnnotationLayer );
      
      // A page without a segment on the target layer gets an empty AnnotationPageSegment at once.
      // This happens before the permission check below.
      if( null == pageSegment ) {
        pageSegment = new AnnotationPageSegment();
        page.add( newAnnotationLayer, pageSegment );
      }
  
      if( pageSegment instanceof AnnotationPageSegment ) {
  
        AnnotationPageSegment aps = (AnnotationPageSegment) pageSegment;
  
        // Point holds ints, so the document position is rounded: (10.4, 20.6) becomes (10, 21).
        Point p = new Point();
        p.setLocation( event.getDocumentPoint() );
  
        try {
          Document document = getDocument();
        
          AddAnnotationIntent intent = new AddAnnotationIntent();
          // Without a document, or without permission to add, nothing is created.
          if( document == null || 
              !document.getPermissions().isPermissionGranted( document, intent ) ) {
            return false;
          }
          
          checkForRenderGeometryChange( 
              event.getPageRenderControls(), event.getRenderedPageBounds() );
  
          // Make a new prototype for marker placement
          Annotation a = createModeType.createNewInstance();
          a.setLocation( p.getX(), p.getY() );
          a.initialize( page );
  
          // Run customizers in order: factory customizers first, then the
          // global set of customizers.
          Annotations.runCustomizers( a, aps, createModeType.getCustomizers() );
          Annotations.runCustomizers( a, aps, 
              Annotations.getAnnotationCustomizers() );
  
          // Added to the segment before the gesture exists, so the annotation stays on the page
          // even if no wrangler is available.
          aps.addAnnotation( a );
  
          clearSelection();
  
          currentPage = page;
  
          // Start a gesture to fine tune the annotation.
          SwingAnnotationWrangler aw = (SwingAnnotationWrangler) createModeType
              .getWranglerFactory().create();
          // Without a wrangler the annotation is still kept and true is returned, but no gesture
          // fine-tunes it.
          if( null != aw ) {
            Gesture gesture = aw.createCreateAnnotationGesture( this, 
                page, a, event );
            gesture.handle( event );
            startGesture(gesture);
            event.consume();
          }
          return true;
        } catch( Exception ex ) {
          throw new JadiceRuntimeException(
            AnnotationLogMessages.INSTANTIATION_FAILED, 
            ex, createModeType.getName() );
        }
      }
    }
    return false;
  }

  @Override
  protected void handleMouseMoved( MouseEditEvent event, boolean active ) {
    if( !active )
      return;

    Point2D p = event.getDocumentPoint();

    // Create mode claims every move event, so no other tool sets a different cursor meanwhile.
    if( mode == Mode.CREATE) {
      // In creator mode we set the cursor and eat the event so that no one
      // else does that.
      setCursor( getCreateModeCursor( createModeType ) );
      event.consume();
      return;
    }
    
    // Make sure that only a single annotation is selected
    // Then analyze whether we hit a handle with the mouse and adapt the cursor
    boolean cursorSet = false;

    RenderControls controls = event.getPageRenderControls();
    
    if ( hasAnyEditableAnnotationPageSegment( event.getPage(), controls) ) {
      // Make sure that there is only a single annotation selected
      if( selection.size() == 1 ) {
        Annotation a = selection.get( 0 );
        SwingAnnotationWrangler aw = SwingAnnotationWrangler.get( a );
        if( null != aw ) {
          Handle handle = aw.getHandleAt( a, p, controls );
          if( handle != null ) {
            // We change the cursor since we are over a selection handle
            // and we eat the event so that no one else changes the cursor.
            setCursor( handle.getCursor() );
            cursorSet = true;
          }
        }
        // Make sure that there is more than one annotation selected
      } else if( selection.size() > 1 ) {
        Handle handle = Handles.findHandleAt( p, 
            controls, 
            Handles.getHandlesForRectangleSelection( Handles.getUnionBounds( 
                selection ),
                controls ) );
  
        if( null != handle ) {
          // We change the cursor since we are over a selection handle
          // and we eat the event so that no one else changes the cursor.
          setCursor( handle.getCursor() );
          cursorSet = true;
        }
      }
  
      if( !cursorSet ) {
        if( isOverSelectionPoint( event, selection ) ) {
          setCursor( Cursor.getPredefinedCursor( Cursor.MOVE_CURSOR ) );
          cursorSet = true;
        }
      }
    }

    // didChangeCursor makes the reset to the default cursor happen once, on the first move after
    // this tool last set a cursor. Cursors set by others are left alone afterwards.
    if( !cursorSet && didChangeCursor ) {
      // We did set the cursor in the last event but don't any more
      // so we reset the cursor to the system default.
      // Next, we make sure no further event handler will alter
      // this.
      setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
      event.consume();
      didChangeCursor = false;
    } else if( cursorSet ) {
      didChangeCursor = true;
      event.consume();
    }
  }

  /**
   * Creates a new annotation tool.
   */
  @CallOnEDT
  public AnnotationTool() {};

  /**
   * Determines whether <code>event</code> is within the selection bounds of
   * <code>selection</code>
   * 
   * @param event
   *          Input event
   * @param selection
   *          List of annotations
   * @return True if <code>event</code> is within selection's bounds
   */
  @CallOnEDT
  public static boolean isOverSelectionPoint( MouseEditEvent event, 
      List<Annotation> selection ) {

    // Points outside the page are never selection points.
    if( !event.isWithinPageBounds() )
      return false;

    RenderControls controls = event.getPageRenderControls();
    
    int tolerance = 
        controls.getBaseRenderSettings().deviceToBase( SELECTION_TOLERANCE );
    
    Point2D p = event.getDocumentPoint();

    for( Annotation a : selection ) {
      // Make sure that we are dealing with an annotation
      SwingAnnotationWrangler aw = SwingAnnotationWrangler.get( a );

      // Tolerance is converted from device pixels, while the epsilon here is a fixed 1 in base
      // units.
      if( null != aw && aw.isSelectionPoint( a, p, tolerance, false, 1 ) ) {
        return true;
      }
    }

    return false;
  }

  @Override
  protected void handleMouseReleased( 
      @SuppressWarnings( "unused" ) MouseEditEvent event, boolean active ) {
    // Each mouse release in create mode either restores the create cursor to place further
    // annotations or returns to edit mode.
    if( mode == Mode.CREATE && active ) {
      if( !isResetAnnotationModeAfterCreation() ) 
        setCursor( getCreateModeCursor( createModeType ) );
      else 
        setEditMode();
    }
  }

  /**
   * Returns the currently employed factory for the creation of new
   * annotations.
   * 
   * @return The creation mode's factory or null.
   */
  @CallOnEDT
  public AnnotationFactory getCreateMode() {
    return createModeType;
  }

  /**
   * Returns the tool's current mode.
   * 
   * @return The tool's current mode.
   */
  @CallOnEDT
  public Mode getMode() {
    return mode;
  }

  /**
   * Turns annotation editing on. The tool is now in edit mode.
   */
  @CallOnEDT
  public void setEditMode() {

    // Arguments are evaluated left to right, so the old mode is read before the assignment
    // replaces it.
    propagatePropertyChange( "mode", mode, mode = Mode.EDIT );

    AnnotationFactory oldMode = createModeType;
    createModeType = null;
    propagatePropertyChange( "createMode", oldMode, null );

    // The factory is cleared after the mode switch, so listeners of "mode" still see the old
    // factory via getCreateMode().
    setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
  }

  @Override
  protected void setActive( boolean active ) {
    // On deactivation the gesture is ended and the selection dropped before the base class reacts.
    if(!active) {
      endGesture(false);
      clearSelection();
    }
    super.setActive( active );
  }
  
  /**
   * Enables annotation creation for the supplied <code>factory</code>.
   * 
   * @param factory
   *          The factory of the annotation to be used.
   */
  @CallOnEDT
  public void setCreateMode( AnnotationFactory factory ) {
    TGASwingUtil.ensureEventDispatchThread();

    if( null == factory )
      throw new IllegalArgumentException(
          "Use setEditMode() to reset the annotation mode" );

    // The old mode is read before the assignment, as in setEditMode.
    propagatePropertyChange( "mode", mode, mode = Mode.CREATE );

    AnnotationFactory oldMode = createModeType;
    createModeType = factory;
    propagatePropertyChange( "createMode", oldMode, factory );

    setCursor( getCreateModeCursor( factory ) );
  }

  /**
   * Returns an appropriate cursor for the supplied <code>mode</code>.
   * 
   * @param mode
   *          The create mode to be used.
   * @return The appropriate cursor for the supplied <code>mode</code>.
   */
  private Cursor getCreateModeCursor( AnnotationFactory mode ) {
    if( null != mode ) {
      // Looked up from the most specific key to the most general: factory name, archetype, generic
      // create cursor, crosshair. Missing or non-Cursor values are skipped.
      String[] keys = new String[]{
          "Jadice.annotation.create." + mode.getName() + ".cursor", 
          "Jadice.annotation.create." + mode.getArchetypeName() + ".cursor", 
          "Jadice.annotation.create.cursor", 
          "Jadice.cursors.cursor.crosshair",
      };
      
      for (String k : keys ) {
        Object val = UIManager.get( k );
        if( null != val && val instanceof Cursor )
          return (Cursor) val;
      }
    }
      
    // We need to fallback in the worst case
    return Cursor.getPredefinedCursor( Cursor.CROSSHAIR_CURSOR );
  }

  /**
   * Indicates whether the annotation is reset to edit mode after a new
   * annotation was created (default is true).
   * 
   * @return true if the annotation mode is reset
   */
  @CallOnEDT
  public boolean isResetAnnotationModeAfterCreation() {
    TGASwingUtil.ensureEventDispatchThread();
    return resetAnnotationModeAfterCreation;
  }

  /**
   * Sets whether the annotation mode is reset to edit mode after a new
   * annotation was created (default is true).
   * 
   * @param resetAnnotationModeAfterCreation
   *          if true the annotation mode is reset
   */
  @CallOnEDT
  public void setResetAnnotationModeAfterCreation( 
      boolean resetAnnotationModeAfterCreation ) {
    
    TGASwingUtil.ensureEventDispatchThread();
    this.resetAnnotationModeAfterCreation = resetAnnotationModeAfterCreation;
  }

  @Override
  protected int getDispatchPriority() {
    return 51;
  }

  private void renderAnnotationPresenter(RenderParameters renderParameters, 
      Page page) {
    
    List<Annotation> annotations = getEditableAnnotationsRenderOrdered( 
        page, 
        renderParameters.getRenderControls() );

    for (Annotation annotation : annotations) {
      // Initialized on every render, not only once per annotation.
      annotation.initialize(page);

      AnnotationPresenter annotationPresenter = (AnnotationPresenter) annotation
          .getProperties().get(Presenter.class.getName());

      // create new annotation presenter if no one was installed
      if (annotationPresenter == null) {
        // A new presenter covers the whole page, starting at the origin in document units.
        Rectangle2D bounds = new Rectangle2D.Double (0, 0, page
            .getSize().getWidth(),
            page.getSize().getHeight());
        annotationPresenter = new AnnotationPresenter(annotation, bounds);
        annotation.getProperties().put(Presenter.class.getName(),
            annotationPresenter);
      }

      if (annotationPresenter.getRepresentation() != null) {
        Representation rep = annotationPresenter.getRepresentation();

        // get location in document space
        Point2D documentLocation = new Point2D.Float ((float) rep.getBounds()
            .getX(), (float) rep.getBounds().getY());


        Graphics2D graphics = renderParameters.getGraphics();
        // Saved here and restored after painting, so the rotation below never leaks into later
        // painting.
        AffineTransform t = graphics.getTransform();

        Rectangle renderedPageBounds = renderParameters.getRenderedPageBounds();

        // get rotation information and transform the context
        switch (renderParameters.getRenderControls().getBaseRenderSettings()
            .getRotation()) {
        // Each rotation is followed by a translation that moves the rotated page back into the
        // visible quadrant. 0 degrees needs neither.
        case ROT_090:
          graphics.rotate( Math.PI / 2 );
          graphics.translate(0, -renderedPageBounds.width);
          break;
        case ROT_180:
          graphics.rotate( Math.PI );
          graphics.translate(-renderedPageBounds.width,
              -renderedPageBounds.height);
          break;
        case ROT_270:
          graphics.rotate( -Math.PI / 2 );
          graphics.translate(-renderedPageBounds.height, 0);
          break;
        }

        // scale factor from document units to the screen resolution
        float resolution = GraphicsEnvironment.getScreenResolution() / 7200.0f;

        // scale all document absolute coordinates to current viewport
        // resolution by applying screen resolution and zoom
        double x = documentLocation.getX () * resolution
            * renderParameters.getRenderControls().getBaseRenderSettings().getZoom();
        double y = (float) documentLocation.getY () * resolution
            * renderParameters.getRenderControls().getBaseRenderSettings().getZoom();
        documentLocation.setLocation( x , y );

        // Set the highest possible rendering quality for the annotation icon
        // rendering.
        Object restore = graphics.getRenderingHint( RenderingHints.KEY_RENDERING );
        graphics.setRenderingHint( RenderingHints.KEY_RENDERING,
            RenderingHints.VALUE_RENDER_QUALITY );
        // render annotation representation
        rep.getVisualization().paintIcon(null, graphics, 
            (int) documentLocation.getX(), (int) documentLocation.getY() );
        graphics.setRenderingHint( RenderingHints.KEY_RENDERING, restore );

        graphics.setTransform(t);
      }
    }
  }

  
  @Override
  protected void render( RenderParameters renderParameters, boolean active ) {

    Page page = renderParameters.getPage();
    // Make sure that we are acting on the current page (if there
    // is any).
    if( null != page && ( null == currentPage || page == currentPage ) ) {

      if ( !hasAnyEditableAnnotationPageSegment( 
          page, renderParameters.getRenderControls() ) )
        return;

      if( null != activeGesture ) {
        activeGesture.render( renderParameters );
      }
      // Presenter icons are not drawn while a gesture runs.
      if( null == activeGesture ) {
        renderAnnotationPresenter( renderParameters, page );
      }
      renderSelection( renderParameters );
      checkForRenderGeometryChange( renderParameters.getRenderControls(), renderParameters
          .getRenderedPageBounds() );
    }
  }

  /**
   * Renders the marquee and the handles of the selected annotations.
   * 
   * @param renderParameters
   *          Render parameters
   */
  private void renderSelection( RenderParameters renderParameters) {

    if( selection.isEmpty() )
      return;
    
    Rectangle2D selectionBounds = Handles.getUnionBounds( selection );
    
    paintMarquee(selectionBounds, renderParameters );
    
    if( selection.size() > 1 ) {
      // Process each of the selected items in turn
      paintHandles(Handles.getHandlesForRectangleSelection( selectionBounds,
          renderParameters.getRenderControls() ), renderParameters );
    } else {
      // If there is only one annotaton selected it may draw
      // additional stuff.
      SwingAnnotationWrangler aw =
          SwingAnnotationWrangler.get( selection.get( 0 ) );
      if( null != aw )
        aw.paintSelectedDecoration( selection.get( 0 ), renderParameters );
    }
  }

  private void paintMarquee(Rectangle2D selectionBounds,
      RenderParameters renderParameters) {
    Graphics2D g = renderParameters.getGraphics();
    Rectangle2D r = AffineTransforms.createTransformedBounds2D( 
        renderParameters.getTransform(), selectionBounds );

    // Corners are floored to whole device pixels: (10.7, 20.2)–(50.9, 60.5) becomes (10, 20)–(50,
    // 60).
    r.setFrameFromDiagonal( Math.floor( r.getMinX() ), 
        Math.floor( r.getMinY() ), 
        Math.floor( r.getMaxX() ), 
        Math.floor( r.getMaxY() ) );

    Stroke oldStroke = g.getStroke();

    try {
      // A translucent white solid line under a translucent black dashed line keeps the marquee
      // visible on both light and dark pages. Only the stroke is restored afterwards.
      g.setColor(new Color(255, 255, 255, 170));
      g.draw(r);

      g.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND,
          BasicStroke.JOIN_ROUND, 10, new float[]{4, 4}, 0));

      g.setColor(new Color(0, 0, 0, 170));
      g.draw(r);
    } finally {
      g.setStroke(oldStroke);
    }
  }

  /** 
   * Renders the passed collection of handles using the passed renderParameters
   *  
   * @param handles
   * @param renderParameters
   */
  @CallOnEDT
  public static void paintHandles(Handle[] handles, 
      RenderParameters renderParameters ) {
    // Reused for every handle as the target of the transform, so this holds screen coordinates
    // despite its name.
    Point2D.Double documentPoint = new Point2D.Double();

    for( Handle handle : handles ) {
      // Get document coordinates of the handle location
      Point2D location = handle.getLocation();

      // Transform the document coordinates to screen coordinates
      renderParameters.getTransform().transform( location, documentPoint );

      // Initialize the icon.
      String colorName;
      switch( handle.getType() ) {
      case PRIMARY:
        colorName = "green";
        break;
      case SECONDARY:
        colorName = "blue";
        break;
      case ROTATION:
        colorName = "yellow";
        break;
      default:
        colorName = "white";
        break;
      }

      Icon image = UIManager.getIcon( "Jadice.handles.handle." + colorName );

      // in order to paint the image center at the handle's given position
      // both image dimensions have to be divided by two and substracted
      // from the handle position
      final int offsetx = image.getIconWidth() / 2;
      final int offsety = image.getIconHeight() / 2;

      image.paintIcon( 
          renderParameters.getViewComponent(), 
          renderParameters.getGraphics(), 
          (int) documentPoint.getX() - offsetx, 
          (int) documentPoint.getY() - offsety );
    }

  }

  @Override
  protected void setManager(ToolManager manager) {

    // Read before super.setManager replaces it, so the listener can be removed from the previous
    // view.
    ToolManager oldManager = getManager();

    super.setManager(manager);

    if (null != oldManager && null != oldManager.getViewComponent()) {
      if (oldManager.getViewComponent() instanceof PageView) {
        oldManager.getViewComponent()
            .removePropertyChangeListener(pageViewPropListener);
      }
    }

    if (null != manager && null != manager.getViewComponent()) {
      if (manager.getViewComponent() instanceof PageView) {
        manager.getViewComponent().addPropertyChangeListener(
            pageViewPropListener);
      }
    }
  }

  /**
   * Returns an unmodifiable list of the current selection.
   * 
   * @return An unmodifiable list of the current selection.
   */
  @CallOnEDT
  public List<Annotation> getSelection() {
    // A read-only view of the live list. It reflects later selection changes.
    return Collections.unmodifiableList(selection);
  }

  /**
   * Deletes the select annotations if the user has the permissions to do so.
   * 
   */
  @CallOnEDT
  public void deleteSelected() {
    TGASwingUtil.ensureEventDispatchThread();

    if( null != currentPage ) {
      Document document = getDocument();

      if( document == null )
        return;

      // Only annotations whose removal is permitted by both the document and the annotation itself
      // are deleted. Clearing the selection below drops the rest from the selection as well.
      List<Annotation> selectionCopy = new ArrayList<Annotation>();

      RemoveAnnotationIntent intent = new RemoveAnnotationIntent();
      if( document.getPermissions().isPermissionGranted( document, intent ) ) {
        for( Annotation annotation : selection ) {
          if( annotation.getPermissions().isPermissionGranted( 
              annotation, intent ) ) {
            selectionCopy.add( annotation );
          }
        }
      }
      
      // Every editable segment of the current page receives the full list.
      for( AnnotationPageSegment aps : getEditableAnnotationPageSegments( 
          currentPage, lastRenderControls ) ) {
        if( selectionCopy.size() > 0 ) {
          aps.deleteAnnotations( selectionCopy );
      
          // The action context is notified once for each segment that was asked to delete.
          Context context = Context.get( getPageView() );
          if( context != null )
            context.contextChanged();
        }
      }
      
      clearSelection();
    }
  }

  @Override
  @CallOnEDT
  public void contribute( ContributionContext cxt, MenuBuilder mb ) {
    TGASwingUtil.ensureEventDispatchThread();

    AnnotationHoverEditor editor = getContextToolbar();
    if (null != editor && editor.isActive()) {
      ((MenuContributor) editor).contribute(cxt, mb);
    }
  }

  /**
   * Returns the device bounds of the current selection.
   * 
   * @param controls
   *          The render controls of the tool rendering.
   * @param pageBounds
   *          The rendered page bounds.
   * 
   * @return The device bounds of the current selection.
   */
  private Rectangle getSelectionBounds( RenderControls controls, Rectangle pageBounds ) {
    // Uses currentPage, so a page must be current when this is called.
    AffineTransform aft = controls.getBaseRenderSettings().getAffineTransform( 
        currentPage.getSize() );
    Rectangle2D r = Handles.getUnionBounds( selection );
    return AffineTransforms.createTransformedBounds( aft, r );
  }

  @Override
  protected Point getPreferredToolbarLocation() {
    // Without render state from a previous paint, the toolbar is placed at (0, 0).
    return null != lastRenderControls && null != lastRenderedPageBounds ? 
        getSelectionBounds( lastRenderControls, lastRenderedPageBounds )
        .getLocation() : new Point();
  }

  /**
   * The rendered bounds of the current page.
   * 
   * @return The current rendered bounds.
   */
  @CallOnEDT
  public Rectangle getCurrentPageRenderBounds() {
    return lastRenderedPageBounds;
  }

  /**
   * The render controls of the current page.
   * 
   * @return The current render controls.
   */
  @CallOnEDT
  public RenderControls getCurrentPageRenderControls() {
    return lastRenderControls;
  }

  /**
   * @return Returns all annotation layers editable with this tool 
   */
  @CallOnEDT
  public Set<DocumentLayer> getEditableAnnotationLayers() {
    // This is the live observable set, not a copy. Changing it affects hit testing and rendering
    // at once and disables the standard-segment fallback.
    return editableAnnotationLayers;
  }
  
  /**
   * @return Returns the document layer used for creating new annotations 
   */
  @CallOnEDT
  public DocumentLayer getNewAnnotationLayer() {
    return newAnnotationLayer;
  }

  /**
   * @param newAnnotationLayer the newAnnotationLayer to set
   */
  @CallOnEDT
  public void setNewAnnotationLayer( DocumentLayer newAnnotationLayer ) {
    // null is rejected.
    this.newAnnotationLayer =  
        Objects.requireNotNull( "newAnnotationLayer",
            newAnnotationLayer );
  }

}
