package com.belsatro.jadice.annotation.profiles;

import com.belsatro.jadice.annotation.AnnotationPageSegment;
import com.belsatro.jadice.annotation.Annotations;
import com.belsatro.jadice.annotation.internal.profiles.unmarshaller.StaticJAXBContext;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.util.PropertiesProvider;
import com.belsatro.util.base.Objects;
import com.belsatro.util.base.collections.ListObserver;
import com.belsatro.util.base.collections.ObservableList;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.belsatro.jadice.document.internal.plugins.ServiceRegistry;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.SchemaOutputResolver;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

/**
 * An <code>AnnotationProfile</code> contains the descriptions of the
 * {@linkplain AnnotationType}s which can be created in a document using
 * this profile.<br/>
 * <br/>
 * <b> Some important aspects:</b>
 * 
 * <ul>
 * <li>All instances attached to a particular {@linkplain Document} have to
 * reference the same {@linkplain AnnotationProfile} instance.</li>
 * <li>To attach a profile to a {@linkplain Document}, simply enter an instance
 * of {@linkplain AnnotationProfile} to the properties map of this document.
 * (Use the class name of {@linkplain AnnotationProfile} as the key.)</li>
 * </ul>
 * 
 * 
 */
@XmlRootElement(name = "annotation-profile")
public class AnnotationProfile implements PropertiesProvider
{
  private static final Logger LOGGER = LoggerFactory
      .getLogger(AnnotationProfile.class);

  private static final boolean USE_STATIC_JAXB = true;

  /**
   * Loaded lazily on first use. If loading fails, load returns null, so the field stays null and
   * the next call tries again.
   */
  private static AnnotationProfile defaultProfile;

  public static void setDefaultProfile( AnnotationProfile defaultProfile )
  {
    if( null == defaultProfile )
      throw new IllegalArgumentException(
          "The annotation profile must not be null" ); //$NON-NLS-1$

    AnnotationProfile.defaultProfile = defaultProfile;
  }

  public static synchronized AnnotationProfile getDefaultProfile()
  {
    if( null == defaultProfile )
    {

      defaultProfile = load( AnnotationProfile.class
          .getResource( "/default-annotation-profile.xml" ) ); //$NON-NLS-1$
    }

    return defaultProfile;
  }

  private String name;

  private List<TypeSet> allTypeSets = new ArrayList<TypeSet>();

  private String parentProfileSpec;

  private AnnotationProfile parentProfile;

  private final Map<String, AnnotationType> typesByName = new HashMap<String, AnnotationType>();

  private PropertiesDescriptor propertiesDescriptor;

  /**
   * The observer keeps typesByName in step with this list. Names are unique across types and
   * templates together, so a type and a template may not share a name.
   */
  private final List<AnnotationType> types = new ObservableList<AnnotationType>(
      new ArrayList<AnnotationType>(), new ListObserver<AnnotationType>()
      {
        public void elementAdded( int index, AnnotationType newType )
        {
          if( typesByName.containsKey( newType.getName() )
              || templatesByName.containsKey( newType.getName() ) )
            throw new IllegalArgumentException(
                "There is already an annotation type named " + newType.getName() ); //$NON-NLS-1$
          typesByName.put( newType.getName(), newType );

          // An inherited type already has an owner, the profile it came from, so it keeps that
          // owner. Only its annotation profile is switched to this one.
          if( newType.getOwnerProfile() == null )
            newType.setOwnerProfile( AnnotationProfile.this );
          newType.setAnnotationProfile( AnnotationProfile.this );
        }

        public void elementRemoved( int index, AnnotationType oldType )
        {
          typesByName.remove( oldType.getName() );
        }

        public void elementSet( int index, AnnotationType oldType,
            AnnotationType newType )
        {
          // The old name is removed first, so replacing an element with one of the same name
          // passes the duplicate check.
          typesByName.remove( oldType.getName() );

          if( typesByName.containsKey( newType.getName() )
              || templatesByName.containsKey( newType.getName() ) )
            throw new IllegalArgumentException(
                "There is already an annotation type named " + newType.getName() ); //$NON-NLS-1$

          typesByName.put( newType.getName(), newType );

          newType.setAnnotationProfile( AnnotationProfile.this );
        }

      } );

  private final Map<String, AnnotationTemplate> templatesByName = new HashMap<String, AnnotationTemplate>();

