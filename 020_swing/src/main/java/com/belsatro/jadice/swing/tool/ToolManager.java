package com.belsatro.jadice.swing.tool;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.config.Jadice;
import com.belsatro.jadice.swing.ViewComponent;
import com.belsatro.jadice.swing.tool.Tool.ActivationRequest;
import com.belsatro.jadice.swing.tool.ToolActivationPolicy.ActivationCandidate;
import com.belsatro.util.base.Objects;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;
import com.belsatro.util.swing.edt.CallableOffEDT;
import com.belsatro.util.swing.menu.MenuContributor;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The {@link ToolManager} belongs to a {@link ViewComponent}. It
 * manages a {@link Collection} of {@link Tool} instances allowing for easy control over which of the {@link Tool}s will
 * receive the {@link EditEvent}s and which of the {@link Tool}s will ultimately draw feedback onto the
 * {@link ViewComponent}.
 *
 * <p>To set each {@link Tool} to <em>enabled</em>, call {@link #register(Class, boolean) register(...)}. To set a
 * {@link Tool} of the {@link ToolManager} active, call {@link #activate(Class) activate(...)}. You can have one and only
 * one active {@link Tool} at a time.
 *
 * <p>To set a non-active {@link Tool} exclusive, call {@link #setExclusive(Class) setExclusive(...)}. Exclusive
 * {@link Tool}s have priority over active ones.
 */
public final class ToolManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(ToolManager.class);

  /**
   * Properties of {@link Tool} objects can be exposed via {@link ToolManager#toolPropertyChanged(Tool, String, Object,
   * Object)} and subsequently accessed by {@link ToolManager#addPropertyChangeListener(PropertyChangeListener)} or
   * {@link ToolManager#addPropertyChangeListener(String, PropertyChangeListener)} in the context of the
   * {@link ToolManager}'s central {@link PropertyChangeSupport} object. Property names are then identified by a dot,
   * preceded by the {@link Class#getSimpleName() simple name} of the {@link Class} of the {@link Tool}.
   *
   * @param toolClass the {@link Class} of the {@link Tool} instance that uses the returned {@link String} as a prefix
   *                  for its properties.
   * @return the correct prefix to use for a {@link Class} of the given type; the {@link Class#getSimpleName()} of the
   * given {@code toolClass}
   */
  @CallableOffEDT
  public static String getToolPropertyPrefix(Class<? extends Tool> toolClass) {
    // Two tool classes with the same simple name in different packages share a prefix, and so
    // share property names.
    if (toolClass == null) {
      throw new IllegalArgumentException("tool class must not be null");
    }
    return toolClass.getSimpleName();
  }

  /**
   * Concurrent map because hasTool, getTool and getRegisteredToolClasses may be called off the
   * event dispatch thread. A null class key throws NullPointerException here.
   */
  private final Map<Class<? extends Tool>, Tool> allTools = new ConcurrentHashMap<Class<? extends Tool>, Tool>();
  /**
   * Touched only on the event dispatch thread.
   */
  private final Set<Tool> enabledTools = new HashSet<Tool>();
  private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

  private final ViewComponent viewComponent;

  @CallOnEDT
  public void repaint(Page page) {
    viewComponent.repaint(page);
  }

  @CallOnEDT
  public void repaint(Page page, Rectangle2D dirtyArea) {
    viewComponent.repaint(page, dirtyArea);
  }
  private Tool activeTool;
  private Tool exclusiveTool;
  /**
   * Lazy sort caches over enabledTools, null when stale. taint() replaces them with null instead
   * of changing them, so a loop over an older list survives tools being enabled, disabled or
   * activated meanwhile.
   */
  private List<Tool> dispatchOrdered;
  private List<Tool> renderOrdered;
  private List<Tool> activationOrdered;
  private ToolActivationPolicy activationPolicy = null;
  /**
   * Only used to avoid repeating the debug log line, and updated only while debug logging is on.
   */
  private Tool.ActivationRequest lastActivationFeedback;
  private String statusFeedback;
  /**
   * Copy of the last hovered position, reused so key presses and releases can refresh feedback
   * without a mouse move.
   */
  private MouseEvent lastMouseMoved;

  /**
   * Creates a new {@link ToolManager} instance. {@link Tool}s are added by calling
   * {@link #register(Class, boolean) register(Class&lt;Tool&gt;, true)}.
   *
   * @param viewComponent the {@link ViewComponent} the {@link ToolManager} is set to
   */
  @CallOnEDT
  public ToolManager(ViewComponent viewComponent) {
    TGASwingUtil.ensureEventDispatchThread();
    if (viewComponent == null) {
      throw new IllegalArgumentException("viewComponent must not be null");
    }

    this.viewComponent = viewComponent;
  }

  /**
   * @return the {@link ViewComponent} used by this {@link ToolManager}
   */
  @CallOnEDT
  public ViewComponent getViewComponent() {
    return viewComponent;
  }

  /**
   * Creates a new instance of the given {@link Tool} and calls {@link Tool#setManager(ToolManager) setManager(this)} on
   * it before storing the {@link Tool} in an internal map. After this method has returned, a call to
   * {@link #hasTool(Class) hasTool(toolClass)} will return {@code true}.
   *
   * @param toolClass   the {@link Class} of the desired {@link Tool} implementation
   * @param enableFirst whether {@code toolClass} should also be {@link #enabledTools enabled} (initially)
   * @return the newly created {@link Tool} instance, or the already registered one
   */
  @CallOnEDT
  public <T extends Tool> T register(Class<T> toolClass, boolean enableFirst) {
    TGASwingUtil.ensureEventDispatchThread();
    // A second call returns the existing instance and leaves its enabled state unchanged, whatever
    // enableFirst says.
    if (hasTool(toolClass)) {
      return getTool(toolClass);
    }

    T tool = Jadice.create(toolClass);
    // Stored before setEnabled below, which looks the tool up in allTools and throws if it is
    // absent. setManager precedes the events so listeners can reach the manager through the tool.
    allTools.put(toolClass, tool);
    tool.setManager(this);

    toolPropertyChanged(tool, "registered", false, true);

    // With enableFirst false nothing changes and no enabled event fires, since the tool is not in
    // enabledTools yet.
    setEnabled(tool.getClass(), enableFirst);

    return tool;
  }

  /**
   * Deregister the jadice Tool registered for the given class.
   *
   * @param toolClass the class to deregister
   * @return the deregistered tool or {@code null}
   */
  @CallOnEDT
  public Tool deregister(Class<? extends Tool> toolClass) {
    TGASwingUtil.ensureEventDispatchThread();
    Tool t = allTools.remove(toolClass);
    if (null != t) {
      // Deactivated first so that its setActive(false) hook still sees its manager.
      if (activeTool == t) {
        activate(null);
      }
      if (exclusiveTool == t) {
        setNonExclusive(t.getClass());
      }
      changeEnabledState(t, false);

      // Cleared only after the active and enabled hooks ran. Afterwards the tool's
      // propagatePropertyChange does nothing.
      t.setManager(null);

      toolPropertyChanged(t, "registered", true, false);
    }
    return t;
  }

  /**
   * Set the {@link #activeTool active tool} described by {@code toolClass}. Only one tool can be active at a time.
   * If {@code toolClass} is
   * {@code null}, then only the previously <em>active</em> {@link Tool} is deactivated. Otherwise, this {@link Tool} is
   * ensured to be <em>enabled</em>.
   *
   * @param toolClass the class of the active tool
   */
  @CallOnEDT
  public void activate(Class<? extends Tool> toolClass) {
    TGASwingUtil.ensureEventDispatchThread();
    final Tool newTool;

    if (toolClass != null) {
      newTool = allTools.get(toolClass);
      if (null == newTool) {
        throw new IllegalArgumentException("This " + ToolManager.class.getSimpleName() +
                                                   " does not currently manage a tool of class " + toolClass);
      }
      // Activating implies enabling.
      changeEnabledState(newTool, true);
    } else {
      newTool = null;
    }

    // Every cache depends on activeTool: dispatch puts it first, render puts it last.
    taint();

    if (null != activeTool) {
      // The old tool hears setActive(false) before the event and the new one setActive(true) after
      // it. Re-activating the active class calls both hooks on the same tool.
      activeTool.setActive(false);
    }

    // The old value is read before the assignment. PropertyChangeSupport fires nothing when old
    // and new are the same non-null tool.
    pcs.firePropertyChange("active", activeTool, activeTool = newTool);

    if (null != activeTool) {
      activeTool.setActive(true);
    }
  }

  private List<Tool> getEventListeners() {
    TGASwingUtil.ensureEventDispatchThread();
    if (null == dispatchOrdered) {
      dispatchOrdered = new ArrayList<Tool>(enabledTools);
      Collections.sort(dispatchOrdered, new Comparator<Tool>() {

        @Override
        public int compare(Tool o1, Tool o2) {
          // The active tool is always first, then descending dispatch priority. Priorities within
          // 0..100 keep the subtraction from overflowing.
          if (o1 == activeTool) {
            return -1;
          }
          if (o2 == activeTool) {
            return 1;
          }

          return o2.getDispatchPriority() - o1.getDispatchPriority();
        }
      });
    }
    return dispatchOrdered;
  }

  private List<Tool> getRenderers() {
    if (null == renderOrdered) {
      renderOrdered = new ArrayList<Tool>(enabledTools);
      Collections.sort(renderOrdered, new Comparator<Tool>() {

        @Override
        public int compare(Tool o1, Tool o2) {
          // The active tool is always last so its feedback is painted on top; the others follow
          // descending render priority.
          if (o1 == activeTool) {
            return 1;
          }
          if (o2 == activeTool) {
            return -1;
          }

          return o2.getRenderPriority() - o1.getRenderPriority();
        }
      });
    }
    return renderOrdered;
  }

  private List<Tool> getAutoActivationOrdered() {
    if (null == activationOrdered) {
      activationOrdered = new ArrayList<Tool>(enabledTools);
      Collections.sort(activationOrdered, new Comparator<Tool>() {

        @Override
        public int compare(Tool o1, Tool o2) {
          // Unlike dispatch order, the active tool gets no special place here.
          return o2.getDispatchPriority() - o1.getDispatchPriority();
        }
      });
    }
    return activationOrdered;
  }

  /**
   * Dispatch the given {@link EditEvent} to each of the {@link #enabledTools}, telling each whether it is the
   * {@link #activeTool active Tool}. Dispatching stops as soon as the {@link EditEvent} has been consumed.
   *
   * @param source       the source of the {@link EditEvent} (not used at this time)
   * @param rawEditEvent the {@link EditEvent}
   */
  @CallOnEDT
  public void handleEditEvent(Class<?> source, EditEvent rawEditEvent) {
    // An exclusive tool receives every event as active, even when it is not activeTool. No other
    // tool and no activation policy sees the event.
    if (null != exclusiveTool) {
      exclusiveTool.handleEditEvent(true, rawEditEvent);
    } else {
      if (null != activationPolicy) {
        // Hover-type events only update cursor and status text, while press and drag may switch
        // the active tool. Both happen before dispatch, so a newly activated tool already gets
        // this press as the active tool.
        switch (rawEditEvent.getID()) {
          case KeyEvent.KEY_RELEASED:
          case KeyEvent.KEY_PRESSED:
          case MouseEvent.MOUSE_MOVED:
            if (!provideActivationFeedback(rawEditEvent)) {
              // No feedback carrying a cursor, so restore the default cursor and clear the status
              // text.
              setCursor(Cursor.getDefaultCursor());
              setStatusFeedback(null);
            }
            break;
          case MouseEvent.MOUSE_PRESSED:
          case MouseEvent.MOUSE_DRAGGED:
            // Falls through into default, which only breaks.
            handleToolAutoActivation(rawEditEvent);
          default:
            // no activation for other event types
            break;
        }
      } else {
        // Without a policy only the active tool is asked, and only on mouse moved. This relies on
        // mouse moved events arriving as MouseEditEvent.
        if (null != activeTool && rawEditEvent.getID() == MouseEvent.MOUSE_MOVED) {
          final Tool.ActivationRequest f = activeTool.getActivationFeedback((MouseEditEvent) rawEditEvent);
          // Feedback without a cursor is treated like no feedback.
          if (null != f && f.getCursor() != null) {
            setCursor(f.getCursor());
            setStatusFeedback(f.getActivity());
          } else {
            setCursor(Cursor.getDefaultCursor());
            setStatusFeedback(null);
          }
        }
      }
      // Stops at the first tool that consumes the event.
      for (Tool tool : getEventListeners()) {
        if (rawEditEvent.isConsumed()) {
          break;
        }

        // A handler earlier in this loop may have made a tool exclusive. From then on only the
        // exclusive tool, if it comes later in the order, still gets the event.
        if (exclusiveTool != null && tool != exclusiveTool) {
          continue;
        }

        tool.handleEditEvent(isActive(tool), rawEditEvent);
      }
    }
  }

  private boolean provideActivationFeedback(EditEvent rawEditEvent) {
    MouseEditEvent mouseEvent;
    if (rawEditEvent instanceof MouseEditEvent) {
      mouseEvent = (MouseEditEvent) rawEditEvent;
      lastMouseMoved = new MouseEvent(mouseEvent.getSource(), mouseEvent.getID(), mouseEvent.getWhen(),
                                      mouseEvent.getModifiers(), mouseEvent.getInputEvent().getX(),
                                      mouseEvent.getInputEvent().getY(),
                                      mouseEvent.getInputEvent().getXOnScreen(),
                                      mouseEvent.getInputEvent().getYOnScreen(), mouseEvent.getClickCount(),
                                      false, mouseEvent.getButton());
    } else if (lastMouseMoved != null && rawEditEvent.hasPageContext()) {
      // handle KeyEditEvents
      mouseEvent = new MouseEditEvent(this.viewComponent,
                                      new MouseEvent((Component) lastMouseMoved.getSource(),
                                                     lastMouseMoved.getID(),
                                                     lastMouseMoved.getWhen(),
                                                     rawEditEvent.getModifiers(),
                                                     lastMouseMoved.getX(),
                                                     lastMouseMoved.getY(),
                                                     lastMouseMoved.getXOnScreen(),
                                                     lastMouseMoved.getYOnScreen(),
                                                     lastMouseMoved.getClickCount(),
                                                     false,
                                                     lastMouseMoved.getButton()),
                                      rawEditEvent.getPage(),
                                      rawEditEvent.getPageIndex(),
                                      rawEditEvent.getRenderedPageBounds(),
                                      rawEditEvent.getPageRenderControls());
    } else {
      // A key event before any mouse move, or one without page context, gives no feedback, and the
      // caller resets cursor and status. Otherwise a key event becomes a mouse event at the last
      // hovered position with the key's modifiers, so modifier keys can change the feedback in
      // place.
      return false;
    }

    final List<ActivationCandidate> activationOrdered = new ArrayList<ActivationCandidate>(enabledTools.size());

    for (Tool tool : getAutoActivationOrdered()) {
      // Feedback is asked of every enabled tool, not only the active one.
      ActivationRequest request = tool.getActivationFeedback(mouseEvent);
      if (null != request) {
        activationOrdered.add(new ActivationCandidate(tool.getClass(), request));
      }
    }

    if (!activationOrdered.isEmpty()) {
      // A null election leaves the caller to restore the default cursor.
      ActivationCandidate toFeedback = activationPolicy.electFeedback(activationOrdered, rawEditEvent, this);
      if (null != toFeedback) {
        if (LOGGER.isDebugEnabled() && !Objects.equals(lastActivationFeedback, toFeedback.request)) {
          LOGGER.debug("Providing feedback for " + toFeedback + " from electables: " + activationOrdered);

          lastActivationFeedback = toFeedback.request;
        }

        // only feedback that carries a cursor is shown
        if (null != toFeedback.request.getCursor()) {
          setCursor(toFeedback.request.getCursor());
          setStatusFeedback(toFeedback.request.getActivity());
          return true;
        }
      }
    }

    return false;
  }

  private void handleToolAutoActivation(EditEvent rawEditEvent) {
    final List<ActivationCandidate> activationOrdered = new ArrayList<ActivationCandidate>(enabledTools.size());
    for (Tool tool : getAutoActivationOrdered()) {
      ActivationRequest request = tool.getActivationRequest(rawEditEvent);
      if (null != request) {
        activationOrdered.add(new ActivationCandidate(tool.getClass(), request));
      }
    }

    if (!activationOrdered.isEmpty()) {
      ActivationCandidate toActivate = activationPolicy.electActiveTool(activationOrdered, rawEditEvent, this);
      if (null != toActivate) {
        // Compares classes, so re-electing the current tool does not re-run its setActive hooks.
        if (activeTool == null || toActivate.tool != activeTool.getClass()) {
          LOGGER.info("Auto-activating " + toActivate + " from electables: " + activationOrdered);
          activate(toActivate.tool);
        }
      }
    }
  }

  /**
   * @param toolClass the class of any known {@link Tool}
   * @return {@code true} iff the given {@link Tool} is known by this instance
   */
  @CallableOffEDT
  public boolean hasTool(Class<? extends Tool> toolClass) {
    return allTools.containsKey(toolClass);
  }

  /**
   * @param <T>       the type of the {@link Tool}
   * @param toolClass the class of any known {@link Tool}
   * @return the known instance of {@code toolClass} or {@code null} if it was not {@link #register(Class, boolean)
   * registered}
   */
  @CallableOffEDT
  public <T extends Tool> T getTool(Class<T> toolClass) {
    // The cast holds because register stores, under toolClass, the instance it created from
    // toolClass.
    return (T) allTools.get(toolClass);
  }

  /**
   * @param toolClass the class of any registered {@link Tool}
   * @return {@code true} iff the given {@link Tool} is active; if the {@link Tool} is exclusive, too, is not
   * considered here
   */
  @CallOnEDT
  public boolean isActive(final Class<? extends Tool> toolClass) {
    Tool tool = getTool(toolClass);

    if (tool != null) {
      return isActive(tool);
    }

    return false;
  }

  @CallOnEDT
  protected boolean isActive(final Tool tool) {
    // Identity check; the exclusive tool counts as active only when it is also activeTool.
    return tool == activeTool;
  }

  /**
   * @return whether a {@link Tool} is currently exclusive
   */
  @CallOnEDT
  public boolean isExclusive() {
    return exclusiveTool != null;
  }

  /**
   * Hook for {@link Tool}s to render feedback using the given {@link RenderParameters} object on the
   * {@code ViewComponent} managed by this {@link ToolManager}.
   *
   * @param renderParam the current {@link RenderParameters}
   */
  @CallOnEDT
  public void render(RenderParameters renderParam) {
    for (Tool tool : getRenderers()) {
      tool.render(renderParam, isActive(tool));
    }
  }

  /**
   * Enable or disable the {@link Tool} described by {@code toolClass}. A disabled tool is neither rendered nor
   * receives any events.
   *
   * @param toolClass the class of the tool
   * @param enabled   - {@code true} enable the {@link Tool} described by {@code toolClass}
   */
  @CallOnEDT
  public void setEnabled(Class<? extends Tool> toolClass, boolean enabled) {
    TGASwingUtil.ensureEventDispatchThread();
    final Tool tool = allTools.get(toolClass);

    if (null == tool) {
      throw new IllegalArgumentException("This " + ToolManager.class.getSimpleName() +
                                                 " does not currently manage a tool of class " + toolClass);
    }

    changeEnabledState(tool, enabled);
  }

  /**
   * Common method for enabling / disabling tools.
   *
   * @param tool    affected {@link Tool}
   * @param enabled whether to enable or not
   * @see #enabledTools
   */
  @CallOnEDT
  protected void changeEnabledState(Tool tool, boolean enabled) {
    if (enabled) {
      // Set semantics make repeat calls no-ops: the hook, the event and the cache reset happen
      // only on a real change.
      if (enabledTools.add(tool)) {
        tool.setEnabled(true);

        toolPropertyChanged(tool, "enabled", false, true);

        taint();
      }
    } else {
      // Deactivation happens even when the tool was not enabled.
      if (tool == activeTool) {
        activate(null);
      }

      if (enabledTools.remove(tool)) {
        tool.setEnabled(false);

        toolPropertyChanged(tool, "enabled", true, false);

        taint();
      }
    }
  }

  private void taint() {
    dispatchOrdered = null;
    renderOrdered = null;
    activationOrdered = null;
  }

  /**
   * @param toolClass the class of any registered {@link Tool}
   * @return if the {@link Tool} is enabled
   */
  @CallOnEDT
  public boolean isEnabled(Class<? extends Tool> toolClass) {
    for (Tool t : enabledTools) {
      // Exact class match, so asking for a superclass of an enabled tool returns false.
      if (t.getClass().equals(toolClass)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Sets the {@link Tool} described by {@code toolClass} to exclusive mode. In this mode only the
   * {@link #exclusiveTool exclusive} {@link Tool} will receive {@link EditEvent}s.
   *
   * @param toolClass the class of the {@link Tool} that will become exclusive
   */
  @CallOnEDT
  public void setExclusive(Class<? extends Tool> toolClass) {
    TGASwingUtil.ensureEventDispatchThread();
    final Tool tool = allTools.get(toolClass);

    if (null == tool) {
      throw new IllegalArgumentException("This " + ToolManager.class.getSimpleName() +
                                                 " does not currently manage a tool of class " + toolClass);
    }

    // The exclusive tool is enabled but not activated. Any earlier exclusive tool is replaced
    // without further notice.
    changeEnabledState(tool, true);

    pcs.firePropertyChange("exclusiveTool", exclusiveTool, exclusiveTool = tool);
  }

  /**
   * Resets an exclusive {@link Tool} described by {@code toolClass}.
   *
   * @param toolClass the class related to the {@link Tool} that should be
   *                  reset from being exclusive.
   */
  @CallOnEDT
  public void setNonExclusive(Class<? extends Tool> toolClass) {
    TGASwingUtil.ensureEventDispatchThread();
    // Only the current exclusive class is cleared, and the tool stays enabled.
    if (null != exclusiveTool && exclusiveTool.getClass() == toolClass) {
      setCursor(Cursor.getDefaultCursor());
      pcs.firePropertyChange("exclusiveTool", exclusiveTool, exclusiveTool = null);
    }
  }

  /**
   * Informs the {@link ToolManager} that a property of a {@link Tool} has changed and then calls the
   * {@link PropertyChangeSupport} object to fire a property change.
   *
   * <p>If the given {@link Tool} changes any property it should invoke this method. The property change events will be
   * prefixed with the names of the class of the {@link Tool} to avoid name clashes. The method
   * {@link #getToolPropertyPrefix(Class)} has been provided for that purpose.
   *
   * @param tool          the actual {@link Tool} that wishes to expose a property change
   * @param propertyName  the local name of the property of the given {@link Tool}
   * @param oldProperty   the old value of the property
   * @param newProperties the new value of the property
   */
  public void toolPropertyChanged(Tool tool, String propertyName, Object oldProperty, Object newProperties) {
    if (tool == null) {
      throw new IllegalArgumentException("tool must not be null");
    }

    if (propertyName == null) {
      throw new IllegalArgumentException("name must not be null");
    }

    // The fired name is prefix, dot, local name: "enabled" from a class MyTool fires
    // "MyTool.enabled".
    pcs.firePropertyChange(new PropertyChangeEvent(tool,
                                                   getToolPropertyPrefix(tool.getClass()) +
                                                           "." + propertyName,
                                                   oldProperty,
                                                   newProperties));
  }

  /**
   * For use by implementations of {@link Tool}.
   *
   * @param listener the {@link PropertyChangeListener}
   */
  @CallableOffEDT
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    pcs.addPropertyChangeListener(listener);
  }

  /**
   * For use by implementations of {@link Tool}.
   *
   * @param propertyName the local name of the property prefixed with {@link #getToolPropertyPrefix(Class)}
   * @param listener     the {@link PropertyChangeListener}
   */
  @CallableOffEDT
  public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    pcs.addPropertyChangeListener(propertyName, listener);
  }

  /**
   * For use by implementations of {@link Tool}.
   *
   * @param listener the {@link PropertyChangeListener}
   */
  @CallableOffEDT
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    pcs.removePropertyChangeListener(listener);
  }

  /**
   * For use by implementations of {@link Tool}.
   *
   * @param name     the local name of the property prefixed with {@link #getToolPropertyPrefix(Class)}
   * @param listener the {@link PropertyChangeListener}
   */
  @CallableOffEDT
  public void removePropertyChangeListener(String name, PropertyChangeListener listener) {
    pcs.removePropertyChangeListener(name, listener);
  }

  /**
   * @param <T>       the type of the {@link Tool}
   * @param assignTo  the type of the return {@link Collection}; a tool is included iff it is assignable to
   *                  {@code assignTo}
   * @return a {@link Collection} containing all the {@link #enabledTools enabled} {@link Tool}s
   * implementing or extending {@code assignTo}
   */
  @CallOnEDT
  public <T> Collection<T> getCompatibleTools(Class<T> assignTo) {
    TGASwingUtil.ensureEventDispatchThread();
    return getCompatibleTools(assignTo, true);
  }

  /**
   * @param <T>       the type of the {@link Tool}
   * @param assignTo  the type of the return {@link Collection}; a tool is included iff it is assignable to
   *                  {@code assignTo}
   * @param onlyValid if {@code true}, select only the {@link #enabledTools enabled} {@link Tool}s, if {@code false}
   *                  select all {@link #allTools known} {@link Tool}s
   * @return a {@link Collection} containing either the {@link #enabledTools enabled} or all {@link #allTools known}
   * {@link Tool}s {@link Class#isAssignableFrom(Class) assignable} to {@code assignTo}
   */
  @CallOnEDT
  public <T> Collection<T> getCompatibleTools(Class<T> assignTo, boolean onlyValid) {
    TGASwingUtil.ensureEventDispatchThread();
    final List<T> result = new ArrayList<T>();

    // Returns a new list; the unchecked cast holds because of the isAssignableFrom check.
    for (Tool tool : onlyValid? enabledTools : allTools.values()) {
      if (assignTo.isAssignableFrom(tool.getClass())) {
        result.add((T) tool);
      }
    }

    return result;
  }

  /**
   * Use to enumerate all installed {@link Tool Tools} independently of their enablement (disabled/enabled)
   *
   * @return untyped collection of all installed/registered {@link Tool Tools}
   */
  @CallableOffEDT
  public Collection<Class<? extends Tool>> getRegisteredToolClasses() {
    return Collections.unmodifiableCollection(allTools.keySet());
  }

  /**
   * Get all currently enabled MenuContributors, in render order.
   *
   * @return a Collection of the active MenuContributors
   */
  @CallOnEDT
  public Collection<? extends MenuContributor> getMenuContributors() {
    // A read-only view of the cached render list, active tool last. Later changes create a new
    // list, so the view keeps the order from this call.
    return Collections.unmodifiableList(getRenderers());
  }

  /**
   * Use to auto-activate tools upon receiving a {@link EditEvent}.
   *
   * @param activationPolicy the policy used, or {@code null} to disable auto-activation
   */
  @CallOnEDT
  public void setActivationPolicy(ToolActivationPolicy activationPolicy) {
    TGASwingUtil.ensureEventDispatchThread();
    this.activationPolicy = activationPolicy;
  }

  /**
   * @return the activation policy used
   */
  @CallOnEDT
  public ToolActivationPolicy getActivationPolicy() {
    TGASwingUtil.ensureEventDispatchThread();
    return activationPolicy;
  }

  /**
   * Sets the cursor of the {@link #viewComponent} if it differs from the current one. This method should be called
   * from within {@link #handleEditEvent(Class, EditEvent)}.
   *
   * @param cursor cursor to use
   * @see #viewComponent
   * @see Tool#setCursor(Cursor)
   */
  @CallOnEDT
  protected void setCursor(Cursor cursor) {
    // Compares by identity, so an equal but distinct cursor object is set again.
    if (viewComponent != null && viewComponent.getCursor() != cursor) {
      viewComponent.setCursor(cursor);
    }
  }

  /**
   * Sets the status feedback for observers of the corresponding property change. This method should be called from
   * within {@link #handleEditEvent(Class, EditEvent)}.
   *
   * @param statusFeedback the status feedback text or {@code null}
   * @see #addPropertyChangeListener(PropertyChangeListener)
   * @see #addPropertyChangeListener(String, PropertyChangeListener)
   */
  @CallOnEDT
  protected void setStatusFeedback(String statusFeedback) {
    // PropertyChangeSupport skips equal non-null values, but null to null still fires.
    pcs.firePropertyChange("statusFeedback", this.statusFeedback, this.statusFeedback = statusFeedback);
  }

  /**
   * @return the status feedback text or {@code null}
   * @see #setStatusFeedback(String)
   */
  @CallOnEDT
  public String getStatusFeedback() {
    return statusFeedback;
  }

  /**
   * @return the class of the currently active {@link Tool}
   */
  @CallOnEDT
  public Class<? extends Tool> getActiveTool() {
    return null != activeTool? activeTool.getClass() : null;
  }
}
