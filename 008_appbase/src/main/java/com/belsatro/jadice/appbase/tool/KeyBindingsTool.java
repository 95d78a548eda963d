package com.belsatro.jadice.appbase.tool;

import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.jadice.swing.tool.KeyEditEvent;
import com.belsatro.jadice.swing.tool.Tool;
import com.belsatro.util.swing.edt.CallOnEDT;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * A tool which manages a set of additional {@link KeyStroke}-&gt;{@link Action}
 * bindings.
 * <p/>
 * Unlike the default handling of Actions, this tool only directly processes the given key
 * strokes/actions. No input map/action map interaction is done.
 */
public class KeyBindingsTool extends Tool {
  /*
   * Map of key stroke->action bindings.
   */
  private final Map<KeyStroke, Action> keyBindings = new HashMap<KeyStroke, Action>();

  /**
   * Notifies the action bound to the pressed key stroke, if any, and consumes the event.
   */
  @Override
  protected void handleKeyPressed(final KeyEditEvent event, final boolean isTabKey) {
    // no actions are processed unless the view component is a PageView
    if (!(getManager().getViewComponent() instanceof PageView))
      return;

    // The stroke is built from the pressed event with its modifiers, so only bindings made for
    // key-pressed with exactly those modifiers match.
    final KeyStroke keyStroke = KeyStroke.getKeyStrokeForEvent(event.getInputEvent());
    final Action action = keyBindings.get(keyStroke);
    if (action != null) {
      // notifyAction skips a disabled action, yet the event is still consumed below whenever a
      // binding exists.
      SwingUtilities.notifyAction(action, keyStroke, event.getInputEvent(), getManager()
          .getViewComponent(), event.getModifiers());
      event.consume();
    }
  }

  /**
   * Adds a key binding.
   * 
   * @param keyStroke the KeyStroke to bind the Action to
   * @param action the Action to execute when the KeyStroke is pressed
   */
  @CallOnEDT
  public void putKeyBinding(final KeyStroke keyStroke, final Action action) {
    // An existing binding for the same stroke is replaced. The map is unsynchronized and read
    // during key handling, hence the EDT requirement.
    keyBindings.put(keyStroke, action);
  }

  /**
   * Removes a key binding.
   * 
   * @param keyStroke the KeyStroke to unbind the Action from
   * @return the removed action if an action was bound and now removed
   */
  @CallOnEDT
  public Action removeKeyBinding(final KeyStroke keyStroke) {
    // Returns null when nothing was bound.
    return keyBindings.remove(keyStroke);
  }

  /**
   * Returns the bound action for a key stroke.
   * 
   * @param keyStroke the keyStroke to search the Action for
   * @return the action or <code>null</code> if no action was bound to the given
   *         <code>keyStroke</code>
   */
  @CallOnEDT
  public Action getKeyBindingAction(final KeyStroke keyStroke) {
    return keyBindings.get(keyStroke);
  }
}