  /**
   * Mirrors the types observer: it keeps templatesByName in step and shares the same name space
   * with typesByName.
   */
  private final List<AnnotationTemplate> templates = new ObservableList<AnnotationTemplate>(
      new ArrayList<AnnotationTemplate>(),
      new ListObserver<AnnotationTemplate>()
      {
        public void elementAdded( int index, AnnotationTemplate newTemplate )
        {
          if( typesByName.containsKey( newTemplate.getName() )
              || templatesByName.containsKey( newTemplate.getName() ) )
            throw new IllegalArgumentException(
                "There is already an annotation type named " + newTemplate.getName() ); //$NON-NLS-1$
          templatesByName.put( newTemplate.getName(), newTemplate );

          // Inherited templates keep their original owner. Their super types are therefore
          // resolved against that owner's names.
          if( newTemplate.getOwnerProfile() == null )
            newTemplate.setOwnerProfile( AnnotationProfile.this );
          newTemplate.setAnnotationProfile( AnnotationProfile.this );
        }

        public void elementRemoved( int index, AnnotationTemplate oldTemplate )
        {
          templatesByName.remove( oldTemplate.getName() );
        }

        public void elementSet( int index, AnnotationTemplate oldTemplate,
            AnnotationTemplate newTemplate )
        {
          templatesByName.remove( oldTemplate.getName() );

          if( typesByName.containsKey( newTemplate.getName() )
              || templatesByName.containsKey( newTemplate.getName() ) )
            throw new IllegalArgumentException(
                "There is already an annotation type named " + newTemplate.getName() ); //$NON-NLS-1$
          templatesByName.put( newTemplate.getName(), newTemplate );

          newTemplate.setAnnotationProfile( AnnotationProfile.this );
        }
      } );

  private Map<String, Object> properties;

  /**
   * Holds the URLs being loaded on the current thread. A parent profile is loaded from inside the
   * child's unmarshalling, through setParentProfileSpec, so a URL seen again here means a cycle.
   */
  private static ThreadLocal<Set<URL>> inheritanceCycleDetector = new ThreadLocal<Set<URL>>();

  /**
   * Loads a profile from an URL
   * 
   * @param url
   *          the URL
   * @return the loaded profile or <code>null</code> if the loading failed
   */
  public static AnnotationProfile load( URL url )
  {

    if( null == inheritanceCycleDetector.get() )
      inheritanceCycleDetector.set( new HashSet<URL>() );
    else
    {
      if( inheritanceCycleDetector.get().contains( url ) )
      {
        LOGGER
            .error( "Cycle in annotation profile inheritance detected: " + url + " has already been loaded." ); //$NON-NLS-1$//$NON-NLS-2$
        // On a cycle the nested load yields null, and the child ends up with a null parent.
        return null;
      }
    }
    // remember the URL while it (and its parents) are being loaded
    inheritanceCycleDetector.get().add( url );
    try
    {
      LOGGER.debug( "Loading '" + url + "' annotation profile" ); //$NON-NLS-1$//$NON-NLS-2$

      // Unmarshalling may call setParentProfileSpec and load the parent recursively before this
      // returns.
      final AnnotationProfile profile = (AnnotationProfile) new StaticJAXBContext()
          .createUnmarshaller().unmarshal( url );
      profile.afterLoad();
      // validate throws IllegalArgumentException, which the catch below turns into a null result.
      profile.validate();
      return profile;
    }
    catch( Exception e )
    {
      LOGGER.error( "Failed to load '"
          + url + "' annotation profile", e );
      return null;
    }
    finally
    {
      // The URL is released after its load finishes. Loading the same parent again for a second
      // profile is therefore not a cycle; only nested re-entry is.
      inheritanceCycleDetector.get().remove( url );
    }
  }

  /**
   * The order matters. Inherited items must be present before super types are resolved, and type
   * sets are resolved last against the complete profile.
   */
  private void afterLoad()
  {

    // Inheritance
    if( null != parentProfile )
    {
      // Parent items go in at index 0 so they come first. They pass through the observers, so a
      // name clash with this profile's own items throws.
      getTypes().addAll( 0, parentProfile.getTypes() );
      getTemplates().addAll( 0, parentProfile.getTemplates() );
    }

    // Link and check inheritance
    for( final AnnotationType type : getTypes() )
    {
      type.resolveSuperType();
    }

    // Link and check inheritance
    for( final AnnotationTemplate template : getTemplates() )
    {
      template.resolveSuperType();
    }

    for( final TypeSet typeSet : getTypeSets() )
    {
      typeSet.resolveRefs( this );
    }
  }

