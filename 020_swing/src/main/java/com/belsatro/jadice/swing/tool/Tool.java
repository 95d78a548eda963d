package com.belsatro.jadice.swing.tool;

import com.belsatro.util.base.Objects;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;
import com.belsatro.util.swing.effect.EffectContainer;
import com.belsatro.util.swing.menu.ContributionContext;
import com.belsatro.util.swing.menu.MenuBuilder;
import com.belsatro.util.swing.menu.MenuContributor;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * A tool to interact with documents. Every mouse and keyboard event is passed to all tools known to the respective
 * {@link ToolManager}, given the tool <em>declares interest</em>
 * (see {@link #getActivationRequest(EditEvent) getActivationRequest(EditEvent)}). Both, concurrent and exclusive
 * interaction is possible.
 */
public abstract class Tool implements MenuContributor {

  /**
   * The minimum priority returned by {@link #getRenderPriority()} or {@link #getDispatchPriority()}.
   */
  public static final int MIN_PRIORITY = 0;

  /**
   * The maximum priority returned by {@link #getRenderPriority()} or {@link #getDispatchPriority()}.
   */
  public static final int MAX_PRIORITY = 100;

  /**
   * The default priority used for all tools.
   */
  public static final int DEFAULT_PRIORITY = 50;

  /**
   * A tool's answer to an edit event: the activity it wants to perform, an optional cursor and a
   * priority. Equality and hash code cover only activity and cursor, so two requests differing
   * only in priority are equal.
   */
  public static class ActivationRequest {

    /**
     * The priority used for requests that were created without an explicit priority.
     */
    public static final int DEFAULT_ACTIVATION_PRIORITY = Integer.MIN_VALUE;

    /**
     * When presented during {@link Tool#getActivationRequestForMousePressed(MouseEditEvent)
     * getActivationRequestForMousePressed(MouseEditEvent)}, hint the {@link ToolManager} to prefer this {@link Tool} if
     * the {@link MouseEditEvent} occurred over a {@link Handle}.
     *
     * @see Handle
     */
    public static final int OVER_HANDLE_PRIORITY = 60;

    /**
     * When presented during {@link Tool#getActivationRequestForMousePressed(MouseEditEvent)
     * getActivationRequestForMousePressed(MouseEditEvent)}, hint the {@link ToolManager} to prefer this {@link Tool} if
     * the {@link MouseEditEvent} occurred over a selected annotation.
     *
     * @see Annotation
     */
    public static final int OVER_SELECTION_PRIORITY = 55;

    /**
     * Priority is read only within this package. The public constructors always use
     * DEFAULT_ACTIVATION_PRIORITY, the lowest int, which is below OVER_SELECTION_PRIORITY (55) and
     * OVER_HANDLE_PRIORITY (60).
     */
    private final String activity;
    private final Cursor cursor;
    private final int priority;

    /**
     * @param activity the activity provided during this request, cannot be {@code null}
     */
    public ActivationRequest(String activity) {
      this(activity, null);
    }

    /**
     * @param activity the activity provided during this request, cannot be {@code null}
     * @param cursor   if provided the tool manager will use this cursor, otherwise
     *                 {@link Cursor#DEFAULT_CURSOR} is set instead.
     */
    public ActivationRequest(String activity, Cursor cursor) {
      this(activity, cursor, DEFAULT_ACTIVATION_PRIORITY);
    }

    /**
     * @param activity the activity provided during this request, cannot be {@code null}
     * @param cursor   if provided the tool manager will use this cursor, otherwise
     *                 {@link Cursor#DEFAULT_CURSOR} is set instead.
     * @param priority the priority of this request
     */
    ActivationRequest(String activity, Cursor cursor, int priority) {
      // Activity is not checked here; toString, hashCode and equals all accept a null activity.
      this.activity = activity;
      this.cursor = cursor;
      this.priority = priority;
    }

    /**
     * @return the activity provided during this request
     */
    public String getActivity() {
      return activity;
    }

    /**
     * @return cursor to show or {@code null} for default cursor.
     */
    public Cursor getCursor() {
      return cursor;
    }

    @Override
    public String toString() {
      return activity + (null != cursor
                         ? " (cursor=" + cursor.getName() + ")"
                         : "");
    }

    @Override
    public int hashCode() {
      // XOR of the two field hashes, with null counting as 0. Priority is left out to stay
      // consistent with equals.
      return
              (activity == null? 0 : activity.hashCode()) ^
              (cursor == null? 0 : cursor.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      // getClass() rather than instanceof, so a subclass instance never equals a plain request.
      if (obj == null || getClass() != obj.getClass()) return false;
      ActivationRequest that = (ActivationRequest) obj;
      return Objects.equals(this.activity, that.activity) &&
              Objects.equals(this.cursor, that.cursor);
    }

    /**
     * @return the priority of this request
     */
    int getPriority() {
      return priority;
    }
  }

  /**
   * Set by ToolManager on register and reset to null on deregister. setCursor and
   * setStatusFeedback use it directly, while propagatePropertyChange checks it for null.
   */
  private ToolManager manager;

  /**
   * Must be called on the event dispatch thread.
   */
  @CallOnEDT
  public Tool() {
    // Tools must be constructed on the event dispatch thread; ToolManager.register creates them
    // there.
    TGASwingUtil.ensureEventDispatchThread();
  }

  /**
   * Render feedback while this {@link Tool} is <em>active</em> or <em>inactive</em>, respectively. If several
   * {@link Tool}s are <em>enabled</em>, the active {@link Tool} renders last, the others in the order of
   * {@link #getRenderPriority()}. This order is computed by {@link ToolManager#getRenderers()} when needed.
   *
   * @param parameters the {@link RenderParameters}.
   * @param active     whether {@link Tool} is the currently active {@link Tool}.
   */
  @CallOnEDT
  protected void render(RenderParameters parameters, boolean active) {
    // do nothing per default
  }

  /**
   * Accepts the given {@link EditEvent} while this {@link Tool} is <em>active</em> or <em>inactive</em>, respectively.
   * This method dispatches the event to one of the other {@code handle*} methods.
   *
   * @param event  as {@link EditEvent}, depending on the type one of the standard SWING event types.
   * @param active whether {@link Tool} is the one and only currently active {@link Tool}.
   */
  @CallOnEDT
  protected void handleEditEvent(boolean active, EditEvent event) {
    // Routes by event class first, then by AWT event ID. IDs not listed are ignored without
    // calling any hook.
    if (event instanceof MouseEditEvent) {
      switch (event.getID()) {
        case MouseEvent.MOUSE_CLICKED:
          handleMouseClicked((MouseEditEvent) event, active);
          break;
        case MouseEvent.MOUSE_PRESSED:
          handleMousePressed((MouseEditEvent) event, active);
          break;
        case MouseEvent.MOUSE_RELEASED:
          handleMouseReleased((MouseEditEvent) event, active);
          break;
        case MouseEvent.MOUSE_MOVED:
          handleMouseMoved((MouseEditEvent) event, active);
          break;
        case MouseEvent.MOUSE_ENTERED:
          handleMouseEntered((MouseEditEvent) event, active);
          break;
        case MouseEvent.MOUSE_EXITED:
          handleMouseExited((MouseEditEvent) event, active);
          break;
        case MouseEvent.MOUSE_DRAGGED:
          handleMouseDragged((MouseEditEvent) event, active);
          break;
        default:
          break;
      }
    } else if (event instanceof MouseWheelEditEvent) {
      // Wheel events go to a single hook whatever their ID.
      handleMouseWheelMoved((MouseWheelEditEvent) event, active);
    } else if (event instanceof KeyEditEvent) {
      switch (event.getID()) {
        case KeyEvent.KEY_TYPED:
          handleKeyTyped((KeyEditEvent) event, active);
          break;
        case KeyEvent.KEY_PRESSED:
          handleKeyPressed((KeyEditEvent) event, active);
          break;
        case KeyEvent.KEY_RELEASED:
          handleKeyReleased((KeyEditEvent) event, active);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Accepts the given {@link MouseEditEvent} of type mouse clicked while this {@link Tool} is
   * <em>active</em> or <em>inactive</em>, respectively.
   *
   * @param event  the {@link MouseEditEvent}.
   * @param active whether {@link Tool} is the one and only currently active {@link Tool}.
   */
  @CallOnEDT
  protected void handleMouseClicked(MouseEditEvent event, boolean active) {
    // do nothing per default
  }

  /**
   * Accepts the given {@link MouseEditEvent} of type mouse pressed while this {@link Tool} is
   * <em>active</em> or <em>inactive</em>, respectively.
   *
   * @param event  the {@link MouseEditEvent}.
   * @param active whether {@link Tool} is the one and only currently active {@link Tool}.
   */
  @CallOnEDT
  protected void handleMousePressed(MouseEditEvent event, boolean active) {
    // do nothing per default
  }

  /**
   * Accepts the given {@link MouseEditEvent} of type mouse released while this {@link Tool} is
   * <em>active</em> or <em>inactive</em>, respectively.
   *
   * @param event  the {@link MouseEditEvent}.
   * @param active whether {@link Tool} is the one and only currently active {@link Tool}.
   */
  @CallOnEDT
  protected void handleMouseReleased(MouseEditEvent event, boolean active) {
    // do nothing per default
  }

  /**
   * Accepts the given {@link MouseEditEvent} of type mouse dragged while this {@link Tool} is
   * <em>active</em> or <em>inactive</em>, respectively.
   *
   * @param event  the {@link MouseEditEvent}.
   * @param active whether {@link Tool} is the one and only currently active {@link Tool}.
   */
  @CallOnEDT
  protected void handleMouseDragged(MouseEditEvent event, boolean active) {
    // do nothing per default
  }

  /**
   * Accepts the given {@link MouseEditEvent} of type mouse moved while this {@link Tool} is
   * <em>active</em> or <em>inactive</em>, respectively.
   *
   * @param event  the {@link MouseEditEvent}.
   * @param active whether {@link Tool} is the one and only currently active {@link Tool}.
   */
  @CallOnEDT
  protected void handleMouseMoved(MouseEditEvent event, boolean active) {
    // do nothing per default
  }

  /**
   * Accepts the given {@link MouseEditEvent} of type mouse entered while this {@link Tool} is
   * <em>active</em> or <em>inactive</em>, respectively.
   *
   * @param event  the {@link MouseEditEvent}.
   * @param active whether {@link Tool} is the one and only currently active {@link Tool}.
   */
  @CallOnEDT
  protected void handleMouseEntered(MouseEditEvent event, boolean active) {
    // do nothing per default
  }

  /**
   * Accepts the given {@link MouseEditEvent} of type mouse exited while this {@link Tool} is
   * <em>active</em> or <em>inactive</em>, respectively.
   *
   * @param event  the {@link MouseEditEvent}.
   * @param active whether {@link Tool} is the one and only currently active {@link Tool}.
   */
  @CallOnEDT
  protected void handleMouseExited(MouseEditEvent event, boolean active) {
    // do nothing per default
  }

  /**
   * Accepts the given {@link MouseWheelEditEvent} while this
   * {@link Tool} is <em>active</em> or <em>inactive</em>, respectively.
   *
   * @param event  the {@link MouseWheelEditEvent}.
   * @param active whether {@link Tool} is the one and only currently active {@link Tool}.
   */
  @CallOnEDT
  protected void handleMouseWheelMoved(MouseWheelEditEvent event, boolean active) {
    // do nothing per default
  }

  /**
   * Accepts the given {@link KeyEditEvent} of type key typed while this {@link Tool} is
   * <em>active</em> or <em>inactive</em>, respectively.
   *
   * @param event  the {@link KeyEditEvent}.
   * @param active whether {@link Tool} is the one and only currently active {@link Tool}.
   */
  @CallOnEDT
  protected void handleKeyTyped(KeyEditEvent event, boolean active) {
    // do nothing per default
  }

  /**
   * Accepts the given {@link KeyEditEvent} of type key pressed while this {@link Tool} is
   * <em>active</em> or <em>inactive</em>, respectively.
   *
   * @param event  the {@link KeyEditEvent}.
   * @param active whether {@link Tool} is the one and only currently active {@link Tool}.
   */
  @CallOnEDT
  protected void handleKeyPressed(KeyEditEvent event, boolean active) {
    // do nothing per default
  }

  /**
   * Accepts the given {@link KeyEditEvent} of type key released while this {@link Tool} is
   * <em>active</em> or <em>inactive</em>, respectively.
   *
   * @param event  the {@link KeyEditEvent}.
   * @param active whether {@link Tool} is the one and only currently active {@link Tool}.
   */
  @CallOnEDT
  protected void handleKeyReleased(KeyEditEvent event, boolean active) {
    // do nothing per default
  }

  /**
   * Return the activity this {@link Tool} is interested in and the {@link Cursor} to use while the {@link Tool}
   * performs it, or {@code null} for none. Mouse pressed, mouse dragged and key pressed events are forwarded to the
   * respective {@code getActivationRequestFor*} methods.
   *
   * @param event the {@link EditEvent} for which is asked
   * @return the {@link ActivationRequest} of the {@link Tool} or {@code null}
   */
  @CallOnEDT
  protected ActivationRequest getActivationRequest(EditEvent event) {
    // Only mouse pressed, mouse dragged and key pressed can ask for activation. Every other event,
    // including other IDs of these classes, yields null.
    if (event instanceof MouseEditEvent) {
      switch (event.getID()) {
        case MouseEvent.MOUSE_PRESSED:
          return getActivationRequestForMousePressed((MouseEditEvent) event);
        case MouseEvent.MOUSE_DRAGGED:
          return getActivationRequestForMouseDragged((MouseEditEvent) event);
      }
    } else if (event instanceof KeyEditEvent) {
      switch (event.getID()) {
        case KeyEvent.KEY_PRESSED:
          return getActivationRequestForKeyPressed((KeyEditEvent) event);
      }
    }

    return null;
  }

  /**
   * Accepts the given {@link MouseEditEvent} of type mouse pressed while this {@link Tool} is
   * <em>inactive</em>.
   *
   * @param event the {@link MouseEditEvent}.
   * @return the {@link ActivationRequest} of the interest of the {@link Tool} or {@code null} if not activatable.
   */
  @CallOnEDT
  protected ActivationRequest getActivationRequestForMousePressed(MouseEditEvent event) {
    // By default a tool that offers hover feedback also asks to be activated on press, with the
    // same request. Override to treat the two separately.
    return getActivationFeedback(event);
  }

  /**
   * Accepts the given {@link MouseEditEvent} of type mouse dragged while this {@link Tool} is
   * <em>inactive</em>.
   *
   * @param event the {@link MouseEditEvent}.
   * @return the {@link ActivationRequest} of the interest of the {@link Tool} or {@code null} if not activatable.
   */
  @CallOnEDT
  protected ActivationRequest getActivationRequestForMouseDragged(MouseEditEvent event) {
    // Returns null by default, so dragging alone never auto-activates a tool unless this is
    // overridden.
    return null;
  }

  /**
   * Accepts the given {@link KeyEditEvent} of type key pressed while this {@link Tool} is
   * <em>inactive</em>.
   *
   * @param event the {@link KeyEditEvent}.
   * @return the {@link ActivationRequest} of the interest of the {@link Tool} or {@code null} if not activatable.
   */
  @CallOnEDT
  protected ActivationRequest getActivationRequestForKeyPressed(KeyEditEvent event) {
    return null;
  }

  /**
   * Accepts the given {@link MouseEditEvent} to return a {@link ActivationRequest feedback request}. By default,
   * {@link #getActivationRequestForMousePressed(MouseEditEvent) getActivationRequestForMousePressed(MouseEditEvent)}
   * delegates to this method.
   *
   * @param event the {@link MouseEditEvent}
   * @return the feedback request or {@code null}
   */
  @CallOnEDT
  protected ActivationRequest getActivationFeedback(MouseEditEvent event) {
    // ToolManager asks this on mouse moved, and on key events at the last hovered position, to
    // choose cursor and status text. Null means no feedback.
    return null;
  }

  /**
   * @return the render priority as a value between {@link #MIN_PRIORITY} and {@link #MAX_PRIORITY}
   */
  @CallOnEDT
  protected int getRenderPriority() {
    // Must stay within MIN_PRIORITY..MAX_PRIORITY. ToolManager sorts by subtracting priorities,
    // and the default dispatch priority is derived from this value.
    return DEFAULT_PRIORITY;
  }

  /**
   * Return the dispatch priority as a value between {@link #MIN_PRIORITY} and {@link #MAX_PRIORITY}.
   *
   * @return the dispatch priority
   */
  @CallOnEDT
  protected int getDispatchPriority() {
    // Mirror of the render priority: render 50 gives dispatch 50, render 80 gives dispatch 20. A
    // tool drawn earlier (underneath) therefore receives events later.
    return MAX_PRIORITY - getRenderPriority();
  }

  /**
   * Only used for the purposes of {@link #getManager()}.
   *
   * @param manager the {@link ToolManager} to set
   */
  @CallOnEDT
  protected void setManager(ToolManager manager) {
    // Only ToolManager should call this. register sets it before any event fires; deregister
    // clears it after the last hook has run.
    this.manager = manager;
  }

  /**
   * Forward the given element using {@link #getManager()}, only if it is not {@code null}.
   *
   * @param propertyName see {@link ToolManager#toolPropertyChanged(Tool, String, Object, Object)}
   * @param oldValue     see {@link ToolManager#toolPropertyChanged(Tool, String, Object, Object)}
   * @param newValue     see {@link ToolManager#toolPropertyChanged(Tool, String, Object, Object)}
   * @see PropertyChangeSupport
   */
  @CallOnEDT
  protected void propagatePropertyChange(String propertyName, Object oldValue, Object newValue) {
    // A tool that is not registered drops the change silently. Names get the class simple name as
    // prefix, so "zoom" from a class MyTool is fired as "MyTool.zoom".
    if (null != getManager()) {
      getManager().toolPropertyChanged(this, propertyName, oldValue, newValue);
    }
  }

  /**
   * Hook method for subclasses that is invoked when the {@link Tool}'s enabled property changes.
   *
   * @param enabled {@code false} if the {@link Tool} was disabled; {@code true} if the {@link Tool} was enabled
   */
  @CallOnEDT
  protected void setEnabled(boolean enabled) {
    // do nothing per default
  }

  /**
   * Hook method for subclasses that is invoked when the {@link Tool}'s active property changes.
   *
   * @param active {@code false} if the {@link Tool} was toggled from on to off; {@code true} if the {@link Tool} was
   *               toggled from off to on
   */
  @CallOnEDT
  protected void setActive(boolean active) {
    // do nothing per default
  }

  /**
   * Tools are menu contributors too; the manager lists the enabled ones in render order.
   */
  @CallOnEDT
  @Override
  public void contribute(ContributionContext context, MenuBuilder builder) {
    // do nothing per default
  }

  /**
   * Delegates to {@link ToolManager#setCursor(Cursor)}.
   *
   * @param cursor the cursor object
   * @see ToolManager#setCursor(Cursor)
   */
  @CallOnEDT
  protected void setCursor(Cursor cursor) {
    // Requires a registered tool. The manager changes the component cursor only when the object
    // differs by identity.
    manager.setCursor(cursor);
  }

  /**
   * @return the cursor
   */
  @CallOnEDT
  protected Cursor getCursor() {
    // Requires a registered tool. Reads the cursor back from the view component's effect
    // container, and falls back to the default cursor when there is none.
    EffectContainer effects = EffectContainer.get(getManager().getViewComponent());
    if (effects != null) {
      return effects.getCursor();
    }

    return Cursor.getDefaultCursor();
  }

  /**
   * Delegates to {@link ToolManager#setStatusFeedback(String)}.
   *
   * @param statusFeedback the status feedback text
   * @see ToolManager#setStatusFeedback(String)
   */
  @CallOnEDT
  protected void setStatusFeedback(String statusFeedback) {
    // Requires a registered tool. The text is published as the manager's statusFeedback property.
    manager.setStatusFeedback(statusFeedback);
  }

  /**
   * @return the {@link ToolManager} that manages this tool
   */
  @CallOnEDT
  protected ToolManager getManager() {
    return manager;
  }

}
