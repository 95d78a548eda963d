package com.belsatro.jadice.appbase.commands;

import com.belsatro.util.swing.action.Context;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.ref.WeakReference;

/**
 * A simple WindowAdapter that invokes the {@link Context#contextChanged()} method for the 
 * observed context instance, when the observed window is closed. 
 */
public class AddOnContextWindowAdapter extends WindowAdapter {
  /**
   * Weak reference, so this listener does not keep the context alive once nothing else refers to
   * it.
   */
  private WeakReference<Context> contextRef = null;

  public AddOnContextWindowAdapter(Context context) {
    contextRef = new WeakReference<Context>(context);
  }

  public Context getContext() {
    return contextRef.get();
  }

  /**
   * Invoke the {@link Context#contextChanged()} method for the observed context instance. 
   * If the context is no longer available, this listener is removed from the window.
   * 
   * @see java.awt.event.WindowAdapter#windowClosed(java.awt.event.WindowEvent)
   */
  public void windowClosed(WindowEvent e) {
    // A collected context means there is nothing left to notify, so the adapter unregisters itself
    // instead of firing again on later closes.
    Context context = getContext();
    if (context != null) {
      context.contextChanged();
    } else if (e.getSource() instanceof Window) {
      ((Window) e.getSource()).removeWindowListener(this);
    }
  }
}