  /**
   * Collects every problem first and then throws once with all of them. Per-item checks run only
   * when a parent profile exists.
   */
  private void validate()
  {
    final List<String> errors = new ArrayList<String>();

    if( getParentProfile() != null )
    {
      for( AnnotationType type : getTypes() )
      {
        AnnotationType parentType = parentProfile.getType( type.getName() );

        if( parentType != null && parentType != type )
          errors
              .add( "The profile " //$NON-NLS-1$
                  + parentProfile.getName() + " already contains the annotation type named " //$NON-NLS-1$
                  + type.getName() );

        type.validate( errors );
      }

      for( AnnotationTemplate template : getTemplates() )
      {
        AnnotationTemplate parentTemplate = parentProfile.getTemplate( template
            .getName() );

        if( parentTemplate != null && parentTemplate != template )
          errors
              .add( "The profile " //$NON-NLS-1$
                  + parentProfile.getName()
                  + " already contains the annotation template named " //$NON-NLS-1$
                  + template.getName() );

        template.validate( errors );
      }
    }

    if( errors.size() > 0 )
    {
      final StringBuilder message = new StringBuilder();
      message.append( "Can't load annotation profile " ).append( getName() )
          .append( ":\n" ); //$NON-NLS-1$
      for( String error : errors )
        message.append( "   " ).append( error ).append( "\n" ); //$NON-NLS-1$ //$NON-NLS-2$

      // At least one error line was appended, so there is always a trailing newline to drop.
      message.deleteCharAt( message.length() - 1 ); // last newline

      throw new IllegalArgumentException( message.toString() );
    }
  }

  /**
   * Copy-on-write, so locateByName can iterate while locators are registered or unregistered.
   */
  private static final List<AnnotationProfileLocator> additionalLocators = new CopyOnWriteArrayList<AnnotationProfileLocator>();

  /**
   * Registers a custom locator for {@linkplain AnnotationProfile}s.
   * 
   * @param locator
   *          The {@linkplain AnnotationProfileLocator} to be used.
   */
  public static void registerAnnotationProfileLocator(
      final AnnotationProfileLocator locator )
  {
    if( locator == null )
      throw new IllegalArgumentException(
          "AnnotationProfileLocator must not be null." ); //$NON-NLS-1$

    additionalLocators.add( locator );
  }

  /**
   * Unregisters a locator for {@linkplain AnnotationProfile}s.
   * 
   * @param locator
   *          The {@linkplain AnnotationProfileLocator} to be unregistered.
   */
  public static void unRegisterAnnotationProfileLocator(
      final AnnotationProfileLocator locator )
  {
    if( locator == null )
      throw new IllegalArgumentException(
          "AnnotationProfileLocator must not be null." ); //$NON-NLS-1$

    additionalLocators.remove( locator );
  }

  /**
   * Locates a {@linkplain AnnotationProfile} based on its
   * {@linkplain AnnotationProfile#getName() name}.
   * 
   * @param name
   *          the name of the profile to find.
   * @return found profile or <code>null</code> otherwise.
   */
  public static AnnotationProfile locateByName( final String name )
  {
    // check additional locators first ...
    for( final AnnotationProfileLocator protocolHandler : additionalLocators )
    {
      final AnnotationProfile profile = protocolHandler.locateProfile( name );
      if( null != profile )
        return profile;
    }

    // ... then check locators registered via ServiceRegistry
    final Iterator<AnnotationProfileLocator> handlers = ServiceRegistry
        .lookupProviders( AnnotationProfileLocator.class );
    while( handlers.hasNext() )
    {
      final AnnotationProfileLocator annotationProfileHandler = handlers.next();
      final AnnotationProfile profile = annotationProfileHandler
          .locateProfile( name );
      if( null != profile )
        return profile;
    }

    return null;
  }

  /**
   * Obtains the {@linkplain AnnotationProfile} of a specified {@linkplain Document}.
   * 
   * @param doc
   *          The {@linkplain Document} whose annotation profile ought to be obtained.
   * @return The annotation profile or null if there is none.
   */
  public static AnnotationProfile get( Document doc )
  {
    if( null == doc )
      return null;

    // The key is the class name, the same key set() uses.
    return (AnnotationProfile) doc.getProperties().get(
        AnnotationProfile.class.getName() );
  }

  /**
   * Obtains the {@linkplain AnnotationProfile} of a specified {@linkplain Page}.
   * 
   * @param page
   *          The {@linkplain Page} whose annotation profile ought to be obtained.
   * @return The annotation profile or null if there is none.
   */
  public static AnnotationProfile get( final Page page )
  {
    if( null != page )
    {
      final AnnotationPageSegment pageSegment = Annotations
          .getAnnotationPageSegment( page );
      if( null != pageSegment )
        return pageSegment.getAnnotationProfile();
    }

    return null;
  }

