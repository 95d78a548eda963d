/*
 * Logs every model event it receives, whether a submit check, a submission or a property change,
 * as its paramString text at debug level. The isDebugEnabled guard avoids building the multi-line
 * string when debug output is off.
 */
package com.belsatro.jadice.swing.internal.printer.model;

import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.beans.PropertyVetoException;

/**
 * This Listener writes all events to a {@link Logger} in debug mode.
 */
public class DebugDialogModelLogListener implements DialogModelListener
{
  private static final Logger log = LoggerFactory.getLogger( DebugDialogModelLogListener.class);

  public DebugDialogModelLogListener()
  {}

  public void isSubmitting( DialogModelEvent event)
  {
    if (log.isDebugEnabled())
      log.debug( event.paramString());
  }

  /**
   * Never vetoes, so registering this listener does not change whether submission proceeds.
   */
  public void maySubmit( DialogModelEvent event) throws PropertyVetoException
  {
    if (log.isDebugEnabled())
      log.debug( event.paramString());
  }

  public void printModelChanged( DialogModelEvent event)
  {
    if (log.isDebugEnabled())
      log.debug( event.paramString());
  }
}
