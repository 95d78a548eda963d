/*
 * Holds the shared state of one unmarshalling run and the helpers that type unmarshallers call.
 * Entities are registered by ID, and tasks queued with addDeferredTask run only when finish is
 * called, in the order they were added. lookupID and unmarshalClassReference report problems
 * through handleValidationEvent, which ends the run with an UnmarshalException when the
 * unmarshaller's event handler returns false. The getUnmarshaller variants pass the request on to
 * the StaticJAXBContext.
 */
package com.belsatro.jadice.annotation.internal.profiles.unmarshaller;

import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.bind.ValidationEventLocator;
import javax.xml.bind.helpers.NotIdentifiableEventImpl;
import javax.xml.bind.helpers.ParseConversionEventImpl;
import javax.xml.bind.helpers.ValidationEventLocatorImpl;

public class UnmarshalContext
{
  /**
   * Kept in insertion order; finish performs the tasks in exactly that order.
   */
  private final List<StaticUnmarshaller.DeferredUnmarshalTask> deferredTasks = new ArrayList<StaticUnmarshaller.DeferredUnmarshalTask>();
  /**
   * Maps each ID to its entity; registering an ID twice replaces the earlier entity.
   */
  private final Map<String, Object> entitiesByID = new HashMap<String, Object>();
  /**
   * A single static locator with no position data, shared by all contexts; getLocator returns it
   * for every event raised here.
   */
  private static ValidationEventLocator dummyLocator = new ValidationEventLocatorImpl();
  private final StaticUnmarshaller unmarshaller;
  private final StaticJAXBContext jaxbContext;

  public UnmarshalContext( final StaticUnmarshaller unmarshaller, final StaticJAXBContext jaxbContext )
  {
    this.unmarshaller = unmarshaller;
    this.jaxbContext = jaxbContext;
  }

  void addDeferredTask( final StaticUnmarshaller.DeferredUnmarshalTask task )
  {
    deferredTasks.add( task );
  }

  void addIDMapEntry( final MutableMetadataNode node, final Object entity, final String id )
  {
    entitiesByID.put( id, entity );
  }

  /**
   * Each task gets this context, so it can call lookupID; an exception from one task stops the
   * remaining tasks.
   */
  void finish() throws JAXBException
  {
    for( final StaticUnmarshaller.DeferredUnmarshalTask task : deferredTasks )
    {
      task.perform( this );
    }
  }

  @SuppressWarnings( "unchecked" )
  <T> T lookupID( final String idRef, final Class<? super T> expectedClass ) throws JAXBException
  {
    // The unchecked cast does no real check; the type test against expectedClass follows.
    final T result = (T) entitiesByID.get( idRef );
    // A missing ID is only a WARNING and a wrong type an ERROR; if the handler lets either pass,
    // the value is returned as is, which may be null.
    if( null == result )
    {
      handleValidationEvent( new NotIdentifiableEventImpl( ValidationEvent.WARNING, "Entity not found for IDRef "
          + idRef, getLocator() ) );
    }
    else if( !expectedClass.isAssignableFrom( result.getClass() ) )
    {
      handleValidationEvent( new NotIdentifiableEventImpl( ValidationEvent.ERROR, "Unexpected entity type "
          + result.getClass() + " found for IDRef " + idRef + ". Expected: " + expectedClass, getLocator() ) );
    }
    return result;
  }

  /**
   * Unmarshal a boolean value. <code>"true", "1", "yes", "on"</code> are
   * accepted as <code>true</code>, ignoring case and surrounding whitespace.
   * 
   * @param value
   *          the string representation.
   * @return the corresponding boolean value.
   */
  boolean unmarshalBoolean( final String value )
  {
    if( null == value ) return false;
    // Example: " YES " becomes "yes" and gives true; "2" or "false" gives false.
    final String lcValue = value.toLowerCase()
        .trim();
    return "true".equals( lcValue ) || "yes".equals( lcValue ) || "on".equals( lcValue ) || "1".equals( lcValue );
  }

  Class<?> unmarshalClassReference( final String classname ) throws JAXBException
  {
    try
    {
      // The context class loader is tried first; initialize=false means static initialisers do not
      // run here.
      return Class.forName( classname, false, Thread.currentThread()
          .getContextClassLoader() );
    }
    catch( final ClassNotFoundException e )
    {
      // ignore...
    }

    // This second attempt catches any Throwable; with the AbortOnClassNotFoundException property
    // set to any value it throws, otherwise it reports an ERROR and returns null if the handler
    // continues.
    try
    {
      // Fallback to the classloader that loaded this class
      return Class.forName( classname, false, getClass().getClassLoader() );
    }
    catch( final Throwable t )
    {
      if( unmarshaller.getProperty( "AbortOnClassNotFoundException" ) != null )
      {
        throw new JAXBException( "Referenced class not found", t );
      }
      else
      {
        handleValidationEvent( new ParseConversionEventImpl( ValidationEvent.ERROR, "Referenced class not found: "
            + t.getMessage(), getLocator() ) );
        return null;
      }
    }
  }

  void handleValidationEvent( final ValidationEvent event ) throws JAXBException
  {
    final ValidationEventHandler handler = unmarshaller.getEventHandler();
    // A false result aborts the run; the message includes the event locator's string form.
    if( !handler.handleEvent( event ) )
    {
      throw new UnmarshalException( event.getMessage() + " at " + event.getLocator() );
    }
  }

  ValidationEventLocator getLocator()
  {
    return dummyLocator;
  }

  float unmarshalFloat( final String value )
  {
    // Float.parseFloat throws NullPointerException on null and NumberFormatException on unparsable
    // text.
    return Float.parseFloat( value );
  }

  @SuppressWarnings( "unchecked" )
  <T> TypeUnmarshaller<T> getUnmarshaller( final Class<? super T> expectedType, final String explicitCalssHint )
      throws JAXBException
  {
    return (TypeUnmarshaller<T>) jaxbContext.getUnmarshaller( expectedType, explicitCalssHint );
  }

  @SuppressWarnings( "unchecked" )
  <T> TypeUnmarshaller<T> getUnmarshaller( final Class<T> expectedType ) throws JAXBException
  {
    return jaxbContext.getUnmarshaller( expectedType );
  }

  TypeUnmarshaller<?> getUnmarshaller( final String explicitCalssHint ) throws JAXBException
  {
    return jaxbContext.getUnmarshaller( explicitCalssHint );
  }
}
