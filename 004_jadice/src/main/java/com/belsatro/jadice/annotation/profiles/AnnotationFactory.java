package com.belsatro.jadice.annotation.profiles;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.AnnotationCustomizer;
import com.belsatro.jadice.annotation.AnnotationWrangler;
import com.belsatro.util.base.Factory;
import com.belsatro.util.base.Objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A factory class for specific {@link Annotation}s.
 */
@SuppressWarnings ( "unchecked" )
public abstract class AnnotationFactory
{
  /**
   * The toolkit type that is currently used globally. There is currently no method to override it on a per annotation basis.
   */
  private static String toolkitType = "swing";

  // This is a global setting: changing it affects which initializer factory every
  // AnnotationFactory returns.
  public static String getToolkitType ( )
  {
    return toolkitType;
  }

  public static void setToolkitType ( String toolkitType )
  {
    AnnotationFactory.toolkitType = toolkitType;
  }

  /**
   * The archetype.
   */
  protected String name;

  /**
   * Initializers for different toolkit types
   */
  protected List<AnnotationInitializerFactory> initializerFactories = new ArrayList<AnnotationInitializerFactory> ( );

  /**
   * The list of customizers for this factory.
   */
  private List<NameBasedFactory<AnnotationCustomizer>> customizerFactories = new ArrayList<NameBasedFactory<AnnotationCustomizer>> ( );

  /**
   * The label to use for this factory in the GUI.
   */
  private Labels labels = new Labels ( );

  /**
   * Our owning profile
   */
  private AnnotationProfile ownerProfile;

  /**
   * The annotation profile of this factory.
   */
  private AnnotationProfile annotationProfile;

  /**
   * Sets the archetype name.
   * 
   * @param name
   *          the archetype name.
   */
  public void setName ( String name )
  {
    this.name = name;
  }

  /**
   * Gets the archetype name.
   * 
   * @return the archetype name
   */
  @XmlAttribute
  @XmlID
  public String getName ( )
  {
    return name;
  }

  /**
   * Sets the annotation profile of this factory.
   * 
   * @param annotationProfile
   */
  void setAnnotationProfile ( AnnotationProfile annotationProfile )
  {
    this.annotationProfile = annotationProfile;
  }

  /**
   * Gets the {@link AnnotationProfile} that is associated with this factory.
   * 
   * @return the annotation profile.
   */
  @XmlTransient
  public AnnotationProfile getAnnotationProfile ( )
  {
    return annotationProfile;
  }

  /**
   * Sets the owner profile
   * 
   * @param ownerProfile
   *          the {@link AnnotationProfile} containing this AnnotationFactory
   */
  public void setOwnerProfile ( AnnotationProfile ownerProfile )
  {
    this.ownerProfile = ownerProfile;
  }

  /**
   * Gets the owning profile In a RuntimeAnnotationProfile, this will be the containing RuntimeAnnotationProfile If the AnnotationFactory is not associated with
   * a RuntimeAnnotationProfile, this value will not be set and null will be returned
   * 
   * @return the owner profile
   */
  @XmlTransient
  public AnnotationProfile getOwnerProfile ( )
  {
    return ownerProfile;
  }

  /**
   * Sets the {@link Labels} container.
   * 
   * @param labels
   *          the label container.
   */
  @XmlElement ( name = "labels" )
  public void setLabels ( Labels labels )
  {
    this.labels = labels;
  }

  /**
   * Returns the label container for this profile.
   * 
   * @return the label container.
   */
  public Labels getLabels ( )
  {
    return labels;
  }

  /**
   * Gets the label for this profile.
   * 
   * @param locale
   *          the locale to get the label from.
   * @return the label.
   */
  public String getLabel ( Locale locale )
  {
    return labels.getLabel ( locale, name );
  }

  /**
   * Gets the label for this profile.
   * 
   * @return the label.
   */
  public String getLabel ( )
  {
    return labels.getLabel ( Locale.getDefault ( ), name );
  }

  /**
   * Returns the {@link AnnotationInitializerFactory} for the currently cached toolkit type.
   */
  @XmlTransient
  public AnnotationInitializerFactory getInitializerFactory ( )
  {
    return getInitializerFactory ( getToolkitType ( ) );
  }

  /**
   * Returns the {@link AnnotationInitializerFactory} associated with the specified toolkit type, falling back to the super type.
   * 
   * @param toolkitType
   *          the toolkit type to search for
   * @return the {@link AnnotationInitializerFactory} or null
   */
  public AnnotationInitializerFactory getInitializerFactory ( String toolkitType )
  {
    // The first factory whose toolkit type matches wins. Otherwise the search continues up the
    // super type chain, ending in null at the root.
    for ( AnnotationInitializerFactory factory : initializerFactories )
    {
      if ( factory.getToolkitType ( ).equals ( toolkitType ) )
        return factory;
    }
    AnnotationFactory superType = getSuperType ( );
    if ( null != superType )
      return superType.getInitializerFactory ( toolkitType );

    return null;
  }

