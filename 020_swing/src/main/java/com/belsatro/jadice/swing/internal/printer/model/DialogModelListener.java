/*
 * Callback contract for dialog model events: maySubmit can veto a submission by throwing
 * PropertyVetoException, while isSubmitting and printModelChanged only observe.
 */
package com.belsatro.jadice.swing.internal.printer.model;

import java.beans.PropertyVetoException;
import java.util.EventListener;

/**
 * Eventlistener interface for {@link DialogModelEvent}.
 * <p>
 */
public interface DialogModelListener extends EventListener
{
  public void isSubmitting( DialogModelEvent event);

  public void maySubmit( DialogModelEvent event) throws PropertyVetoException;

  public void printModelChanged( DialogModelEvent event);

}
