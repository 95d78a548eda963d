/*
 * Adds a toolkit type to the name-based factory. The toolkit type is written as the optional XML
 * attribute "toolkit", and it counts in equality and hashing on top of what the parent class
 * compares.
 */
package com.belsatro.jadice.annotation.profiles;

import com.belsatro.util.base.Objects;

import javax.xml.bind.annotation.XmlAttribute;

public class ToolkitBasedFactory<T> extends NameBasedFactory<T> {
  /**
   * Each new instance takes AnnotationFactory's current toolkit type; a setter call or an
   * unmarshalled attribute replaces it later.
   */
  String toolkitType = AnnotationFactory.getToolkitType();

  public ToolkitBasedFactory() {
  }
  

  @XmlAttribute(name="toolkit", required=false)
  public String getToolkitType() {
    return toolkitType;
  }
  
  public void setToolkitType(String toolkitType) {
    this.toolkitType = toolkitType;
  }
  
  
  @Override
  public boolean equals(Object obj) {
    if(!super.equals(obj))
      return false;
    ToolkitBasedFactory<T> other = (ToolkitBasedFactory<T>) obj;
    return Objects.equals(this.toolkitType, other.toolkitType);
  }
  
  
  @Override
  public int hashCode() {
    // A null toolkit type contributes 0, so the result is then the parent's hash alone.
    return super.hashCode() ^ (null != toolkitType ? toolkitType.hashCode() : 0);
  }
}
