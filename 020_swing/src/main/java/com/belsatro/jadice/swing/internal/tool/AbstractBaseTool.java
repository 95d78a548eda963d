package com.belsatro.jadice.swing.internal.tool;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.swing.internal.gui.HoverToolbar;
import com.belsatro.jadice.swing.tool.EditEvent;
import com.belsatro.jadice.swing.tool.MouseEditEvent;
import com.belsatro.jadice.swing.tool.RenderParameters;
import com.belsatro.jadice.swing.tool.Tool;
import com.belsatro.util.base.Objects;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;
import com.belsatro.util.swing.effect.EffectContainer;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * Provides some infrastructure for a {@link Gesture} driven tool.
 */
public abstract class AbstractBaseTool extends Tool
{

  /**
   * Non-null between startGesture and endGesture; while set, serviceGesture consumes events and
   * the manager keeps this tool exclusive.
   */
  protected Gesture           activeGesture;

  /**
   * The page for which the gesture was started.
   */
  protected Page              currentPage;

  /**
   * The most recent RenderControls for the {@link #currentPage}.
   */
  protected RenderControls    lastRenderControls;

  /**
   * The most recent rendered page bounds for the {@link #currentPage}.
   */
  protected Rectangle         lastRenderedPageBounds;

  protected boolean           enableContextToolbar = true;

  /**
   * Set through setActive and read by the default toolbarShallBeActive.
   */
  protected boolean           isActive;

  @SuppressWarnings("javadoc")
  @CallOnEDT
  public AbstractBaseTool()
  {
    // intentionally left blank
  }

  /**
   * Sets a 'handler' which services the tool while it is active.
   * 
   * @param handler
   *          a {@link Gesture} that handles all input events.
   */
  @CallOnEDT
  public void startGesture(Gesture handler)
  {
    TGASwingUtil.ensureEventDispatchThread();

    // A running gesture is force-closed first, so its finish() runs and exclusive mode is released
    // before the new gesture takes over.
    if (null != activeGesture)
      endGesture(true);

    activeGesture = handler;
    // Paired with setNonExclusive in endGesture; exclusive mode lasts exactly as long as a gesture
    // is active.
    getManager().setExclusive(getClass());
    updateToolbarVisibility();
  }

  @Override
  protected void handleEditEvent(boolean globalHandler, EditEvent editEvent)
  {
    // Rejected events skip the before and after hooks entirely.
    if (!shallHandleEditEvent(globalHandler, editEvent))
    {
      return;
    }

    // The returned object goes to afterHandleEditEvent, which the finally block runs on every exit
    // after this point, early returns included.
    Object data = beforeHandleEditEvent(globalHandler, editEvent);
    // Order matters: toolbar, then gesture, then page filter, then pre-dispatch hook, then
    // observers; consuming at any stage stops the chain. Releases bypass the page-context check,
    // so a gesture released off a page still finishes.
    try
    {
      /*
       * pass event to toolbar if it exists and is active (consume request is honored)
       */
      if (null != getContextToolbar() && getContextToolbar().isActive())
      {
        getContextToolbar().handleEditEvent(globalHandler, editEvent);
      }

      /*
       * if editEvent is consumed by getContextToolbar() done
       */
      if (editEvent.isConsumed())
        return;

      /*
       * if editEvent does not have Page Context abort the whole mechanics except for a mouse release
       */
      if (!editEvent.hasPageContext() && editEvent.getID() != MouseEvent.MOUSE_RELEASED)
        return;

      /*
       * next pass the event to the tool's handler while it is active. Again consume is honored.
       */
      serviceGesture(editEvent);
      /*
       * if editEvent is now consumed done
       */
      if (editEvent.isConsumed())
        return;

      // Events for a page other than currentPage stop here, except press, release and move, which
      // reach observers so a page change can be recognized (see switchFocus).
      if (editEvent.getPage() != currentPage && editEvent.getID() != MouseEvent.MOUSE_RELEASED
        && editEvent.getID() != MouseEvent.MOUSE_PRESSED && editEvent.getID() != MouseEvent.MOUSE_MOVED)
        return;

      /*
       * a last change to interfere with edit event before it is passed on to any registered observers
       */
      handleEditEventPreDispatch(editEvent);
      // Consuming in handleEditEventPreDispatch keeps the event from every observer.
      if (editEvent.isConsumed())
        return;

      /*
       * pass the event to any registered observers
       */
      super.handleEditEvent(globalHandler, editEvent);
    }
    finally
    {
      afterHandleEditEvent(globalHandler, editEvent, data);
    }
  }

  /**
   * Decides whether the given event shall be handled by this tool at all. Default implementation returns
   * <code>true</code>.
   */
  protected boolean shallHandleEditEvent(boolean globalHandler, EditEvent editEvent)
  {
    return true;
  }

  /**
   * Called before an event is handled. The returned object is passed to
   * {@link #afterHandleEditEvent(boolean, EditEvent, Object)}.
   */
  protected Object beforeHandleEditEvent(boolean globalHandler, EditEvent editEvent)
  {
    // Intentionally left blank
    return null;
  }

