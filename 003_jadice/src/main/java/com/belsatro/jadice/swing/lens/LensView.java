package com.belsatro.jadice.swing.lens;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.Pages;
import com.belsatro.jadice.document.internal.render.GraphicsContextRenderer;
import com.belsatro.jadice.document.internal.render.j2d.Graphics2DBridge;
import com.belsatro.jadice.document.internal.render.strategies.DefaultRenderStrategy;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.render.RenderResult;
import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.jadice.swing.tool.MouseEditEvent;
import com.belsatro.jadice.swing.tool.Tool;
import com.belsatro.util.base.Numbers;
import com.belsatro.util.concurrent.tasks.Task;
import com.belsatro.util.concurrent.tasks.TaskExecutor;
import com.belsatro.util.concurrent.tasks.TaskScope;
import com.belsatro.util.concurrent.tasks.ThreadPoolTaskService;
import com.belsatro.util.swing.IconManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A <code>LensView</code> shows a scaled version of the current page of a {@link PageView} around the last mouse position.
 */
public class LensView
    extends JComponent
{
  private final static Color BACKGROUND = new Color( 160, 160, 160 );

  private static final long serialVersionUID = 1L;

  public static final String PROPERTY_SCALE = "SCALE"; //$NON-NLS-1$

  public static final String PROPERTY_FROZEN_STATE = "FROZEN_STATE"; //$NON-NLS-1$

  private final ViewerPropertyListener vwrPropertyChangeListener = new ViewerPropertyListener();
  private final JLabel lockLabel;

  private final LensMouseListener vwrLensMouseListener = new LensMouseListener();

  private final TaskExecutor<RenderResult> taskExecutor;
  private final GraphicsContextRenderer graphicsContextRenderer;

  private LensInputEventTool inputEventTool;

  private boolean frozen;

  private final Set<PropertyChangeListener> propertyChangeListenerSet = new CopyOnWriteArraySet<PropertyChangeListener>();

  private PageView view;

  private float scale = 2f;

  private float minimumScale = 1f;

  private float scaleStep = 0.25f;

  private FrozenStateMode frozenStateMode = FrozenStateMode.RESET_ON_DOCUMENT_CHANGE;

  private static Icon FROZEN_ICON = IconManager.getInstance( PageView.class, "/com/belsatro/jadice/swing/resources/jadice-viewer24" ).getIcon( "TB_FRAME_LENS_LOCK" );

  private boolean registeredViewerListeners = false;

  private LastInput lastInput;
  
  // repaints the lens when asynchronous rendering fails or produced damage
  private final transient TaskScope<RenderResult> myTaskScope = new TaskScope<RenderResult>()
  {

    public void taskFailed( Task<RenderResult> task, Throwable e )
    {
      LensView.this.repaint();
    }

    @Override
    public void taskCompleted( RenderResult result )
    {
      if ( result.hasDamage() )
      {
        LensView.this.repaint();
      }
    }
  };
  
  private class ViewerPropertyListener
      implements PropertyChangeListener
  {

    public void propertyChange( PropertyChangeEvent evt )
    {
      if ( "document".equals( evt.getPropertyName() ) )
      {
        // A LastInput refers to a page and controls of the previous document, so it is discarded
        // on a document change.
        lastInput = null;
      }
      // Only the property matching the current mode unfreezes the lens. In DISABLED mode,
      // setFrozen does nothing anyway.
      if ( ( FrozenStateMode.RESET_ON_DOCUMENT_CHANGE == getFrozenStateMode() && "document".equals( evt.getPropertyName() ) ) || ( FrozenStateMode.RESET_ON_PAGE_CHANGE == getFrozenStateMode() && "currentPageIndex".equals( evt.getPropertyName() ) ) )
      {
        setFrozen( false );
      }
      repaint();
    }
  }

  /**
   * This private class saves the stati from the recent input, in order to make them recallable while the LensView is frozen.
   */
  private static class LastInput
  {
    final WeakReference<Page> weakPage;

    final Point2D constrainedDocumentPoint;

    final RenderControls pageRenderControls;

    public LastInput( WeakReference<Page> weakPage, Point2D constrainedDocumentPoint2d, RenderControls pageRenderControls )
    {
      this.weakPage = weakPage;
      this.constrainedDocumentPoint = constrainedDocumentPoint2d;
      this.pageRenderControls = pageRenderControls;
    }
  }

  /**
   * This is a lens specific implementation of Tool. It forwards mouse input of the page view to its LensView and consumes clicks that toggle the frozen state.
   */
  public static final class LensInputEventTool
      extends Tool
  {
    private LensView lens;

    public LensView getLens()
    {
      return lens;
    }

    public void setLens( LensView lens )
    {
      this.lens = lens;
    }

    protected void handleMouseClicked( MouseEditEvent evt, boolean onPage )
    {
      final LensView lens = getLens();
      if ( null == lens )
      {
        return;
      }
      if ( FrozenStateMode.DISABLED == lens.getFrozenStateMode() )
      {
        return;
      }
      // Any click on the page view toggles the state, unless the mode is DISABLED, and the event
      // is then marked consumed.
      lens.setFrozen( !lens.isFrozen() );
      evt.consume();
    }

    protected void handleMouseDragged( MouseEditEvent evt, boolean onPage )
    {
      handleMouseMoved( evt, onPage );
    }

    protected void handleMouseMoved( MouseEditEvent evt, boolean onPage )
    {
      final LensView lens = getLens();
      if ( null == lens )
      {
        return;
      }
      if ( !lens.isFrozen() )
      {
        // Input is recorded only while not frozen; this is what keeps a frozen lens showing the
        // old spot. The point and controls are null when the event has no page context.
        lens.lastInput = new LastInput( new WeakReference<Page>( evt.getPage() ), evt.hasPageContext() ? evt.getConstrainedDocumentPoint() : null, evt.hasPageContext() ? evt.getPageRenderControls().createSnapshot() : null );
        lens.repaint();
      }
    }
  };

  private class LensMouseListener
      extends MouseAdapter
  {
    @Override public void mouseClicked( MouseEvent evt )
    {
      // Exact equality means a click with a keyboard modifier held does not change the scale.
      // Button 1 enlarges, button 3 reduces.
      if ( evt.getModifiers() == InputEvent.BUTTON1_MASK )
      {
        LensView.this.setScale( LensView.this.getScale() + scaleStep );
      }
      if ( evt.getModifiers() == InputEvent.BUTTON3_MASK )
      {
        LensView.this.setScale( LensView.this.getScale() - scaleStep );
      }
    }
  };

  public LensView()
  {
    this( null );
  }

  public LensView( final PageView view_ )
  {
    // The executor is bound to myTaskScope so that asynchronous render results repaint this lens.
    // The renderer below depends on it.
    this.taskExecutor = ThreadPoolTaskService.getDefault().getExecutor( myTaskScope );
    this.graphicsContextRenderer = new GraphicsContextRenderer( new DefaultRenderStrategy( taskExecutor ) );
    addMouseListener( vwrLensMouseListener );

    // lockLabel is still null at this point. This works only because setFrozen(false) returns
    // early while frozen is still false, so do not move this call or set frozen earlier.
    setPageView( view_ );

    lockLabel = new JLabel( I18N.getBundle( getClass() ).getString( "frozen" ), FROZEN_ICON, SwingConstants.TRAILING );
    lockLabel.setForeground( Color.red );
    lockLabel.setVisible( false );
    add( lockLabel );
  }

  @Override public void doLayout()
  {
    super.doLayout();
    lockLabel.setSize( lockLabel.getPreferredSize() );
    int size = lockLabel.getFont().getSize();
    // The label is inset from the top-left corner by its font size; for example, a 12-point font
    // places it at (12, 12).
    lockLabel.setLocation( size, size );
  }

  public void setPageView( final PageView view_ )
  {
    // Setting the same non-null view is a no-op. Passing null always runs through and detaches the
    // current view.
    if ( null != view_ && view_ == view )
    {
      return;
    }
    if ( null != view )
    {
      final LensInputEventTool tool = inputEventTool;
      if ( tool != null )
      {
        view.getToolManager().deregister( LensInputEventTool.class );
        tool.setLens( null );
        inputEventTool = null;
      }

      if ( vwrPropertyChangeListener != null )
      {
        view.removePropertyChangeListener( vwrPropertyChangeListener );
      }
    }
    view = view_;
    lastInput = null;

    if ( null != view )
    {
      inputEventTool = view.getToolManager().register( LensInputEventTool.class, true );
      inputEventTool.setLens( this );
      view.addPropertyChangeListener( vwrPropertyChangeListener );
      // Marks the listeners as registered so that addNotify does not register them a second time.
      registeredViewerListeners = true;
      setFrozen( false );
    }

    repaint();
  }

  @Override
  public void paint( final Graphics g_ )
  {
    if ( null == view )
    {
      return;
    }
    final Color oldPaint = g_.getColor();
    g_.setColor( BACKGROUND );
    g_.fillRect( 0, 0, getWidth(), getHeight() );
    g_.setColor( oldPaint );
    // Read once so that the null check and all later uses see the same LastInput.
    final LastInput localLastInput = lastInput;
    if ( null == localLastInput )
    { // no input yet: dispatch a synthetic mouse move to the view so that the tool delivers one
      if ( null != view && null != view.getCurrentPage() )
      {
        // With no recorded input, a synthetic MOUSE_MOVED at (0,0) is sent so the registered
        // LensInputEventTool records a LastInput and repaints. This repeats on every paint until a
        // LastInput exists.
        view.dispatchEvent( new MouseEvent( view, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, 0, 0, 1, false ) );
      }
      return;
    }

    // The page is held weakly. Once it has been collected, the lens shows only the background
    // until new input arrives.
    Page page = localLastInput.weakPage.get();
    if ( null == page )
    {
      return;
    }

    final RenderControls renderControls = localLastInput.pageRenderControls;

    // The stored RenderControls are changed here, so the LastInput always renders at the current
    // lens scale, even while frozen.
    renderControls.getBaseRenderSettings().setZoom( scale );
    final Dimension size = Pages.getRenderedSize( page, renderControls );
    final Point location = new Point();
    location.setLocation( localLastInput.constrainedDocumentPoint );
    final int wd2 = this.getSize().width / 2;
    final int hd2 = this.getSize().height / 2;

    renderControls.getBaseRenderSettings().getAffineTransform( size ).transform( location, location );
    // Depending on rotation, the point is offset by the rendered width and/or height. This puts it
    // in the same 0..size range that the clamp below expects.
    switch ( renderControls.getBaseRenderSettings().getRotation() )
    {
      case ROT_090 :
      {
        location.x = size.width + location.x;
        break;
      }
      case ROT_180 :
      {
        location.x = size.width + location.x;
        location.y = size.height + location.y;
        break;
      }
      case ROT_270 :
      {
        location.y = size.height + location.y;
        break;
      }
      default :
      {
        break;
      }
    }

    // Keeps the lens window inside the rendered page. For example, a lens 200 wide (wd2 = 100)
    // over a page 800 wide clamps x to 100..700; the translate below then gives a left edge from 0
    // to 600.
    location.x = Numbers.clamp( location.x, wd2, size.width - wd2 );
    location.y = Numbers.clamp( location.y, hd2, size.height - hd2 );
    location.translate( -wd2, -hd2 );

    // The transform and clip are restored before super.paint, so the lock label is painted in
    // component coordinates and not shifted with the page.
    final AffineTransform oldTX = new AffineTransform( ( (Graphics2D) g_ ).getTransform() );
    final Shape oldClip = g_.getClip();
    g_.translate( -location.x, -location.y );
    final Graphics2DBridge bridge = new Graphics2DBridge( (Graphics2D) g_ );
    try
    {
      graphicsContextRenderer.render( page, bridge, renderControls );
    }
    catch ( JadiceException e )
    {
      // ignored, the lens content simply stays empty
    }
    g_.translate( location.x, location.y );
    ( (Graphics2D) g_ ).setTransform( oldTX );
    g_.setClip( oldClip );
    super.paint( g_ );
  }

  @Override
  public void addNotify()
  {
    super.addNotify();
    // Re-attaches after removeNotify has detached. Unlike setPageView, it leaves the frozen state
    // as it is.
    if ( null != view && !registeredViewerListeners )
    {
      view.addPropertyChangeListener( vwrPropertyChangeListener );
      inputEventTool = view.getToolManager().register( LensInputEventTool.class, true );
      inputEventTool.setLens( this );

      registeredViewerListeners = true;
    }
  }

  @Override
  public void removeNotify()
  {
    if ( null != view && registeredViewerListeners )
    {
      view.removePropertyChangeListener( vwrPropertyChangeListener );
      registeredViewerListeners = true;

      view.getToolManager().deregister( LensInputEventTool.class );
      if ( null != inputEventTool )
      {
        this.inputEventTool.setLens( null );
      }
      inputEventTool = null;
      registeredViewerListeners = false;
    }
    super.removeNotify();
  }

  /**
   * @return the frozen The frozen flag in this LensView is used to "lock" its content. Moving the cursor will have no influence to the lens content once the LensView has been locked.
   */
  public boolean isFrozen()
  {
    return this.frozen;
  }

  /**
   * Sets the frozen flag. If the current {@link #getFrozenStateMode() mode} is {@link FrozenStateMode#DISABLED} nothing will happen.
   * 
   * @param frozen the frozen to set
   */
  public void setFrozen( boolean frozen )
  {
    // No event is fired when the value is unchanged. Once the mode is DISABLED, a lens that is
    // already frozen cannot be unfrozen here.
    if ( FrozenStateMode.DISABLED == getFrozenStateMode() || this.frozen == frozen )
    {
      return;
    }
    boolean oldValue = isFrozen();
    this.frozen = frozen;
    lockLabel.setVisible( this.frozen );
    firePropertyChange( PROPERTY_FROZEN_STATE, Boolean.valueOf( oldValue ), Boolean.valueOf( isFrozen() ) );
    repaint();
  }

  /**
   * @return the current frozen state
   */
  public FrozenStateMode getFrozenStateMode()
  {
    return frozenStateMode;
  }

  /**
   * Sets the current frozen state.
   * 
   * @param frozenStateMode
   */
  public void setFrozenStateMode( FrozenStateMode frozenStateMode )
  {
    // Changing the mode does not alter the current frozen flag.
    this.frozenStateMode = frozenStateMode;
  }

  /**
   * @return The label text shown for the frozen state.
   */
  public String getFrozenLabelText()
  {
    return this.lockLabel.getText();
  }

  /**
   * Sets the label text displayed *when* the LensView is in the frozen state. This is just another "state indicator".
   * 
   * @param text
   */
  public void setFrozenLabelText( String text )
  {
    this.lockLabel.setText( text );
  }

  /**
   * @return the current scale as a float
   */
  public float getScale()
  {
    return scale;
  }

  /**
   * Sets the current scale. Scale values smaller than the current minimum scale are ignored.
   * <p>
   * Fires a {@link #PROPERTY_SCALE} property change event.
   * 
   * @param scale
   * @see #getMinimumScale()
   */
  public void setScale( final float scale )
  {
    // Values below the minimum are dropped, not clamped. With a minimum of 1 and a step of 0.25,
    // going down from 1.1 is ignored and the scale stays 1.1. There is no upper bound.
    if ( scale < minimumScale )
    {
      return;
    }
    final float oldScale = this.scale;
    // Rounds to five decimals so that repeated additions of the step do not accumulate float
    // error; for example 2.2500002 becomes 2.25.
    this.scale = Math.round( scale * 100000f ) / 100000f;
    repaint();
    firePropertyChange( PROPERTY_SCALE, String.valueOf( oldScale ), String.valueOf( scale ) );
  }

  @Override
  public void addPropertyChangeListener( PropertyChangeListener listener )
  {
    // This set replaces JComponent's own listener support, and every firePropertyChange(String,
    // Object, Object) of this component goes through it.
    propertyChangeListenerSet.add( listener );
  }

  @Override
  public void removePropertyChangeListener( PropertyChangeListener listener )
  {
    propertyChangeListenerSet.remove( listener );
  }

  @Override
  protected void firePropertyChange( String propertyName, Object oldValue, Object newValue )
  {
    // may be called by the super constructor before the listener set exists
    if ( null == propertyChangeListenerSet )
    {
      return;
    }
    final PropertyChangeEvent pvs = new PropertyChangeEvent( this, propertyName, oldValue, newValue );
    for ( final PropertyChangeListener listener : propertyChangeListenerSet )
    {
      listener.propertyChange( pvs );
    }
  }

  /**
   * @return the view the underlying view
   */
  public PageView getPageView()
  {
    return view;
  }

  /**
   * Returns the current minimum scale value
   * 
   * @return the minimumScale value
   */
  public float getMinimumScale()
  {
    return minimumScale;
  }

  /**
   * Sets the minimum scale factor to keep the scaling ratio inside from acceptable bounds. Values are clamped to 0.1 and 10
   * 
   * @param minimumScale the new minimum scale
   * @see #setScale(float)
   */
  public void setMinimumScale( float minimumScale )
  {
    // The current scale is not rechecked against a new minimum. A configured 0 becomes 0.1.
    this.minimumScale = Numbers.clamp( minimumScale, 0.1f, 10f );
  }

  /**
   * Returns the current scale step, that is, what is the delta factor applied when scaling the inner image
   * 
   * @return the scaleStep
   */
  public float getScaleStep()
  {
    return scaleStep;
  }

  /**
   * Sets the scale step, that is , the increment factor of the scale after a mouse click
   * 
   * @param scaleStep a new scale step, at least 0.1
   */
  public void setScaleStep( float scaleStep )
  {
    this.scaleStep = Math.max( 0.1f, scaleStep );
  }
}