  /**
   * Gets the initializer factories bound to this factory.
   */
  @XmlElement ( name = "initializer" )
  public List<AnnotationInitializerFactory> getInitializerFactories ( )
  {
    return initializerFactories;
  }

  /**
   * Sets the initializer factories bound to this factory.
   * 
   * @param initializerFactories
   */
  public void setInitializerFactories ( List<AnnotationInitializerFactory> initializerFactories )
  {
    this.initializerFactories = initializerFactories;
  }

  /**
   * Gets the super type of this factory if existent.
   * 
   * @return the super type.
   */
  public abstract AnnotationFactory getSuperType ( );

  /**
   * Gets the base type of this factory.
   * 
   * @return the base type.
   */
  public abstract AnnotationType getBaseType ( );

  /**
   * Creates a new instance of the annotation.
   */
  public abstract Annotation createNewInstance ( ) throws InstantiationException, IllegalAccessException;

  /**
   * Gets the factory of the {@link AnnotationWrangler} for this profile.
   * 
   * @return the factory of the AnnotationWrangler.
   */
  public abstract Factory<AnnotationWrangler, RuntimeException> getWranglerFactory ( );

  /**
   * Compares two <code>AnnotationFactory</code>.
   * <P>
   * Two <code>AnnotationFactory</code> are equal when their initializers, localized labels and archetype names are equal.
   * 
   * @param obj
   *          the second object to compare
   * @return <code>true</code> if both objects are equal otherwise <code>false</code>
   */
  @Override
  public boolean equals ( Object obj )
  {
    // Equality uses only the initializers, labels and name; customizers and the owner and
    // annotation profiles are ignored, as in hashCode.
    if ( this == obj )
    {
      return true;
    }
    if ( obj == null )
    {
      return false;
    }
    if ( getClass ( ) != obj.getClass ( ) )
    {
      return false;
    }

    final AnnotationFactory other = (AnnotationFactory) obj;

    if ( !Objects.equals ( other.initializerFactories, this.initializerFactories ) )
    {
      return false;
    }
    if ( labels == null )
    {
      if ( other.labels != null )
      {
        return false;
      }
    }
    else if ( !labels.equals ( other.labels ) )
    {
      return false;
    }
    if ( name == null )
    {
      if ( other.name != null )
      {
        return false;
      }
    }
    else if ( !name.equals ( other.name ) )
    {
      return false;
    }
    return true;
  }

  /**
   * Resolves the given super type references against the defined profiles.
   */
  abstract void resolveSuperType ( );

  /**
   * Gets the archetype name of the super type, if there is one.
   * 
   * @return the archetype name if present.
   */
  public String getArchetypeName ( )
  {
    // This implementation only delegates to the super type, so a factory without a super type
    // returns null. A non-null name has to come from an override.
    if ( null != getSuperType ( ) )
    {
      String superTypeName = getSuperType ( ).getArchetypeName ( );
      if ( null != superTypeName )
        return superTypeName;
    }
    return null;
  }

  /**
   * @param customizerFactories
   *          the customizerFactories to set
   */
  public void setCustomizerFactories ( List<NameBasedFactory<AnnotationCustomizer>> customizerFactories )
  {
    this.customizerFactories = customizerFactories;
  }

  /**
   * @return the customizerFactories
   */
  @Deprecated
  @XmlElement ( name = "customizer" )
  public List<NameBasedFactory<AnnotationCustomizer>> getCustomizerFactories ( )
  {
    return customizerFactories;
  }

  /**
   * Returns the customizers of the super type followed by the customizers created by this factory's customizer factories.
   * 
   * @return list of customizers
   */
  public List<AnnotationCustomizer> getCustomizers ( )
  {
    ArrayList<AnnotationCustomizer> customizers = new ArrayList<AnnotationCustomizer> ( );

    // The super type's customizers come first, then this factory's own, so the order runs from the
    // most general to the most specific.
    if ( null != getSuperType ( ) )
      customizers.addAll ( getSuperType ( ).getCustomizers ( ) );

    // create is called on every factory each time this method is called.
    for ( NameBasedFactory<AnnotationCustomizer> factory : customizerFactories )
      customizers.add ( factory.create ( ) );

    return customizers;
  }

  /**
   * Computes the hash code from the initializers, labels and name.
   */
  @Override
  public int hashCode ( )
  {
    final int prime = 31;
    int result = 1;
    // The list of initializer factories must not be null here; the labels and name are
    // null-checked.
    result = prime * result + ( initializerFactories.hashCode ( ) );
    result = prime * result + ( ( labels == null ) ? 0 : labels.hashCode ( ) );
    result = prime * result + ( ( name == null ) ? 0 : name.hashCode ( ) );
    return result;
  }
}