  /**
   * Called after an event has been handled, receiving the object returned by
   * {@link #beforeHandleEditEvent(boolean, EditEvent)}.
   */
  protected void afterHandleEditEvent(boolean globalHandler, EditEvent editEvent, Object data)
  {
    // Intentionally left blank

  }

  /**
   * Allows to implement interceptor mechanics by overwriting this method. Default implementation does nothing.
   * 
   * @param editEvent
   *          the event to handle before it is passed to any registered {@link EditEventListener}
   */
  protected void handleEditEventPreDispatch(EditEvent editEvent)
  {
    // default implementation does nothing.
  }

  @Override
  protected void render(RenderParameters parameters, boolean paintToSecondaryBuffer)
  {
    // Geometry is tracked only for currentPage; a change there ends the gesture before the gesture
    // paints.
    if (parameters.getPage() == currentPage)
    {
      checkForRenderGeometryChange(parameters.getRenderControls(), parameters.getRenderedPageBounds());
    }
    if (getActiveGesture() != null)
    {
      getActiveGesture().render(parameters);
    }
  }

  /**
   * Causes the tool's handler to service an input event while it is active (between start and finish calls).
   * 
   * @param editEvent
   *          the event
   */
  @SuppressWarnings("null")
  protected void serviceGesture(final EditEvent editEvent)
  {
    if (editEvent.getPage() != null && editEvent.getPage() == currentPage)
    {
      // Checked before the gesture sees the event, so a zoom or scroll since the last event ends
      // the gesture unforced, and the event then finds no active gesture.
      checkForRenderGeometryChange(editEvent.getPageRenderControls(), editEvent.getRenderedPageBounds());
    }
    if (activeGesture == null)
    {
      // tool is not running
      return;
    }

    /* honor multiple page support */
    if (editEvent.getPage() != currentPage && !activeGesture.supportsMultiplePages())
      return;

    // A finishing event ends the gesture forcibly and is not consumed, so it goes on to the page
    // filter and the observers.
    if (activeGesture.shallFinish(editEvent))
    {
      endGesture(true);
      return;
    }

    // From here on the event is consumed, even when it is no MouseEditEvent and the gesture never
    // handles it.
    updateToolbarVisibility();

    /* dispatch by event type */
    if (editEvent instanceof MouseEditEvent)
      activeGesture.handle((MouseEditEvent) editEvent);

    /* consume all events while tool is running */
    editEvent.consume();
  }

  /**
   * Ends the active gesture, if any, and releases the tool's exclusive mode.
   * 
   * @param forceClose
   *          determines if the gesture should be forced to close or not
   */
  @CallOnEDT
  public void endGesture(boolean forceClose)
  {
    TGASwingUtil.ensureEventDispatchThread();

    // Without an active gesture this does nothing, so a second call neither calls finish nor
    // releases exclusive mode again.
    if (null == activeGesture)
    {
      return;
    }
    activeGesture.finish(forceClose);
    // Cleared before updateToolbarVisibility so the toolbar may come back once no gesture
    // suppresses it.
    activeGesture = null;
    updateToolbarVisibility();
    getManager().setNonExclusive(getClass());
  }

  /**
   * Returns the active {@link Gesture} handling EditEvents at the moment.
   * 
   * @return the active {@link Gesture} or null if none
   */
  @CallOnEDT
  public Gesture getActiveGesture()
  {
    return this.activeGesture;
  }

  /**
   * Monitors the {@link RenderControls} and the rendered page's {@link Rectangle bounds}. If those change between the
   * last render and now the current action is ended and a new set of information is saved.
   * 
   * @param renderControls
   *          the current render controls
   * @param renderedPageBounds
   *          the current rendered page bounds
   */
  protected void checkForRenderGeometryChange(RenderControls renderControls, Rectangle renderedPageBounds)
  {
    // Against the null start state, the first call with real geometry always counts as a change.
    if (!Objects.equals(lastRenderControls, renderControls) || !Objects.equals(lastRenderedPageBounds, renderedPageBounds))
    {
      // Without earlier bounds there is nothing to invalidate, so only a real change ends the
      // gesture, unforced.
      if (lastRenderedPageBounds != null)
        endGesture(false);
      lastRenderControls = renderControls.createSnapshot();
      // The bounds are copied so that later mutation of the caller's rectangle still shows up as a
      // change.
      lastRenderedPageBounds = new Rectangle(renderedPageBounds);
      if (null != getContextToolbar() && getContextToolbar().isActive())
        updateToolbarLocation(renderedPageBounds);
    }
  }

  /**
   * Updates the HoverToolbar to a new location.
   * 
   * @param newBounds
   *          -the (new) page bounds
   */
  protected void updateToolbarLocation(Rectangle newBounds)
  {
    HoverToolbar hoverToolbar = getContextToolbar();
    if (null != hoverToolbar && hoverToolbar.isActive())
      hoverToolbar.updateLocation(currentPage, newBounds, getPreferredToolbarLocation());
  }

