package com.belsatro.jadice.annotation.internal.profiles.unmarshaller;

import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.helpers.ValidationEventImpl;
import javax.xml.bind.helpers.ValidationEventLocatorImpl;

/**
 * A <code>TypeUnmarshaller</code> can be used to unmarshal instances of a given
 * type (see {@link #getBoundType()}) from the DOM representation in form of
 * {@link MutableMetadataNode}s. It holds the general unmarshalling logic and
 * rejects invalid attributes, while the attribute, element and text handling
 * for individual types must be implemented in subclasses.
 */
public abstract class TypeUnmarshaller<T>
{
  /**
   * Names accepted by rejectInvalidAttribues. The array is kept as passed, so later changes to it
   * change the accepted set.
   */
  private final String[] attributeNames;

  public TypeUnmarshaller( final String... attributeNames )
  {
    this.attributeNames = attributeNames;
  }

  /**
   * Allocates a new instance of the type T and unmarshals the relevant
   * information from the information modelled as the node to the instance and
   * returns the new instance.
   * 
   * @param node
   *          The node containing the information.
   * @return a newly created fully unmarshalled instance of the type T.
   * @throws JAXBException
   *           Thrown in many cases (e.g. if the handler throws or
   *           unmarshalling needs to be aborted).
   */
  @SuppressWarnings( "unchecked" )
  public T unmarshal( final UnmarshalContext context, final MutableMetadataNode node ) throws JAXBException
  {
    // Attributes are checked before the instance exists, so an event handler that refuses the
    // warning aborts before createInstance runs.
    rejectInvalidAttribues( context, node );
    final T result = createInstance();
    unmarshalAttributes( context, node, result );
    // Trimmed so whitespace-only content, such as indentation between child elements, never
    // reaches handleText, whose default throws.
    final String text = node.getTextOrCDATA()
        .trim();
    if( text.length() > 0 )
    {
      handleText( context, result, node, text );
    }
    // Children are handled in document order. With the default handleElement, any child element
    // aborts unmarshalling.
    for( final MutableMetadataNode n : node.getChildren() )
    {
      handleElement( context, result, n );
    }

    return result;
  }

  /**
   * Subclasses need to allocate and return a new instance of type T.
   * 
   * @return a new instance of T.
   */
  protected abstract T createInstance();

  /**
   * A <code>TypeUnmarshaller</code> can be used to unmarshal instances of a
   * given type (which will be returned). This method should return the
   * {@link Class} instance representing the handled type.
   * 
   * @return the {@link Class} instance representing the handled type. Never
   *         <code>null</code>.
   */
  public abstract Class<T> getBoundType();

  /**
   * If the handler has an associated root element, it can be returned here.
   * 
   * @return the name of the XML element.
   */
  public String getRootElementName()
  {
    // null means the type has no root element of its own.
    return null;
  }

  /**
   * A <code>TypeUnmarshaller</code> can be used to unmarshal instances of a
   * given type (which will be returned). The return array can contain the super
   * types whose property settings may be overridden by the given unmarshaller.
   * 
   * By default, this method will return an empty array.
   * 
   * @return an array of the {@link Class} instances which will be overridden
   *         (if present) during unmarshalling. Never <code>null</code>.
   *         Defaults to none.
   */
  public Class<?>[] getBoundSuperTypes()
  {
    // A new empty array on every call, so callers may not rely on identity.
    return new Class[0];
  }

  /**
   * Method that gets called for each sub element. This method may throw if the
   * element can not be dealt with.
   * 
   * @param context
   *          the current context to register IDs and deferred unmarshalling
   *          operations.
   * @param result
   *          The target of the unmarshalling. Never <code>null</code>.
   * @param node
   *          The node to unmarshal the information from.
   * @throws JAXBException
   *           if the element can not be handled; the default implementation
   *           always throws.
   */
  protected void handleElement( final UnmarshalContext context, final T result, final MutableMetadataNode node )
      throws JAXBException
  {
    // Types without child elements keep this default, so any child is an error.
    throw new JAXBException( "Unexpected element at " + node.getLocation() );
  }

  /**
   * Method that gets called to handle the text or CDATA contained in the node.
   * 
   * @param context
   *          the current context to register IDs and deferred unmarshalling
   *          operations.
   * @param result
   *          The target of the unmarshalling. Never <code>null</code>.
   * @param node
   *          The node to unmarshal the information from.
   * @param text
   *          The text or CDATA contained in the node (and already stripped of
   *          whitespace (see {@link String#trim()}).
   * @throws JAXBException
   *           typically always.
   */
  protected void handleText( final UnmarshalContext context, final T result, final MutableMetadataNode node,
      final String text ) throws JAXBException
  {
    // Types without text content keep this default. Only non-blank text gets here.
    throw new JAXBException( "Unexpected text or CDATA at " + node.getLocation() );
  }

  /**
   * Unmarshals the attributes from the given node.
   * 
   * @param context
   *          the current context to register IDs and deferred unmarshalling
   *          operations.
   * @param node
   *          The node to unmarshal the information from.
   * @param result
   *          The target of the unmarshalling. Never <code>null</code>.
   * @throws JAXBException
   *           if unmarshalling fails.
   */
  protected abstract void unmarshalAttributes( final UnmarshalContext context, final MutableMetadataNode node,
      final T result ) throws JAXBException;

  /**
   * Unknown attributes are only reported as WARNING events. Unmarshalling stops only if the event
   * handler returns false for them.
   */
  protected void rejectInvalidAttribues( final UnmarshalContext context, final MutableMetadataNode node )
      throws JAXBException
  {
    for( final String name : node.getAttributeNames() )
    {
      // This namespace declaration is accepted on every element, whether or not it is listed in
      // attributeNames.
      if( "xmlns:ns2".equals( name ) ) continue;
      boolean found = false;
      for( final String allowed : attributeNames )
      {
        if( allowed.equals( name ) )
        {
          found = true;
          break;
        }
      }
      if( !found )
      {
        context.handleValidationEvent( new ValidationEventImpl( ValidationEvent.WARNING, "Invalid attribute "
            + name, new ValidationEventLocatorImpl( node.getElement() ) ) );
      }
    }
  }
}
