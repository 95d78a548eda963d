package com.belsatro.jadice.annotation.profiles;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.AnnotationRenderer;
import com.belsatro.jadice.annotation.AnnotationWrangler;
import com.belsatro.util.base.Factory;
import com.belsatro.util.base.Objects;
import com.belsatro.util.base.collections.ListObserver;
import com.belsatro.util.base.collections.ObservableList;
import com.belsatro.util.base.internal.glazedlists.beans.BeanProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A profile for a certain annotation type.
 * 
 * All annotation types define their available {@link PropertyProfile}
 * attributes and may have a super type. They also define properties like the
 * class responsible to create and render the actual annotation.
 */
@XmlRootElement
@XmlSeeAlso(PropertyProfile.class)
public class AnnotationType extends AnnotationFactory {

  private Class<? extends Annotation> annotationClass;

  private final List<ToolkitBasedFactory<AnnotationRenderer<? extends Annotation>>> rendererFactories = new ArrayList<ToolkitBasedFactory<AnnotationRenderer<? extends Annotation>>>();

  private String archetypeName;

  /**
   * Every profile added or set through this list gets this type as its owner and clears the merged
   * cache, so edits made via getLocalPropertyProfiles() stay consistent.
   */
  private final List<PropertyProfile<?>> propertyProfiles = new ObservableList<PropertyProfile<?>>(
      new ArrayList<PropertyProfile<?>>(),
      new ListObserver<PropertyProfile<?>>() {

        public void elementAdded(final int index,
                                 final PropertyProfile<?> profile) {
          // createNewInstance() resolves the bean property on the owner's annotation class, so the
          // owner must be set before the profile is used.
          profile.setAnnotationProfile(AnnotationType.this);
          // invalidate local cache
          AnnotationType.this.mergedProfiles = null;
        }

        public void elementRemoved(final int index,
                                   final PropertyProfile<?> profile) {
          // invalidate local cache
          AnnotationType.this.mergedProfiles = null;
        }

        public void elementSet(final int index, final PropertyProfile<?> oldProfile,
                               final PropertyProfile<?> newProfile) {
          newProfile.setAnnotationProfile(AnnotationType.this);
          // invalidate local cache
          AnnotationType.this.mergedProfiles = null;
        };
      });

  /**
   * Null means "rebuild on next call". Only local list changes and setSuperType() clear it; a
   * later change to the super type's own profiles leaves this snapshot as it is.
   */
  private List<PropertyProfile<?>> mergedProfiles;

  private AnnotationType superType;

  private String superTypeName;

  protected List<ToolkitBasedFactory<AnnotationWrangler>> wranglerFactories = new ArrayList<ToolkitBasedFactory<AnnotationWrangler>>();

  @Deprecated
  @XmlAttribute(name = "class")
  public void setAnnotationClassXML(final Class<? extends Annotation> annotationClass) {
    setAnnotationClass(annotationClass);
  }

  @Deprecated
  public Class<? extends Annotation> getAnnotationClassXML() {
    return annotationClass;
  }

  /**
   * Sets the class of the annotation that is represented by this annotation
   * type.
   * 
   * @param annotationClass the class of the annotation, may be <code>null</code>
   *          if it should be taken from the {@link #getSuperType() super type}
   */
  public void setAnnotationClass(final Class<? extends Annotation> annotationClass) {
    this.annotationClass = annotationClass;
  }

  /** @return the annotation class represented by this type, might be <code>null</code> */
  public Class<? extends Annotation> getAnnotationClass() {
    // Walks up the super-type chain and is null only if no type in the chain declares a class.
    return annotationClass != null ? annotationClass : superType != null ? superType.getAnnotationClass()
        : null;
  }

