package com.belsatro.jadice.annotation.profiles;

import com.belsatro.jadice.document.internal.model.Color;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Instances of this class define properties that are always valid independent
 * from the specific semantics of them.
 * 
 * @param <T>
 *          the property type
 */
@XmlRootElement
public class UnrestrictedProperty<T> extends PropertyProfile<T> {
  /*
   * (non-Javadoc)
   * 
   * @see com.belsatro.jadice.annotation.profiles.PropertyProfile#isAcceptableValue(java.lang.Object)
   */
  @Override
  boolean isAcceptableValue(T v) {
    // Accepts every value, including null.
    return true;
  }
  
  
  @Override
  public void setPropertyType(Class<?> type) {
    // Color and its subtypes are refused here because they belong to the dedicated color property.
    // A null type throws NullPointerException.
    if(Color.class.isAssignableFrom(type))
      throw new IllegalArgumentException("Please use the properties of type 'color' for unrestricted colors");
    
    super.setPropertyType(type);
  }
  
  
  @Override
  public String toString() {
    return "Unrestricted: " + getPropertyName();
  }
}
