package com.belsatro.jadice.annotation.profiles;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.AnnotationWrangler;
import com.belsatro.util.base.Factory;
import com.belsatro.util.base.Objects;
import com.belsatro.util.base.internal.glazedlists.beans.BeanProperty;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * <p>
 * An <code>AnnotationTemplate</code> "derives" from another {@linkplain AnnotationTemplate}
 * or from an {@linkplain AnnotationType}. "Derives" means the new template takes over all
 * properties from this parent type. These properties are explicitly overwritten by
 * {@linkplain PropertyDefault}s.
 * </p>
 * 
 * <p>
 * Furthermore an <code>AnnotationTemplate</code> is always based on an
 * {@linkplain AnnotationType}. This will set the base settings for the new
 * <code>AnnotationTemplate</code>.
 * </p>
 * 
 */
@XmlRootElement
public class AnnotationTemplate extends AnnotationFactory
{

  private static final Logger log = LoggerFactory.getLogger( AnnotationTemplate.class );

  private AnnotationFactory superType;

  private final List<PropertyDefault<?>> defaults = new ArrayList<PropertyDefault<?>>();

  private String superTypeName;

  /**
   * @return the propertyDefaults
   */
  @XmlElements(@XmlElement(name = "default", type = PropertyDefault.class))
  public List<PropertyDefault<?>> getPropertyDefaults()
  {
    return defaults;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    return super.hashCode() ^ (null != name ? name.hashCode() : 28734683)
        ^ (null != superType ? superType.hashCode() : 9348593)
        ^ defaults.hashCode() ^ super.hashCode();
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals( final Object obj )
  {
    if( this == obj )
      return true;
    if( obj == null )
      return false;
    if( !obj.getClass().equals( this.getClass() ) )
      return false;

    final AnnotationTemplate that = (AnnotationTemplate) obj;
    // Compares the inherited factory state plus the property defaults.
    return super.equals( that ) && Objects.equals( this.defaults, that.defaults );
  }

  @Override
  public Annotation createNewInstance() throws InstantiationException,
      IllegalAccessException
  {
    // Every template in the super chain must resolve to an AnnotationType, which supplies the
    // instance.
    final AnnotationType baseType = getBaseType();
    if( null == baseType )
      throw new IllegalArgumentException( "The annotation template "
          + getName() + " doesn't have a base type." );

    final Annotation instance = baseType.createNewInstance();

    // If C extends B extends A, and A extends a type, the list becomes [A, B, C]. Collection stops
    // at the first super type that is not a template.
    final List<AnnotationTemplate> inheritedTemplates = new ArrayList<AnnotationTemplate>();
    inheritedTemplates.add( this );
    { // Collect base classes annotation templates
      AnnotationTemplate baseTemplate = this;
      while( baseTemplate.getSuperType() != null
          && baseTemplate.getSuperType() instanceof AnnotationTemplate )
      {
        baseTemplate = (AnnotationTemplate) baseTemplate.getSuperType();
        inheritedTemplates.add( 0, baseTemplate );
      }
    }

    // Set default values at base class first, that way more specific classes get
    // their defaults enforced last
    for( final AnnotationTemplate annotationTemplate : inheritedTemplates )
    {
      // Later templates overwrite values set by earlier ones. Defaults naming an unknown property
      // are logged and skipped.
      for( final PropertyDefault<?> propertyDefault : annotationTemplate
          .getPropertyDefaults() )
      {

        final PropertyProfile<?> propertyProfile = baseType
            .getPropertyProfile( propertyDefault.getPropertyName() );
        if( propertyProfile == null )
        {
          log.warn( "Template["
              + getName() + "]: Can't find property profile '" //$NON-NLS-1$ //$NON-NLS-2$
              + propertyDefault.getPropertyName()
              + "' in base type, default value '" //$NON-NLS-1$
              + propertyDefault.getDefaultValue() + "' will be ignored" ); //$NON-NLS-1$
        }
        else if( propertyDefault.getDefaultValue() != null )
        {
          // The textual default is converted to the property's type and then set through the bean
          // setter of the annotation class. A null default leaves the base type's value in place.
          final Object value = PrimitiveConverter.fromXML( propertyProfile
              .getPropertyType(), propertyDefault.getDefaultValue() );
          new BeanProperty( baseType.getAnnotationClass(), propertyDefault
              .getPropertyName(), true, true ).set( instance, value );
        }
      }
    }

    final AnnotationInitializerFactory factory = getInitializerFactory( getToolkitType() );
    // An initializer is attached only when a factory exists and it has an instance class.
    if( factory != null && factory.getInstanceClass() != null )
      instance.setInitializer( factory.getAnnotationInitializer() );

    return instance;
  }

  @Override
  public AnnotationType getBaseType()
  {
    AnnotationFactory temp = this;

    // The walk ends at the first AnnotationType. Each template on the way must already have a
    // resolved super type.
    while( !( temp instanceof AnnotationType ) )
      temp = temp.getSuperType();

    return (AnnotationType) temp;
  }

  /**
   * Sets the name of the super type this annotation template extends
   * 
   * @param superTypeName
   *          The name of the super type
   */
  @XmlAttribute(name = "extends")
  public void setSuperTypeName( final String superTypeName )
  {
    this.superTypeName = superTypeName;
  }

  /**
   * Gets the name of the super type this annotation template extends.
   * 
   * @return The super type name.
   */
  public String getSuperTypeName()
  {
    return superTypeName;
  }

  /**
   * Sets the super type this annotation temlate extends
   * 
   * @param abstractType
   *          The super type
   */
  @XmlTransient
  public void setSuperType( final AnnotationFactory abstractType )
  {
    if( this == abstractType )
      throw new IllegalArgumentException(
          "An annotation template must not extend itself: " + getName() );

    superType = abstractType;
    // The name is kept in step so that marshalling writes the resolved super type's name. The
    // argument must not be null.
    superTypeName = abstractType.getName();
  }

  @Override
  public AnnotationFactory getSuperType()
  {
    return superType;
  }

  void resolveSuperType()
  {
    if( null != superTypeName )
    {
      // Looks in the owning profile, templates first and then types. An inherited template
      // therefore resolves against its original profile.
      AnnotationFactory superType = getOwnerProfile().getTemplate(
          superTypeName );
      if( null == superType )
        superType = getOwnerProfile().getType( superTypeName );
      if( null == superType )
        throw new IllegalArgumentException( "The annotation template "
            + getName() + " references the super type " + superTypeName
            + " which cannot be found" );

      setSuperType( superType );
    }
    else
      throw new IllegalArgumentException(
          "An annotation template must have a super type" );
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    return name;
  }

  @Override
  public Factory<AnnotationWrangler, RuntimeException> getWranglerFactory()
  {
    if( null == superType )
      throw new IllegalStateException(
          "AnnotationTemplate doesn't have a super type" );

    // Templates create no wranglers of their own; the wrangler factory comes from the super type
    // chain.
    return superType.getWranglerFactory();
  }

  /**
   * Validates this annotation template
   * 
   * @param validationMessages
   *          A list of validation messages to which any found problems should be added
   */
  public void validate( final List<String> validationMessages )
  {
    if( null == superType )
      validationMessages
          .add( "The template named " + getName() + " doesn't have a super-type" );
  }

  @Override
  public String getLabel()
  {
    return getLabels().getLabel( Locale.getDefault(), name );
  }

  @Override
  public String getLabel( final Locale locale )
  {
    return getLabels().getLabel( locale, name );
  }

  @Override
  public Labels getLabels()
  {
    // When this template has no labels of its own, it uses the super type's labels, which may in
    // turn come from further up.
    if( superType != null && super.getLabels().getLabels().isEmpty() )
      return superType.getLabels();
    else
      return super.getLabels();
  }

}
