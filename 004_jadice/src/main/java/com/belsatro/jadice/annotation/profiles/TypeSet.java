/*
 * Models a named, labelled group of annotation types that can nest. Its list holds references to
 * factories and further type sets, which JAXB reads and writes as "type" and "type-set" child
 * elements. After unmarshalling, resolveRefs walks the tree depth first so that each named
 * reference gets its factory from a profile. Equality and hashing compare the name, the labels and
 * the full nested list.
 */
package com.belsatro.jadice.annotation.profiles;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * A simple type that wraps other types
 */
@XmlType(name = "type-set")
public class TypeSet extends TypeSetElement {

  private String typeSetName;

  /**
   * Never null, since every constructor creates it; the field is final, so only its contents
   * change.
   */
  private final List<TypeSetElement> types;

  /**
   * Labels for this TypeSet
   */
  private Labels labels = new Labels();
  
  @Deprecated
  public TypeSet(){
    types = new ArrayList<>();
  }
  
  /**
   * @param typeSetName Name of the TypeSet
   * @param labels Labels for this TypeSet
   * @param inputList List of {@link AnnotationType}s, each of which is wrapped in a {@link TypeRef}
   */
  public TypeSet(String typeSetName, Labels labels, List<AnnotationType> inputList) {
    this.typeSetName = typeSetName;
    this.labels = labels;
    
    types = new ArrayList<>();
    // Each type becomes an already resolved TypeRef without a ref name, so running resolveRefs
    // over this set would throw IllegalArgumentException from resolveRef.
    for(AnnotationType annotationType: inputList){
      this.types.add(new TypeRef(annotationType));
    }
  }

  /**
   * @return Returns a list of {@link TypeRef} or {@link TypeSet}
   */
  @XmlElements( { @XmlElement(name = "type", type = TypeRef.class), @XmlElement(name = "type-set", type = TypeSet.class) })
  public List<TypeSetElement> getTypes() {
    // Returns the live list, so a caller's additions and removals change this set directly.
    return types;
  }

  @XmlElement(name = "labels", required = false)
  public Labels getLabels() {
    return labels;
  }
  
  public String getLabel(Locale l) {
    return labels.getLabel(l, typeSetName);
  }

  /**
   * Returns the label for the default locale.
   */
  public String getLabel() {
    // Reads the default locale on every call, so a change of the JVM default affects later
    // results.
    return labels.getLabel(Locale.getDefault(), typeSetName);
  }
  
  @Deprecated
  public void setLabels(Labels labels) {
    this.labels = labels;
  }

  @XmlAttribute(name = "name", required = true)
  public String getTypeSetName() {
    return typeSetName;
  }
  
  @Deprecated
  public void setTypeSetName(String name) {
    this.typeSetName = name;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return "TypeSet: " + getTypeSetName();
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
    result = prime * result + ((labels == null) ? 0 : labels.hashCode());
    result = prime * result + ((typeSetName == null) ? 0 : typeSetName.hashCode());
    // List hashing recurses into each element, so this hash changes when a nested set or ref
    // changes its own contents.
    result = prime * result + ((types == null) ? 0 : types.hashCode());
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
    TypeSet other = (TypeSet) obj;
    if(labels == null) {
      if(other.labels != null) return false;
    } else if(!labels.equals(other.labels)) return false;
    if(typeSetName == null) {
      if(other.typeSetName != null) return false;
    } else if(!typeSetName.equals(other.typeSetName)) return false;
    if(types == null) {
      if(other.types != null) return false;
    } else if(!types.equals(other.types)) return false;
    return true;
  }

  void resolveRefs(AnnotationProfile profile) {
    // A failing reference throws at once, leaving the elements visited before it resolved and the
    // rest untouched. Elements that are neither sets nor refs are skipped.
    for (TypeSetElement subType : types) {
      if (subType instanceof TypeSet)
        ((TypeSet)subType).resolveRefs(profile);
      else if (subType instanceof TypeRef)
        ((TypeRef)subType).resolveRef(profile);
    }
  }
}
