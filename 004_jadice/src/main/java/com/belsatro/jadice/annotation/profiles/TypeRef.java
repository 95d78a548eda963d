/*
 * Points from a type set to one annotation factory. The factory is either given directly, or named
 * through the XML attribute "ref" and looked up later by resolveRef against a profile. Equality
 * and hashing consider only the factory, so the ref name plays no part in them.
 */
package com.belsatro.jadice.annotation.profiles;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "type")
public class TypeRef extends TypeSetElement {
  private String refName;

  /**
   * Stays null for an unmarshalled reference until resolveRef succeeds.
   */
  private AnnotationFactory factory;

  @Deprecated
  public TypeRef(){}
  
  public TypeRef(AnnotationFactory factory) {
    this.factory = factory;
  }

  @XmlAttribute(name = "ref")
  public void setRefName(String ref) {
    this.refName = ref;
  }
  
  @Deprecated
  public String getRefName() {
    return refName;
  }
  
  public void setType(AnnotationFactory type) {
    this.factory = type;
  }
  
  @XmlTransient
  public AnnotationFactory getType() {
    return factory;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Shows the ref name while no factory is set, for example before resolveRef has run.
    return "REF[" + (factory != null ? factory.toString() : refName) + "]";
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // The hash uses only the factory, matching equals, so an unresolved ref hashes to 31 * 1 + 0 =
    // 31.
    result = prime * result + ((factory == null) ? 0 : factory.hashCode());
    return result;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if(this == obj) return true;
    if(obj == null) return false;
    if(getClass() != obj.getClass()) return false;
    TypeRef other = (TypeRef) obj;
    if(factory == null) {
      if(other.factory != null) return false;
    } else if(!factory.equals(other.factory)) return false;
    return true;
  }

  /**
   * Replaces any factory already set with the profile's factory for refName. It throws
   * IllegalArgumentException when no name was set or when the profile returns null for the name;
   * in the second case the factory is left null.
   */
  void resolveRef(AnnotationProfile profile) {
    if (null == refName)
      throw new IllegalArgumentException("No type ref name");
    
    factory = profile.getFactory(refName);
    
    if (null == factory)
      throw new IllegalArgumentException("A type reference references the unknow type "+refName);
  }

}