  /** @return The property profiles defined in this annotation type. */
  @XmlElements(value = {
                        @XmlElement(name = "discrete", type = DiscreteProperty.class),
                        @XmlElement(name = "fixed", type = FixedProperty.class),
                        @XmlElement(name = "range", type = RangeProperty.class),
                        @XmlElement(name = "unrestricted", type = UnrestrictedProperty.class),
                        @XmlElement(name = "color", type = ColorProperty.class) })
  public List<PropertyProfile<?>> getLocalPropertyProfiles() {
    return propertyProfiles;
  }

  /**
   * @return the {@link PropertyProfile property profiles} of this annotation
   *         type, this includes the profiles inherited from the
   *         {@link #getSuperType() super type}. The result is unmodifiable.
   */
  public List<PropertyProfile<?>> getPropertyProfiles() {
    // Without a super type nothing is cached: each call returns a fresh read-only view of the
    // local list, so it shows later local edits.
    if (null == this.mergedProfiles) {
      if (null == this.superType) {
        // quick shot
        return Collections.unmodifiableList(getLocalPropertyProfiles());
      }

      // get the property profiles from the super-type
      final List<PropertyProfile<?>> superProfiles = this.superType.getPropertyProfiles();
      // create a set of the property names defined by this
      // annotation
      final Set<String> localNames = new HashSet<String>(
          (superProfiles.size() + propertyProfiles.size()) * 2);
      for (final PropertyProfile<?> p : this.propertyProfiles) {
        localNames.add(p.getPropertyName());
      }
      // copy all local profiles and the profiles of the inherited
      // annotations that aren't overridden
      final List<PropertyProfile<?>> pps = new ArrayList<PropertyProfile<?>>(
          superProfiles.size() + this.propertyProfiles.size());
      // Local profiles go first, then the inherited ones are pushed in front of them. With super
      // [A, B, C] and local [B', D] the result is [A, C, B', D].
      pps.addAll(this.propertyProfiles);
      final List<PropertyProfile<?>> profiles = new ArrayList<PropertyProfile<?>>(
          superProfiles.size());
      // Reversing here makes the front-inserts below restore the super type's order instead of
      // reversing it.
      for (final PropertyProfile<?> p : superProfiles) {
        profiles.add(0, p);
      }
      for (final PropertyProfile<?> prop : profiles) {
        if (!localNames.contains(prop.getPropertyName())) {
          pps.add(0, prop);
        }
      }
      this.mergedProfiles = Collections.unmodifiableList(pps);
    }

    return this.mergedProfiles;
  }

  /**
   * @param name the name of the property
   * @return The property profile for the specified property name, including
   *         any super-type profiles, or <code>null</code> if no profile exists
   *         with the specified name.
   */
  public PropertyProfile<?> getPropertyProfile(final String name) {
    // The first name match wins; inherited profiles with an overridden name were dropped during
    // the merge, so the local one is found.
    for (final PropertyProfile<?> p : getPropertyProfiles()) {
      if (p.getPropertyName().equals(name)) {
        return p;
      }
    }
    return null;
  }

  /**
   * Creates a new instance of the {@link Annotation} represented by this
   * {@link AnnotationType}. The annotation type and the
   * {@link PropertyProfile#getDefaultValue() default values} of all property
   * profiles will be initialized.
   */
  @Override
  public Annotation createNewInstance() throws InstantiationException, IllegalAccessException {
    // Throws NullPointerException if no type in the chain declares a class; the class needs an
    // accessible no-arg constructor.
    final Annotation newInstance = getAnnotationClass().newInstance();
    newInstance.setType(this);

    for (final PropertyProfile<?> profile : getPropertyProfiles()) {
      // Virtual profiles and those without a default are skipped. An inherited profile is set
      // through its declaring type's class, not this type's class.
      if (profile.getDefaultValue() != null && !profile.isVirtual()) {
        // the property is looked up on the annotation class of the type that
        // declares the profile
        final BeanProperty<Object, Object> property = new BeanProperty<Object, Object>(
            profile.getAnnotationProfile().getAnnotationClass(),
            profile.getPropertyName(), true, true);
        property.set(newInstance, profile.getDefaultValue());
      }
    }
    // An initializer is attached only if the current toolkit has a factory and that factory names
    // an instance class.
    final AnnotationInitializerFactory factory = getInitializerFactory(getToolkitType());
    if (factory != null && factory.getInstanceClass() != null) {
      newInstance.setInitializer(factory.getAnnotationInitializer());
    }
    return newInstance;
  }

