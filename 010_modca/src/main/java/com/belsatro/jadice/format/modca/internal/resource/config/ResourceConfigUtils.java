package com.belsatro.jadice.format.modca.internal.resource.config;

import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * Subclasses supply the streams. This class does the JAXB mapping and, after reading, turns the
 * stored ids back into object links.
 */
public abstract class ResourceConfigUtils {

  private static final Logger log = LoggerFactory.getLogger( ResourceConfigUtils.class );

  /**
   * Load the {@link ResourcesConfiguration}.
   *
   * @return never null
   */
  public ResourcesConfiguration loadConfiguration() throws ResourceConfigException {
    try {
      // A new JAXBContext is built on every call. See getJAXBContext().
      return loadConfiguration( getJAXBContext() );
    } catch( JAXBException e ) {
      throw new ResourceConfigException( causeMessage( e ), e );
    }
  }

  /**
   * Load the {@link ResourcesConfiguration}.
   *
   * @param jaxbCtx
   *     the {@link JAXBContext}, never null
   *
   * @return never null
   */
  public ResourcesConfiguration loadConfiguration( JAXBContext jaxbCtx ) throws ResourceConfigException {
    ResourcesConfiguration config;

    // A null stream means there is no file yet. An empty configuration is returned instead of
    // failing.
    InputStream is = getInputStream();
    if( is != null ) {
      // Load existing config
      try( InputStream closeable = is ) {
        XMLInputFactory xif = XMLInputFactory.newInstance();
        // Do not resolve DTDs or external entities
        xif.setProperty( XMLInputFactory.SUPPORT_DTD, Boolean.FALSE );
        xif.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE );
        config = (ResourcesConfiguration) getUnmarshaller( jaxbCtx ).unmarshal( xif.createXMLStreamReader( is ) );
      } catch( JAXBException e ) {
        throw new ResourceConfigException( causeMessage( e ), e );
      } catch( XMLStreamException e ) {
        throw new ResourceConfigException( e.getMessage(), e );
      } catch( IOException e ) {
        throw new ResourceConfigException( e.getMessage(), e );
      }
    } else {
      log.info( "No config file found. Create new one." );
      config = new ResourcesConfiguration();
    }

    // Replace the reference ids with references.
    for( ResourceMap resourceMap : config.getAllResourceMaps() ) {
      // The object links are @XmlTransient, so only ids come back from the XML. Every id must
      // resolve to a loaded location, because setResourceLocation reads the tid of its argument.
      for( ResourceLocationForMap resourceInMap : resourceMap.getResourceLocations() ) {
        resourceInMap.setResourceLocation( config.getResourceLocation( resourceInMap.getResourceLocationId() ) );
      }

      for( String resourceMapId : resourceMap.getResourceMapIds() ) {
        // The id is already in the set, so re-adding it through addResourceMap leaves the set
        // unchanged while it is being iterated.
        resourceMap.addResourceMap( config.getResourceMap( resourceMapId ) );
      }
    }

    // Group locations are resolved only after unmarshalling, because the parent is looked up by id
    // in the same location table.
    for( ResourceLocation resourceLocation : config.getAllResourceLocations() ) {
      if( resourceLocation instanceof ResourceGroupLocation ) {
        ResourceGroupLocation l = (ResourceGroupLocation) resourceLocation;
        l.setGroupLocation( config.getResourceLocation( l.getGroupLocationId() ) );
      }
    }

    return config;
  }

  /**
   * @return the InputStream for the resource configuration file or null if the file does not exist.
   */
  public abstract InputStream getInputStream() throws ResourceConfigException;

  /**
   * @return the OutputStream for the resource configuration file.
   */
  public abstract OutputStream getOutputStream() throws ResourceConfigException;

  /**
   * Stores to the {@link ResourcesConfiguration}.
   *
   * @param config
   *     the {@link ResourcesConfiguration}; never null
   *
   * @throws com.belsatro.jadice.format.modca.internal.resource.config.ResourceConfigException
   *     if the output stream could not be opened
   */
  public void storeConfiguration( ResourcesConfiguration config ) throws ResourceConfigException {
    try {
      storeConfiguration( config, getJAXBContext() );
    } catch( JAXBException e ) {
      throw new ResourceConfigException( causeMessage( e ), e );
    }
  }

  /**
   * Stores to the {@link ResourcesConfiguration}.
   *
   * @param config
   *     the {@link ResourcesConfiguration}; never null
   * @param jaxbCtx
   *     the {@link JAXBContext}; never null
   *
   * @throws com.belsatro.jadice.format.modca.internal.resource.config.ResourceConfigException
   *     if the output stream could not be opened
   */
  public void storeConfiguration( ResourcesConfiguration config, JAXBContext jaxbCtx ) throws ResourceConfigException {
    try( OutputStream os = getOutputStream() ) {
      getMarshaller( jaxbCtx ).marshal( config, os );
    } catch( JAXBException e ) {
      throw new ResourceConfigException( e.getCause() != null ? e.getCause().getLocalizedMessage() : e.getLocalizedMessage(), e );
    } catch( IOException e ) {
      throw new ResourceConfigException( e.getMessage(), e );
    }
  }

  /**
   * Create a {@link Unmarshaller} for the given {@link JAXBContext}.
   *
   * @param jaxbCtx
   *     the {@link JAXBContext}, never null
   *
   * @return never null
   */
  public Unmarshaller getUnmarshaller( JAXBContext jaxbCtx ) throws JAXBException {
    return jaxbCtx.createUnmarshaller();
  }

  /**
   * Create a {@link Unmarshaller} for the default {@link JAXBContext}.
   *
   * @return never null
   *
   * @see #getJAXBContext()
   */
  public Unmarshaller getUnmarshaller() throws JAXBException {
    return getUnmarshaller( getJAXBContext() );
  }

  /**
   * Create a {@link Marshaller} for the default {@link javax.xml.bind.JAXBContext}.
   *
   * @return never null
   *
   * @see #getJAXBContext()
   */
  public Marshaller getMarshaller() throws JAXBException {
    return getMarshaller( getJAXBContext() );
  }

  /**
   * Create a {@link Marshaller} for the given {@link JAXBContext}.
   *
   * @param jaxbCtx
   *     the {@link JAXBContext}, never null
   *
   * @return never null
   */
  public Marshaller getMarshaller( JAXBContext jaxbCtx ) throws JAXBException {
    Marshaller marshaller = jaxbCtx.createMarshaller();
    marshaller.setProperty( Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE );
    return marshaller;
  }

  /**
   * @return the default {@link javax.xml.bind.JAXBContext} for this class, never null
   */
  protected JAXBContext getJAXBContext() throws JAXBException {
    // Each ResourceLocation subclass is listed here so JAXB can read and write it polymorphically.
    // A new subclass must be added to this list.
    return JAXBContext.newInstance( ResourcesConfiguration.class, ResourceLocationForMap.class,
        ResourceLocation.class,
        ResourceFileLocation.class, ResourceGroupLocation.class
    );
  }

  /**
   * @return the message of the exception's cause, or its own message when it has no cause
   */
  private static String causeMessage( JAXBException e ) {
    return e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
  }

}