  /**
   * Attaches an {@linkplain AnnotationProfile} to the specified {@linkplain Document}.
   * 
   * @param doc
   *          The {@linkplain Document} whose annotation profile ought to be set.
   * @param ap
   *          The {@linkplain AnnotationProfile} to attach.
   */
  public static void set( Document doc, AnnotationProfile ap )
  {
    doc.getProperties().put( AnnotationProfile.class.getName(), ap );
  }

  /**
   * @param name
   *          the name to set
   */
  public void setName( String name )
  {
    this.name = name;
  }

  /**
   * @return the name
   */
  @XmlAttribute
  public String getName()
  {
    return name;
  }

  /**
   * @return the types
   */
  @XmlElement(name = "annotation-type")
  public List<AnnotationType> getTypes()
  {
    return types;
  }

  /**
   * @return the templates
   */
  @XmlElement(name = "annotation-template")
  public List<AnnotationTemplate> getTemplates()
  {
    return templates;
  }

  /**
   * Returns the {@link AnnotationTemplate} that matches the given name
   * 
   * @param name
   *          the name
   * @return the {@link AnnotationTemplate} that matches the name or <code>null</code>
   *         if no matching template could be found
   */
  public AnnotationTemplate getTemplate( String name )
  {
    return templatesByName.get( name );
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    // Built from the same four fields that equals compares. A fixed constant stands in for a null
    // name.
    return (name != null ? name.hashCode() : 91234324) ^ types.hashCode()
        ^ allTypeSets.hashCode() ^ templates.hashCode();
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object obj )
  {
    if( this == obj )
      return true;
    else if( obj == null )
      return false;
    else if( !obj.getClass().equals( this.getClass() ) )
      return false;
    else
    {
      AnnotationProfile op = (AnnotationProfile) obj;
      return Objects.equals( name, op.name ) && types.equals( op.types )
          && Objects.equals( allTypeSets, op.allTypeSets )
          && Objects.equals( templates, op.templates );
    }
  }

  /**
   * Returns the {@linkplain AnnotationType} that matches the given name
   * 
   * @param name
   *          the name
   * @return the {@linkplain AnnotationType} that matches the name or <code>null</code>
   *         if no matching type could be found
   */
  public AnnotationType getType( String name )
  {
    return typesByName.get( name );
  }

  /**
   * Returns the {@linkplain AnnotationType} or {@linkplain AnnotationTemplate} that
   * matches the given name
   * 
   * @param name
   *          the name
   * @return the {@linkplain AnnotationType} or {@linkplain AnnotationTemplate} that
   *         matches the name or <code>null</code> if no matching type could be found
   */
  public AnnotationFactory getFactory( String name )
  {
    // At most one of the two maps can hold a given name, because the observers keep names unique
    // across both.
    return typesByName.containsKey( name ) ? typesByName.get( name ) : //
        templatesByName.get( name );
  }

  /**
   * Sets the collection of annotation type sets for the profile
   * 
   * @param allTypeSets
   *          The collection of annotation type sets to set
   */
  public void setTypeSets( List<TypeSet> allTypeSets )
  {
    this.allTypeSets = allTypeSets;
  }

  /**
   * Returns the collection of annotation type sets for the profile
   * 
   * @return the collection of annotation type sets
   */
  @XmlElement(name = "type-set")
  public List<TypeSet> getTypeSets()
  {
    return allTypeSets;
  }

  /**
   * Returns the collection of annotation type objects for the type set with the
   * provided name
   * 
   * @param name
   *          the type set name
   * @return the type set. If there is none with that name for this profile it returns
   *         the default type set
   */
  public TypeSet getTypeSet( String name )
  {
    // Never returns null, because getDefaultTypeSet always yields a set. The name must not be
    // null, since searchTypeSet calls name.equals.
    TypeSet result = searchTypeSet( name );
    if( result == null )
      result = getDefaultTypeSet();
    return result;
  }

  /**
   * Returns the default type set for the annotation profile: all annotation type
   * objects defined in this annotation profile should belong to this default type set.
   * 
   * @return the default type set object.
   */
  public TypeSet getDefaultTypeSet()
  {
    TypeSet result = searchTypeSet( "default" );
    if( result == null )
    {
      // With no set named "default" in this profile or its parents, a new set is built on every
      // call from this profile's types, labelled "default" for "en".
      result = new TypeSet( "default", new Labels( new Label( "en",
          "default" ) ), types );
    }
    return result;
  }