  /**
   * @return the renderer factory for the current toolkit defined for this
   *         annotation type, or, if not defined here, the nearest one defined
   *         by a super type, <code>null</code> if no factory is defined in the
   *         whole hierarchy.
   */
  @XmlTransient
  public Factory<AnnotationRenderer<? extends Annotation>, RuntimeException> getRendererFactory() {
    return getRendererFactory(getToolkitType());
  }

  public Factory<AnnotationRenderer<? extends Annotation>, RuntimeException> getRendererFactory(final String toolkitType) {
    // A local factory for the toolkit wins over any inherited one.
    for (final ToolkitBasedFactory<AnnotationRenderer<? extends Annotation>> factory : getRendererFactories()) {
      if (factory.getToolkitType().equals(toolkitType)) {
        return factory;
      }
    }
    // If the factory is not defined here, get the nearest factory defined by
    // a super type ...
    final AnnotationType superType = getSuperType();
    if (null != superType) {
      return superType.getRendererFactory(toolkitType);
    }

    return null;
  }

  /**
   * Sets the name of the super type that will be enforced to be the super type
   * of this new type.
   * 
   * @param superTypeName
   */
  @XmlAttribute(name = "extends")
  public void setSuperTypeName(final String superTypeName) {
    this.superTypeName = superTypeName;
  }

  public String getSuperTypeName() {
    return this.superTypeName;
  }

  @XmlTransient
  public void setSuperType(final AnnotationType superType) {
    // Walks the new super type's chain, so both direct self-extension and longer cycles are
    // rejected before anything changes.
    for (AnnotationType runner = superType; null != runner; runner = runner.superType) {
      if (runner == this) {
        throw new IllegalArgumentException(
            "An annotation type must not extend itself or a super-type of itself: "
                + getName());
      }
    }
    this.superType = superType;
    // The argument must not be null: getName() is called on it. Keeping the name in step lets
    // resolveSuperType() find the same type again.
    this.superTypeName = superType.getName();

    // Invalidate the local cache
    this.mergedProfiles = null;
  }

  @Override
  public AnnotationType getSuperType() {
    return this.superType;
  }

  @Override
  public String toString() {
    return this.name;
  }

  @Override
  public AnnotationType getBaseType() {
    return this;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    // Includes the super type's hash recursively; this terminates because setSuperType() rejects
    // cycles.
    int result = super.hashCode();
    result = prime * result + ((this.annotationClass == null) ? 0 : this.annotationClass.hashCode());
    result = prime * result + ((this.propertyProfiles == null) ? 0 : this.propertyProfiles.hashCode());
    result = prime * result + ((this.rendererFactories == null) ? 0 : this.rendererFactories.hashCode());
    result = prime * result + ((this.superType == null) ? 0 : this.superType.hashCode());
    result = prime * result + this.wranglerFactories.hashCode();
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (!super.equals(obj)) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final AnnotationType other = (AnnotationType)obj;
    if (this.annotationClass == null) {
      if (other.annotationClass != null) {
        return false;
      }
    }
    else if (!this.annotationClass.equals(other.annotationClass)) {
      return false;
    }
    if (this.propertyProfiles == null) {
      if (other.propertyProfiles != null) {
        return false;
      }
    }
    else if (!this.propertyProfiles.equals(other.propertyProfiles)) {
      return false;
    }
    if (!Objects.equals(this.rendererFactories, other.rendererFactories)) {
      return false;
    }
    if (!Objects.equals(other.wranglerFactories, this.wranglerFactories)) {
      return false;
    }
    if (this.superType == null) {
      if (other.superType != null) {
        return false;
      }
    }
    else if (!this.superType.equals(other.superType)) {
      return false;
    }
    return true;
  }

