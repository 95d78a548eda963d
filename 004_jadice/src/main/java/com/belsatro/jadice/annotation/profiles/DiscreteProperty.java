package com.belsatro.jadice.annotation.profiles;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A discrete property defines a list of allowed values for the property. The
 * values are defined in the {@link #getAllowedValues() allowedValues} list.
 * 
 * @param <T> the class hierarchy representing this property.
 */
@XmlRootElement
public class DiscreteProperty<T> extends PropertyProfile<T> {

  private List<T> allowedValues = new ArrayList<T>();

  /**
   * @return the values allowed for this discrete property
   */
  @XmlTransient
  public List<T> getAllowedValues() {
    return allowedValues;
  }

  @Override
  boolean isAcceptableValue(final Object value) {
    // Membership uses equals(), so a value of another boxed type than the converted ones (Long
    // against Integer) is rejected.
    return getAllowedValues().contains(value);
  }

  /**
   * Each string is converted with propertyType, so the type must be known before this runs. The
   * whole list is replaced, and a null array throws.
   */
  public void setAllowedValuesXML(final String[] allowed) {
    this.allowedValues = new ArrayList<T>(allowed.length);
    for (final String s : allowed) {
      final Object primitiveValue = PrimitiveConverter.fromXML(this.propertyType, s);
      this.allowedValues.add((T)primitiveValue);
    }
  }

  @XmlElement(name = "allowed")
  public String[] getAllowedValuesXML() {
    final String[] allowed = new String[this.allowedValues.size()];
    int index = 0;
    for (final Object type : this.allowedValues) {
      allowed[index++] = PrimitiveConverter.toXML(this.propertyType, type);
    }
    return allowed;
  }

  @Override
  public int hashCode() {
    return super.hashCode() ^ this.allowedValues.hashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    return super.equals(obj) && this.allowedValues.equals(((DiscreteProperty<?>)obj).allowedValues);
  }

  @Override
  public String toString() {
    return "Discrete: " + getPropertyName() + ", allowedValues=" + this.allowedValues;
  }
}