  /**
   * Search type set on profile or any of its parents, with the specified name and
   * returns it if found
   * 
   * @param name
   *          the type set name to search
   * @return the type set found or null
   */
  private TypeSet searchTypeSet( String name )
  {
    TypeSet result = null;

    // This profile's own sets are searched first, and the first match wins. After that the parent
    // chain is searched recursively.
    for( TypeSet type : getTypeSets() )
    {
      if( name.equals( type.getTypeSetName() ) )
      {
        result = type;
        break;
      }
    }
    if( result == null )
    {
      if( null != getParentProfile() )
      {
        result = getParentProfile().searchTypeSet( name );
      }
    }

    return result;
  }

  @Override
  public String toString()
  {
    return name;
  }

  /**
   * This methods is public by accident; if you need it call
   * {@linkplain AnnotationProfile#locateByName(String)} instead.
   * 
   * @param name
   *          the name of the parent profile...
   * @throws JAXBException
   */
  @Deprecated
  public void setParentProfileSpec( String name ) throws JAXBException
  {
    try
    {
      // The spec is kept even if the lookup below yields no parent.
      parentProfileSpec = name;

      // A value containing ':' or '/' is loaded as a URL, for example "file:/p.xml". A bare name
      // such as "base" goes through the locators.
      if( name.contains( ":" ) || name.contains( "/" ) ) //$NON-NLS-1$ //$NON-NLS-2$
      {
        // this is a legacy reference, we assume it's a URL
        setParentProfile( load( new URL( parentProfileSpec ) ) );
      }
      else
      {
        // not containing any : or / is probably an annotation-profile name
        setParentProfile( locateByName( name ) );
      }
    }
    catch( MalformedURLException e )
    {
      throw new JAXBException( "Can't load parent profile " + parentProfileSpec,
          e );
    }
  }

  /**
   * This methods is public by accident; if you need it call
   * {@linkplain AnnotationProfile#setParentProfile(AnnotationProfile)} instead.
   * 
   * @return the name of the parent profile, if there is any. <code>null</code>
   *         otherwise.
   */
  @Deprecated
  @XmlAttribute(name = "extends")
  public String getParentProfileSpec()
  {
    return parentProfileSpec;
  }

  /**
   * @param parentProfile
   *          the parentProfile to set
   */
  public void setParentProfile( AnnotationProfile parentProfile )
  {
    this.parentProfile = parentProfile;
    // The parent may only be set while this profile is still empty. Note that the field is
    // assigned before this check.
    if( getTypes().size() > 0 || getTypeSets().size() > 0
        || getTemplates().size() > 0 )
      throw new IllegalStateException(
          "The parent profile can only be set before types, templates or type sets have been added to this profile" ); //$NON-NLS-1$
  }

  /**
   * @return the parentProfile
   */
  @XmlTransient
  public AnnotationProfile getParentProfile()
  {
    return parentProfile;
  }

  public boolean contains( AnnotationType at )
  {
    return types.contains( at );
  }

  @XmlTransient
  public Map<String, Object> getProperties()
  {
    if( null == properties )
      properties = new HashMap<String, Object>();
    return properties;
  }

  @XmlElement(name = "properties")
  @Deprecated
  public PropertiesDescriptor getPropDesc()
  {
    // Created on demand so that marshalling always has a properties element to write.
    if( propertiesDescriptor == null )
    {
      propertiesDescriptor = new PropertiesDescriptor( this );
    }

    return propertiesDescriptor;
  }

  @Deprecated
  public void setPropDesc( PropertiesDescriptor propertiesDescriptor )
  {
    this.propertiesDescriptor = propertiesDescriptor;
    // The descriptor is merged into this profile right away; a null argument is not accepted.
    this.propertiesDescriptor.mergeInto( this );
  }

  /**
   * Generates the XML schema for this class, writing it to files named as suggested
   * by JAXB.
   * 
   * @throws JAXBException
   * @throws IOException
   */
  public static void main( String[] args ) throws JAXBException, IOException
  {
    SchemaOutputResolver resolver = new SchemaOutputResolver()
    {
      @Override
      public Result createOutput( String namespaceUri, String suggestedFileName )
          throws IOException
      {
        // Each schema file is written to the working directory under the name JAXB suggests.
        return new StreamResult( new File( suggestedFileName ) );
      }
    };

    // This uses a plain JAXB context built from this class, not the StaticJAXBContext used by
    // load.
    JAXBContext jc = JAXBContext.newInstance( AnnotationProfile.class );
    jc.generateSchema( resolver );
  }

}