  @Deprecated
  @XmlElement(name = "renderer")
  public List<ToolkitBasedFactory<AnnotationRenderer<? extends Annotation>>> getRendererFactories() {
    return this.rendererFactories;
  }

  @Override
  void resolveSuperType() {
    if (null != this.superTypeName) {
      // The named type must already be registered in the owner profile; otherwise loading fails
      // with IllegalArgumentException.
      final AnnotationType superType = getOwnerProfile().getType(this.superTypeName);
      if (null == superType) {
        throw new IllegalArgumentException("The annotation type " + getName()
            + " references the super type " + this.superTypeName + " which cannot be found");
      }
      setSuperType(superType);
    }
  }

  @Override
  @XmlTransient
  public Factory<AnnotationWrangler, RuntimeException> getWranglerFactory() {
    return getWranglerFactory(getToolkitType());
  }

  public Factory<AnnotationWrangler, RuntimeException> getWranglerFactory(final String toolkitType) {
    for (final ToolkitBasedFactory<AnnotationWrangler> factory : this.wranglerFactories) {
      if (factory.getToolkitType().equals(toolkitType)) {
        return factory;
      }
    }
    final AnnotationType superType = getSuperType();
    if (null != superType) {
      return superType.getWranglerFactory(toolkitType);
    }

    return null;
  }

  @Deprecated
  @XmlElement(name = "wrangler")
  public List<ToolkitBasedFactory<AnnotationWrangler>> getWranglerFactories() {
    return this.wranglerFactories;
  }

  public void validate(final List<String> messages) {
    // Only the factories for the current toolkit are checked, and they may be inherited from a
    // super type.
    Factory<AnnotationWrangler, RuntimeException> wranglerFactory = getWranglerFactory();
    if (null != wranglerFactory) {
      try {
        wranglerFactory.create();
      }
      catch (final Exception e) {
        messages.add("The wrangler class "
            + ((ToolkitBasedFactory<AnnotationWrangler>)wranglerFactory).getClassName()
            + " for the type " + this.name
            + " cannot be found");
      }
    }
    final NameBasedFactory<AnnotationRenderer<? extends Annotation>> rendererFactory = (NameBasedFactory<AnnotationRenderer<? extends Annotation>>)getRendererFactory();
    if (null != rendererFactory) {
      try {
        rendererFactory.create();
      }
      catch (final Exception e) {
        messages.add("The renderer class " + rendererFactory.getClassName()
            + " for the type " + this.name + " cannot be found");
      }
    }
    // Only local profiles are validated; inherited ones belong to their declaring type.
    for (final PropertyProfile<?> profile : this.propertyProfiles) {
      profile.validate(messages);
    }
  }

  public void setArchetypeName(final String archetypeName) {
    this.archetypeName = archetypeName;
  }

  @Override
  @XmlAttribute(name = "archetype")
  public String getArchetypeName() {
    // A null value means no archetype was set on this type.
    if (null == this.archetypeName) {
      // default behaviour
      return super.getArchetypeName();
    }
    return this.archetypeName;
  }

  /**
   * Delivers the name of the archetype for this type, or the
   * {@link #getName() name of the type} if no {@link #getArchetypeName()
   * archetype name} is specified.
   * 
   * @param type the annotation type of which the archetype should be returned,
   *          may of course not be <code>null</code>
   * @return the effective archetype name, never <code>null</code>.
   * @deprecated Replaced by {@link #getArchetypeName()}
   */
  @Deprecated
  public static final String getArchetypeName(final AnnotationType type) {
    // Requires a non-null type; the type name is the fallback when no archetype is set.
    if (type == null) {
      throw new IllegalArgumentException("Annotation type == null");
    }
    final String archetypeName = type.getArchetypeName();
    if (archetypeName != null) {
      return archetypeName;
    }
    return type.getName();
  }
}
