/*
 * Sends dialog model events to two kinds of listeners: those registered for all events and those
 * registered for one property name. General listeners live in an EventListenerList. Named ones
 * live in a child instance per name, kept in a map that is created lazily. Each fire method
 * notifies the general listeners first and then forwards to the matching child. The submit events
 * use the names defined in DialogModelEvent as their keys. The typed firePrintModelChanged
 * overloads drop events whose old and new values are equal.
 */
package com.belsatro.jadice.swing.internal.printer.model;

import java.beans.PropertyVetoException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;

public class DialogModelChangeSupport
{
  /**
   * getListenerList returns alternating class and listener entries; the fire methods skip the
   * class entries with their instanceof checks.
   */
  private transient EventListenerList listeners= new EventListenerList();

  private final DialogModel source;
  /**
   * Created on the first named registration; each child is built with the same source, so its
   * events report the same model.
   */
  private Map<String,DialogModelChangeSupport> children;

  public DialogModelChangeSupport(DialogModel source)
  {
    this.source= source;
  }
  
  public synchronized void addPrintModelListener( DialogModelListener l)
  {
    if (l == null)
      return;
    
    listeners.add( DialogModelListener.class, l);
  }
  
  /**
   * A null name or listener is silently ignored. The listener list keeps duplicates, so
   * registering the same listener twice under one name, or both generally and by name, makes it
   * hear each event twice.
   */
  public synchronized void addPrintModelListener( String propertyName, DialogModelListener l)
  {
    if ((l == null) || (propertyName == null))
      return;
    
    if (children == null)
      children= new HashMap<String,DialogModelChangeSupport>();

    DialogModelChangeSupport child= children.get( propertyName);
    if (child == null)
    {
      child= new DialogModelChangeSupport( source);
      children.put( propertyName, child);
    }
    
    child.addPrintModelListener( l);
  }

  /**
   * The child for "IsSubmitting" repeats this method, building its own event from the shared
   * source.
   */
  protected void fireIsSubmitting()
  {
    DialogModelEvent event= new DialogModelEvent( source, DialogModelEvent.PRINTMODEL_IS_SUBMITTING, null, null);
    
    if (listeners != null)
    {
      for (Object l : listeners.getListenerList())
      {
        if (l instanceof DialogModelListener)
        {
          ((DialogModelListener) l).isSubmitting( event);
        }
      }
    }

    if ((children != null) && (DialogModelEvent.PRINTMODEL_IS_SUBMITTING != null))
    {
      DialogModelListener m= null;
      DialogModelChangeSupport child= children.get( DialogModelEvent.PRINTMODEL_IS_SUBMITTING);
      if (child != null)
      {
        child.fireIsSubmitting();
      }
    }
  }

  /**
   * The listener array and the child are captured under the lock, and listeners are then called
   * without holding this object's monitor. The first PropertyVetoException ends the loop and
   * propagates. For example, with general listeners A and B, a veto from A means B and the
   * "MaySubmit" child are never asked.
   */
  protected void fireMaySubmit() throws PropertyVetoException
  {
    DialogModelEvent event= new DialogModelEvent( source, DialogModelEvent.PRINTMODEL_MAY_SUBMIT, null, null);
    DialogModelChangeSupport child= null;
    List<Object> objects;

    synchronized (this)
    {
      objects= Arrays.asList( listeners.getListenerList());
      
      if ((children != null) && (DialogModelEvent.PRINTMODEL_MAY_SUBMIT != null))
      {
        child= children.get( DialogModelEvent.PRINTMODEL_MAY_SUBMIT);
      }
    }
    
    if (listeners != null)
    {
      try
      {
        for (int i=0; i<objects.size(); i++)
        {
          Object l= objects.get( i);
          
          if (l instanceof DialogModelListener)
          {
            ((DialogModelListener) l).maySubmit( event);
          }
        }
      }
      catch (PropertyVetoException e)
      {
        throw e;
      }
    }

    if (child != null)
    {
      child.fireMaySubmit();
    }
  }

  /**
   * General listeners receive every change; the child registered under the event's property name
   * also receives it, and an event with a null name reaches only the general listeners.
   */
  protected void firePrintModelChanged( DialogModelEvent event)
  {
    String property= event.getPropertyName();
    
    if (listeners != null)
    {
      for (Object l : listeners.getListenerList())
      {
        if (l instanceof DialogModelListener)
          ((DialogModelListener) l).printModelChanged( event);
      }
    }

    if ((children != null) && (property != null))
    {
      DialogModelListener m= null;
      DialogModelChangeSupport child= children.get( property);
      if (child != null)
      {
        child.firePrintModelChanged( event);
      }
    }
    
  }
  
  /**
   * For example, (name, true, true) returns without an event, while (name, false, true) fires with
   * Boolean values.
   */
  protected void firePrintModelChanged( String propertyName, boolean oldValue, boolean newValue)
  {
    if (oldValue == newValue)
      return;
    
    firePrintModelChanged( propertyName, Boolean.valueOf( oldValue), Boolean.valueOf( newValue));
  }

  protected void firePrintModelChanged( String propertyName, int oldValue, int newValue)
  {
    if (oldValue == newValue)
      return;

    firePrintModelChanged( propertyName, new Integer( oldValue), new Integer( newValue));
  }
  
  /**
   * Equal non-null values suppress the event; if either value is null the event is fired, even for
   * null to null.
   */
  protected void firePrintModelChanged( String propertyName, Object oldValue, Object newValue)
  {

    if ((oldValue != null) && (newValue != null) && (oldValue.equals( newValue)))
      return;

    firePrintModelChanged( new DialogModelEvent( source, propertyName, oldValue, newValue));
  }


  /**
   * Affects only the general registrations; named ones stay, and children stay in the map even
   * after their last listener is removed.
   */
  public synchronized void removePrintModelListener( DialogModelListener l)
  {
    if (l == null)
      return;
    if (listeners == null)
      return;
    listeners.remove( DialogModelListener.class, l);
  }
  
  public synchronized void removePrintModelListener( String propertyName, DialogModelListener l)
  {
    if ((l == null) || (propertyName == null))
      return;
    
    if (children == null)
      return;

    DialogModelChangeSupport child= children.get( propertyName);
    if (child == null)
      return;
    
    child.removePrintModelListener( l);
  }
  
}