  /**
   * @return the point on the screen that represents the preferred location for the toolbar. By default the center of
   *         the current bounds of the page.
   */
  protected Point getPreferredToolbarLocation()
  {
    // Centre of the last bounds; e.g. (10,20,200,100) gives (110,70). Without bounds the origin
    // (0,0) is used.
    return null != lastRenderedPageBounds ? new Point((int) lastRenderedPageBounds.getCenterX(),
      (int) lastRenderedPageBounds.getCenterY()) : new Point();
  }

  /**
   * Activates or Deactivates the {@link HoverToolbar} respective to the currently active gesture.
   * <p>
   * This method shall be called once when a gesture is started, ended or the RenderGeometry changes.
   * </p>
   */
  protected void updateToolbarVisibility()
  {
    final EffectContainer wrapper = EffectContainer.get(getManager().getViewComponent());
    if (null == wrapper)
    {
      // Context Toolbar is not supported
      return;
    }
    // && binds tighter than ||: the toolbar is hidden when a gesture asks for it or when no page
    // has focus, whatever enableContextToolbar says.
    if (activeGesture != null && activeGesture.shallDeactivateHover() || null == currentPage)
    {
      deactivateToolbar();
    }
    else if (enableContextToolbar && toolbarShallBeActive() && lastRenderControls != null && lastRenderedPageBounds != null)
    {
      // Shown only with the flag on, toolbarShallBeActive agreeing, and geometry recorded by a
      // render, an event or switchFocus.
      activateToolbar();
    }
    else
    {
      deactivateToolbar();
    }
  }

  /**
   * Fires an {@link Autoscroll#autoscroll(java.awt.Point)} event based on the specifed {@link MouseEditEvent} i.e. on
   * the last known mouse position, if the {@link MouseEditEvent#getSource() source} of the event is an
   * {@link Autoscroll}.
   * 
   * @param event
   *          a non-<code>null</code> instance of {@link MouseEditEvent}
   */
  protected void autoscroll(MouseEditEvent event)
  {
    JComponent source = event.getSource();
    if (source != null && source instanceof Autoscroll)
    {
      ((Autoscroll) source).autoscroll(event.getInputEvent().getPoint());
    }
  }

  protected void activateToolbar()
  {
    // An already active toolbar is left alone, so repeated visibility updates never activate it
    // twice.
    if (getContextToolbar() == null || getContextToolbar().isActive())
      return;

    getContextToolbar().activate(currentPage, lastRenderedPageBounds, getPreferredToolbarLocation());
    updateToolbarLocation(lastRenderedPageBounds);
  }

  protected void deactivateToolbar()
  {
    if (getContextToolbar() == null || !getContextToolbar().isActive())
      return;

    getContextToolbar().deactivate();
  }

  protected boolean toolbarShallBeActive()
  {
    // naive default implementation
    return isActive;
  }

  /**
   * The default null makes all toolbar handling inert; subclasses override this to supply one.
   */
  protected HoverToolbar getContextToolbar()
  {
    return null;
  }

  /**
   * Returns the page the tool is currently active on.
   * 
   * @return the page the tool is currently active on.
   */
  @CallOnEDT
  public Page getCurrentPage()
  {
    return currentPage;
  }

  /**
   * Returns whether or not the context toolbar shall be show by this tool
   * 
   * @return true if it is enabled, false otherwise
   */
  @CallOnEDT
  public boolean isEnableContextToolbar()
  {
    return enableContextToolbar;
  }

  /**
   * Sets whether this {@link Tool} shall handle the context toolbar or not. This might be useful for sub classes that
   * provide their own implementation of a #getContextToolbar()
   * 
   * @param enableContextToolbar
   *          true enables it, false disables it
   */
  @CallOnEDT
  public void setEnableContextToolbar(boolean enableContextToolbar)
  {
    this.enableContextToolbar = enableContextToolbar;
  }

  /**
   * A tool generally handles only one page at a time. To regonize a page change the tool must react to mouse movements
   * and mouse presses. In most cases this implies that any ongoing handling of an active gesture/action must be ended.
   * 
   * @param me
   *          the event carrying the new page and its render geometry
   */
  protected void switchFocus(MouseEditEvent me)
  {
    // Focus moves to the event's page without ending any gesture or touching the toolbar; callers
    // decide that.
    currentPage = me.getPage();
    lastRenderControls = null != me.getPageRenderControls() ? me.getPageRenderControls().createSnapshot() : null;
    lastRenderedPageBounds = null != me.getRenderedPageBounds() ? new Rectangle(me.getRenderedPageBounds()) : null;
  }

  @Override
  protected void setActive(boolean active)
  {
    // Visibility depends on isActive through toolbarShallBeActive, so it is refreshed at once.
    isActive = active;
    updateToolbarVisibility();
  }
}
