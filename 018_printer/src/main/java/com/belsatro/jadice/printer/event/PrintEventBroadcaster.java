package com.belsatro.jadice.printer.event;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.EventListener;

import javax.swing.event.EventListenerList;

/**
 * The class <code>PrintEventBroadcaster</code> notifies all given
 * {@link PrintEventListener}s about changes of the state of a printing.<br />
 * <br />
 * This class is used for global printing state changes that couldn't be handled
 * in the printing class itself.
 * 
 * 
 */
public final class PrintEventBroadcaster {

  /*
   * Internal list of {@link PrintEventListener} that are notified of state
   * changes.
   */
  private static EventListenerList listenerList;

  static {
    // create the listener list
    listenerList = new EventListenerList();
  }

  /*
   * Static utility class.
   */
  private PrintEventBroadcaster() {
    // prevent creation
  }

  /**
   * Adds the specified print listener to this broadcaster to receive print
   * events.
   * 
   * @param listener
   *          the print listener to add
   */
  public static synchronized void addPrintListener(
      final PrintEventListener listener) {
    if (listener == null) {
      return;
    }

    // Removing first keeps a single registration. Re-adding an existing listener moves it to the
    // end of the notification order.
    listenerList.remove(PrintEventListener.class, listener);
    listenerList.add(PrintEventListener.class, listener);
  }

  /**
   * Returns the current number of registered PrintListener.
   * @return the current number of registered PrintListener.
   */
  public static int getPrintListenerCount() {
    // This is unsynchronized; EventListenerList reads a consistent array on its own.
    return listenerList.getListenerCount(PrintEventListener.class);
  }

  /**
   * Returns the list of print listener for this broadcaster.
   * @return a copy of the current list of print listeners
   */
  public static PrintEventListener[] getPrintListeners() {
    // getListeners builds a new array of the requested type, so callers cannot
    // change the registrations through it.
    return listenerList
        .getListeners(PrintEventListener.class);
  }

  /**
   * Removes the specified print listener from this broadcaster.
   * @param listener the print listener to remove
   */
  public static synchronized void removePrintListener(
      final PrintEventListener listener) {
    if (listener == null) {
      return;
    }

    listenerList.remove(PrintEventListener.class,
        listener);
  }

  /**
   * Notifies all registered {@link PrintEventListener}s about the given
   * {@link PrintEvent}.
   * 
   * @param printEvent
   *          the print event to fire
   */
  public static synchronized void firePrintStateChanged(
      final PrintEvent printEvent) {
    // notify the print listeners
    final EventListener[] listeners = listenerList
        .getListeners(PrintEventListener.class);

    // Listeners are called in registration order while the class lock is held. A listener that
    // throws stops the rest. Add or remove calls made from a callback do not change this loop's
    // array.
    for (int i = 0; i < listeners.length; i++) {
      ((PrintEventListener) listeners[i]).printStateChanged(printEvent);
    }

  }

  /**
   * Returns a stack trace from the given Throwable as String.
   * 
   * @param t an Throwable
   * @return a stack trace from the given Throwable as String.
   */
  public static String getStacktraceAsString(Throwable t) {
    // A null throwable gives a fixed text instead of failing.
    if (t == null) {
      return "Throwable is NULL.";
    }

    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

}
